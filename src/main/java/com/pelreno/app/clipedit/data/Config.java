/*
 * Render settings: output width and height, scale, fps, the main composition id, a font, and flags
 * for audio and cache.
 */
package com.pelreno.app.clipedit.data;

public class Config {
    public int width;
    public int height;
    public int mainComp;
    public float scale;
    public float fps;
    public boolean audio;
    public int version;
    public boolean cache;
    public String font;

    public Config() {
    }
}
