/*
 * Gson model of a template draft. templateDraft carries a version, a music reference and assets,
 * which split into replace entries and resource entries. fromJson parses with the shared
 * OkHttpPool Gson instance.
 */
package com.pelreno.app.clipedit.data;

import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

public class ClipDraft {
    public Draft templateDraft;

    public ClipDraft() {
    }

    public static ClipDraft fromJson(String json) {
        return OkHttpPool.GSON_INSTANCE.fromJson(json, ClipDraft.class);
    }

    public static class Draft {
        public String version;
        public String music;
        public Assets assets;

        public Draft() {
        }
    }

    public static class Assets {
        public List<Replace> replace;
        public List<Resource> resource;

        public Assets() {
        }
    }

    /**
     * One replaceable item of the draft. a_draft, s and p map to JSON number arrays and stay null
     * when absent, as do text and every string field. Readers must null-check them before use.
     */
    public static class Replace {
        public int model_id;
        public float[] a_draft;
        public int track_type;
        public boolean enable;
        public float t;
        public String media_resource;
        public String replace_json;
        public String sticker_resource;
        public float[] s;
        public float[] p;
        public float r;
        public Text text;
        public String style_resource;

        public Replace() {
        }
    }

    /**
     * Text style of a replace entry: font, fill and stroke colors, line height, size, width and
     * the text itself.
     */
    public static class Text {
        public String font_file;
        public String fill;
        public boolean stroke_over_fill;
        public String stroke;
        public String font_family;
        public float line_height;
        public int size;
        public String content;
        public int width;

        public Text() {
        }
    }

    /**
     * A resource entry with its id and a link_id. Nothing in this model ties link_id to the other
     * entries.
     */
    public static class Resource {
        public boolean hold;
        public String id;
        public String link_id;

        public Resource() {
        }
    }
}
