package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): text stroke style, sent
// by ordinal.
public enum SXTextStrokeStyle {
    FillOverStroke
}
