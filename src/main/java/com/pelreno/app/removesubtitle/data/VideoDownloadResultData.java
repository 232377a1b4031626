/*
 * Data holder for a video fetch result; its nested MP4Asset (id, name, URL, duration) is also
 * reused by SubtitleRemoveData.
 */
package com.pelreno.app.removesubtitle.data;

public class VideoDownloadResultData {

    public String user_asset_id;
    public int video_fetcher_status;
    public String cover_url;
    public String url;
    public MP4Asset mp4_asset;
    public int status;

    public static class MP4Asset {
        public long duration;
        public String id;
        public String name;
        public String url;
    }
}
