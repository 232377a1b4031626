/*
 * Models the tag response: first-level industry tags, style tags, and industry entries that each
 * group their own list of styles. Industry and Style provide copy() to make a separate object with
 * the same field values, so a caller can change a copy without touching the parsed lists.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

/**
 * 获取tags返回data
 * */
public class GroupTagsData {

    public int errno;
    public String errormsg;
    public Data data;

    public static class Data {
        public List<Industry> industry;
        public List<Style> styles;
        public List<Industry_styles> industry_styles;
    }

    /**
     * 一级标签
     * */
    public static class Industry {
        //标签值/名称
        public String template_industry;
        //标签id
        public String id;
        /**
         * Trade id kept next to the tag id and name, and carried over by copy().
         */
        public String trade_id;

        /**
         * Shallow copy of all three fields into a new Industry.
         */
        public Industry copy() {
            Industry industry = new Industry();
            industry.template_industry = this.template_industry;
            industry.trade_id = this.trade_id;
            industry.id = this.id;

            return industry;
        }

    }

    public static class Style {
        public String template_style;
        public String id;
        /**
         * Shallow copy of the style name and id into a new Style.
         */
        public Style copy() {
            Style style = new Style();
            style.template_style = this.template_style;
            style.id = this.id;
            return style;
        }

    }

    /**
     * Industry entry holding the styles that belong under it.
     */
    public static class Industry_styles {
        public List<Style> style;
        public String template_industry;
        public String id;
    }
}
