/*
 * Details of one rendered product: its name, cover, preview and result video URLs, and paid
 * status.
 */
package com.pelreno.app.aicut.data;

public class RenderDetail {
    public String cover_image_url;
    public String product_name;
    public String preview_video_url;
    public int paid_status;
    public String result_video_url;
}
