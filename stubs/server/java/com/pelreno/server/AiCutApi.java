// Server stand-in: the AI cut's paths. Voices, hot music and copy templates are plain data in
// data/aicut.json. A mix-clip product is one of EditApi's works (template_type "4"); each video of a
// render is one of EditApi's logs, so render cost, charging and work deletion are EditApi's and
// MyApi's. No AI editor can be had: a render finishes after a few reads of its progress, its video
// is the first chosen video served under the record's name (no video chosen: the render fails),
// and copy and selling points are put together from the request's title and description.
package com.pelreno.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.pelreno.server.HomeApi.list;
import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

public final class AiCutApi {
    public static final String MIX_TYPE = "4";
    public static final int E_SPACE = 41025, QUEUED = 0, DONE = 1, FAILED = 2, MAKING = 9, CLIPPING = 10;

    /** One render of a product (a project version): num videos, each an EditApi log. */
    public static class Batch {
        public String id, product_id, video = "";
        public long version, create_time = System.currentTimeMillis() / 1000, update_time = create_time;
        public int polls, status = QUEUED, queue_number = 1;
        public float progress;
        public boolean formal;
        public final List<String> records = new ArrayList<>();
    }

    private final Store st;
    private final JsonObject data;
    /** Render batches by id, oldest first. */
    public final Map<String, Batch> batches = new LinkedHashMap<>();
    private int nextId = 7001;

    private AiCutApi(Store st) throws IOException {
        this.st = st;
        data = JsonParser.parseString(Files.readString(new File(st.dataDir, "aicut.json").toPath())).getAsJsonObject();
    }

    static void register(StubServer s) throws IOException {
        AiCutApi a = s.store.keep(new AiCutApi(s.store));
        s.on("/mix_clip/audio/voice-list", a::voices);
        s.on("/veasset/asset/mix-media-asset", a::hotMusic);
        s.on("/veasset/asset/search", a::myMusic);
        s.on("/ai/ai/template-list", r -> Map.of("c1", a.data.get("templates")));
        s.on("/ai/ai/sell-point", a::sellPoints);
        s.raw("/ai/ai/video-sell-copy", a::sellCopy);
        s.on("/mix_clip/products/create", r -> Map.of("product_id", a.save(r, null).id));
        s.on("/mix_clip/products/update", r -> Map.of("product_id", a.save(r, r.str("product_id")).id));
        s.on("/mix_clip/products/list", a::products);
        s.on("/mix_clip/products/render", a::render);
        s.on("/mix_clip/products/project-render-progress", a::progress);
        s.on("/mix_clip/renders/grouped-list", a::groupedList);
        s.on("/mix_clip/renders/detail", a::detail);
        s.on("/workbench/product/delete_log", a::deleteLogs);
    }

    /** The user's mix-clip products, newest first. */
    public List<EditApi.Product> products(String uid) {
        List<EditApi.Product> l = new ArrayList<>();
        for (EditApi.Product p : st.area(EditApi.class).products.values()) if (p.uid.equals(uid) && MIX_TYPE.equals(p.template_type)) l.add(0, p);
        return l;
    }

    private Object voices(Req r) {
        st.auth(r, true);
        List<Object> cats = new ArrayList<>();
        for (JsonObject c : list(data, "voices")) {
            List<Object> voices = new ArrayList<>();
            for (JsonObject v : list(c, "voice_list"))
                voices.add(Map.of("title", s(v, "title"), "key", s(v, "key"), "sex", v.get("sex").getAsInt(), "url", r.url(s(v, "file"))));
            cats.add(Map.of("title", s(c, "title"), "voice_list", voices));
        }
        return Map.of("category_list", cats);
    }

    private Map<String, Object> music(Req r, String id, String name, String file, String cover) {
        Map<String, Object> m = new LinkedHashMap<>();
        File f = new File(st.dataDir, "files/" + file);
        m.put("id", id);
        m.put("asset_id", id);
        m.put("name", name);
        m.put("url", r.url(file));
        m.put("cover_url", cover);
        m.put("size", f.length());
        m.put("duration", audioDuration(f));
        return m;
    }

    private static Object page(List<Map<String, Object>> l, Req r) {
        if (r.body.has("is_filter_duration") && r.body.get("is_filter_duration").getAsBoolean()) l.removeIf(m -> (long) m.get("duration") <= 0);
        return r.page(l, 20, "page", "page", "page_size");
    }

    private Object hotMusic(Req r) {
        st.auth(r, true);
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject m : list(data, "music")) l.add(music(r, s(m, "id"), s(m, "name"), s(m, "file"), r.url(s(m, "cover"))));
        return page(l, r);
    }

    /** The user's own audio assets (uploaded under /uploads/<uid>/) whose name holds "name", newest first. */
    private Object myMusic(Req r) {
        User u = st.auth(r, true);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> a : st.area(ClipApi.class).userAssets.values()) {
            String url = String.valueOf(a.get("url"));
            if (!Integer.valueOf(3).equals(a.get("asset_type")) || !url.contains("/files/uploads/" + u.id + "/")
                    || !String.valueOf(a.get("name")).contains(r.str("name"))) continue;
            l.add(0, music(r, String.valueOf(a.get("id")), String.valueOf(a.get("name")), url.substring(url.indexOf("/files/") + 7), ""));
        }
        return page(l, r);
    }

    /** Duration in µs of an mp3 (its frames counted) or a wav; 0 when unknown. */
    static long audioDuration(File f) {
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            if (b.length > 44 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
                javax.sound.sampled.AudioFileFormat w = javax.sound.sampled.AudioSystem.getAudioFileFormat(f);
                return (long) (w.getFrameLength() * 1_000_000L / w.getFormat().getFrameRate());
            }
            int[] mp1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, mp2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
            int at = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' ? 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f) : 0;
            long us = 0;
            while (at + 4 <= b.length && (b[at] & 0xff) == 0xff && (b[at + 1] & 0xe0) == 0xe0) {
                int ver = b[at + 1] >> 3 & 3, rateIdx = b[at + 2] >> 2 & 3, brIdx = b[at + 2] >> 4 & 15;
                if (ver == 1 || rateIdx == 3 || brIdx == 0 || brIdx == 15) break;
                int rate = new int[]{44100, 48000, 32000}[rateIdx] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
                int samples = ver == 3 ? 1152 : 576, kbps = (ver == 3 ? mp1 : mp2)[brIdx];
                at += samples / 8 * kbps * 1000 / rate + (b[at + 2] >> 1 & 1);
                us += samples * 1_000_000L / rate;
            }
            return us;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The first template of group_id, or null. */
    private JsonObject template(String groupId) {
        for (JsonObject g : list(data, "templates"))
            for (JsonObject c : list(g, "c2"))
                for (JsonObject t : list(c, "template_list")) if (s(t, "group_id").equals(groupId)) return t;
        return null;
    }

    /** The description's (then the title's) phrases, split at punctuation and spaces, each at most 15 characters. */
    private static List<String> phrases(String title, String description) {
        Set<String> l = new LinkedHashSet<>();
        for (String p : (description + "、" + title).split("[、，,；;。.！!？?\\s]+"))
            if (!p.isEmpty()) l.add(p.length() > 15 ? p.substring(0, 15) : p);
        return new ArrayList<>(l);
    }

    private Object sellPoints(Req r) {
        st.auth(r, true);
        if (r.str("title").isEmpty() || r.str("description").isEmpty()) throw new ApiError(E_PARAM, "请填写标题和描述");
        List<String> l = phrases(r.str("title"), r.str("description"));
        return Map.of("sell_points", l.subList(0, Math.min(l.size(), Math.max(0, r.num("number", 0)))));
    }

    /** GET ?user-token&title&description&max_length&group_id: the copy as "message" events of a few characters, then "close". */
    private void sellCopy(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String title = q.getOrDefault("title", ""), desc = q.getOrDefault("description", "");
        JsonObject body = new JsonObject();
        body.addProperty("token", q.getOrDefault("user-token", ""));
        int errno = 0;
        String msg = "ok", copy = "";
        try {
            synchronized (st) {
                st.auth(new Req(body, ex.getRequestHeaders(), ""), true);
            }
            if (title.isEmpty() || desc.isEmpty()) throw new ApiError(E_PARAM, "请填写标题和描述");
            JsonObject t = template(q.getOrDefault("group_id", ""));
            copy = (t == null ? "{title}，{points}。" : s(t, "text")).replace("{title}", title)
                    .replace("{points}", String.join("，", phrases("", desc)));
            int max = Integer.parseInt(q.getOrDefault("max_length", "100"));
            copy = copy.substring(0, Math.max(0, Math.min(copy.length(), max)));
        } catch (ApiError e) {
            errno = e.errno;
            msg = e.getMessage();
        } catch (NumberFormatException e) {
            errno = E_PARAM;
            msg = "参数错误";
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < copy.length() || errno != 0; i += 4) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("errno", errno);
                m.put("errormsg", msg);
                m.put("data", errno != 0 ? "" : copy.substring(i, Math.min(copy.length(), i + 4)));
                out.write(("event: message\ndata: " + StubServer.GSON.toJson(m) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (errno != 0) break;
                Thread.sleep(20);
            }
            out.write("event: close\ndata: close\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user's asset of id (an upload of theirs), or 40404. */
    private Map<String, Object> asset(String id, User u) {
        Map<String, Object> a = st.area(ClipApi.class).userAssets.get(id);
        if (a == null || !String.valueOf(a.get("url")).contains("/files/uploads/" + u.id + "/")) throw new ApiError(E_NOT_FOUND, "素材不存在");
        return a;
    }

    /** Creates (id null) or updates a product from art_name and replaceable_json, whose assets must be the user's. */
    private EditApi.Product save(Req r, String id) {
        User u = st.auth(r, true);
        JsonObject j;
        try {
            j = JsonParser.parseString(r.str("replaceable_json")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(E_PARAM, "参数格式错误");
        }
        JsonObject assets = j.has("assets") ? j.getAsJsonObject("assets") : new JsonObject();
        List<JsonObject> media = list(assets, "media"), audio = list(assets, "audio");
        if (media.isEmpty() || audio.isEmpty()) throw new ApiError(E_PARAM, "请添加素材和音乐");
        Map<String, Object> first = null;
        for (JsonObject m : media) if (first == null) first = asset(s(m, "path"), u); else asset(s(m, "path"), u);
        for (JsonObject a : audio) {
            boolean hot = false;
            for (JsonObject m : list(data, "music")) hot |= s(m, "id").equals(s(a, "path"));
            if (!hot) asset(s(a, "path"), u);
        }
        EditApi e = st.area(EditApi.class);
        EditApi.Product p = id == null ? new EditApi.Product() : e.products.get(id);
        if (p == null || id != null && (!p.uid.equals(u.id) || !MIX_TYPE.equals(p.template_type))) throw new ApiError(E_NOT_FOUND, "作品不存在");
        if (id == null) {
            p.id = "M" + nextId++;
            p.uid = u.id;
            p.template_type = MIX_TYPE;
            p.template_id = "";
            p.source = "mix_clip";
            e.products.put(p.id, p);
        }
        p.art_name = r.str("art_name");
        p.replaceable_json = j.toString();
        p.cover_image = String.valueOf(first.get("cover_url"));
        p.update_time = System.currentTimeMillis();
        return p;
    }

    private EditApi.Product product(String id, User u) {
        EditApi.Product p = st.area(EditApi.class).products.get(id);
        if (p == null || !p.uid.equals(u.id) || !MIX_TYPE.equals(p.template_type)) throw new ApiError(E_NOT_FOUND, "作品不存在");
        return p;
    }

    /** num videos of the product's present assets; refused with 41025 when the user's storage is full. */
    private Object render(Req r) {
        User u = st.auth(r, true);
        EditApi.Product p = product(r.str("product_id"), u);
        int num = r.num("num", 0);
        if (num < 1 || num > u.rights.get("max_render_count").getAsInt()) throw new ApiError(E_PARAM, "批量数量超出权益");
        if (u.rights.get("storage_used").getAsLong() >= u.rights.get("storage_size").getAsLong()) throw new ApiError(E_SPACE, "云空间不足");
        Batch b = new Batch();
        b.id = String.valueOf(nextId++);
        b.product_id = p.id;
        b.formal = "true".equals(r.str("is_formal"));
        for (Batch x : batches.values()) if (x.product_id.equals(p.id)) b.version = Math.max(b.version, x.version);
        b.version++;
        for (JsonObject m : list(JsonParser.parseString(p.replaceable_json).getAsJsonObject().getAsJsonObject("assets"), "media")) {
            Map<String, Object> a = asset(s(m, "path"), u);
            String url = String.valueOf(a.get("url"));
            if (b.video.isEmpty() && a.containsKey("mp4_asset")) b.video = url.substring(url.indexOf("/files/") + 7);
        }
        long us = 0;
        try {
            if (!b.video.isEmpty()) us = VideoToolsApi.duration(Files.readAllBytes(new File(st.dataDir, "files/" + b.video).toPath()));
        } catch (IOException e) {
            throw new ApiError(E_NOT_FOUND, "素材不存在");
        }
        for (int i = 0; i < num; i++) {
            EditApi.Log l = new EditApi.Log();
            l.id = String.valueOf(nextId++);
            l.record_id = "A" + l.id;
            l.product_id = p.id;
            l.uid = u.id;
            l.source = "mix_clip";
            l.status = MAKING;
            l.point = (int) Math.max(1, (us + 999_999) / 1_000_000);
            st.area(EditApi.class).logs.put(l.id, l);
            b.records.add(l.record_id);
        }
        batches.put(b.id, b);
        return Map.of("record_id", b.records.get(0), "version", String.valueOf(b.version));
    }

    private EditApi.Log log(String recordId, User u) {
        for (EditApi.Log l : st.area(EditApi.class).logs.values()) if (l.record_id.equals(recordId) && l.uid.equals(u.id)) return l;
        return null;
    }

    /** One read of the batch: queued, clipping, half made, then done (failed when no video was chosen). */
    private void step(Batch b, Req r, User u) {
        if (b.status == DONE || b.status == FAILED) return;
        b.polls++;
        b.status = b.polls == 1 ? QUEUED : b.polls == 2 ? CLIPPING : b.polls == 3 ? MAKING : b.video.isEmpty() ? FAILED : DONE;
        b.queue_number = b.status == QUEUED ? 1 : 0;
        b.progress = b.status == MAKING ? 0.5f : b.polls > 3 ? 1 : 0;
        b.update_time = System.currentTimeMillis() / 1000;
        for (String id : b.records) {
            EditApi.Log l = log(id, u);
            if (l == null || b.polls < 4) continue;
            l.status = b.status;
            l.progress = 1;
            if (b.status == DONE) l.preview_video_url = l.result_video_url = r.url(b.video) + "?record=" + l.record_id;
        }
    }

    private Batch batch(String productId, String version) {
        for (Batch b : batches.values()) if (b.product_id.equals(productId) && String.valueOf(b.version).equals(version)) return b;
        throw new ApiError(E_NOT_FOUND, "渲染记录不存在");
    }

    private static Map<String, Object> progressOf(Batch b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id);
        m.put("product_id", b.product_id);
        m.put("status", b.status);
        m.put("progress", b.progress);
        m.put("queue_number", b.queue_number);
        m.put("project_version", String.valueOf(b.version));
        m.put("create_time", b.create_time);
        m.put("update_time", b.update_time);
        return m;
    }

    private Object progress(Req r) {
        User u = st.auth(r, true);
        Batch b = batch(product(r.str("product_id"), u).id, r.str("version"));
        step(b, r, u);
        return progressOf(b);
    }

    private Object products(Req r) {
        User u = st.auth(r, true);
        List<Map<String, Object>> l = new ArrayList<>();
        for (EditApi.Product p : products(u.id)) {
            Batch last = null;
            int count = 0;
            for (Batch b : batches.values())
                if (b.product_id.equals(p.id)) {
                    last = b;
                    for (String id : b.records) if (log(id, u) != null) count++;
                }
            if (last != null) step(last, r, u);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.id);
            m.put("art_name", p.art_name);
            m.put("cover_image", p.cover_image);
            m.put("create_time", p.create_time / 1000);
            m.put("lastProjectProgress", last == null ? null : progressOf(last));
            m.put("mix_render_status", last == null ? 0 : last.status);
            m.put("render_count", count);
            l.add(m);
        }
        return page(l, r);
    }

    /** The product's batches newest first, each with its videos still there. */
    private Object groupedList(Req r) {
        User u = st.auth(r, true);
        EditApi.Product p = product(r.str("product_id"), u);
        String name = s(JsonParser.parseString(p.replaceable_json).getAsJsonObject(), "product_name");
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Batch b : batches.values()) {
            if (!b.product_id.equals(p.id)) continue;
            step(b, r, u);
            List<Object> items = new ArrayList<>();
            for (String id : b.records) {
                EditApi.Log l = log(id, u);
                if (l == null) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", l.id);
                m.put("record_id", l.record_id);
                m.put("product_id", p.id);
                m.put("product_name", name);
                m.put("cover_image_url", p.cover_image);
                m.put("preview_video_url", l.preview_video_url);
                m.put("status", l.status);
                m.put("progress", l.progress);
                m.put("duration", String.valueOf(l.point));
                m.put("version", b.version);
                m.put("end_time", l.status == MAKING ? 0 : b.update_time);
                m.put("paid_status", l.charged ? 1 : 0);
                items.add(m);
            }
            if (!items.isEmpty()) groups.add(0, Map.of("progress", progressOf(b), "version", b.version, "list", items, "tip", ""));
        }
        return Map.of("group_list", groups);
    }

    /** The result url only once the record is paid for. */
    private Object detail(Req r) {
        User u = st.auth(r, true);
        EditApi.Log l = log(r.str("record_id"), u);
        if (l == null) throw new ApiError(E_NOT_FOUND, "记录不存在");
        EditApi.Product p = product(l.product_id, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("product_name", s(JsonParser.parseString(p.replaceable_json).getAsJsonObject(), "product_name"));
        m.put("cover_image_url", p.cover_image);
        m.put("preview_video_url", l.preview_video_url);
        m.put("paid_status", l.charged ? 1 : 0);
        m.put("result_video_url", l.charged ? l.result_video_url : "");
        return m;
    }

    /** Deletes the user's videos of "record_ids". */
    private Object deleteLogs(Req r) {
        User u = st.auth(r, true);
        JsonElement ids = r.body.get("record_ids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().isEmpty()) throw new ApiError(E_PARAM, "缺少记录");
        List<EditApi.Log> l = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            EditApi.Log x = e.isJsonNull() ? null : log(e.getAsString(), u);
            if (x == null) throw new ApiError(E_NOT_FOUND, "记录不存在");
            l.add(x);
        }
        st.area(EditApi.class).logs.values().removeAll(l);
        return Map.of("count", l.size());
    }
}
