/*
 * Paged response listing products, where page, page_size and total describe the slice and each
 * product carries its latest project progress.
 */
package com.pelreno.app.aicut.data;

import java.util.List;

public class AiProductList {
    public List<Product> list;
    public int page;
    public int page_size;
    public int total;

    public static class Product {
        public long create_time;
        public String cover_image;
        public String art_name;
        public String id;
        public Project lastProjectProgress;
        public int mix_render_status;
        public int render_count;
    }

    public static class Project {
        public String id;
        public long create_time;
        public float progress;
        public long update_time;
        public int status;
        /**
         * Held as a String here, while the progress record in AiProductGroup holds project_version
         * as a long.
         */
        public String project_version;
        public int queue_number;
    }
}
