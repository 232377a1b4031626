package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): kind of file behind a
// resource, read back by ordinal.
public enum SXFileType {
    Unknown, Image, Video, Audio
}
