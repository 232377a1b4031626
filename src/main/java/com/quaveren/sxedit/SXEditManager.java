/*
 * Wraps a native editing engine handle and drives its preview playback and video export from a
 * dedicated render thread. Both constructors create the native manager on that thread, block the
 * caller until it exists, and then create the audio player handle. Most editing methods call a
 * native function with the handle directly and wrap any nonzero pointer in a track, group or
 * composite object. Playback, seeking, redraws, surface changes, frame capture, export and
 * teardown are posted as messages to mPlayerHandler, and PlayerCallback runs them one at a time.
 * Results and progress return to the main thread through mMainHandler and MainCallback, which call
 * the listeners; surface state is shared across threads under mSurfaceLock, and the export cancel
 * signal under mCancelLock.
 */
package com.quaveren.sxedit;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.quaveren.common.util.PointF;
import com.quaveren.common.util.Size;
import com.quaveren.common.util.TextUtils;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;

/**
 * SXBaseImpl receives the native handle through getNativeHandle, which returns 0 once the manager
 * has been destroyed.
 */
public class SXEditManager extends SXBaseImpl {
    private static final String TAG = "SXEditManager";
    /**
     * This is a compile-time constant set to true, so every Log call guarded by it runs.
     */
    private static final boolean LOGGING = true;

    /**
     * These are message codes for mPlayerHandler on the render thread. PLAYER_UPDATE_CALLBACK and
     * PLAYER_SURFACE_CHANGED are also reused as message codes on mMainHandler, where MainCallback
     * handles them differently.
     */
    private static final int PLAYER_RENDER = 0;
    private static final int PLAYER_SET_SURFACE = 1;
    private static final int PLAYER_SEEK = 2;
    private static final int PLAYER_UPDATE = 3;
    private static final int PLAYER_UPDATE_CALLBACK = 4;
    private static final int PLAYER_RESET_SIZE = 5;
    private static final int PLAYER_SURFACE_CHANGED = 6;
    private static final int PLAYER_SURFACE_DESTROYED = 7;
    private static final int PLAYER_RENDERING = 8;
    private static final int PLAYER_DESTROY = 9;
    private static final int PLAYER_CAPTURE = 10;
    private static final int PLAYER_CUSTOM_ACTION = 11;
    private static final int PLAYER_CURRENT_FRAME = 12;

    /**
     * Main-thread codes start at 101, so they never collide with the player codes 0 to 12 that
     * MainCallback also receives.
     */
    private static final int MAIN_PROGRESS = 101;
    private static final int MAIN_FINISHED = 102;

    /**
     * The ordinal is passed to nRenderFrame, so the declaration order is part of the native
     * contract: NONE is 0, LOOP_AUDIO is 1 and DROP_FRAME is 2. Reordering the constants changes
     * what the engine receives.
     */
    public enum SyncType {
        NONE,
        LOOP_AUDIO,
        DROP_FRAME
    }

    /**
     * Changing this through setSyncType also seeks back to time 0.
     */
    private SyncType mSyncType = SyncType.DROP_FRAME;
    /**
     * This is written on the render thread by the constructor's posted runnable and set back to 0
     * by PLAYER_DESTROY. Most methods treat 0 as having no native manager and return a default.
     */
    private long mNativeManager; // pointer
    /**
     * This is created on the calling thread once mNativeManager exists. It is passed to every
     * nRenderFrame, nPlayerStopped and nDestroy call.
     */
    private long nAPlayer;
    private long renderStartTime = 0;
    long renderStart;
    /**
     * start and pause set this from the caller's thread. The render thread clears it when there is
     * no surface, when the last frame is reached, or when an export begins. The render loop reads
     * it on every tick, so pause takes effect at the next PLAYER_RENDER.
     */
    private boolean mPlaying = false;
    private boolean mResizing = false;
    /**
     * While this is true, render() ignores further export requests. It is cleared on the render
     * thread after a failed export and on the main thread after a successful one.
     */
    private boolean mRendering = false;
    /**
     * Once PLAYER_DESTROY sets this, PlayerCallback discards every later message.
     */
    private boolean mDestroyed = false;
    private HandlerThread mRenderThread;
    private Handler mPlayerHandler;
    private PlayerStateListener mListener;
    private Surface mSurface;
    private RenderListener mRenderListener;
    /**
     * This is nonzero only while startRender is running. cancelRender reads it and startRender
     * clears it, both under mCancelLock.
     */
    private long mNativeCancelSignal;
    private final Object mCancelLock = new Object();
    /**
     * MainCallback runs this on the main thread after each edit-size reset. It stays stored until
     * the next resetEditSize call replaces it.
     */
    private Runnable resizeCallback = null;

    /**
     * This is true from createNativeSurface until destroyNativeSurface or
     * PLAYER_SURFACE_DESTROYED. Rendering and redraws draw nothing while it is false.
     */
    private boolean mHasSurface = false;
    private final Object mSurfaceLock = new Object();
    /**
     * Besides delivering callbacks on the main looper, this object is the monitor for the
     * constructor's wait and notify handshake.
     */
    private final Handler mMainHandler;
    /**
     * The value is in kilobits and is applied only to the EncoderApi21 encoder when an export
     * starts.
     */
    private int mBitrate;
    private boolean mCreated; // set under mMainHandler once the native manager exists

    /**
     * mNativeManager is written before the synchronized notifyAll, and the waiting thread takes
     * the same lock before it reads the field, so it sees the value. The while loop also guards
     * against spurious wakeups. If the wait is interrupted, the stack trace is printed and
     * construction continues without waiting further.
     */
    public SXEditManager(SXEditOptions options) {

        startThread();
        // mMainHandler must be assigned before the runnable is posted, because the render thread
        // locks on it. Reversing these two steps would let that thread lock on a null field.
        mMainHandler = new Handler(Looper.getMainLooper(), new MainCallback());
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The native manager is created on the render thread, which is the same thread
                // that later renders with it.
                mNativeManager = nCreateEditManager(options.getNativeOptions());
                synchronized (mMainHandler) {
                    mCreated = true;
                    mMainHandler.notifyAll();
                }
            }
        });
        synchronized (mMainHandler) {
            try {
                while (!mCreated) mMainHandler.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        nAPlayer = nCreateAPlayer(mNativeManager);
    }

    /**
     * The same handshake as the other constructor, but the project is built from a JSON string.
     * The JSON check runs before any thread is started, so a rejected call leaves no render thread
     * behind.
     */
    public SXEditManager(final SXEditOptions options, final String json) {
        if (TextUtils.isEmpty(json)) {
            throw new IllegalArgumentException("json is empty");
        }
        startThread();
        mMainHandler = new Handler(Looper.getMainLooper(), new MainCallback());
        mPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                mNativeManager = nCreateEditManagerFromString(options.getNativeOptions(), json);
                synchronized (mMainHandler) {
                    mCreated = true;
                    mMainHandler.notifyAll();
                }
            }
        });
        synchronized (mMainHandler) {
            try {
                while (!mCreated) mMainHandler.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        nAPlayer = nCreateAPlayer(mNativeManager);
    }

    public HandlerThread getRenderThread() {
        return mRenderThread;
    }

    /**
     * This does nothing when the handle is already 0. The holder callback is removed right away,
     * but native teardown is queued behind any messages already pending. The handle value is
     * captured in the message at this moment. A second call made before the first is handled
     * queues another PLAYER_DESTROY, and that one is dropped because mDestroyed is already set.
     */
    public void destroy() {
        if (mNativeManager != 0) {
            removeHolderCallback();
            mPlayerHandler.obtainMessage(PLAYER_DESTROY, mNativeManager).sendToTarget();
        }
    }

    public Size getSize() {
        return getSize(false);
    }

    /**
     * This goes through getNativeObject, so it throws IllegalStateException after destroy. The
     * native array holds the width at index 0 and the height at index 1. attachTo and startRender
     * pass edit=true.
     */
    public Size getSize(boolean edit) {
        int[] ints = nSize(getNativeObject(), edit);
        return new Size(ints[0], ints[1]);
    }

    /**
     * The fallback of 1 keeps the Java-side divisions 1000 / getFps() and frame / getFps() finite
     * once the handle is 0.
     */
    public double getFps() {
        if (mNativeManager != 0) {
            return nFps(mNativeManager);
        }
        return 1;
    }

    public SXAudioManager getAudioManger() {
        // Unlike the other accessors, this passes the current handle without checking for 0.
        return new SXAudioManager(nAudioManager(mNativeManager));
    }

    /**
     * The group and track factories below follow the same pattern: a nonzero native pointer is
     * wrapped with the manager handle and marked as owned by the editor, and null is returned when
     * there is no manager or the native call returns 0.
     */
    public SXTrackGroup getGroup(String id) {
        if (mNativeManager != 0) {
            long nTrackGroup = nGroup(mNativeManager, id);
            if (nTrackGroup != 0) {
                return new SXTrackGroup(nTrackGroup, mNativeManager, SXTrackGroup.SXGroupOwnType.Editor);
            }
        }
        return null;
    }

    public SXTrackGroup addNewGroup() {
        if (mNativeManager != 0) {
            long l = nAddNewGroup(mNativeManager);
            if (l != 0) {
                return new SXTrackGroup(l, mNativeManager, SXTrackGroup.SXGroupOwnType.Editor);
            }
        }
        return null;
    }

    public SXTrackGroup addNewGroupAt(int index) {
        if (mNativeManager != 0) {
            long l = nAddGroupAt(mNativeManager, index);
            if (l != 0) {
                return new SXTrackGroup(l, mNativeManager, SXTrackGroup.SXGroupOwnType.Editor);
            }
        }
        return null;
    }

    public void deleteGroup(String groupId) {
        if (mNativeManager != 0) {
            nDeleteGroup(mNativeManager, groupId);
        }
    }

    /**
     * If the engine returns an empty array, the result is an empty array. Null is returned only
     * when there is no manager or the native call returns null.
     */
    public SXTrackGroup[] getGroups() {
        if (mNativeManager != 0) {
            long[] nGroups = nGroups(mNativeManager);
            if (nGroups != null) {
                SXTrackGroup[] sxTrackGroups = new SXTrackGroup[nGroups.length];
                for (int i = 0; i < nGroups.length; i++) {
                    sxTrackGroups[i] = new SXTrackGroup(nGroups[i], mNativeManager, SXTrackGroup.SXGroupOwnType.Editor);
                }
                return sxTrackGroups;
            }
        }
        return null;
    }

    public void moveGroupTo(String groupId, int index) {
        if (mNativeManager != 0) {
            nMoveGroupTo(mNativeManager, groupId, index);
        }
    }

    /**
     * This returns null without calling into native code when the manager is gone or the path is
     * empty.
     */
    public SXMediaTrack createMediaTrack(String filePath) {
        if (mNativeManager == 0 || TextUtils.isEmpty(filePath)) {
            return null;
        }
        long nMediaTrack = nCreateMediaTrack(mNativeManager, filePath);
        if (nMediaTrack != 0) {
            return new SXMediaTrack(nMediaTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    /**
     * The resource must be non-null, because getNativeResource is called on it before any other
     * check.
     */
    public SXMediaTrack createMediaTrackWithResource(SXResource resource) {
        if (mNativeManager != 0) {
            long nMediaTrack = nCreateMediaTrackWithResource(mNativeManager, resource.getNativeResource());
            if (nMediaTrack != 0) {
                return new SXMediaTrack(nMediaTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }
        return null;
    }


    public SXStickerTrack createStickerTrack(String filepath, double start) {
        if (mNativeManager == 0 || TextUtils.isEmpty(filepath)) {
            return null;
        }

        long nStickerTrack = nCreateStickerTrack(mNativeManager, filepath, start);
        if (nStickerTrack != 0) {
            return new SXStickerTrack(nStickerTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    /**
     * Only a valid resource of Sticker type reaches native code. Unlike the path overload, this
     * does not check mNativeManager.
     */
    public SXStickerTrack createStickerTrack(SXResource sxResource, double from) {
        if (!sxResource.isValid() || sxResource.getType() != SXResourceType.Sticker)
            return null;
        long nStickerTrack = nCreateStickerTrack1(mNativeManager, sxResource.getNativeResource(), from);
        if (nStickerTrack != 0)
            return new SXStickerTrack(nStickerTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        return null;
    }

    public SXTextTrack createTextTrack(double from) {
        if (mNativeManager != 0) {
            long l = nCreateTextTrack(mNativeManager, from);
            if (l != 0) {
                return new SXTextTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }
        return null;
    }
    /**
     * Audio tracks follow the media track rules: there is no native call for an empty path or a
     * missing manager.
     */
    public SXAudioTrack createAudioTrack(String filepath, double st) {
        if (mNativeManager == 0 || TextUtils.isEmpty(filepath)) {
            return null;
        }
        long nAudioTrack = nCreateAudioTrack(mNativeManager, filepath, st);
        if (nAudioTrack != 0) {
            return new SXAudioTrack(nAudioTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    /**
     * This delegates with reset set to false.
     */
    public SXTemplateTrack createTemplateTrack(SXResource sxResource) {
        return createTemplateTrack(sxResource, false);
    }

    public SXTemplateTrack createTemplateTrack(SXResource sxResource, boolean reset) {
        // All three conditions must hold, so a valid resource of any type other than Template
        // yields null.
        if (mNativeManager != 0 && sxResource.isValid() && sxResource.getType() == SXResourceType.Template) {
            long l = nCreateTemplateTrack(mNativeManager, sxResource.getNativeResource(), reset);
            if (l != 0) {
                return new SXTemplateTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }
        return null;
    }

    /**
     * Both adjustment-track overloads pass the handle through unchecked. The texture ids in the
     * second overload reach native code unchanged.
     */
    public SXAdjustmentTrack createAdjustmentTrack(double st) {
        long l = nCreateAdjustmentTrack(mNativeManager, st);
        if (l != 0) {
            return new SXAdjustmentTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    public SXAdjustmentTrack createAdjustmentTrack(int maskTexture, int imageTexture, double st) {
        long l = nCreateAdjustmentTrack1(mNativeManager, maskTexture, imageTexture, st);
        if (l != 0) {
            return new SXAdjustmentTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    /**
     * Each of the four smart-track overloads calls its own native entry point, chosen by which of
     * width, height and start are supplied. type.value is the integer the engine receives.
     */
    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath, int width, int height, double from) {
        long nSmartTrack = nCreateSmartTrack(mNativeManager, type.value, filePath, width, height, from);
        if (nSmartTrack != 0) {
            return new SXSmartTrack(nSmartTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath, int width, int height) {
        long nSmartTrack = nCreateSmartTrack1(mNativeManager, type.value, filePath, width, height);
        if (nSmartTrack != 0) {
            return new SXSmartTrack(nSmartTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath, double from) {
        long nSmartTrack = nCreateSmartTrack2(mNativeManager, type.value, filePath, from);
        if (nSmartTrack != 0) {
            return new SXSmartTrack(nSmartTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    public SXSmartTrack createSmartTrack(SXSmartTrack.SXSmartTrackType type, String filePath) {
        long nSmartTrack = nCreateSmartTrack3(mNativeManager, type.value, filePath);
        if (nSmartTrack != 0) {
            return new SXSmartTrack(nSmartTrack, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
        }
        return null;
    }

    /**
     * Null or empty ids are ignored, with no native call made.
     */
    public void deleteTrack(String id) {
        if (mNativeManager != 0) {
            if (!TextUtils.isEmpty(id)) {
                nDeleteTrack(mNativeManager, id);
            }
        }
    }

    /**
     * The wrapper subclass is chosen by SXTrack.createNewTrack, so the caller gets whichever track
     * type the native clone is.
     */
    public SXTrack cloneTrack(String id) {
        if (mNativeManager != 0 && !TextUtils.isEmpty(id)) {
            long l = nCloneTrack(mNativeManager, id);
            if (l != 0) {
                return SXTrack.createNewTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }

        return null;
    }

    //通过id获取Track
    public SXTrack getTrack(String id) {
        if (mNativeManager != 0 && !TextUtils.isEmpty(id)) {
            long l = nTrack(mNativeManager, id);
            if (l != 0) {
                return SXTrack.createNewTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }
        return null;
    }

    /**
     * Composites are wrapped with the manager handle only and take no owner type, unlike tracks
     * and groups.
     */
    public SXComposite createComposite(int width, int height, long duration) {
        if (mNativeManager != 0) {
            long l = nCreateComposite(mNativeManager, width, height, duration);
            if (l != 0) {
                return new SXComposite(l, mNativeManager);
            }
        }
        return null;
    }

    public SXComposite createComposite(long duration) {
        if (mNativeManager != 0) {
            long l = nCreateComposite1(mNativeManager, duration);
            if (l != 0) {
                return new SXComposite(l, mNativeManager);
            }
        }
        return null;
    }

    public SXComposite getComposite(String id) {
        if (mNativeManager != 0) {
            long l = nComposite(mNativeManager, id);
            if (l != 0) {
                return new SXComposite(l, mNativeManager);
            }
        }
        return null;
    }

    public void deleteComposite(String id) {
        if (mNativeManager != 0) {
            nDeleteComposite(mNativeManager, id);
        }
    }

    /**
     * The duration reads as 0 when there is no manager. Both setters are no-ops in that case.
     */
    public double getDuration() {
        if (mNativeManager != 0) {
            return nDuration(mNativeManager);
        }
        return 0;
    }

    public void setDuration(double duration) {
        if (mNativeManager != 0) {
            nSetDuration(mNativeManager, duration);
        }
    }

    public long getFrames() {
        if (mNativeManager != 0) {
            return nFrames(mNativeManager);
        }
        return 0;
    }

    public double getContentMaxTime(boolean edit) {
        if (mNativeManager != 0) {
            return nContentMaxTime(mNativeManager, edit);
        }
        return 0;
    }

    public void setDurationInFrame(long nFrame) {
        if (mNativeManager != 0) {
            nSetDurationInFrame(mNativeManager, nFrame);
        }
    }

    /**
     * The color is treated as a packed ARGB int. The alpha byte is dropped, and each channel is
     * scaled to the range 0 to 1. For example, 0xFF3366CC gives r = 0x33 / 255 = 0.2, g = 0x66 /
     * 255 = 0.4 and b = 0xCC / 255 = 0.8.
     */
    public void setBackgroundColor(int color) {
        if (mNativeManager != 0) {
            float r = ((color >> 16) & 0xff) / 255f;
            float g = ((color >> 8) & 0xff) / 255f;
            float b = (color & 0xff) / 255f;
            nSetBackgroundColor(mNativeManager, r, g, b);
        }
    }

    public void setBackgroundColor(float r, float g, float b) {
        if (mNativeManager != 0) {
            nSetBackgroundColor(mNativeManager, r, g, b);
        }
    }

    /**
     * The string is handed to native code unparsed, so its format is whatever the engine accepts.
     */
    public void setBackgroundColor(String color) {
        if (mNativeManager != 0) {
            nSetBackgroundColorByHexString(mNativeManager, color);
        }
    }

    /**
     * The point's coordinates go to native code as given, and a hit track is wrapped through
     * createNewTrack so it gets its concrete subclass.
     */
    public SXTrack hitTest(PointF point) {
        if (mNativeManager != 0) {
            long l = nHitTest(mNativeManager, point.x, point.y);
            if (l != 0) {
                return SXTrack.createNewTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }
        return null;
    }

    public SXTrack hitTest(PointF point, int layer) {
        if (mNativeManager != 0) {
            long l = nHitTest(mNativeManager, point.x, point.y, layer);
            if (l != 0) {
                return SXTrack.createNewTrack(l, mNativeManager, SXTrack.SXTrackOwnerType.Editor);
            }
        }
        return null;
    }

    /* STATE AND RENDER */

    public long getNativeManager() {
        // Unlike getNativeObject, this returns 0 after destroy instead of throwing.
        return mNativeManager;
    }

    public String toJson() {
        if (mNativeManager == 0) {
            return null;
        }
        return nToJson(mNativeManager);
    }


    /**
     * This must run before any instance is constructed, because the constructors call native
     * methods straight away.
     */
    public static void loadLibrary() {
        System.loadLibrary("SXVideoSDK");
        System.out.println("libSXVideoSDK loaded");
    }

    /**
     * Every message for mPlayerHandler, including the constructor's creation runnable, runs
     * serially on this single thread at audio priority.
     */
    private void startThread() {
        Log.e(TAG, "startThread: " );
        mRenderThread = new HandlerThread("SXPlayer", Process.THREAD_PRIORITY_AUDIO);
        mRenderThread.start();
        mPlayerHandler = new Handler(mRenderThread.getLooper(), new PlayerCallback());
    }

    /**
     * The deprecated surface methods route into the same helpers that the SurfaceHolder callback
     * in attachTo uses.
     */
    @Deprecated
    public void setDisplaySurface(Surface surface) {
        createNativeSurface(surface);
    }

    /**
     * The surface, width and height are ignored; this only requests a redraw, and only while
     * paused.
     */
    @Deprecated
    public void surfaceChanged(Surface surface, int width, int height) {
        updateCurrentFrame();
    }

    @Deprecated
    public void surfaceDestroyed() {
        destroyNativeSurface();
    }

    /**
     * This returns false only when there is no manager. PLAYER_RENDER is posted only on the
     * transition from paused to playing, so repeated calls never start parallel render loops. If
     * no surface is attached when the message runs, the loop stops at once and clears mPlaying.
     */
    public boolean start() {
        if (mNativeManager == 0) {
            return false;
        }

        if (!mPlaying) {
            mPlaying = true;
            mPlayerHandler.sendEmptyMessage(PLAYER_RENDER);
            Log.d(TAG, "start: ");
            renderStartTime = -1;
        }
        return true;
    }


    /**
     * This only clears the flag. The PLAYER_RENDER already queued still runs, finds mPlaying
     * false, tells the native player to stop, and does not reschedule.
     */
    public void pause() {
        mPlaying = false;
    }


    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Pending seeks are removed first, so a burst of seek calls applies only the latest time. The
     * time is boxed as a Double and unboxed by the handler.
     */
    public boolean seek(double time) {
        if (mNativeManager == 0) {
            return false;
        }
        mPlayerHandler.removeMessages(PLAYER_SEEK);
        mPlayerHandler.obtainMessage(PLAYER_SEEK, time).sendToTarget();
        return true;
    }

    /**
     * The seek to 0 happens only when the type actually changes.
     */
    public void setSyncType(SyncType type) {
        if (mSyncType != type) {
            mSyncType = type;
            seek(0);
        }
    }

    public SyncType getSyncType() {
        return mSyncType;
    }

    /**
     * This is skipped while playing, because the render loop is already drawing frames. The
     * message carries arg1 of 0, so the redraw is not a second pass.
     */
    public void updateCurrentFrame() {
        if (!mPlaying) {
            mPlayerHandler.sendEmptyMessage(PLAYER_UPDATE);
        }
    }

    /**
     * When force is false, this first queues a plain update and then one with arg1 set to 1. When
     * force is true, only the arg1 version is queued. Both are skipped while playing.
     */
    public void updateCurrentFrame(boolean force) {
        if (!force) updateCurrentFrame();
        if (!mPlaying) {
            mPlayerHandler.obtainMessage(PLAYER_UPDATE, 1, 1).sendToTarget();
        }
    }

    public void updateCurrentFrame(UpdateListener listener) {
        updateCurrentFrame(listener, false);
    }

    /**
     * This is posted even during playback. The listener is forwarded to the main thread after the
     * redraw attempt, whether or not a surface was available.
     */
    public void updateCurrentFrame(UpdateListener listener, boolean reRender) {
        mPlayerHandler.obtainMessage(PLAYER_UPDATE_CALLBACK, reRender ? 1 : 0, 0, listener).sendToTarget();
    }

    /**
     * The action is placed at the front of the queue, so it runs before any pending render or
     * seek. Null actions are ignored.
     */
    public void sendActionToRenderThread(Runnable action) {
        if (action != null) {
            Message message = mPlayerHandler.obtainMessage(PLAYER_CUSTOM_ACTION, action);
            mPlayerHandler.sendMessageAtFrontOfQueue(message);
        }
    }

    public interface UpdateListener {
        void onUpdateFinish();
    }

    /**
     * These callbacks run on the main looper. Returning false lets the Handler's own handleMessage
     * run too, and the plain Handler created here does nothing in it.
     */
    private class MainCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MAIN_PROGRESS: {
                    if (mListener != null) {
                        // The frame index is converted to seconds using the current fps; for
                        // example, frame 48 at 24 fps reports 2.0.
                        int frame = (int) msg.obj;
                        mListener.onPlayFrame(frame, frame / getFps());
                    }
                }
                break;
                case MAIN_FINISHED: {
                    if (mListener != null) {
                        mListener.onPlayFinished();
                    }
                }
                break;
                // This carries back the listener sent with the render thread's
                // PLAYER_UPDATE_CALLBACK and runs it on the main thread.
                case PLAYER_UPDATE_CALLBACK: {
                    UpdateListener listener = (UpdateListener) msg.obj;
                    listener.onUpdateFinish();
                }
                break;
                // resizeCallback runs only if the render thread has no further
                // PLAYER_SURFACE_CHANGED queued at this moment.
                case PLAYER_SURFACE_CHANGED: {
                    if (!mPlayerHandler.hasMessages(PLAYER_SURFACE_CHANGED) && resizeCallback != null) {
                        resizeCallback.run();
                    }
                }

            }
            return false;
        }
    }

    /**
     * This runs on the render thread, so its native calls never overlap one another. Returning
     * true marks every message as consumed.
     */
    private class PlayerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // After destroy, every message is logged and dropped, so late posts never reach the
            // freed native handle.
            if (mDestroyed) {
                Log.e(TAG, "EditManager has been destroyed!");
                return true;
            }

            switch (msg.what) {
                // The whole tick holds mSurfaceLock, so createNativeSurface and
                // destroyNativeSurface cannot swap the surface while a frame is being drawn. If
                // there is no surface or playback was paused, the loop ends without rescheduling
                // and the native player is told to stop.
                case PLAYER_RENDER: {
                    synchronized (mSurfaceLock) {
                        // The delay is 1000 / fps truncated to whole milliseconds: 30 fps gives 33
                        // ms and 24 fps gives 41 ms. Because the next tick is queued before this
                        // frame renders, render time does not lengthen the interval unless it
                        // exceeds it.
                        if (mHasSurface && mPlaying) {
                            // schedule the next frame before rendering this one
                            mPlayerHandler.sendEmptyMessageDelayed(PLAYER_RENDER, (long) (1000 / getFps()));
                            renderStart = System.currentTimeMillis();
                            renderFrame(true);
                        } else {
                            mPlaying = false;
                            nPlayerStopped(mNativeManager, nAPlayer);
                            Log.d(TAG, "player stopped");
                        }

                    }
                }
                break;
                // While paused, the new time is redrawn immediately. While playing, the next tick
                // renders from the new time.
                case PLAYER_SEEK: {
                    nSetCurrentTime(mNativeManager, (double) msg.obj);
                    if (!mPlaying) {
                        updateCurrent();
                    }
                }
                break;
                // Later queued PLAYER_UPDATE messages are removed before rendering, so a burst of
                // update requests collapses into one redraw that uses the first message's arg1.
                // arg1 equal to 1 selects the second-pass render.
                case PLAYER_UPDATE: {
                    if (!mPlaying) {
                        mPlayerHandler.removeMessages(PLAYER_UPDATE);
                        updateCurrent(msg.arg1 == 1);
                    }
                }
                break;
                // Unlike PLAYER_UPDATE, this case does not check mPlaying. The listener goes back
                // to the main thread after the redraw attempt.
                case PLAYER_UPDATE_CALLBACK: {
                    boolean reRender = msg.arg1 == 1;
                    updateCurrent(reRender);
                    mMainHandler.obtainMessage(PLAYER_UPDATE_CALLBACK, msg.obj).sendToTarget();
                }
                break;
                // The width is in arg1, the height in arg2, and the render flag is a boxed Boolean
                // in obj. After the native resize, the frame is redrawn and the main thread is
                // notified so it can run resizeCallback.
                case PLAYER_RESET_SIZE: {
                    mResizing = true;
                    nResetEditSize(mNativeManager, msg.arg1, msg.arg2, (boolean) msg.obj);
                    Log.d(TAG, "handleMessage: editSize");
                    mResizing = false;
                    updateCurrent();
                    mMainHandler.obtainMessage(PLAYER_SURFACE_CHANGED, msg.arg1, msg.arg2).sendToTarget();
                }
                break;
                case PLAYER_SURFACE_CHANGED: {
                    Log.d(TAG, "handleMessage: " + "surfaceChanged");
                    nSurfaceChanged(mNativeManager);
                }
                break;
                case PLAYER_SURFACE_DESTROYED: {
                    nSurfaceDestroyed(mNativeManager);
                    mHasSurface = false;
                }
                break;
                // Playback is stopped first, so any PLAYER_RENDER still queued finds mPlaying
                // false and ends the loop. The export then runs on this thread, and every other
                // message waits until it returns.
                case PLAYER_RENDERING: {
                    mPlaying = false;
                    nPlayerStopped(mNativeManager, nAPlayer);
                    long start = System.currentTimeMillis();
                    startRender((String) msg.obj);
                    if (LOGGING) Log.d("EditManager", "Render time: " + (System.currentTimeMillis() - start));
                    // restore the display surface after rendering to the encoder
                    synchronized (mSurfaceLock) {
                        if (mHasSurface) {
                            nSetSurface(getNativeObject(), mSurface);
                        }
                    }
                }
                break;
                // The handle comes from the message, captured when destroy was called. Both
                // handles are set to 0 before the thread quits. quitSafely lets messages that are
                // already due run, and those are then dropped by the mDestroyed check.
                case PLAYER_DESTROY: {
                    mDestroyed = true;
                    nDestroy((long) msg.obj, nAPlayer);
                    mNativeManager = 0;
                    nAPlayer = 0;
                    mRenderThread.quitSafely();
                }
                break;
                // The bitmap is ARGB_8888 at the non-edit size from getSize() and is filled by
                // native code on this thread. The callback then receives it on the main thread.
                case PLAYER_CAPTURE: {
                    CaptureFrameCallback callback = (CaptureFrameCallback) msg.obj;
                    Size size = getSize();
                    Bitmap result = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                    nCaptureFrame(mNativeManager, result);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCaptureFrame(result);
                        }
                    });
                }
                break;
                // nMakeCurrent is called with the handle before the action runs. Exceptions from
                // the action are caught and printed, so they never stop the render thread.
                case PLAYER_CUSTOM_ACTION: {
                    if (msg.obj instanceof Runnable) {
                        try {
                            nMakeCurrent(getNativeObject());
                            Runnable action = (Runnable) msg.obj;
                            action.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                // Here the bitmap is created by native code rather than sized on the Java side.
                // The case falls through to default, which only breaks.
                case PLAYER_CURRENT_FRAME: {
                    CaptureFrameCallback callback = (CaptureFrameCallback) msg.obj;
                    Bitmap result = nGetCurrentFrame(mNativeManager);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCaptureFrame(result);
                        }
                    });
                }
                default:
                    break;
            }
            return true;
        }

        private void updateCurrent() {
            updateCurrent(false);
        }

        /**
         * Redraws draw the current frame with playing set to false, and only while a surface is
         * attached, under the same lock as the play loop.
         */
        private void updateCurrent(boolean secondPass) {
            synchronized (mSurfaceLock) {
                if (mHasSurface) {
                    renderFrame(false, secondPass);
                }
            }
        }
    }

    private void renderFrame(boolean playing) {
        renderFrame(playing,false);
    }

    /**
     * The native call returns the index of the frame it rendered. A PlayerStateListener2 that
     * returns true from afterFrameOnRenderThread suppresses the main-thread onPlayFrame for that
     * frame.
     */
    private void renderFrame(boolean playing, boolean secondPass) {
        long result = nRenderFrame(mNativeManager, playing,secondPass, nAPlayer, mSyncType.ordinal());
        if (mListener != null) {
            boolean process = true;
            if (mListener instanceof PlayerStateListener2) {
                if (((PlayerStateListener2) mListener).afterFrameOnRenderThread((int) result)) {
                    process = false;
                }
            }
            if (process) {
                mMainHandler.obtainMessage(MAIN_PROGRESS, (int) result).sendToTarget();
            }
        }
        // Playback counts as finished when the end time of the rendered frame reaches the
        // duration, within 1e-6. For example, at 25 fps with a duration of 4.0, frame 99 gives (99
        // + 1) / 25 = 4.0, which finishes, while frame 98 gives 3.96, which does not. This also
        // applies to paused redraws, so redrawing the last frame posts MAIN_FINISHED as well.
        double duration = getDuration();
        double ct = (result + 1) / getFps();
        boolean playFinished = ct - duration >= -1e-6;
        if (playFinished) {
            mPlaying = false;
            // MAIN_FINISHED is delayed by one frame interval, for example 40 ms at 25 fps, while
            // MAIN_PROGRESS is sent without delay.
            mMainHandler.sendEmptyMessageDelayed(MAIN_FINISHED, (long) (1000 / getFps()));
        }


    }


    /**
     * Each native entry point takes the manager handle first. The Java callers treat a returned
     * long of 0 as no object.
     */
    private native static long nRenderFrame(long nManager, boolean playing,boolean secondPass, long nAPlayer, int syncType);

    native static void nUpdateFrame(long nManager, boolean force);

    native static long nCreateEditManager(long optionsptr);

    native static long nCreateEditManager1(long optionsptr, int backgroundColor);

    private native static long nCreateEditManagerFromString(long optionsptr, String json);

    native static void nDestroy(long nManager, long nAPlayer);

    private native static void nMakeCurrent(long nManager);

    native static long nCreateAPlayer(long nManager);

    private native static void nPlayerStopped(long nManager, long nAPlayer);

    native static double nFps(long nManager);

    native static int[] nSize(long nManager, boolean edit);

    native static long nAudioManager(long nManager);

    native static long nGroup(long nManager, String name);

    native static long nAddNewGroup(long nManager);

    native static long nAddGroupAt(long nManager, int index);

    native static void nDeleteGroup(long nManager, String name);

    native static long[] nGroups(long nManager);

    native static void nMoveGroupTo(long nManager, String name, int index);

    native static long nCreateMediaTrack(long nManager, String filepath);

    native static long nCreateMediaTrackWithResource(long nManager, long sxResource);

    native static long nCreateStickerTrack(long nManager, String filepath, double start);

    native static long nCreateStickerTrack1(long nManager, long sxResource, double from);

    native static long nCreateTextTrack(long nManager, double from);
    native static long nCreateAudioTrack(long nManager, String filepath, double st);

    native static long nCreateTemplateTrack(long nManager, long templateResource, boolean reset);

    native static long nCreateAdjustmentTrack(long nManager, double st);

    native static long nCreateAdjustmentTrack1(long nManager, int maskTexture, int imageTexture, double st);


    native static long nCreateSmartTrack(long nManager, int type, String name, int width, int height, double duration);

    native static long nCreateSmartTrack1(long nManager, int type, String name, int width, int height);

    native static long nCreateSmartTrack2(long nManager, int type, String name, double duration);

    native static long nCreateSmartTrack3(long nManager, int type, String name);

    native static void nDeleteTrack(long nManager, String id);

    native static long nCloneTrack(long nManager, String id);

    native static long nTrack(long nManager, String id);

    native static long nCreateComposite(long nManager, int width, int height, long frames);

    native static long nCreateComposite1(long nManager, long frames);

    native static long nComposite(long nManager, String id);

    native static void nDeleteComposite(long nManager, String id);

    native static double nDuration(long nManager);

    native static void nSetDuration(long nManager, double duration);

    native static long nFrames(long nManager);

    native static double nContentMaxTime(long nManager, boolean edit);

    native static void nSetDurationInFrame(long nManager, long duration);

    native static void nSetBackgroundColor(long nManager, float r, float g, float b);

    native static void nSetBackgroundColorByHexString(long nManager, String color);


    native static long nHitTest(long nManager, float x, float y, int layer);

    native static long nHitTest(long nManager, float x, float y);

    native static void nSetCurrentTime(long nManager, double value);

    native static boolean nStepForward(long nManager);

    private native static void nSurfaceChanged(long nManager);

    private native static void nSurfaceDestroyed(long nManager);

    private native static Bitmap nGetCurrentFrame(long nManager);

    private native static long nSetSurface(long nManager, Surface surface);

    private native static boolean nResetEditSize(long nManager, int width, int height, boolean render);

    private native static String nToJson(long nManager);

    private native static void nReplaceWithJson(long nManager, String json);
    /**
     * This is an instance method, unlike its neighbors, so the native side receives this
     * SXEditManager along with the handle.
     */
    private native boolean nStartRender(long nManager, String path, Surface surface, long nMuxer, long nCancelSignal, Object encoder);

    private static native void nCaptureFrame(long nManager, Bitmap bitmap);

    private static native long nCreateCancelSignal();

    private static native void nDeleteSignal(long nCancelSignal);

    private native static void nCancelRender(long nCancel);

    /**
     * This returns 0 after destroy.
     */
    @Override
    long getNativeHandle() {
        return mNativeManager;
    }

    /**
     * The listener is read on both the render thread and the main thread. onPlayFrame and
     * onPlayFinished are always called on the main thread.
     */
    public void setPlayStateListener(PlayerStateListener stateListener) {
        mListener = stateListener;
    }

    /**
     * This must be called before render(), because startRender reads it when it builds the
     * encoder. It has no effect below API 21.
     */
    public void setBitrate(int kiloBit) {
        mBitrate = kiloBit;
    }

    public interface PlayerStateListener {
        void onPlayFrame(int index, double timestamp);

        void onPlayFinished();
    }

    /**
     * afterFrameOnRenderThread runs on the render thread right after each frame is rendered, and a
     * true result suppresses onPlayFrame for that frame.
     */
    public interface PlayerStateListener2 extends PlayerStateListener {
        boolean afterFrameOnRenderThread(int index);
    }


    /**
     * Only one export runs at a time. A call made while mRendering is true is silently ignored,
     * and there is no separate failure callback.
     */
    public void render(String path) {
        if (!mRendering) {
            mRendering = true;
            mPlayerHandler.obtainMessage(PLAYER_RENDERING, path).sendToTarget();
        }
    }

    /**
     * The encoder is chosen by API level and prepared at the edit size, with fps truncated to an
     * int, so 29.97 becomes 29. The cancel signal exists only while nStartRender runs. It is
     * deleted under mCancelLock, so cancelRender sees either a live signal or 0.
     */
    private boolean startRender(final String outputPath) {
        Size size = getSize(true);
        Muxer muxer = new Muxer(outputPath);
        Encoder encoder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            encoder = new EncoderApi21(muxer);
            ((EncoderApi21) encoder).setBitrate(mBitrate);
        } else {
            encoder = new EncoderApi18(muxer);
        }
        // The encoder must be prepared before getInputSurface is called, because that surface is
        // what the native render draws into.
        encoder.prepareEncoder(size.getWidth(), size.getHeight(), (int) getFps());
        Surface surface = encoder.getInputSurface();
        mNativeCancelSignal = nCreateCancelSignal();
        // The encoder object is handed to native code only below API 21. On newer levels, null is
        // passed.
        boolean success = nStartRender(mNativeManager, outputPath, surface, muxer.getNativeMuxer(), mNativeCancelSignal, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? encoder : null);
        // These steps run after nStartRender returns. The encoder's input is ended, the muxer is
        // awaited, the encoder is released, and the native surface is dropped. PLAYER_RENDERING
        // then restores the display surface.
        encoder.signalEndOfInputStream();
        muxer.awaitRelease();
        encoder.release();
        nSurfaceDestroyed(getNativeObject());
        synchronized (mCancelLock) {
            nDeleteSignal(mNativeCancelSignal);
            mNativeCancelSignal = 0;
        }
        // On failure, the partial output file is deleted and mRendering is cleared on the render
        // thread. On success, mRendering is cleared on the main thread just before renderFinished,
        // so a render() call made inside that callback is accepted.
        if (!success) {
            try {
                new File(outputPath).delete();
                mRendering = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRendering = false;
                    if (mRenderListener != null) {
                        mRenderListener.renderFinished(outputPath);
                    }
                }
            });
        }
        return success;
    }

    /**
     * This can be called from any thread. It does nothing when no export is running.
     */
    public void cancelRender() {
        synchronized (mCancelLock) {
            if (mNativeCancelSignal != 0) {
                nCancelRender(mNativeCancelSignal);
            }
        }
    }

    public interface RenderListener {
        void renderProgress(float percentage);

        void renderFinished(String path);
    }

    public void setRenderListener(RenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * This forwards the value it receives to renderProgress on the main thread. Nothing is posted
     * to the listener if it is null when the runnable runs.
     */
    void progressFromNative(final float progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRenderListener != null) {
                    mRenderListener.renderProgress(progress);
                }
            }
        });
    }

    /**
     * A pending resize is removed first, so only the latest size is applied. The callback replaces
     * any earlier one and is stored only when a manager exists.
     */
    public void resetEditSize(final int width, final int height, boolean render, Runnable callback) {
        if (mNativeManager != 0) {
            resizeCallback = callback;
            mPlayerHandler.removeMessages(PLAYER_RESET_SIZE);
            mPlayerHandler.obtainMessage(PLAYER_RESET_SIZE, width, height, render).sendToTarget();
        }
    }

    /**
     * A null callback is ignored. The capture waits behind any work already queued on the render
     * thread.
     */
    public void captureCurrentFrame(CaptureFrameCallback callback) {
        if (callback != null) {
            Message message = mPlayerHandler.obtainMessage(PLAYER_CAPTURE);
            message.obj = callback;
            message.sendToTarget();
        }
    }

    public static String getCoreVersion() {
        return nGetCoreVersion();
    }

    private static native String nGetCoreVersion();

    /**
     * This returns 0 when there is no manager.
     */
    public long getEglContext() {
        if (mNativeManager != 0) {
            return nGetEglContext(mNativeManager);
        }
        return 0;
    }

    private static native long nGetEglContext(long nManager);

    public static interface CaptureFrameCallback {
        void onCaptureFrame(Bitmap bitmap);
    }

    /**
     * The frame is read on the render thread; the callback runs on the main thread.
     */
    public void getCurrentFrame(CaptureFrameCallback callback) {
        // A null callback is ignored here as well.
        if (callback != null) {
            Message message = mPlayerHandler.obtainMessage(PLAYER_CURRENT_FRAME);
            message.obj = callback;
            message.sendToTarget();
        }
    }

    private static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * This calls native code on the caller's thread, not on the render thread.
     */
    public void replaceWithJson(String json) {
        nReplaceWithJson(getNativeManager(), json);
    }

    /**
     * This acts only when attach reports a new holder, so attaching the same holder again does
     * nothing. The buffer is fixed to the edit size only when both dimensions are positive.
     * addCallback does not deliver surfaceCreated for a surface that already exists, so a valid
     * surface gets created and changed replayed here by hand. The format value passed is ignored
     * by this callback.
     */
    public void attachTo(SurfaceHolder holder) {
        if (attach(holder)) {
            SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (LOGGING) Log.d(TAG, "surfaceCreated()");
                    createNativeSurface(holder.getSurface());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (LOGGING) Log.d(TAG, "surfaceChanged(" + width + ", " + height + ")");
                    updateCurrentFrame();
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (LOGGING) Log.d(TAG, "surfaceDestroyed()");
                    destroyNativeSurface();
                }
            };
            holder.addCallback(callback);
            mHolderCallback = callback;
            Size size = getSize(true);
            if (size.getWidth() > 0 && size.getHeight() > 0) {
                holder.setFixedSize(size.getWidth(), size.getHeight());
            }
            final Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
            }
        }
    }

    private Object mNativeWindow;
    private SurfaceHolder.Callback mHolderCallback;

    /**
     * The callback is unregistered only when the attached window is a SurfaceHolder, but the
     * stored callback is cleared in every case.
     */
    private void removeHolderCallback() {
        if (mNativeWindow instanceof SurfaceHolder && mHolderCallback != null) {
            ((SurfaceHolder) mNativeWindow).removeCallback(mHolderCallback);
        }
        mHolderCallback = null;
    }

    /**
     * This returns true on the first attach or when the window changes, and false when the same
     * object is attached again. A change removes the old holder callback and releases the native
     * surface before switching.
     */
    private boolean attach(Object nativeWindow) {
        boolean changed = false;
        if (mNativeWindow != null) {
            if (mNativeWindow != nativeWindow) {
                removeHolderCallback();
                destroyNativeSurface();
                changed = true;
            } else {
                changed = false;
            }
        } else {
            changed = true;
        }
        mNativeWindow = nativeWindow;
        return changed;
    }

    /**
     * This runs on the caller's thread, usually the main thread through the holder callback. It
     * takes mSurfaceLock, so it waits for any frame being drawn under that lock to finish. It
     * throws IllegalStateException after destroy.
     */
    private void createNativeSurface(final Surface surface) {
        synchronized (mSurfaceLock) {
            nSetSurface(getNativeObject(), surface);
            mHasSurface = true;
            mSurface = surface;
        }
    }

    /**
     * Holding mSurfaceLock keeps nSurfaceDestroyed from running at the same time as a frame render
     * or a redraw on the render thread.
     */
    private void destroyNativeSurface() {
        synchronized (mSurfaceLock) {
            nSurfaceDestroyed(getNativeObject());
            mHasSurface = false;
            mSurface = null;
        }
    }

    /**
     * This is the checked accessor: it throws IllegalStateException once the handle is 0, whereas
     * getNativeManager returns 0.
     */
    public long getNativeObject() {
        if (mNativeManager == 0)
            throw new IllegalStateException("SXEditManager has been destroyed");
        return mNativeManager;
    }
}
