/*
 * Per-track audio settings. volume and speed start at 1.0, so they stay 1.0 when parsed JSON omits
 * them.
 */
package com.pelreno.app.clipedit.data;

public class Audio {
    public boolean enable;
    public float volume = 1.0f;
    public float speed = 1.0F;
    public float fade_in;
    public float fade_out;

    public Audio() {
    }
}
