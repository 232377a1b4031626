package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): text alignment, sent by
// ordinal.
public enum SXTextAlignmentType {
    LEFT, RIGHT, CENTER
}
