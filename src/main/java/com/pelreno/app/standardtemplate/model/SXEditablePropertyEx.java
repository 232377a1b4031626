/*
 * Pairs an SXEditableProperty with the group and index values given to the constructor, stored
 * unchanged in public fields.
 */
package com.pelreno.app.standardtemplate.model;

import com.quaveren.common.editable.SXEditableProperty;

public class SXEditablePropertyEx {
    public SXEditableProperty property;
    public int group;
    public int index;

    public SXEditablePropertyEx(SXEditableProperty property, int group, int index) {
        this.property = property;
        this.group = group;
        this.index = index;
    }
}
