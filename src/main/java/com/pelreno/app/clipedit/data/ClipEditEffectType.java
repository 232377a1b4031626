/*
 * Maps each effect kind to its effect_type number in edit_json; the numbers run 1 to 9, one more
 * than the ordinal, so code must use getValue() and not ordinal().
 */
package com.pelreno.app.clipedit.data;

/**
 * Values of effect_type in edit_json.
 */
public enum ClipEditEffectType {
    EFFECT_TRANSITION(1),
    EFFECT_ANIMATION(2),
    EFFECT_FILTER(3),
    EFFECT_VIDEO_EFFECT(4),
    EFFECT_TRACK_ANIMATION(5),
    EFFECT_GENERIC_EFFECT(6),
    EFFECT_TEXT_BUBBLE(7),
    EFFECT_TEXT_STYLE(8),
    EFFECT_TEXT_ANIMATION(9);

    private final int value;

    ClipEditEffectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
