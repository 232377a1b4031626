package com.quaveren.sxedit;

import com.quaveren.stub.EngineModel;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a sticker track.
public class SXStickerTrack extends SXRenderTrack {
    public SXStickerTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
        mTrackType = 1;
    }

    public void setReplaceJson(String json) {
        EngineModel.setProp(mNativeManager, mOwnType.value, mTrackID, "replace_json", json);
    }
}
