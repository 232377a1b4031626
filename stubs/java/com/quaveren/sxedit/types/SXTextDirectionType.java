package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): text direction, sent by
// ordinal.
public enum SXTextDirectionType {
    HORIZONTAL, VERTICAL
}
