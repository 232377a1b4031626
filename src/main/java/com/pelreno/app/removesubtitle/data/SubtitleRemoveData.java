/*
 * Data holder for a subtitle-erase result; mp4_asset reuses VideoDownloadResultData.MP4Asset.
 */
package com.pelreno.app.removesubtitle.data;

public class SubtitleRemoveData {

    public String user_asset_id;
    public int subtitle_erase_status;
    public String cover_url;
    public String url;
    public VideoDownloadResultData.MP4Asset mp4_asset;
}
