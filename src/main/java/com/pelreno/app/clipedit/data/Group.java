/*
 * A group within a composite: enable, lock and mute flags, a type string and its tracks in list
 * order.
 */
package com.pelreno.app.clipedit.data;

import java.util.List;

public class Group {
    public boolean enable;
    public boolean lock;
    public boolean mute;
    public int model_id;
    public String group_type;
    public List<Track> tracks;

    public Group() {
    }
}
