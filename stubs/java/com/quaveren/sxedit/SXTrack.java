package com.quaveren.sxedit;

import com.quaveren.stub.EngineModel;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a track of an editor or
// composite. Track types: media 0, sticker 1, text 2, audio 3, template 4, adjustment 5, smart 6.
public class SXTrack {
    public enum SXTrackOwnerType {
        Editor(0), Composite(1);

        public final int value;

        SXTrackOwnerType(int value) {
            this.value = value;
        }
    }

    protected long mNativeManager;
    protected SXTrackOwnerType mOwnType;
    protected String mTrackID;
    protected int mTrackType;

    public SXTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        EngineModel.Track t = EngineModel.get(nativeTrack, EngineModel.Track.class);
        mTrackID = t == null ? null : t.id;
        mNativeManager = nativeManager;
        mOwnType = ownType;
    }

    public static SXTrack createNewTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        EngineModel.Track t = EngineModel.get(nativeTrack, EngineModel.Track.class);
        if (t == null) return null;
        switch (t.type) {
            case 1: return new SXStickerTrack(nativeTrack, nativeManager, ownType);
            case 2: return new SXTextTrack(nativeTrack, nativeManager, ownType);
            case 3: return new SXAudioTrack(nativeTrack, nativeManager, ownType);
            case 4: return new SXTemplateTrack(nativeTrack, nativeManager, ownType);
            case 5: return new SXAdjustmentTrack(nativeTrack, nativeManager, ownType);
            case 6: return new SXSmartTrack(nativeTrack, nativeManager, ownType);
            default: return new SXMediaTrack(nativeTrack, nativeManager, ownType);
        }
    }

    EngineModel.Track track() {
        return EngineModel.track(mNativeManager, mOwnType.value, mTrackID);
    }

    public int getType() {
        return mTrackType;
    }

    public String getTrackId() {
        return mTrackID;
    }

    public String getCompID() {
        EngineModel.Track t = track();
        return t == null ? null : t.owner.id;
    }

    public void setStartTime(double time) {
        EngineModel.Track t = track();
        if (t != null) t.start = time;
    }

    public void setOffsetTime(double time) {
        EngineModel.Track t = track();
        if (t != null) t.offset = time;
    }

    public void setDuration(double duration) {
        EngineModel.Track t = track();
        if (t != null) t.duration = duration;
    }

    public double getDuration() {
        EngineModel.Track t = track();
        return t == null ? 0 : t.duration;
    }
}
