package com.quaveren.sxedit;

import com.quaveren.stub.EngineModel;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a track playing a template.
public class SXTemplateTrack extends SXRenderTrack {
    public SXTemplateTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
        mTrackType = 4;
    }

    public void setReplaceJson(String json) {
        EngineModel.setProp(mNativeManager, mOwnType.value, mTrackID, "replace_json", json);
    }

    public void setPropertyJson(String json) {
        EngineModel.setProp(mNativeManager, mOwnType.value, mTrackID, "property_json", json);
    }

    public SXAudio getAudio() {
        return mNativeManager != 0 ? new SXAudio(mTrackID, mNativeManager, mOwnType) : null;
    }
}
