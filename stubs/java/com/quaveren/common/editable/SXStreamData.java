package com.quaveren.common.editable;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the data of one stream.
public class SXStreamData<T> {
}
