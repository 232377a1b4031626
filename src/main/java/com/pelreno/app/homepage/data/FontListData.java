/*
 * Response model wrapping a list of fonts, each with an id, family, style, full name, asset id and
 * URL, with errno and errormsg giving the status.
 */
package com.pelreno.app.homepage.data;

import java.util.List;

//返回字体列表及信息Data
public class FontListData {
    public int errno;
    public String errormsg;
    public FontDataList data;

    public static class FontDataList{
        public List<FontData> fonts;
    }
    public static class FontData{
        public String id;
        public String family;
        public String style;
        public String url;
        public String asset_id;
        public String full_name;
    }

}
