package com.quaveren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Part of the engine stand-in (the native library SXVideoSDK is not rebuilt): one in-memory model of
// editors, composites, groups, tracks, resources and effects. The engine's missing Java classes and
// the shadows of its native methods both work on it; handles are keys into OBJECTS.
public final class EngineModel {
    public static final int OWNER_EDITOR = 0;
    private static final AtomicLong NEXT = new AtomicLong(0x1000);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, Node> BY_ID = new ConcurrentHashMap<>();

    private EngineModel() {}

    public static long put(Object o) {
        long h = NEXT.getAndIncrement();
        OBJECTS.put(h, o);
        return h;
    }

    public static <T> T get(long h, Class<T> c) {
        Object o = OBJECTS.get(h);
        return c.isInstance(o) ? c.cast(o) : null;
    }

    public static <T> T byId(String id, Class<T> c) {
        Object o = id == null ? null : BY_ID.get(id);
        return c.isInstance(o) ? c.cast(o) : null;
    }

    public static void remove(long h) {
        Object o = OBJECTS.remove(h);
        if (o instanceof Node) BY_ID.remove(((Node) o).id);
    }

    /** Handle, id and a property bag: what a setter stores, the getter reads back. */
    public static class Node {
        public final long handle;
        public final String id;
        public final Map<String, Object> props = new ConcurrentHashMap<>();

        Node(String prefix) {
            handle = put(this);
            id = prefix + handle;
            BY_ID.put(id, this);
        }

        public void set(String key, Object value) {
            if (value == null) props.remove(key); else props.put(key, value);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T def) {
            Object v = props.get(key);
            return v == null ? def : (T) v;
        }
    }

    public static class Comp extends Node {
        public int width, height;
        public double fps, duration;
        public final List<Group> groups = new CopyOnWriteArrayList<>();
        public final Map<String, Track> tracks = new ConcurrentHashMap<>();

        public Comp(int width, int height, double fps) {
            this("comp_", width, height, fps);
        }

        Comp(String prefix, int width, int height, double fps) {
            super(prefix);
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        public long frames() {
            return Math.round(duration * fps);
        }

        /** End of the latest track placed in a group. */
        public double contentMaxTime() {
            double max = 0;
            for (Group g : groups) for (Track t : g.tracks) max = Math.max(max, t.start + t.duration);
            return max;
        }

        public Group addGroup(int index) {
            Group g = new Group(this);
            groups.add(Math.max(0, Math.min(index, groups.size())), g);
            return g;
        }
    }

    public static class Editor extends Comp {
        public double time;
        public final Map<String, Comp> comps = new ConcurrentHashMap<>();

        public Editor(int width, int height, double fps) {
            super("main_", width, height, fps);
        }
    }

    public static class Group extends Node {
        public final Comp owner;
        public final List<Track> tracks = new CopyOnWriteArrayList<>();

        Group(Comp owner) {
            super("group_");
            this.owner = owner;
        }
    }

    public static class Track extends Node {
        public final int type;
        public final Comp owner;
        public String source;
        public double start, offset, duration;
        public final List<Effect> effects = new CopyOnWriteArrayList<>();

        public Track(Comp owner, int type, String source, double duration) {
            super("track_");
            this.owner = owner;
            this.type = type;
            this.source = source;
            this.duration = duration;
            owner.tracks.put(id, this);
        }
    }

    public static class Effect extends Node {
        public final int type;
        public final Track track;

        public Effect(Track track, int type, String resource, double duration) {
            super("effect_");
            this.track = track;
            this.type = type;
            track.effects.add(this);
            set("resource", resource);
            set("duration", duration);
        }
    }

    public static class Resource extends Node {
        public final String path;
        public final int type;
        public final boolean valid;

        public Resource(String path, int type, boolean valid) {
            super("res_");
            this.path = path;
            this.type = type;
            this.valid = valid;
        }
    }

    public static class Signal {
        public volatile boolean cancelled;
    }

    /** The composite that owns tracks for a handle: an editor for owner 0, a composite otherwise. */
    public static Comp owner(long handle, int ownType) {
        Object o = OBJECTS.get(handle);
        if (ownType == OWNER_EDITOR) return o instanceof Editor ? (Editor) o : null;
        return o instanceof Comp && !(o instanceof Editor) ? (Comp) o : null;
    }

    public static Track track(long handle, int ownType, String trackId) {
        Comp c = owner(handle, ownType);
        return c == null || trackId == null ? null : c.tracks.get(trackId);
    }

    public static void setProp(long handle, int ownType, String trackId, String key, Object value) {
        Track t = track(handle, ownType, trackId);
        if (t != null) t.set(key, value);
    }

    public static <T> T prop(long handle, int ownType, String trackId, String key, T def) {
        Track t = track(handle, ownType, trackId);
        return t == null ? def : t.get(key, def);
    }

    /** Plain description of a composite, used as its JSON and as the render output without video. */
    public static String describe(Comp c) {
        try {
            JSONObject o = new JSONObject().put("id", c.id).put("width", c.width).put("height", c.height)
                    .put("fps", c.fps).put("duration", c.duration).put("frames", c.frames());
            JSONArray groups = new JSONArray();
            for (Group g : c.groups) {
                JSONArray tracks = new JSONArray();
                for (Track t : g.tracks) {
                    tracks.put(new JSONObject().put("id", t.id).put("type", t.type).put("source", t.source)
                            .put("start", t.start).put("offset", t.offset).put("duration", t.duration)
                            .put("enable", t.get("enable", true)));
                }
                groups.put(new JSONObject().put("id", g.id).put("tracks", tracks));
            }
            return o.put("groups", groups).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static List<String> sources(Comp c) {
        List<String> list = new ArrayList<>();
        for (Group g : c.groups) for (Track t : g.tracks) if (t.get("enable", true) && t.source != null) list.add(t.source);
        return list;
    }

    /** Absolute file paths named in a JSON text. */
    public static List<String> pathsIn(String json) {
        List<String> list = new ArrayList<>();
        if (json == null) return list;
        Matcher m = Pattern.compile("\"(/[^\"]+)\"").matcher(json.replace("\\/", "/"));
        while (m.find()) list.add(m.group(1));
        return list;
    }

    /**
     * Writes the render result: a copy of the first input video, or the description of what was
     * rendered when no input is a video. No encoding takes place.
     */
    public static boolean writeOutput(String path, String description, List<String> inputs) {
        try {
            File out = new File(path);
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            for (String in : inputs) {
                File f = new File(in);
                if (f.isFile() && in.toLowerCase().matches(".*\\.(mp4|mov|m4v|3gp|webm|mkv)$")) {
                    Files.copy(f.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    return true;
                }
            }
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(description.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
