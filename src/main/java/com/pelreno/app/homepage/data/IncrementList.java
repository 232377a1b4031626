/*
 * Models the list of add-on packages that fromJson fills through the shared Gson instance. Each
 * Increment holds its type, name, price and sale price as floats, a number, expiry settings, and
 * is_recommend and off values.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class IncrementList {
    public int errno;
    public String errormsg;
    public Data data;

    public static IncrementList fromJson(String json){
        return OkHttpPool.GSON_INSTANCE.fromJson(json, IncrementList.class);
    }

    public static class Data{
        public List<Increment> list;
    }

    public static class Increment{
        public int id;
        public int increment_type;
        public String name;
        public float price;
        public float sale_price;
        public int number;
        public int expire_type;
        public int expire_cycle;
        public int is_recommend;
        public int off;
    }
}
