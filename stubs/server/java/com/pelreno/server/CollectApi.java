// Server stand-in: template detail for "make" (app_detail, with the version gate from a template's
// optional "min_app_version" against the app-version header), collecting templates into the user's
// folders (a default folder made on first use), folder create/update with preset covers, and
// topics: each seed group's collection_id is a followable collection of that group's templates.
// A template or group with "is_show"/"is_delete" 2 in the seed state counts as taken down.
package com.pelreno.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pelreno.server.HomeApi.list;
import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

public final class CollectApi {
    public static final int E_COLLECTED = 40078;

    /** A collection: a user's folder, or (uid "0") a seed group's topic. */
    public static class Folder {
        public String id, uid, title, intro = "", cover = "";
        public int is_default, is_delete;
        public List<String> templates = new ArrayList<>();
    }

    private final Store st;
    private final HomeApi home;
    public final Map<String, Folder> folders = new LinkedHashMap<>();
    private int nextId = 5001;

    private CollectApi(Store st) {
        this.st = st;
        home = new HomeApi(st);
    }

    static void register(StubServer s) {
        CollectApi c = s.store.keep(new CollectApi(s.store));
        s.on("/editor/template/app_detail", c::appDetail);
        s.on("/editor/template/collect_template", c::collect);
        s.on("/editor/template/batch_collect_template", r -> c.addTo(r, "collection_ids", null));
        s.on("/workbench/collection/move_template", r -> c.addTo(r, "tar_collection_ids", r.str("src_collection_id")));
        s.on("/editor/template/decollect_template", c::decollect);
        s.on("/workbench/collection/collections_tree", c::tree);
        s.on("/workbench/collection/uncollections_tree", c::uncollected);
        s.on("/user/collection/collections_info", c::info);
        s.on("/workbench/collection/create", c::create);
        s.on("/workbench/collection/update", c::update);
        s.on("/workbench/collection/follow_collections", r -> c.follow(r, true));
        s.on("/workbench/collection/unfollow_collections", r -> c.follow(r, false));
        s.on("/user/collection/get_preset_cover", c::presetCovers);
    }

    JsonObject template(String id) {
        for (JsonObject t : list(st.seed, "templates")) if (s(t, "id").equals(id)) return t;
        throw new ApiError(E_NOT_FOUND, "模板不存在");
    }

    static int shown(JsonObject o) {
        return o.has("is_show") ? o.get("is_show").getAsInt() : 1;
    }

    private Object appDetail(Req r) {
        User u = st.auth(r, false);
        JsonObject t = template(r.str("template_id"));
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"id", "template_name", "size", "prompt_text"}) m.put(k, s(t, k));
        for (String k : new String[]{"image_num", "text_num", "duration_sec", "is_app_cloud_render", "template_species", "template_type"})
            m.put(k, t.get(k).getAsInt());
        m.put("template_cover_image", r.url(s(t, "cover")));
        m.put("template_demo_video", r.url(s(t, "video")));
        m.put("music_url", r.url(s(t, "music")));
        m.put("config_url", r.url(s(t, "config")));
        String zip = t.has("folder") ? r.url("templates/" + s(t, "folder") + ".zip") : "";
        String zip50 = t.has("folder") ? r.url("templates/" + s(t, "folder") + "_ve50.zip") : "";
        m.put("encryption_url", zip);
        m.put("resolutions", zip50.isEmpty() ? List.of() : List.of(Map.of("resolution_rate", 50, "encrypt_url", zip50, "template_url", zip50)));
        String v = r.headers.getFirst("app-version"), min = s(t, "min_app_version");
        boolean allow = min.isEmpty() || v != null && HomeApi.compareVersion(v.trim().split(" ")[0], min) >= 0;
        m.put("is_allow", allow ? "1" : "0");
        if (!allow) m.put("prompt_text", "该模板需要升级到" + min + "及以上版本才能制作");
        m.put("is_collect", u != null && u.collects.contains(s(t, "id")) ? 1 : 0);
        m.put("is_show", shown(t));
        return Map.of("template", m);
    }

    /** The user's folders, the default one (made if missing) first. */
    private List<Folder> own(User u) {
        List<Folder> l = new ArrayList<>();
        for (Folder f : folders.values()) if (f.uid.equals(u.id)) l.add(f.is_default == 1 ? 0 : l.size(), f);
        if (l.isEmpty() || l.get(0).is_default != 1) {
            Folder f = newFolder(u, "默认收藏夹", "", "");
            f.is_default = 1;
            l.add(0, f);
        }
        return l;
    }

    private Folder newFolder(User u, String title, String intro, String cover) {
        Folder f = new Folder();
        f.id = String.valueOf(nextId++);
        f.uid = u.id;
        f.title = title;
        f.intro = intro;
        f.cover = cover;
        folders.put(f.id, f);
        return f;
    }

    /** A folder by id: the user's own, or a topic made from its seed group. */
    Folder folder(String id, User u, boolean mine) {
        Folder f = folders.get(id);
        if (f == null && !mine)
            for (JsonObject g : list(st.seed, "groups"))
                if (s(g, "collection_id").equals(id)) {
                    f = new Folder();
                    f.id = id;
                    f.uid = "0";
                    f.title = s(g, "name");
                    f.cover = s(g, "pic");
                    f.is_delete = g.has("is_delete") ? g.get("is_delete").getAsInt() : 0;
                    for (JsonElement e : g.getAsJsonArray("templates")) f.templates.add(e.getAsString());
                }
        if (f == null || mine && !f.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "收藏夹不存在");
        return f;
    }

    private void recount(User u) {
        u.collects.clear();
        for (Folder f : own(u)) u.collects.addAll(f.templates);
    }

    /** Into the default folder; 40078 when the template is already in one of the user's folders. */
    private Object collect(Req r) {
        User u = st.auth(r, true);
        String id = s(template(r.str("template_id")), "id");
        if (u.collects.contains(id)) throw new ApiError(E_COLLECTED, "模板已收藏，请选择收藏夹");
        Folder f = own(u).get(0);
        f.templates.add(0, id);
        recount(u);
        return Map.of("collection", Map.of("collection_id", f.id, "collections_title", f.title));
    }

    private Object addTo(Req r, String key, String src) {
        User u = st.auth(r, true);
        String id = s(template(r.str("template_id")), "id");
        List<Folder> targets = new ArrayList<>();
        if (r.body.has(key) && r.body.get(key).isJsonArray())
            for (JsonElement e : r.body.getAsJsonArray(key)) targets.add(folder(e.getAsString(), u, true));
        if (targets.isEmpty()) throw new ApiError(E_PARAM, "请选择收藏夹");
        if (src != null) folder(src, u, true).templates.remove(id);
        for (Folder f : targets) if (!f.templates.contains(id)) f.templates.add(0, id);
        recount(u);
        return null;
    }

    private Object decollect(Req r) {
        User u = st.auth(r, true);
        if (!folder(r.str("collection_id"), u, true).templates.remove(r.str("template_id"))) throw new ApiError(E_NOT_FOUND, "模板不在该收藏夹");
        recount(u);
        return null;
    }

    private Map<String, Object> row(Folder f, User u, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("title", f.title);
        m.put("cover", r.url(f.cover));
        m.put("intro", f.intro);
        m.put("template_num", f.templates.size());
        m.put("type", f.uid.equals(u.id) ? 1 : 2);
        m.put("is_delete", f.is_delete);
        m.put("is_collect", u.follows.contains(f.id) ? 1 : 0);
        m.put("is_default", f.is_default);
        List<Map<String, String>> tree = new ArrayList<>();
        for (String t : f.templates.subList(0, Math.min(4, f.templates.size())))
            tree.add(Map.of("template_cover_image", r.url(s(template(t), "cover"))));
        m.put("tree", tree);
        return m;
    }

    /** type 1: own folders; type 2: followed collections. */
    private Object tree(Req r) {
        User u = st.auth(r, true);
        List<Map<String, Object>> l = new ArrayList<>();
        if (r.num("type", 1) == 1) for (Folder f : own(u)) l.add(row(f, u, r));
        else for (String id : u.follows) l.add(row(folder(id, u, false), u, r));
        return Map.of("list", l);
    }

    private Object uncollected(Req r) {
        User u = st.auth(r, true);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Folder f : own(u)) if (!f.templates.contains(r.str("template_id"))) l.add(row(f, u, r));
        return Map.of("res", Map.of("total", l.size(), "list", l));
    }

    private Object info(Req r) {
        User u = st.auth(r, false);
        Folder f = folder(r.str("collection_id"), u, false);
        User owner = st.users.get(f.uid);
        int page = Math.max(1, r.num("page", 1));
        List<Map<String, Object>> l = new ArrayList<>();
        for (int i = (page - 1) * HomeApi.PAGE_SIZE; i < Math.min(f.templates.size(), page * HomeApi.PAGE_SIZE); i++) {
            JsonObject t = template(f.templates.get(i));
            Map<String, Object> m = home.item(t, u, r);
            m.put("is_show", shown(t));
            l.add(m);
        }
        Map<String, Object> ci = new LinkedHashMap<>();
        ci.put("id", Integer.parseInt(f.id));
        ci.put("intro", f.intro);
        ci.put("uid", f.uid);
        ci.put("_cover", r.url(f.cover));
        ci.put("cover", r.url(f.cover.isEmpty() && !f.templates.isEmpty() ? s(template(f.templates.get(0)), "cover") : f.cover));
        ci.put("title", f.title);
        ci.put("avatar", r.url(owner == null ? st.seed.get("default_avatar").getAsString() : owner.avatar));
        ci.put("username", owner == null ? "官方专题" : owner.username);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("total", f.templates.size());
        d.put("is_collect", u != null && u.follows.contains(f.id) ? 1 : 0);
        d.put("current_page", page);
        d.put("collection_info", ci);
        d.put("list", l);
        return d;
    }

    /** A cover the app sends: a file of this server (an upload or a preset) by its path under /files/. */
    private String coverFile(Req r) {
        String c = r.str("cover");
        int at = c.indexOf("/files/");
        if (c.isEmpty()) return null;
        String f = at < 0 ? "" : c.substring(at + 7).split("[?#!]")[0];
        if (f.contains("..") || !new java.io.File(st.dataDir, "files/" + f).isFile()) throw new ApiError(E_PARAM, "封面图片不存在");
        return f;
    }

    private static String title(Req r) {
        if (r.str("title").isEmpty()) throw new ApiError(E_PARAM, "请输入收藏夹名称");
        return r.str("title");
    }

    private Object create(Req r) {
        User u = st.auth(r, true);
        own(u);
        String cover = coverFile(r);
        return Map.of("res", newFolder(u, title(r), r.str("intro"), cover == null ? "" : cover).id);
    }

    private Object update(Req r) {
        User u = st.auth(r, true);
        Folder f = folder(r.str("id"), u, true);
        f.title = title(r);
        f.intro = r.str("intro");
        String cover = coverFile(r);
        if (cover != null) f.cover = cover;
        return null;
    }

    private Object follow(Req r, boolean on) {
        User u = st.auth(r, true);
        Folder f = folder(r.str("collection_id"), u, false);
        if (f.uid.equals(u.id)) throw new ApiError(E_PARAM, "不能收藏自己的收藏夹");
        if (on) u.follows.add(f.id);
        else u.follows.remove(f.id);
        return null;
    }

    /** The seed groups' pictures. */
    private Object presetCovers(Req r) {
        List<String> l = new ArrayList<>();
        for (JsonObject g : list(st.seed, "groups")) l.add(r.url(s(g, "pic")));
        return Map.of("list", l);
    }
}
