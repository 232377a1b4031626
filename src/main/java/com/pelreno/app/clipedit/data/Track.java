/*
 * One track in a group: base type, placement and timing, its effects, and optional text, audio and
 * template parts.
 */
package com.pelreno.app.clipedit.data;

import java.util.List;

public class Track {
    public TrackBase base;
    public List<Effect> effects;
    public EditText edit_text;
    public Audio audio;
    public Template template;

    public Track() {
    }
}
