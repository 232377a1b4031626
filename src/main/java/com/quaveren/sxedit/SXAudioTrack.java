/*
 * Exposes audio-only settings of a track: fade-in and fade-out length, volume, speed and pitch,
 * plus reading back its resource. Each getter and setter is a thin pass-through to a static native
 * call. That call finds the track by three values inherited from SXTrack: the manager pointer, the
 * owner type's int value and the track ID. None of these methods uses the native track pointer
 * after it is handed to the base constructor.
 */
package com.quaveren.sxedit;

/**
 * 表示音频轨道的类，继承自SXTrack
 * 提供音频特定的功能，如淡入淡出、音量调节、速度控制等
 */
public class SXAudioTrack extends SXTrack {

    /**
     * 创建SXAudioTrack实例
     * @param nativeTrack 底层轨道对象的指针
     * @param nativeManager 管理底层轨道的SXEditManager的指针
     * @param ownType 该轨道的拥有者类型
     */
    public SXAudioTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
        // Assigned after super() returns, so this value replaces any value the base constructor
        // set.
        this.mTrackType = 3; // 设置轨道类型为3,表示音频轨道
    }

    // 设置音频轨道的淡入时长
    public void setFadeInDuration(double duration) {
        // No range check is done in Java; the value goes straight to native.
        nSetFadeInDuration(mNativeManager, mOwnType.value, mTrackID, duration);
    }

    // 设置音频轨道的淡出时长
    public void setFadeOutDuration(double duration) {
        nSetFadeOutDuration(mNativeManager, mOwnType.value, mTrackID, duration);
    }

    // 设置音频轨道的音量
    public void setVolume(float volume) {
        nSetVolume(mNativeManager, mOwnType.value, mTrackID, volume);
    }

    // 设置音频轨道的播放速度
    public void setSpeed(float speed) {
        nSetSpeed(mNativeManager, mOwnType.value, mTrackID, speed);
    }

    // 设置音频轨道的音调
    public void setPitch(float pitch) {
        nSetPitch(mNativeManager, mOwnType.value, mTrackID, pitch);
    }

    // 获取音频轨道的淡入时长
    public double getFadeInDuration() {
        return nFadeInDuration(mNativeManager, mOwnType.value, mTrackID);
    }

    // 获取音频轨道的淡出时长
    public double getFadeOutDuration() {
        return nFadeOutDuration(mNativeManager, mOwnType.value, mTrackID);
    }

    // 获取音频轨道的音量
    public float getVolume() {
        return nVolume(mNativeManager, mOwnType.value, mTrackID);
    }

    // 获取音频轨道的播放速度
    public float getSpeed() {
        return nSpeed(mNativeManager, mOwnType.value, mTrackID);
    }

    // 获取音频轨道的音调
    public float getPitch() {
        return nPitch(mNativeManager, mOwnType.value, mTrackID);
    }

    // 获取音频轨道的音频资源
    public SXResource getResource() {
        // The SXResource object comes back from native as is; this method does no null or zero
        // check of its own.
        return nResource(mNativeManager, mOwnType.value, mTrackID);
    }

    // 底层本地方法
    static native void nSetFadeInDuration(final long manager, final int ownType, final String trackID, final double duration);
    static native void nSetFadeOutDuration(final long manager, final int ownType, final String trackID, final double duration);
    static native void nSetVolume(final long manager, final int ownType, final String trackID, final float volume);
    static native void nSetSpeed(final long manager, final int ownType, final String trackID, final float speed);
    static native void nSetPitch(final long manager, final int ownType, final String trackID, final float pitch);
    static native double nFadeInDuration(final long manager, final int ownType, final String trackID);
    static native double nFadeOutDuration(final long manager, final int ownType, final String trackID);
    static native float nVolume(final long manager, final int ownType, final String trackID);
    static native float nSpeed(final long manager, final int ownType, final String trackID);
    static native float nPitch(final long manager, final int ownType, final String trackID);
    static native SXResource nResource(final long manager, final int ownType, final String trackID);

}
