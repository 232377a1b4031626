/*
 * Core data of a track: type, model id, resource, loop config, two time ranges and an edit
 * transform. TimeRangeBean.speed starts at 1.0, and ConfigBean starts with is_loop false and
 * interpolate_enable true. Gson keeps these starting values when the JSON omits them.
 */
package com.pelreno.app.clipedit.data;

import java.util.List;

public class TrackBase {
    public int track_type;
    public int model_id;
    public String resource;
    public ConfigBean config;
    /**
     * time_range and draw_time_range share one type, and each is null when absent from the JSON.
     */
    public TimeRangeBean time_range;
    public TimeRangeBean draw_time_range;
    public EditTransformBean edit_transform;

    public TrackBase() {
    }

    /**
     * Size, flip flags, rotation, opacity and transform data. The list fields are null when
     * missing and have no fixed length here.
     */
    public static class EditTransformBean {
        public int width;
        public int height;
        public boolean vertical;
        public boolean horizontal;
        public float rotate;
        public float opacity;
        public List<Float> position;
        public List<Float> scale;
        public List<Float> transform;
        public List<Float> crop_transform;

        public EditTransformBean() {
        }
    }

    /**
     * Timing in float units with duration, offset, start and max. speed stays 1.0 when not given.
     */
    public static class TimeRangeBean {
        public float duration;
        public float offset;
        public float start;
        public float speed = 1.0F;
        public float max;

        public TimeRangeBean() {
        }
    }

    public static class ConfigBean {
        public boolean is_loop = false;
        public boolean interpolate_enable = true;

        public ConfigBean() {
        }
    }
}
