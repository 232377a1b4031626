package com.quaveren.sxedit;

/**
 * SXCustomSourceProvider类用于提供自定义的源。
 */
public class SXCustomSourceProvider {

    String mKey = null;
    private long nProvider = 0;

    /**
     * 以给定的属性构建SXCustomSourceProvider。
     *
     * @param width 提供的源的宽度。
     * @param height 提供的源的高度。
     * @param minZ 传给底层的第一个浮点参数。
     * @param maxZ 传给底层的第二个浮点参数。
     * @param key 源的标识。
     * @param renderer 自定义渲染器。
     */
    public SXCustomSourceProvider(int width, int height, double minZ, double maxZ, String key, Renderer renderer){
        mKey = key;
        // nProvider stays 0 if native creation fails, which makes isValid return false. The
        // renderer is handed to native code.
        nProvider = nCreateSourceProvider(width, height, minZ, maxZ, key, renderer);
    }

    /**
     * 检查SXCustomSourceProvider是否有效。
     *
     * @return 如果源提供器有效，则为true，否则为false。
     */
    public boolean isValid(){
        return nProvider != 0;
    }

    /**
     * Release runs on finalization too. Because release zeroes the handle, an explicit release
     * beforehand is not repeated.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    public void release(){
        // Repeated calls do nothing after the first, because the handle is set to 0 once deleted.
        if(nProvider != 0){
            nDeleteSourceProvider(nProvider);
            nProvider = 0;
        }
    }

    /**
     * Renderer接口用于更新SXCustomSourceProvider的纹理。
     */
    public interface Renderer{
        /**
         * 如果提供的纹理垂直翻转时返回true。
         * @return 如果提供的纹理垂直翻转则返回true，否则返回false。
         */
        default boolean flipVertical() { return false; }
        /**
         * 更新纹理并返回新的纹理id，根据键和时间更新。
         * @param sourceKey 与此源关联的键。
         * @param time 需要更新纹理的时间。
         * @return 表示已更新纹理的纹理id。
         */
        int updateTexture(String sourceKey, double time);
    }

    private native static long nCreateSourceProvider(int width, int height, double minZ, double maxZ, String key, Renderer renderer);
    private native static void nDeleteSourceProvider(long provider);


}
