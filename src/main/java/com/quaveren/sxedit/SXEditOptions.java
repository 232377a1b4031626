/*
 * Holds the settings for a native edit session on the Java side: content size, frame rate, initial
 * preview scale, font file, source-manager switch, cache size and hardware decoding. A native
 * options object is built from them only when getNativeOptions is called. The constructors and
 * setters raise a changed flag, and that call then discards the native object and rebuilds it from
 * the latest values. destroy frees the native object, and finalize also calls destroy.
 */
package com.quaveren.sxedit;

import android.os.Build;

import com.quaveren.sxedit.types.SXPreviewScale;

/**
 * SXEditOptions类是一个用于存储和管理编辑选项的类，包括主轨尺寸、帧率、License、预览初始缩放、字体文件、缓存等。
 */
public class SXEditOptions {
    // 内容尺寸
    private int width = 720;
    private int height = 1280;
    private int fps = 20;
    // Licence
    private String license = "";

    // 预览播放器创建时初始Scale
    private SXPreviewScale scale = SXPreviewScale.Scale100;


    private String fontFile = null;
    private boolean enableSourceManager = false;
    private long   cacheSize = 300;
    /**
     * Native options pointer; it is 0 until getNativeOptions first builds it, and again after
     * destroy.
     */
    private long   mNativeOptions;
    /**
     * True when a field has changed since the native object was last built; getNativeOptions
     * clears it.
     */
    private boolean changed = false;
    private boolean hardwareDecoding = false;

    /**
     * 以指定的宽度、高度和帧率构建新的SXEditOptions。
     *
     * @param width  主轨道的宽度。
     * @param height 主轨道的高度。
     * @param fps    帧率。
     */
    public SXEditOptions(int width, int height, int fps){
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Setting changed here has no extra effect on the first getNativeOptions call, which
        // builds the object anyway because the pointer is still 0.
        changed = true;
    }

    /**
     * 带License的构造方法，License不会传给底层。
     * @param license 许可证
     * @param width 宽度
     * @param height 高度
     * @param fps 帧率
     */
    @Deprecated
    public SXEditOptions(String license, int width, int height, int fps){
        this.license = license;
        this.width = width;
        this.height = height;
        this.fps = fps;
        changed = true;
    }

    /**
     * A second call sees 0 and does nothing; a later getNativeOptions builds a fresh object.
     */
    public void destroy(){
        // 销毁原生选项实例
        if(mNativeOptions != 0){
            nDeleteEditOptions(mNativeOptions);
            mNativeOptions = 0;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
        changed = true;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
        changed = true;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(final int fps) {
        this.fps = fps;
        changed = true;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(final String license) {
        // Raises changed even though license is not among the native build arguments, so the next
        // getNativeOptions rebuilds with otherwise identical values.
        this.license = license;
        changed = true;
    }

    public SXPreviewScale getScale() {
        return scale;
    }

    public void setScale(final  SXPreviewScale scale) {
        this.scale = scale;
        changed = true;
    }

    public String getFontFile() {
        return fontFile;
    }

    public void setFontFile(final String fontFile) {
        this.fontFile = fontFile;
        changed = true;
    }

    public boolean isEnableSourceManager() {
        return enableSourceManager;
    }

    public void setEnableSourceManager(final boolean enableSourceManager) {
        this.enableSourceManager = enableSourceManager;
        changed = true;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(final long cacheSize) {
        this.cacheSize = cacheSize;
        changed = true;
    }

    /**
     * 从指定的文件夹加载字体。
     *
     * @param path 包含字体文件的文件夹路径。
     */
    static public void LoadFontFromFolder(String path){
        // Static, so it works without any instance; the folder path goes straight to native.
        nLoadFontFromFolder(path);
    }

    // 硬件解码仅在API 26及以上生效
    public void setHardwareDecoding(boolean value) {
        // Below API 26 (O) the call is ignored and the flag stays false. Passing the current value
        // leaves changed untouched, so no rebuild follows; for example, setHardwareDecoding(false)
        // on a new object does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hardwareDecoding != value){
            hardwareDecoding = value;
            changed = true;
        }
    }


    @Override
    protected void finalize() throws Throwable {
        // Calls the superclass first, then destroy, so the native object is freed even if destroy
        // was never called.
        super.finalize();
        destroy();
    }

    long getNativeOptions(){
        // On the first call the object is built from the current fields whatever changed says.
        if(mNativeOptions == 0)
            mNativeOptions = nCreateEditOptionsNoLic(width, height, fps, scale.getVal(), fontFile, enableSourceManager, cacheSize, hardwareDecoding);
        else if(changed){
            // The old object is deleted before the new one is made. After, say, setFps(30), a
            // pointer returned by an earlier call refers to freed native memory. In every branch
            // changed is cleared afterwards.
            nDeleteEditOptions(mNativeOptions);
            mNativeOptions = nCreateEditOptionsNoLic(width, height, fps, scale.getVal(), fontFile, enableSourceManager, cacheSize, hardwareDecoding);
        }
        changed = false;
        return mNativeOptions;
    }

    private native static void nLoadFontFromFolder(String folder);

    private native static long nCreateEditOptions(String license, int width, int height, int fps, int scaleType, String fontFile, boolean enableSourceManager, long cacheSize, boolean hardwareDecoding);
    private native static void nDeleteEditOptions(long options);

    /**
     * Takes the same values as nCreateEditOptions except the license; the scale is sent as the int
     * from scale.getVal().
     */
    private static native long nCreateEditOptionsNoLic(final int width,
                                                       final int height,
                                                       final int fps,
                                                       final int initScale,
                                                       final String fontFolder,
                                                       final boolean useSourceManager,
                                                       final long  cacheSize,
                                                       final boolean hw
    );

}
