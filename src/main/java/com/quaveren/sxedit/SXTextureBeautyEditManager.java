/*
 * Applies face reshape and face beauty effects to a single texture, given by ID, by building a
 * one-track native edit session around it. The constructor creates the manager, a group, a media
 * track backed by the texture and the two effects, and throws IllegalArgumentException if the
 * manager, group or track creation returns 0. The setters write named integer attributes on the
 * stored effects, update asks the native manager to refresh the frame, and release destroys the
 * native manager.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXGenericEffectType;

public class SXTextureBeautyEditManager {
    /**
     * Native manager handle; it is set to 0 by release, which is what makes a second release do
     * nothing.
     */
    private long mNativeManager;
    private SXGenericEffect faceReshapeGenericEffect;
    private SXGenericEffect faceBeautyGenericEffect;
    public SXTextureBeautyEditManager(int width, int height, int textureId, int fps, boolean downScale) {
        // The options carry the output width and height, while fps is passed separately to the
        // manager's creation call.
        SXEditOptions options = new SXEditOptions(width, height, 25);

        mNativeManager = SXEditManager.nCreateEditManager1( options.getNativeOptions(), fps);

        if (mNativeManager == 0) {
            throw new IllegalArgumentException("Create editmanager failed.");
        }

        long groupid = SXEditManager.nAddNewGroup(mNativeManager);

        if (groupid == 0) {
            throw new IllegalArgumentException("Create group failed.");
        }

        // The group wrapper takes the handle from nAddNewGroup with the Editor owner type.
        SXTrackGroup group = new SXTrackGroup(groupid, mNativeManager, SXTrackGroup.SXGroupOwnType.Editor);

        // The texture ID, size and downScale flag form the media resource; the track created from
        // it is the only track in the session.
        SXResource resource = new SXResource(textureId, width, height, downScale);

        long trackid = SXEditManager.nCreateMediaTrackWithResource(mNativeManager, resource.getNativeResource());

        if (trackid == 0) {
            throw new IllegalArgumentException("Create texture track failed.");
        }

        SXMediaTrack track = new SXMediaTrack(trackid, mNativeManager, SXTrack.SXTrackOwnerType.Editor);

        // Placed at time 0.0 so the track starts at the beginning of the group's timeline.
        group.addTrack(track, 0.0);

        // The session duration is set to the content's maximum time only after the track is added,
        // so it spans the new track; both effects are then given the track's duration.
        SXEditManager.nSetDuration(mNativeManager, SXEditManager.nContentMaxTime(mNativeManager, false));
        faceReshapeGenericEffect = track.addGenericEffect(SXGenericEffectType.FACE_RESHAPE, track.getDuration(), 0);
        faceBeautyGenericEffect = track.addGenericEffect(SXGenericEffectType.FACE_BEAUTY2, track.getDuration(), 0);
    }

    /**
     * Each reshape setter writes one named attribute on the FACE_RESHAPE effect, and does nothing
     * if that effect was not created.
     */
    public void setSmallChin(int smallChin) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.SMALLCHIN.name, smallChin);
        }
    }

    public void setBigEye(int bigEye) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.BIGEYE.name, bigEye);
        }
    }

    public void setChinStrength(int chinStrength) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.CHINSTRENGTH.name, chinStrength);
        }
    }

    public void setSmallFace(int smallFace) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.SMALLFACE.name, smallFace);
        }
    }

    public void setSmallMouth(int smallMouth) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.SMALLMOUTH.name, smallMouth);

        }
    }

    public void setNoseStrength(int noseStrength) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.NOSESTRNGTH.name, noseStrength);

        }
    }

    public void setNoseWidth(int noseWidth) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.NOSEWIDTH.name, noseWidth);
        }
    }

    public void setForeHeadStrength(int foreHeadStrength) {
        if (faceReshapeGenericEffect != null) {
            faceReshapeGenericEffect.setAttribute(SXGenericEffect.FaceReshapeAttrs.FOREHEADSTRENGTH.name, foreHeadStrength);

        }
    }

    /**
     * The two beauty setters target the FACE_BEAUTY2 effect instead of the reshape one.
     */
    public void setAdjust(int adjust) {
        if (faceBeautyGenericEffect != null) {
            faceBeautyGenericEffect.setAttribute(SXGenericEffect.FaceBeauty2Attrs.ADJUST.name, adjust);
        }
    }

    public void setComplexion(int complexion) {
        if (faceBeautyGenericEffect != null) {
            faceBeautyGenericEffect.setAttribute(SXGenericEffect.FaceBeauty2Attrs.COMPLEXION.name, complexion);
        }
    }

    public void update() {
        // Updates the frame through the native manager; call it while the handle is live, before
        // release.
        SXEditManager.nUpdateFrame(mNativeManager, true);
    }

    public void release() {
        if (mNativeManager != 0) {
            // Zeroing the handle after destroy keeps later release calls from destroying it twice.
            SXEditManager.nDestroy(mNativeManager,0L);
            mNativeManager = 0;
        }
    }
}
