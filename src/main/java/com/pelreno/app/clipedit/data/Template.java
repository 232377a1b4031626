/*
 * Gson model of a template. template_assets lists replaceable assets and editable_properties lists
 * property paths with keyframes, default values and initial values. ReplaceAsset and most AttrBean
 * fields are boxed Integer or Boolean, so a key absent from the JSON reads as null and can be told
 * apart from 0 or false. volume, clip_start and clip_end are primitive floats and read as 0 when
 * missing.
 */
package com.pelreno.app.clipedit.data;

import java.util.List;

public class Template {
    public List<ReplaceAsset> template_assets;
    public List<EditableProperty> editable_properties;

    public Template() {
    }

    /**
     * keyframes has an unbounded element type, so Gson fills it with its generic mapping of JSON
     * values. default_value and init_value are parsed as doubles.
     */
    public static class EditableProperty {
        public int data_type;
        public String path;
        public List<?> keyframes;
        public List<Double> default_value;
        public List<Double> init_value;

        public EditableProperty() {
        }
    }

    public static class ReplaceAsset {
        public Integer type;
        public String main_file;
        public String key;
        public Integer custom_width;
        public Integer custom_height;
        /**
         * Primitive, so a missing key reads as false, unlike the boxed sizes above it.
         */
        public boolean use_custom_size;
        public AttrBean attr;

        public ReplaceAsset() {
        }
    }

    public static class AttrBean {
        public String text;
        public String fill;
        public String stroke;
        public String font_family;
        public String font_file;
        public Integer size;
        public Integer loop;
        public Boolean adapt;
        public Boolean stroke_over_fill;
        public Integer adapt_type;
        public Integer stroke_width;
        public Integer line_h;
        public Boolean truncate;
        public Boolean line_h_s;
        public float volume;
        public float clip_start;
        public float clip_end;
        public List<Float> transform;

        public AttrBean() {
        }
    }
}
