package com.quaveren.sxedit;

import java.util.Map;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): key/value fields an engine
// object carries.
public interface SXBase {
    void setField(String key, String value);

    String getField(String key);

    void removeField(String key);

    void clearField();

    Map<String, String> getFields();
}
