package com.pelreno.stubs.engine;

import android.view.Surface;

import com.quaveren.stub.EngineModel;
import com.quaveren.stub.EngineModel.Comp;
import com.quaveren.stub.EngineModel.Editor;
import com.quaveren.stub.EngineModel.Group;
import com.quaveren.stub.EngineModel.Resource;
import com.quaveren.stub.EngineModel.Track;
import com.quaveren.sxedit.SXEditManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

// Part of the engine stand-in (native library SXVideoSDK, not rebuilt): Robolectric shadow of the
// native methods of SXEditManager over EngineModel: editors, groups, tracks, time and frames.
// Rendering writes the output file (see EngineModel.writeOutput) and reports progress 0..1.
@Implements(value = SXEditManager.class, isInAndroidSdk = false)
public class ShadowSXEditManager {
    @RealObject
    private SXEditManager realManager;

    private static Editor ed(long m) {
        return EngineModel.get(m, Editor.class);
    }

    private static long create(long options) {
        int[] o = EngineModel.get(options, int[].class);
        return o == null ? 0 : new Editor(o[0], o[1], o[2]).handle;
    }

    @Implementation
    protected static long nCreateEditManager(long options) {
        return create(options);
    }

    @Implementation
    protected static long nCreateEditManager1(long options, int backgroundColor) {
        return create(options);
    }

    @Implementation
    protected static long nCreateEditManagerFromString(long options, String json) {
        long h = create(options);
        if (h != 0) ed(h).set("json", json);
        return h;
    }

    @Implementation
    protected static long nCreateAPlayer(long m) {
        return ed(m) == null ? 0 : EngineModel.put(new Object());
    }

    @Implementation
    protected static void nDestroy(long m, long aPlayer) {
        EngineModel.remove(m);
        EngineModel.remove(aPlayer);
    }

    @Implementation
    protected static double nFps(long m) {
        return ed(m) == null ? 0 : ed(m).fps;
    }

    @Implementation
    protected static int[] nSize(long m, boolean edit) {
        Editor e = ed(m);
        return e == null ? new int[]{0, 0} : new int[]{e.width, e.height};
    }

    @Implementation
    protected static boolean nResetEditSize(long m, int width, int height, boolean render) {
        Editor e = ed(m);
        if (e == null) return false;
        e.width = width;
        e.height = height;
        return true;
    }

    @Implementation
    protected static long nAudioManager(long m) {
        return ed(m) == null ? 0 : EngineModel.put(new Object());
    }

    @Implementation
    protected static long nGroup(long m, String id) {
        Group g = EngineModel.byId(id, Group.class);
        return g != null && g.owner == ed(m) ? g.handle : 0;
    }

    @Implementation
    protected static long nAddNewGroup(long m) {
        Editor e = ed(m);
        return e == null ? 0 : e.addGroup(e.groups.size()).handle;
    }

    @Implementation
    protected static long nAddGroupAt(long m, int index) {
        Editor e = ed(m);
        return e == null ? 0 : e.addGroup(index).handle;
    }

    @Implementation
    protected static void nDeleteGroup(long m, String id) {
        Group g = EngineModel.byId(id, Group.class);
        if (g != null && g.owner == ed(m)) {
            g.owner.groups.remove(g);
            EngineModel.remove(g.handle);
        }
    }

    @Implementation
    protected static long[] nGroups(long m) {
        Editor e = ed(m);
        if (e == null) return null;
        long[] a = new long[e.groups.size()];
        for (int i = 0; i < a.length; i++) a[i] = e.groups.get(i).handle;
        return a;
    }

    @Implementation
    protected static void nMoveGroupTo(long m, String id, int index) {
        Group g = EngineModel.byId(id, Group.class);
        if (g != null && g.owner == ed(m) && g.owner.groups.remove(g)) {
            g.owner.groups.add(Math.max(0, Math.min(index, g.owner.groups.size())), g);
        }
    }

    private static long track(long m, int type, String source, double duration) {
        Editor e = ed(m);
        return e == null ? 0 : new Track(e, type, source, duration).handle;
    }

    private static String path(long resource, int type) {
        Resource r = EngineModel.get(resource, Resource.class);
        return r != null && r.valid && (type < 0 || r.type == type) ? r.path : null;
    }

    @Implementation
    protected static long nCreateMediaTrack(long m, String path) {
        return track(m, 0, path, 0);
    }

    @Implementation
    protected static long nCreateMediaTrackWithResource(long m, long resource) {
        String p = path(resource, -1);
        return p == null ? 0 : track(m, 0, p, 0);
    }

    @Implementation
    protected static long nCreateStickerTrack(long m, String path, double duration) {
        return track(m, 1, path, duration);
    }

    @Implementation
    protected static long nCreateStickerTrack1(long m, long resource, double duration) {
        String p = path(resource, 1);
        return p == null ? 0 : track(m, 1, p, duration);
    }

    @Implementation
    protected static long nCreateTextTrack(long m, double duration) {
        return track(m, 2, null, duration);
    }

    @Implementation
    protected static long nCreateAudioTrack(long m, String path, double duration) {
        return track(m, 3, path, duration);
    }

    @Implementation
    protected static long nCreateTemplateTrack(long m, long resource, boolean reset) {
        String p = path(resource, 2);
        return p == null ? 0 : track(m, 4, p, 0);
    }

    @Implementation
    protected static long nCreateAdjustmentTrack(long m, double duration) {
        return track(m, 5, null, duration);
    }

    @Implementation
    protected static long nCreateAdjustmentTrack1(long m, int maskTexture, int imageTexture, double duration) {
        return track(m, 5, null, duration);
    }

    @Implementation
    protected static void nDeleteTrack(long m, String id) {
        Editor e = ed(m);
        Track t = e == null ? null : e.tracks.remove(id);
        if (t != null) {
            for (Group g : e.groups) g.tracks.remove(t);
            EngineModel.remove(t.handle);
        }
    }

    @Implementation
    protected static long nTrack(long m, String id) {
        Editor e = ed(m);
        Track t = e == null || id == null ? null : e.tracks.get(id);
        return t == null ? 0 : t.handle;
    }

    @Implementation
    protected static long nCreateComposite(long m, int width, int height, long frames) {
        Editor e = ed(m);
        if (e == null) return 0;
        Comp c = new Comp(width, height, e.fps);
        c.duration = e.fps > 0 ? frames / e.fps : 0;
        e.comps.put(c.id, c);
        return c.handle;
    }

    @Implementation
    protected static long nCreateComposite1(long m, long frames) {
        Editor e = ed(m);
        return e == null ? 0 : nCreateComposite(m, e.width, e.height, frames);
    }

    @Implementation
    protected static long nComposite(long m, String id) {
        Editor e = ed(m);
        Comp c = e == null || id == null ? null : e.comps.get(id);
        return c == null ? 0 : c.handle;
    }

    @Implementation
    protected static void nDeleteComposite(long m, String id) {
        Editor e = ed(m);
        Comp c = e == null || id == null ? null : e.comps.remove(id);
        if (c != null) EngineModel.remove(c.handle);
    }

    @Implementation
    protected static double nDuration(long m) {
        return ed(m) == null ? 0 : ed(m).duration;
    }

    @Implementation
    protected static void nSetDuration(long m, double duration) {
        if (ed(m) != null) ed(m).duration = duration;
    }

    @Implementation
    protected static void nSetDurationInFrame(long m, long frames) {
        Editor e = ed(m);
        if (e != null && e.fps > 0) e.duration = frames / e.fps;
    }

    @Implementation
    protected static long nFrames(long m) {
        return ed(m) == null ? 0 : ed(m).frames();
    }

    @Implementation
    protected static double nContentMaxTime(long m, boolean edit) {
        return ed(m) == null ? 0 : ed(m).contentMaxTime();
    }

    @Implementation
    protected static void nSetBackgroundColor(long m, float r, float g, float b) {
        if (ed(m) != null) ed(m).set("background", new float[]{r, g, b});
    }

    @Implementation
    protected static void nSetBackgroundColorByHexString(long m, String color) {
        if (ed(m) != null) ed(m).set("background", color);
    }

    @Implementation
    protected static void nSetCurrentTime(long m, double time) {
        Editor e = ed(m);
        if (e != null) e.time = Math.max(0, Math.min(time, e.duration));
    }

    @Implementation
    protected static boolean nStepForward(long m) {
        Editor e = ed(m);
        if (e == null || e.fps <= 0 || Math.round(e.time * e.fps) + 1 >= e.frames()) return false;
        e.time = (Math.round(e.time * e.fps) + 1) / e.fps;
        return true;
    }

    /** Returns the index of the frame at the current time; while playing the time moves on one frame. */
    @Implementation
    protected static long nRenderFrame(long m, boolean playing, boolean secondPass, long aPlayer, int syncType) {
        Editor e = ed(m);
        if (e == null || e.fps <= 0) return 0;
        long frame = Math.round(e.time * e.fps);
        if (playing) e.time = (frame + 1) / e.fps;
        return frame;
    }

    @Implementation
    protected static long nSetSurface(long m, Surface surface) {
        if (ed(m) != null) ed(m).set("surface", surface);
        return m;
    }

    @Implementation
    protected static void nSurfaceDestroyed(long m) {
        if (ed(m) != null) ed(m).set("surface", null);
    }

    @Implementation
    protected static String nToJson(long m) {
        return ed(m) == null ? null : EngineModel.describe(ed(m));
    }

    /**
     * Applies {replace:[{track_id, enable, media_resource}], resource:[{id, path}]}: a replaced
     * media file becomes the track's source, and enable is kept on the track.
     */
    @Implementation
    protected static void nReplaceWithJson(long m, String json) {
        Editor e = ed(m);
        if (e == null || json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            Map<String, String> paths = new HashMap<>();
            JSONArray res = o.optJSONArray("resource");
            for (int i = 0; res != null && i < res.length(); i++) {
                JSONObject r = res.optJSONObject(i);
                if (r != null) paths.put(r.optString("id"), r.optString("path", null));
            }
            JSONArray rep = o.optJSONArray("replace");
            for (int i = 0; rep != null && i < rep.length(); i++) {
                JSONObject r = rep.optJSONObject(i);
                Track t = r == null ? null : e.tracks.get(r.optString("track_id"));
                if (t == null) continue;
                t.set("replace", r.toString());
                if (r.has("enable")) t.set("enable", r.optBoolean("enable", true));
                String p = paths.get(r.optString("media_resource"));
                if (p != null) t.source = p;
            }
            e.set("replace_json", json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Implementation
    protected static long nCreateCancelSignal() {
        return EngineModel.put(new EngineModel.Signal());
    }

    @Implementation
    protected static void nCancelRender(long signal) {
        EngineModel.Signal s = EngineModel.get(signal, EngineModel.Signal.class);
        if (s != null) s.cancelled = true;
    }

    @Implementation
    protected static void nDeleteSignal(long signal) {
        EngineModel.remove(signal);
    }

    /** Runs on the render thread: progress 0..1 frame by frame, then the output file. */
    @Implementation
    protected boolean nStartRender(long m, String path, Surface surface, long muxer, long cancel, Object encoder) {
        Editor e = ed(m);
        EngineModel.Signal s = EngineModel.get(cancel, EngineModel.Signal.class);
        if (e == null) return false;
        long frames = e.frames();
        int steps = (int) Math.min(frames, 100);
        for (int i = 0; i <= steps; i++) {
            if (s != null && s.cancelled) return false;
            float p = steps == 0 ? 1f : i / (float) steps;
            ReflectionHelpers.callInstanceMethod(realManager, "progressFromNative", ClassParameter.from(float.class, p));
        }
        return EngineModel.writeOutput(path, EngineModel.describe(e), EngineModel.sources(e));
    }
}
