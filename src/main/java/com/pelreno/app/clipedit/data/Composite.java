/*
 * One composition: an id that EditEntity.getMainComp matches, a background color and type, and its
 * groups.
 */
package com.pelreno.app.clipedit.data;

import java.util.List;

public class Composite {
    public int id;
    public String bg_color;
    public int bg_type;
    public List<Group> groups;

    public Composite() {
    }
}
