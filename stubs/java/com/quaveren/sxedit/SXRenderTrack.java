package com.quaveren.sxedit;

import com.quaveren.stub.EngineModel;
import com.quaveren.sxedit.types.SXEffectType;
import com.quaveren.sxedit.types.SXGenericEffectType;
import com.quaveren.sxedit.types.SXResourceType;

import java.io.File;
import java.util.List;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a track that is
// drawn. Besides transforms and effect factories it holds the text-track entry points that
// SXTextTrack calls (plain Java over EngineModel here, where the engine has native ones).
public class SXRenderTrack extends SXTrack {
    public SXRenderTrack(long nativeTrack, long nativeManager, SXTrackOwnerType ownType) {
        super(nativeTrack, nativeManager, ownType);
    }

    private void put(String key, Object value) {
        EngineModel.setProp(mNativeManager, mOwnType.value, mTrackID, key, value);
    }

    public void setPosition(float[] position) { put("position", position); }

    public void setScale(float x, float y) { put("scale", new float[]{x, y}); }

    public void setRotation(float rotation) { put("rotation", rotation); }

    public void setOpacity(float opacity) { put("opacity", opacity); }

    public void setHorizontalFlip(boolean flip) { put("horizontal_flip", flip); }

    public void setVerticalFlip(boolean flip) { put("vertical_flip", flip); }

    public void setLoop(boolean loop) { put("loop", loop); }

    public void setTransition(String path, double duration) {
        put("transition", path);
        put("transition_duration", duration);
    }

    public void fitToComposite(boolean fit, int mode) {
        put("fit", fit);
        put("fit_mode", mode);
    }

    private long effect(SXEffectType type, String path, double duration, int index) {
        EngineModel.Track t = track();
        if (t == null) return 0;
        EngineModel.Effect e = new EngineModel.Effect(t, type.ordinal(), path, duration);
        e.set("index", index);
        return e.handle;
    }

    public SXAnimationEffect addAnimation(String path, double duration, int index) {
        return new SXAnimationEffect(effect(SXEffectType.ANIMATION, path, duration, index), mNativeManager, mTrackID);
    }

    public SXFilterEffect addFilter(String path, double duration, int index) {
        return new SXFilterEffect(effect(SXEffectType.FILTER, path, duration, index), mNativeManager, mTrackID);
    }

    public SXEffect addVideoEffect(String path, double duration, int index) {
        return new TypedEffect(effect(SXEffectType.VIDEO_EFFECT, path, duration, index), this, SXEffectType.VIDEO_EFFECT);
    }

    public SXEffect addTrackAnimation(String path, double duration, int index) {
        return new TypedEffect(effect(SXEffectType.TRACK_ANIMATION, path, duration, index), this, SXEffectType.TRACK_ANIMATION);
    }

    public SXGenericEffect addGenericEffect(SXGenericEffectType type, double duration, int index) {
        long handle = effect(SXEffectType.GENERIC_EFFECT, null, duration, index);
        EngineModel.Effect e = EngineModel.get(handle, EngineModel.Effect.class);
        if (e != null) e.set("generic_type", type.ordinal());
        return new SXGenericEffect(handle, mNativeManager, mTrackID);
    }

    private static final class TypedEffect extends SXEffect {
        private final SXEffectType type;

        TypedEffect(long nativeEffect, SXRenderTrack track, SXEffectType type) {
            super(nativeEffect, track.mNativeManager, track.mTrackID);
            this.type = type;
        }

        @Override
        public SXEffectType getType() {
            return type;
        }
    }

    // Text-track entry points, addressed by manager handle, owner type and track id.
    private static void set(long m, int o, String id, String key, Object value) {
        EngineModel.setProp(m, o, id, key, value);
    }

    private static <T> T get(long m, int o, String id, String key, T def) {
        return EngineModel.prop(m, o, id, key, def);
    }

    static String nContent(long m, int o, String id) { return get(m, o, id, "content", ""); }

    static void nSetContent(long m, int o, String id, String content) { set(m, o, id, "content", content); }

    static float nStrokeWidth(long m, int o, String id) { return get(m, o, id, "stroke_width", 0f); }

    static void nSetStrokeWidth(long m, int o, String id, float width) { set(m, o, id, "stroke_width", width); }

    static float nFontSize(long m, int o, String id) { return get(m, o, id, "font_size", 0f); }

    static void nSetFontSize(long m, int o, String id, float size) { set(m, o, id, "font_size", size); }

    static int nTracking(long m, int o, String id) { return get(m, o, id, "tracking", 0); }

    static void nSetTracking(long m, int o, String id, int tracking) { set(m, o, id, "tracking", tracking); }

    static String nFontFile(long m, int o, String id) { return get(m, o, id, "font_file", null); }

    static void nSetFontFile(long m, int o, String id, String file) { set(m, o, id, "font_file", file); }

    static int nStrokeStyle(long m, int o, String id) { return get(m, o, id, "stroke_style", 0); }

    static void nSetStrokeStyle(long m, int o, String id, int style) { set(m, o, id, "stroke_style", style); }

    static int nTextDirection(long m, int o, String id) { return get(m, o, id, "direction", 0); }

    static void nSetTextDirection(long m, int o, String id, int direction) { set(m, o, id, "direction", direction); }

    static int nAlignment(long m, int o, String id) { return get(m, o, id, "alignment", 0); }

    static void nSetAlignment(long m, int o, String id, int alignment) { set(m, o, id, "alignment", alignment); }

    static void nSetFillColor(long m, int o, String id, float r, float g, float b) { set(m, o, id, "fill", hex(r, g, b)); }

    static void nSetFillColorByHexString(long m, int o, String id, String color) { set(m, o, id, "fill", color); }

    static void nSetStrokeColor(long m, int o, String id, float r, float g, float b) { set(m, o, id, "stroke", hex(r, g, b)); }

    static void nSetStrokeColorByHexString(long m, int o, String id, String color) { set(m, o, id, "stroke", color); }

    private static String hex(float r, float g, float b) {
        return String.format("#%02X%02X%02X", Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    private static long resource(String path, SXResourceType type) {
        return new EngineModel.Resource(path, type.value, path != null && new File(path).exists()).handle;
    }

    static void nSetBubble(long m, int o, String id, String path) { set(m, o, id, "bubble", resource(path, SXResourceType.Sticker)); }

    static void nRemoveBubble(long m, int o, String id) { set(m, o, id, "bubble", null); }

    static SXResource nBubbleResource(long m, int o, String id) {
        Long h = get(m, o, id, "bubble", null);
        return h == null ? null : new SXResource(h);
    }

    static boolean nSetTextStyle(long m, int o, String id, String path) {
        long h = resource(path, SXResourceType.TextStyle);
        set(m, o, id, "style", h);
        return EngineModel.get(h, EngineModel.Resource.class).valid;
    }

    static void nResetTextStyle(long m, int o, String id) { set(m, o, id, "style", null); }

    static SXResource nStyleResource(long m, int o, String id) {
        Long h = get(m, o, id, "style", null);
        return h == null ? null : new SXResource(h);
    }

    private static EngineModel.Effect textAnimation(long m, int o, String id, String key) {
        EngineModel.Effect e = EngineModel.byId(key, EngineModel.Effect.class);
        return e != null && e.track == EngineModel.track(m, o, id) ? e : null;
    }

    static long nAddTextAnimation(long m, int o, String id, String path, int index) {
        EngineModel.Track t = EngineModel.track(m, o, id);
        if (t == null) return 0;
        EngineModel.Effect e = new EngineModel.Effect(t, SXEffectType.TEXT_ANIMATION.ordinal(), path, t.duration);
        e.set("index", index);
        return e.handle;
    }

    static long nAddTextAnimationByCopy(long m, int o, String id, long source, int index) {
        EngineModel.Effect from = EngineModel.get(source, EngineModel.Effect.class);
        EngineModel.Track t = EngineModel.track(m, o, id);
        if (from == null || t == null) return 0;
        EngineModel.Effect e = new EngineModel.Effect(t, from.type, null, 0);
        e.props.putAll(from.props);
        e.set("index", index);
        return e.handle;
    }

    static boolean nRemoveTextAnimation(long m, int o, String id, String key) {
        EngineModel.Effect e = textAnimation(m, o, id, key);
        if (e == null) return false;
        e.track.effects.remove(e);
        EngineModel.remove(e.handle);
        return true;
    }

    static long nGetTextAnimation(long m, int o, String id, String key) {
        EngineModel.Effect e = textAnimation(m, o, id, key);
        return e == null ? 0 : e.handle;
    }

    static long[] nGetTextAnimations(long m, int o, String id) {
        EngineModel.Track t = EngineModel.track(m, o, id);
        if (t == null) return null;
        List<EngineModel.Effect> list = new java.util.ArrayList<>();
        for (EngineModel.Effect e : t.effects) if (e.type == SXEffectType.TEXT_ANIMATION.ordinal()) list.add(e);
        long[] handles = new long[list.size()];
        for (int i = 0; i < handles.length; i++) handles[i] = list.get(i).handle;
        return handles;
    }

    static int nNumTextAnimations(long m, int o, String id) {
        long[] a = nGetTextAnimations(m, o, id);
        return a == null ? 0 : a.length;
    }

    static int nCharacterSpace(long m, int o, String id) { return get(m, o, id, "character_space", 0); }

    static void nSetCharacterSpace(long m, int o, String id, int space) { set(m, o, id, "character_space", space); }

    static float nLineHeight(long m, int o, String id) { return get(m, o, id, "line_height", 0f); }

    static void nSetLineHeight(long m, int o, String id, float height) { set(m, o, id, "line_height", height); }
}
