/*
 * Holder for a paged font-list response: an error number and message, plus a data block with
 * paging counts and a list of fonts with IDs, names and URLs.
 */
package com.pelreno.app.standardtemplate.model;

import java.util.List;

public class FontData {

    public int errno;
    public String errormsg;
    public Data data;

    public class Data {

        public int total;
        public int per_page;
        public int current_page;
        public List<Font> list;

    }

    public class Font {

        public String id;
        public String cover_url;
        public String pic;
        public String asset_id;
        public String name;
        public String url;
    }
}
