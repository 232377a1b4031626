/*
 * An effect on a track, with enable flag, resource, type codes and timing (start_time, duration,
 * one_cycle). Playback speed starts at 1.0, so it stays 1.0 when JSON omits it. colorAdjustment is
 * null unless the JSON supplies it.
 */
package com.pelreno.app.clipedit.data;

public class Effect {
    public boolean enable;
    public int model_id;
    public String resource;
    public float speed = 1.0F;
    public int follow_type;
    public int effect_type;
    public float duration;
    public float start_time;
    public int extend_type;
    public float one_cycle;
    public EffectColorAdjustment colorAdjustment;

    public Effect() {
    }

    /**
     * All twelve fields are 0 unless set by the JSON. The four corner values are initialized
     * explicitly to the same 0 the other fields get by default.
     */
    public static class EffectColorAdjustment {
        public float exposure;
        public float saturation;
        public float brightness;
        public float contrast;
        public float highlight;
        public float shadow;
        public float hue;
        public float sharpen;
        public float topLeft = 0.0F;
        public float topRight = 0.0F;
        public float bottomRight = 0.0F;
        public float bottomLeft = 0.0F;

        public EffectColorAdjustment() {
        }
    }
}
