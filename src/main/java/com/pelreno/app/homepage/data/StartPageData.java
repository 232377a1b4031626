/*
 * Response model for one start-page item: an id, name, type, file type, extras, size and URL, all
 * kept as strings.
 */
package com.pelreno.app.homepage.data;

public class StartPageData {
    public int errno;
    public String errormsg;
    public Data data;


    public static class Data{
        public String id;
        public String name;
        public String type;
        public String file_type;
        public String extras;
        public String size;
        public String url;
    }
}
