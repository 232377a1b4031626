/*
 * Wraps a native resource handle stored as a long, created from a file path and resource type,
 * from an existing texture with its width and height, or from a composite's edit manager and id,
 * or adopted as an already existing handle. Each getter asks native code while the handle is
 * nonzero and otherwise returns the matching Java field. destroy releases the native object and
 * zeroes the handle, after which the getters switch to those fields. The key/value field methods
 * forward straight to native code.
 */
package com.quaveren.sxedit;

import com.quaveren.common.util.Size;
import com.quaveren.sxedit.types.SXFileType;
import com.quaveren.sxedit.types.SXResourceType;

import java.util.HashMap;
import java.util.Map;

public class SXResource implements SXBase {

    /**
     * Zero means no native object; every getter branches on this value.
     */
    private long mNativeResource;
    /**
     * The initializer sets this to true, so the adopting constructor and the no-argument one also
     * leave it true; destroy deletes the native object only while it is set.
     */
    private boolean mIsCreateByUser = true;

    private int channels;
    private String compositeId;
    private String description;
    private double duration;
    private int fileType;
    private String packageId;
    private String resourcePath;
    private int resourceType;
    private double sampleRate;
    /**
     * Read as width at index 0 and height at index 1 by getSize.
     */
    private int[] size;

    private long textureId;

    public SXResource(SXResourceType type, String path) {
        mNativeResource = nCreate(path, type.value);
        mIsCreateByUser = true;
    }

    public SXResource(int textureId, int w, int h, boolean isOes) {
        mNativeResource = nCreateWithTexture(textureId, w, h, isOes);
        mIsCreateByUser = true;
    }

    public SXResource(SXComposite composite) {
        mNativeResource = nCreateWithComposite(composite.getNativeEditManager(), composite.getCompositeId());
        mIsCreateByUser = true;
    }

    /**
     * Stores the given handle without creating a new native object.
     */
    public SXResource(long nativeResource) {
        mNativeResource = nativeResource;
    }

    /**
     * Leaves the handle at 0, so every getter returns its Java field.
     */
    public SXResource() {}

    static native long nCreate(String path, int type);
    static native long nCreateWithTexture(int tid, int width, int height, boolean isOes);
    static native long nCreateWithComposite(long nativeMgr, String compositeId);
    static native void nDelete(long resource);
    static native boolean nIsValid(long resource);


    public void destroy() {
        // Zeroing the handle after nDelete makes a second destroy call do nothing and sends later
        // getters to their field fallbacks.
        if(mNativeResource != 0 && mIsCreateByUser) {
            nDelete(mNativeResource);
            mNativeResource = 0;
        }
    }
    static native String nResourcePath(long resource);
    static native String nPackageId(long resource);
    static native String nDescription(long resource);
    static native int nResourceType(long resource);
    static native double nDuration(long resource);
    static native int nFileType(long resource);
    static native int[] nSize(long resource);
    static native double nSampleRate(long resource);
    static native int nChannels(long resource);
    static native long nTextureId(long resource);
    static native String nCompositeId(long resource);
    static native void nSetApplyResourceSettings(long nativeInstance, boolean applyResourceSettings);
    static native boolean nIsApplyResourceSettings(long nativeInstance);
    private static native boolean nIsInterpolatorEnable(long mNativeResource);
    private static native void nSetInterpolatorEnable(long mNativeResource, boolean enable);
    public boolean isValid() {
        // A zero handle yields false without calling into native code.
        return mNativeResource != 0 ? nIsValid(mNativeResource) : false;
    }

    public String getResourcePath() {
        return mNativeResource != 0 ? nResourcePath(mNativeResource) : resourcePath;
    }

    public String getPackageId() {
        return mNativeResource != 0 ? nPackageId(mNativeResource) : packageId;
    }

    public String getDescription() {return mNativeResource != 0 ? nDescription(mNativeResource) : description;}
    /**
     * The native int, or the stored one, is used as an ordinal index into SXResourceType.values(),
     * so a value of 2 selects the third constant; a value outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public SXResourceType getType() { return mNativeResource != 0 ? SXResourceType.values()[nResourceType(mNativeResource)] : SXResourceType.values()[resourceType]; }
    public Size getSize() {
        if(mNativeResource != 0) {
            int[] sz = nSize(mNativeResource);
            // A null native array skips to the stored size instead of returning.
            if (sz != null) {
                return new Size(sz[0], sz[1]);
            }
        }
        // falls back to the stored size when the native one is unavailable
        if (size != null && size.length > 1) {
            // Needs at least two entries; a stored {1920, 1080} returns a Size of 1920 by 1080.
            return new Size(size[0], size[1]);
        }
        // Reached when neither the native array nor a stored array of two or more entries is
        // available.
        return null;
    }
    public double getDuration() {return mNativeResource != 0 ? nDuration(mNativeResource) : duration;}
    public SXFileType getFileType() {return mNativeResource != 0 ? SXFileType.values()[nFileType(mNativeResource)] : SXFileType.values()[fileType];}
    public double getSampleRate() {return mNativeResource != 0 ? nSampleRate(mNativeResource) : sampleRate;}
    public int getChannels() {return mNativeResource != 0 ? nChannels(mNativeResource) : channels;}
    public long getTextureId() {return mNativeResource != 0 ? nTextureId(mNativeResource) : textureId;}
    public String getCompositeId() {return mNativeResource != 0 ? nCompositeId(mNativeResource) : compositeId;}
    public void setApplyResourceSettings(boolean applyResourceSettings) {
        // Unlike the getters, this has no Java-side fallback and always passes the current handle
        // to native code, including 0 after destroy.
        nSetApplyResourceSettings(mNativeResource, applyResourceSettings);
    }
    public boolean isApplyResourceSettings() {
        return nIsApplyResourceSettings(mNativeResource);
    }

    public void setInterpolatorEnable(boolean enable) {
        nSetInterpolatorEnable(mNativeResource, enable);
    }

    public boolean isInterpolatorEnabled() {
        return nIsInterpolatorEnable(mNativeResource);
    }

    public long getNativeResource() {
        return mNativeResource;
    }
    private static native void nSetField(long nativeResource, String key, String value);
    private static native String nGetField(long nativeResource, String key);
    private static native void nRemoveField(long nativeResource, String key);
    private static native void nClearFields(long nativeResource);
    private static native void nGetFields(long nativeResource, HashMap<String, String> dst);

    @Override
    public void setField(String key, String value) {
        nSetField(mNativeResource, key, value);
    }

    @Override
    public String getField(String key) {
        return nGetField(mNativeResource, key);
    }

    @Override
    public void removeField(String key) {
        nRemoveField(mNativeResource, key);
    }

    @Override
    public void clearField() {
        nClearFields(mNativeResource);
    }

    @Override
    public Map<String, String> getFields() {
        // A zero handle returns null rather than an empty map.
        if(mNativeResource != 0) {
            Map<String, String> dst = new HashMap<>();
            // The cast holds because dst was just created as a HashMap; native code fills it in
            // place.
            nGetFields(mNativeResource, (HashMap<String, String>) dst);
            return dst;
        }
        return null;
    }

    /**
     * finalize does nothing, so garbage collection never releases the native object and only
     * destroy does.
     */
    @Override
    protected void finalize() {
    }
}
