/*
 * Data holder for a fetcher record: status, asset id, cover, name, download count and VIP grade.
 */
package com.pelreno.app.removesubtitle.data;

public class VideoFetcherData {

    public int fetcher_status;
    public String user_asset_id;
    public String cover_url;
    public int download_number;
    public String name;
    public int vip_grade;
}
