package com.quaveren.common.editable;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): keyframe interpolation,
// sent to the engine by ordinal.
public enum SXInterpolatorType {
    LINEAR
}
