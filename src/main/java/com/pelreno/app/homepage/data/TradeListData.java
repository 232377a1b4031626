/*
 * Response model for industry tags: a list of entries, each with an id and an app_trade_name.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

//行业标签返回data
public class TradeListData {
    public int errno;
    public String errormsg;
    public Data data;

    public static class Data{
        public List<ListData> list;
    }
    public static class ListData{
        public String id;
        public String app_trade_name;
    }
}
