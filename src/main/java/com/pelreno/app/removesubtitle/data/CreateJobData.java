/*
 * Plain data holder for a fission job: counts, status and identifiers in snake_case public fields,
 * plus a list of download entries that each pair a URL with a name.
 */
package com.pelreno.app.removesubtitle.data;

import java.util.List;

public class CreateJobData {

    public String fission_id;
    public int fission_number;
    public String record_id;
    public String dir_id;
    public int fission_fail;
    public int fission_successful;
    public int video_fission_status;
    public List<Download> download_url;

    public static class Download {
        public String url;
        public String name;
    }
}
