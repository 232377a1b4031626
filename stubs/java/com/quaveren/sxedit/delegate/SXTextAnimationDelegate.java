package com.quaveren.sxedit.delegate;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): marks a track that takes
// text animations.
public interface SXTextAnimationDelegate {
}
