package com.quaveren.common.editable;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a replaceable stream of a
// template, as listed by SXCatchEditable.
public interface SXReplaceableStream {
}
