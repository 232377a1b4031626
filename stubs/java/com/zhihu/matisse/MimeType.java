package com.zhihu.matisse;

import java.util.Locale;

// Part of the Matisse stand-in (com.zhihu.matisse, not served by any registry): the media types a
// picker may offer, each with its MIME type and file extensions.
public enum MimeType {
    JPEG("image/jpeg", "jpg", "jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    WEBP("image/webp", "webp"),
    MPEG("video/mpeg", "mpeg", "mpg"),
    MP4("video/mp4", "mp4", "m4v"),
    QUICKTIME("video/quicktime", "mov"),
    THREEGPP("video/3gpp", "3gp", "3gpp"),
    THREEGPP2("video/3gpp2", "3g2", "3gpp2"),
    MKV("video/x-matroska", "mkv"),
    WEBM("video/webm", "webm"),
    TS("video/mp2ts", "ts"),
    AVI("video/avi", "avi");

    private final String mMimeType;
    private final String[] mExtensions;

    MimeType(String mimeType, String... extensions) {
        mMimeType = mimeType;
        mExtensions = extensions;
    }

    /** Whether the file name ends with one of this type's extensions. */
    public boolean matches(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : mExtensions) {
            if (lower.endsWith("." + extension)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return mMimeType;
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video");
    }
}
