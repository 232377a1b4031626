package com.quaveren.common.editable;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): an editable entry of a
// template, as listed by SXCatchEditable.
public interface SXEditable {
}
