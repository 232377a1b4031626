package com.quaveren.sxvideoengine;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): callbacks of a template
// render, delivered on the main thread.
public interface SXRenderListener {
    void onStart();

    void onUpdate(int percentage);

    void onFinish(boolean success, String message);

    void onCancel();
}
