// Server stand-in: the clip editor's asset paths. Seed "assets" (media files, sticker, text-sticker,
// text-style and template packages; a package is a folder under data/templates served zipped) in
// seed "asset_groups"; seed "fonts" resolve by id or asset_id too. Seed "clip_templates" (type 7,
// a config JSON under data/files) join the template list with size, counts and duration read from it.
package com.pelreno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.pelreno.server.HomeApi.list;
import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

public final class ClipApi {
    private final Store st;
    /** Assets made by other paths (the user's uploads), VEAsset-shaped with full URLs, by id. */
    public final Map<String, Map<String, Object>> userAssets = new LinkedHashMap<>();

    private ClipApi(Store st) {
        this.st = st;
    }

    static void register(StubServer s) throws java.io.IOException {
        ClipApi c = s.store.keep(new ClipApi(s.store));
        c.addClipTemplates();
        s.on("/veasset/asset/batch-detail", c::batchDetail);
        s.on("/veasset/asset/detail", r -> Map.of("asset", c.found(r.str("id"), r)));
        s.on("/veasset/asset/group-list", c::groupList);
        s.on("/veasset/asset/list", c::assetList);
        s.on("/veasset/asset/recommand-by-asset", c::recommend);
        s.on("/veasset/template-asset/detail", c::templateAssetDetail);
    }

    /** Each clip template's listing fields: size from its config, media and text counts, the end of its last track. */
    private void addClipTemplates() throws java.io.IOException {
        JsonArray templates = st.seed.getAsJsonArray("templates");
        for (JsonObject t : list(st.seed, "clip_templates")) {
            JsonObject c = JsonParser.parseString(Files.readString(new File(st.dataDir, "files/" + s(t, "config")).toPath())).getAsJsonObject();
            JsonObject cfg = c.getAsJsonObject("config_json");
            JsonObject size = cfg.getAsJsonObject("config");
            int images = 0, texts = 0;
            for (JsonObject g : list(cfg, "groups"))
                for (JsonObject a : list(g, "assets")) {
                    if (a.get("type").getAsInt() == 1) images++;
                    else if (a.get("type").getAsInt() == 2) texts++;
                }
            double end = 0;
            JsonObject edit = JsonParser.parseString(c.get("edit_json").getAsString()).getAsJsonObject();
            for (JsonObject comp : list(edit, "comps"))
                for (JsonObject g : list(comp, "groups"))
                    for (JsonObject tr : list(g, "tracks")) {
                        JsonObject range = tr.getAsJsonObject("base").getAsJsonObject("time_range");
                        end = Math.max(end, range.get("start").getAsDouble() + range.get("duration").getAsDouble());
                    }
            java.awt.image.BufferedImage cover = ImageIO.read(new File(st.dataDir, "files/" + s(t, "cover")));
            t.addProperty("size", size.get("width").getAsInt() + "*" + size.get("height").getAsInt());
            t.addProperty("image_num", images);
            t.addProperty("text_num", texts);
            t.addProperty("duration_sec", (int) Math.ceil(end));
            t.addProperty("image_width", cover.getWidth());
            t.addProperty("image_height", cover.getHeight());
            templates.add(t);
        }
    }

    /** A seed asset or font, or a user's asset, as the app's VEAsset; null when unknown. */
    Map<String, Object> asset(String id, Req r) {
        if (userAssets.containsKey(id)) return userAssets.get(id);
        for (JsonObject a : list(st.seed, "assets"))
            if (s(a, "id").equals(id)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("asset_id", id);
                m.put("name", s(a, "name"));
                m.put("asset_type", a.get("asset_type").getAsInt());
                m.put("url", a.has("folder") ? r.url("templates/" + s(a, "folder") + ".zip") : r.url(s(a, "file")));
                m.put("cover_url", r.url(a.has("cover") ? s(a, "cover") : s(a, "file")));
                m.put("cover_url2", "");
                if (a.get("asset_type").getAsInt() == 2) m.put("mp4_asset", Map.of("url", r.url(s(a, "file"))));
                m.put("status", 1);
                m.put("asset_version", 1);
                return m;
            }
        for (JsonObject f : list(st.seed, "fonts"))
            if (s(f, "id").equals(id) || s(f, "asset_id").equals(id))
                return Map.of("id", s(f, "id"), "asset_id", s(f, "asset_id"), "name", s(f, "family"),
                        "url", r.url(s(f, "file")), "cover_url", r.url(s(f, "cover")), "status", 1);
        return null;
    }

    private Map<String, Object> found(String id, Req r) {
        st.auth(r, false);
        Map<String, Object> a = asset(id, r);
        if (a == null) throw new ApiError(E_NOT_FOUND, "素材不存在");
        return a;
    }

    /** The known ones of ids, in their order. */
    private Object batchDetail(Req r) {
        st.auth(r, false);
        List<Object> found = new ArrayList<>();
        JsonArray ids = r.body.has("ids") && r.body.get("ids").isJsonArray() ? r.body.getAsJsonArray("ids") : new JsonArray();
        for (JsonElement e : ids) {
            Map<String, Object> a = e.isJsonNull() ? null : asset(e.getAsString(), r);
            if (a != null) found.add(a);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("expect", ids.size());
        d.put("unauthorized", 0);
        d.put("total", found.size());
        d.put("list", found);
        return d;
    }

    private Object groupList(Req r) {
        st.auth(r, false);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject g : list(st.seed, "asset_groups")) if (g.get("type").getAsInt() == r.num("type", -1)) l.add(g);
        return Map.of("total", l.size(), "list", l);
    }

    private static boolean typeIn(JsonObject a, Req r) {
        for (JsonElement t : r.body.has("asset_type") ? r.body.getAsJsonArray("asset_type") : new JsonArray())
            if (t.getAsInt() == a.get("asset_type").getAsInt()) return true;
        return false;
    }

    private Map<String, Object> item(JsonObject a, Req r) {
        Map<String, Object> v = asset(s(a, "id"), r), m = new LinkedHashMap<>();
        for (String k : new String[]{"asset_id", "id", "cover_url", "url", "name"}) m.put(k, v.get(k));
        return m;
    }

    /** System assets (asset_cate 2) of the types, in asset_group when given, whose name holds keyword. */
    private Object assetList(Req r) {
        st.auth(r, false);
        List<Object> l = new ArrayList<>();
        if (r.num("asset_cate", 2) == 2)
            for (JsonObject a : list(st.seed, "assets"))
                if (typeIn(a, r) && (r.str("asset_group").isEmpty() || r.str("asset_group").equals(s(a, "group")))
                        && s(a, "name").contains(r.str("keyword")))
                    l.add(item(a, r));
        return r.page(l, 20, "page_no", "page_no", "page_size");
    }

    /** Other assets of the types, those of id's group first, at most number. */
    private Object recommend(Req r) {
        st.auth(r, false);
        String group = "";
        for (JsonObject a : list(st.seed, "assets")) if (s(a, "id").equals(r.str("id"))) group = s(a, "group");
        List<Object> same = new ArrayList<>(), other = new ArrayList<>();
        for (JsonObject a : list(st.seed, "assets"))
            if (typeIn(a, r) && !s(a, "id").equals(r.str("id"))) (s(a, "group").equals(group) ? same : other).add(item(a, r));
        same.addAll(other);
        return Map.of("asset_list", same.subList(0, Math.min(same.size(), Math.max(0, r.num("number", same.size())))));
    }

    /** A template package asset: its entry and the size and length from its ve.json. */
    private Object templateAssetDetail(Req r) throws Exception {
        st.auth(r, false);
        for (JsonObject a : list(st.seed, "assets"))
            if (s(a, "id").equals(r.str("id")) && a.get("asset_type").getAsInt() == 8) {
                JsonObject c = JsonParser.parseString(Files.readString(new File(st.dataDir, "templates/" + s(a, "folder") + "/ve.json").toPath())).getAsJsonObject();
                Map<String, Object> t = new LinkedHashMap<>(asset(s(a, "id"), r));
                t.put("image_width", c.getAsJsonArray("size").get(0).getAsString());
                t.put("image_height", c.getAsJsonArray("size").get(1).getAsString());
                t.put("fps", c.get("fps").getAsInt());
                t.put("duration", c.get("duration").getAsLong());
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("template_asset", t);
                d.put("asset_list", new ArrayList<>());
                return d;
            }
        throw new ApiError(E_NOT_FOUND, "模板素材不存在");
    }
}
