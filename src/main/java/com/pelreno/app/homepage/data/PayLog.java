/*
 * Models a purchase log and adds display helpers: getIfPay reports whether any entry's level
 * exceeds 10, formatDate formats a millisecond timestamp with a pattern, and processName cuts a
 * name at its first full-width opening parenthesis.
 */
package com.pelreno.app.homepage.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PayLog {
    public int errno;
    public String errormsg;
    public PayLogData data;

    public static class PayLogData {
        public List<PayLogList> list;
    }

    public static class PayLogList {
        public String name;
        public String order_id;
        public int level;
        public String vip_name;
        public String vip_status;
        public int status;
        public String total_num;
        public String remain_num;
        public String remain_text;
        public String price;
        public int point_total;
        public long expire_time;
        public int point_balance;
        public long start_time;
        public long end_time;
    }

    public boolean getIfPay() {
        // A null data, a null list or an empty list all give false.
        if (data == null) return false;
        if (data.list == null) return false;
        if (data.list.size() == 0) return false;

        for (PayLogList payLogList : data.list) {
            // Only levels above 10 count; for example, entries at levels 5 and 10 give false,
            // while one entry at 11 gives true.
            if (payLogList.level > 10) {
                return true;
            }
        }
        return false;
    }

    public static String formatDate(String pattern, long timeStamp) {
        // Returns an empty string for 0 instead of formatting the epoch.
        if (timeStamp == 0) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // The timestamp is read as milliseconds and formatted with the device's default locale and
        // time zone.
        return sdf.format(new Date(timeStamp));
    }

    public static String processName(String name) {
        // Matches only the full-width "（", not the ASCII "("; for example, "Gold（year）" becomes
        // "Gold", and a name without it comes back unchanged. A null name throws.
        int index = name.indexOf("（");
        if (index == -1) {
            return name;
        } else {
            return name.substring(0, index);
        }

    }


}
