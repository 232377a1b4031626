/*
 * Mirrors a render status reply: an error code and message, then a log holding status, progress
 * and a preview video URL.
 */
package com.pelreno.app.standardtemplate.model;

public class RenderLog {
    public int errno;
    public String errormsg;
    public Data data;

    public static class Data {
        public Log log;
    }

    public static class Log {
        public int status;
        public float progress;
        public String preview_video_url;
    }
}
