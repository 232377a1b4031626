package com.quaveren.common.editable;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a named editable property.
public class SXEditableProperty implements SXEditable {
    private final String name;

    public SXEditableProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
