package com.quaveren.sxedit;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): base of the engine objects
// that stand on a native handle.
public abstract class SXBaseImpl {
    abstract long getNativeHandle();
}
