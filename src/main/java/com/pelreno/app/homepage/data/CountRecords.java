/*
 * Response model holding a list of change records, each with an amount, a reason, a change type, a
 * related order, and create and update timestamps as longs.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

public class CountRecords {
    public int errno;
    public String errormsg;
    public Data data;

    public static class Data{
        public List<Record> list;
    }

    public static class Record{
        public String id;
        public String uid;
        public String number;
        public int change_type;//变化类型 1增加 2扣除 3转移 4过期 5泡泡 6视评
        public String change_reason;//变化原因
        public long create_time;
        public long update_time;
        public String order_id;
        public int increment_type;
        public String user_increment_id;
    }
}
