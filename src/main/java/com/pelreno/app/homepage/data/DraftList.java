/*
 * Models a paged draft list that fromJson fills through the shared Gson instance. Each Draft
 * carries its server fields plus ifAsync and an oldData reference to a DraftData, and Drafts sort
 * with the most recently updated first.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class DraftList {
    public int errno;
    public String errormsg;
    public NewDraftData data;

    public static DraftList fromJson(String json){
        return OkHttpPool.GSON_INSTANCE.fromJson(json, DraftList.class);
    }

    public static class NewDraftData{
        public int total;
        public int current_page;
        public int per_page;
        public List<Draft> list;
    }

    public static class Draft implements Comparable<Draft> {
        public String id;
        public String cover_image;
        public String template_id;
        /**
         * Server flag for a draft; the existing note marks 1 as a cloud draft.
         */
        public int is_draft;//1云草稿
        public long update_time;

        public boolean ifAsync;
        public DraftData oldData;

        @Override
        public int compareTo(Draft o) {
            if (this.update_time > o.update_time) {
                return -1;
            } else if (this.update_time < o.update_time) {
                return 1;
            } else {
                return 0;
            }
        }

    }
}
