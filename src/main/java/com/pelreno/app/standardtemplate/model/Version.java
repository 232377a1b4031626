/*
 * Parses a dotted version text into major, minor and revision numbers plus an optional fourth
 * build-type segment, and orders versions by those three numbers in turn.
 */
package com.pelreno.app.standardtemplate.model;

public class Version implements Comparable<Version> {
    private int mMajorVersion;
    private int mMinorVersion;
    private int mRevisionVersion;
    private String mBuildType;

    /**
     * Walks the text segment by segment with indexOf; e.g. "1.2.3.beta" gives 1, 2, 3 and "beta",
     * while "4.7" leaves revision 0 and build type null. Segments past the fourth are ignored, and
     * a non-numeric or empty numeric segment makes parseInt throw NumberFormatException.
     */
    public Version(String version) {
        boolean finished = false;
        int startIndex = 0;
        int nextIndex;
        int level = 0;
        while (!finished) {
            nextIndex = version.indexOf('.', startIndex);
            finished = nextIndex < 0;
            String str = version.substring(startIndex, finished ? version.length() : nextIndex);
            switch (level) {
                case 0:
                    mMajorVersion = Integer.parseInt(str);
                    break;
                case 1:
                    mMinorVersion = Integer.parseInt(str);
                    break;
                case 2:
                    mRevisionVersion = Integer.parseInt(str);
                    break;
                case 3:
                    mBuildType = str;
                    break;
            }
            level++;
            startIndex = nextIndex + 1;
        }
    }

    public int getMajorVersion() {
        return mMajorVersion;
    }

    public int getMinorVersion() {
        return mMinorVersion;
    }

    public int getRevisionVersion() {
        return mRevisionVersion;
    }

    public String getBuildType() {
        return mBuildType;
    }

    @Override
    public int compareTo(Version another) {
        if (mMajorVersion < another.mMajorVersion) {
            return -1;
        } else if (mMajorVersion > another.mMajorVersion) {
            return +1;
        }
        if (mMinorVersion < another.mMinorVersion) {
            return -1;
        } else if (mMinorVersion > another.mMinorVersion) {
            return +1;
        }
        if (mRevisionVersion < another.mRevisionVersion) {
            return -1;
        } else if (mRevisionVersion > another.mRevisionVersion) {
            return +1;
        }
        return 0;
    }
}
