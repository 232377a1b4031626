/*
 * Progress record of one render job, with its queue position, status, project version and a double
 * progress value.
 */
package com.pelreno.app.aicut.data;

public class RenderProgress {
    public String product_id;
    public int queue_number;
    public int status;
    public String project_version;
    public String id;
    public double progress;
}
