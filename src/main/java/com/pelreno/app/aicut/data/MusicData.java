/*
 * Paged list of music tracks, with page, page_size and total for the slice and each track's URL,
 * cover, size and duration.
 */
package com.pelreno.app.aicut.data;

import java.util.List;

public class MusicData {
    public int page;
    public int page_size;
    public int total;
    public List<Music> list;

    public static class Music {
        public long duration;
        public String cover_url;
        public long size;
        public String name;
        public String id;
        public String url;
        public String asset_id;
    }
}
