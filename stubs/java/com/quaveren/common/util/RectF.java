package com.quaveren.common.util;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): rectangle type that
// SXCatchEditable passes through to the engine.
public class RectF {
}
