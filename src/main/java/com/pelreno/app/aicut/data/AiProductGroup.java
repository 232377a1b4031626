/*
 * Response model for grouped AI product records: each group carries a render progress record, a
 * version, its item list and a tip text, filled by Gson from keys that match the field names.
 */
package com.pelreno.app.aicut.data;

import java.util.List;

public class AiProductGroup {
    public List<Group> group_list;

    public static class Group {
        public Progress progress;
        public long version;
        public List<Item> list;
        public String tip;
    }

    /**
     * Progress of one render job; status and queue_number are server codes that are stored here
     * without interpretation.
     */
    public static class Progress {
        public String id;
        public float progress;
        public int queue_number;
        public String product_id;
        public int status;
        public long create_time;
        public long update_time;
        public long project_version;
    }

    public static class Item {
        public String product_id;
        public String product_name;
        public String cover_image_url;
        public String preview_video_url;
        public String id;
        public String record_id;
        public int status;
        public String duration;
        public long version;
        public long end_time;
        public float progress;
        public int paid_status;
    }
}
