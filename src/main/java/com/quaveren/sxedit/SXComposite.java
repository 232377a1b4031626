/*
 * Represents one composite inside a native edit manager, identified by a string ID read once in
 * the constructor. Queries such as size, frame rate and duration, and edits on track groups and
 * tracks, pass the manager pointer and that ID to static native calls. Most of these return 0 or
 * null when the manager pointer is 0. Native calls that create or find groups and tracks return
 * raw handles, which are wrapped in Java objects marked as owned by a composite. The native
 * composite handle is fetched through nComposite each time it is needed rather than stored.
 */
package com.quaveren.sxedit;

import com.quaveren.common.util.PointF;
import com.quaveren.common.util.Size;
import com.quaveren.common.util.TextUtils;
import com.quaveren.sxedit.types.SXResourceType;

/**
 * 表示合成的类，继承自SXBaseImpl
 * 管理和编辑多个轨道和效果
 */
public class SXComposite extends  SXBaseImpl {

    // 底层编辑管理器句柄
    private long mNativeManager = 0;

    // 合成ID
    private String mCompositeId;

    // 获取合成ID
    public String getCompositeId() {
        return mCompositeId;
    }

    public Size getSize() {
        // The native array is read as width then height; for example {720, 1280} gives Size(720,
        // 1280). A null array or a 0 manager gives null.
        if(mNativeManager != 0){
            int[] size = nCompositeSize(mNativeManager, mCompositeId);
            if(null != size)
                return new Size(size[0],size[1]);
        }


        return null;
    }

// 获取目标帧率
    public double getFps() {
        // With a 0 manager this returns 0, the same value a composite reporting 0 fps would give.
        if(mNativeManager != 0)
            return nFps(mNativeManager, mCompositeId);
        return 0;
    }

// 获取时长
    public double getDuration() {
        if(mNativeManager != 0)
        return nDuration(mNativeManager, mCompositeId);
        return 0;
    }

// 获取总帧数
    public long getFrames() {
        if(mNativeManager != 0)
            return nFrames(mNativeManager, mCompositeId);
        return 0;
    }

    // 获取内容最大时间
    public double getContentMaxTime(boolean needFilter) {
        // needFilter is passed through unchanged; its effect is decided on the native side.
        if(mNativeManager != 0)
            return nContentMaxTime(mNativeManager, mCompositeId, needFilter);
        return 0;
    }

    // 设置时长
    public void setDuration(double duration) {
        // There is no manager check here; the pointer is passed to native as it is.
        nSetDuration(mNativeManager, mCompositeId, duration);
    }

    // 获取特定名称的轨道组
    public SXTrackGroup getGroup(String gid) {
        if(mNativeManager != 0){
            // The group wrapper is given the composite handle, not the manager pointer, as its
            // owner pointer. Both that handle and the group handle must be non-zero, or null is
            // returned.
            long group = nGroup(mNativeManager, mCompositeId, gid);
            long composite = nComposite(mNativeManager, mCompositeId);
            if(0 != group && 0 != composite)
                return new SXTrackGroup(group, composite, SXTrackGroup.SXGroupOwnType.Composite);
        }
        return null;
    }

    // 添加新的轨道组
    public SXTrackGroup addNewGroup() {
        if(mNativeManager != 0){
            // Uses the same null rule and owner pointer as getGroup.
            long group = nAddNewGroup(mNativeManager, mCompositeId);
            long composite = nComposite(mNativeManager, mCompositeId);
            if(0 != group && 0 != composite)
                return new SXTrackGroup(group, composite, SXTrackGroup.SXGroupOwnType.Composite);
        }
        return null;
    }

    // 在指定索引位置添加一个轨道组
    public SXTrackGroup addNewGroupAt(int index) {
        if(mNativeManager != 0){
            // index is not range-checked in Java; native handles any out-of-range value.
            long group = nAddGroupAt(mNativeManager, mCompositeId, index);
            long composite = nComposite(mNativeManager, mCompositeId);
            if(0 != group && 0 != composite)
                return new SXTrackGroup(group, composite, SXTrackGroup.SXGroupOwnType.Composite);
        }
        return null;
    }

    // 删除特定名称的轨道组
    public void deleteGroup(String groupId) {
        if(mNativeManager != 0){
            // Does nothing when the manager pointer is 0; unlike deleteTrack, an empty groupId is
            // still sent.
            nDeleteGroup(mNativeManager, mCompositeId, groupId);
        }
    }

    // 获取所有轨道组
    public SXTrackGroup[] groups() {
        if(mNativeManager != 0){
            // Handles are wrapped in array order, and nComposite is called once per element; for
            // example, three groups lead to three such calls. A 0 entry is still wrapped, because
            // unlike getGroup there is no zero check here.
            long[] groups = nGroups(mNativeManager, mCompositeId);
            if(null != groups){
                SXTrackGroup[] retGroups = new SXTrackGroup[groups.length];
                for (int i = 0; i < groups.length; i++) {
                    retGroups[i] = new SXTrackGroup(groups[i], nComposite(mNativeManager, mCompositeId), SXTrackGroup.SXGroupOwnType.Composite);
                }
                return retGroups;
            }
        }
        // Returns null, not an empty array, when the manager pointer is 0 or native returns null.
        return null;
    }

    // 将轨道组移动到新位置
    public void moveGroupTo(String groupId, int newIndex) {
        if(mNativeManager != 0){
            // newIndex is sent unchecked.
            nMoveGroupTo(mNativeManager, mCompositeId, groupId, newIndex);
        }
    }

    // 创建新的媒体轨道
    public SXMediaTrack createMediaTrack(String resPath) {
        // A null or empty path skips native. The new track's wrapper gets the composite handle
        // from nComposite as its second argument, whereas the text, audio and sticker wrappers
        // below get the manager pointer. Only the track handle is checked for 0.
        if(mNativeManager != 0 && !TextUtils.isEmpty(resPath)){
            long newTrack = nCreateMediaTrack(mNativeManager, mCompositeId, resPath);
            long composite = nComposite(mNativeManager, mCompositeId);
            if(0 != newTrack)
                return new SXMediaTrack(newTrack, composite, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建新的文本轨道
    public SXTextTrack createTextTrack(double time) {
        if(mNativeManager != 0){
            // Needs no resource path; a 0 handle from native gives null.
            long textTrack = nCreateTextTrack(mNativeManager, mCompositeId, time);
            if(0 != textTrack)
                return new SXTextTrack(textTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建新的音频轨道
    public SXAudioTrack createAudioTrack(String resPath, double time) {
        if ((mNativeManager != 0) && (!TextUtils.isEmpty(resPath))) {
            long audioTrack = nCreateAudioTrack(mNativeManager, mCompositeId, resPath, time);
            // The wrapper receives the manager pointer, which matches how SXAudioTrack passes its
            // second value to native calls as the manager.
            if (0 != audioTrack)
                return new SXAudioTrack(audioTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建新的贴纸轨道
    public SXStickerTrack createStickerTrack(String resPath, double time) {
        if (mNativeManager != 0 && !TextUtils.isEmpty(resPath)) {
            long stickerTrack = nCreateStickerTrack(mNativeManager, mCompositeId, resPath, time);
            if (0 != stickerTrack)
                return new SXStickerTrack(stickerTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建新的贴纸轨道
    public SXStickerTrack createStickerTrack(SXResource resource, double time) {
        // Only a valid resource of type Sticker is accepted; any other type returns null without a
        // native call. The resource's native pointer is sent instead of a path, through the
        // separate nCreateStickerTrack1 entry.
        if (resource.isValid() && resource.getType() == SXResourceType.Sticker) {
            long stickerTrack = nCreateStickerTrack1(mNativeManager, mCompositeId, resource.getNativeResource(), time);
            if (0 != stickerTrack)
                return new SXStickerTrack(stickerTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建智能轨道
    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath, int width, int height, double duration) {

        // The four createSmartTrack overloads differ only in whether size and the double are
        // passed, and each maps to its own native entry. type.value carries the enum as an int.
        // None of them checks the manager first.
        long smartTrack = nCreateSmartTrack(mNativeManager, mCompositeId, type.value, filePath, width, height, duration);
        long composite = nComposite(mNativeManager, mCompositeId);
        if (0 != smartTrack) {
            return new SXSmartTrack(smartTrack, composite, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建智能轨道
    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath, int width, int height) {

        // Same as the overload above, but without the duration argument.
        long smartTrack = nCreateSmartTrack1(mNativeManager, mCompositeId, type.value, filePath, width, height);
        long composite = nComposite(mNativeManager, mCompositeId);
        if (0 != smartTrack) {
            return new SXSmartTrack(smartTrack, composite, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建智能轨道
    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath, double duration) {

        long smartTrack = nCreateSmartTrack2(mNativeManager, mCompositeId, type.value, filePath, duration);
        long composite = nComposite(mNativeManager, mCompositeId);
        if (0 != smartTrack) {
            return new SXSmartTrack(smartTrack, composite, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

// 创建智能轨道
    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath) {

        long smartTrack = nCreateSmartTrack3(mNativeManager, mCompositeId, type.value, filePath);
        long composite = nComposite(mNativeManager, mCompositeId);
        if (0 != smartTrack) {
            return new SXSmartTrack(smartTrack, composite, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建调整轨道
    public SXAdjustmentTrack createAdjustmentTrack(double duration) {
        // Like the text, audio and sticker tracks, the wrapper gets the manager pointer, not the
        // composite handle.
        long adjustmentTrack = nCreateAdjustmentTrack(mNativeManager, mCompositeId, duration);

        if (0 != adjustmentTrack) {
            return new SXAdjustmentTrack(adjustmentTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 创建调整轨道
    public SXAdjustmentTrack createAdjustmentTrack(int width, int height, double duration) {
        // The same as the single-argument overload, with width and height also passed to its own
        // native entry.
        long adjustmentTrack = nCreateAdjustmentTrack1(mNativeManager, mCompositeId, width, height, duration);
        if (0 != adjustmentTrack) {
            return new SXAdjustmentTrack(adjustmentTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
        }
        return null;
    }

    // 删除特定轨道
    public void deleteTrack(String trackID) {
        // A null or empty ID is ignored, so nothing is deleted.
        if (mNativeManager != 0 && !TextUtils.isEmpty(trackID)) {
            nDeleteTrack(mNativeManager, mCompositeId, trackID);
        }
    }

    // 克隆轨道
    public SXTrack cloneTrack(String trackID) {
        if (mNativeManager != 0 && !TextUtils.isEmpty(trackID)) {
            // The clone is wrapped through SXTrack.createNewTrack using the composite handle,
            // whereas getTrack and hitTest pass the manager pointer.
            long track = nCloneTrack(mNativeManager, mCompositeId, trackID);
            long composite = nComposite(mNativeManager, mCompositeId);
            if (0 != track) {
                return SXTrack.createNewTrack(track, composite, SXTrack.SXTrackOwnerType.Composite);
            }
        }
        return null;
    }

    // 获取特定轨道
    public SXTrack getTrack(String trackID) {
        if (mNativeManager != 0 && !TextUtils.isEmpty(trackID)) {
            // Returns null when the ID is empty or native returns 0 for it.
            long track = nTrack(mNativeManager, mCompositeId, trackID);
            if (0 != track) {
                return SXTrack.createNewTrack(track, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
            }
        }
        return null;
    }

    // 在指定坐标进行命中测试，获取命中的轨道
    public SXTrack hitTest(PointF point) {
        if (mNativeManager != 0) {
            // Only the point's float x and y are sent, so point must be non-null.
            long hitTestTrack = nHitTest(mNativeManager, mCompositeId, point.x, point.y);
            if (0 != hitTestTrack) {
                return SXTrack.createNewTrack(hitTestTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
            }
        }
        return null;
    }

    // 在指定坐标进行命中测试，附带额外的整型参数
    public SXTrack hitTest(PointF point, int index) {
        if (mNativeManager != 0) {
            // The extra int is sent to native as idx, through a separate nHitTest overload.
            long hitTestTrack = nHitTest(mNativeManager, mCompositeId, point.x, point.y, index);
            if (0 != hitTestTrack) {
                return SXTrack.createNewTrack(hitTestTrack, mNativeManager, SXTrack.SXTrackOwnerType.Composite);
            }
        }
        return null;
    }


    /**
     * Package-private. The ID is read from the handle once and the handle itself is not kept, so
     * later lookups go through nComposite with the ID.
     */
    SXComposite(long compositeHandle, long nativeManager)
    {
        mCompositeId = nCompositeId(compositeHandle);
        mNativeManager = nativeManager;
    }
    /**
     * Returns 0 when the composite was built without a manager.
     */
    public long getNativeEditManager(){
        return mNativeManager;
    }
    @Override
    long getNativeHandle(){
        return nComposite(mNativeManager, mCompositeId);
    }

    native static String nCompositeId(final long compositeHandle);

   /**
    * All entries below except nEditManager take the manager pointer and composite ID as their
    * first two arguments.
    */
   native static int[] nCompositeSize(final long manager, final String compositeID);
   native static double nFps(final long manager, final String compositeID);
   native static double nDuration(final long manager, final String compositeID);
   native static long nFrames(final long manager, final String compositeID);
   native static double nContentMaxTime(final long manager, final String compositeID, final boolean needFilter);
   native static void nSetDuration(final long manager, final String compositeID, final double duration);
   native static long nAddNewGroup(final long manager, final String compositeID);
   native static long nAddGroupAt(final long manager, final String compositeID, final int index);
   native static long nGroup(final long manager, final String compositeID, final String groupID);
   native static void nDeleteGroup(final long manager, final String compositeID, final String gid);
   native static long[] nGroups(final long manager, final String compositeID);
   native static void nMoveGroupTo(final long manager, final String compositeID, final String gid, final int toIndex);
   native static long nCreateMediaTrack(final long manager, final String compositeID, final String res);
   native static long nCreateTextTrack(final long manager, final String compositeID, final double d);
   native static long nCreateAudioTrack(final long manager, final String compositeID, final String res, final double d);
   native static long nCreateStickerTrack(final long manager, final String compositeID, final String res, final double d);
   native static long nCreateStickerTrack1(final long manager, final String compositeID, final long res, final double d);
   native static long nCreateAdjustmentTrack(final long manager, final String compositeID, final double d);
   native static long nCreateAdjustmentTrack1(final long manager, final String compositeID, final int width, final int height, final double duration);
   native static long nCreateSmartTrack(final long manager, final String compositeID, final int t, final String res, final int width, final int height, final double d);
   native static long nCreateSmartTrack1(final long manager, final String compositeID, final int t, final String res, final int width, final int height);
   native static long nCreateSmartTrack2(final long manager, final String compositeID, final int t, final String res, final double d);
   native static long nCreateSmartTrack3(final long manager, final String compositeID, final int t, final String res);
   native static void nDeleteTrack(final long manager, final String compositeID, final String trackID);
   native static long nCloneTrack(final long manager, final String compositeID, final String trackID);
   native static long nTrack(final long manager, final String compositeID, final String trackID);
   native static long nHitTest(final long manager, final String compositeID, final float screenX, final float screenY);
   native static long nHitTest(final long manager, final String compositeID, final float screenX, final float screenY, final int idx);
    /**
     * Turns the ID into the current native composite handle; the group methods treat 0 as failure.
     */
    native static long nComposite(final long manager, final String compositeID);
    native static long nEditManager(final long compositeHandle);
}
