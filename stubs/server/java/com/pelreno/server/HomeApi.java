// Server stand-in: start-up and the four tabs (opening page, version check, groups, trades, tags,
// template search, user info and rights). Templates come from seed.json; their size, image and
// text counts and duration are read from data/templates/<folder>/ve.json, cover sizes from the PNG.
package com.pelreno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pelreno.server.Store.*;

final class HomeApi {
    static final int PAGE_SIZE = 10;
    private final Store st;
    private final JsonObject app;

    HomeApi(Store st) {
        this.st = st;
        app = st.seed.getAsJsonObject("app");
    }

    static void register(StubServer s) {
        HomeApi h = new HomeApi(s.store);
        s.on("/app/opening-page/opening-page", h::openingPage);
        s.on("/app/index/start_check", h::startCheck);
        s.on("/app/index/recharge_back", h::rechargeBack);
        s.on("/editor/template-group/app_active_group", h::groups);
        s.on("/editor/template-group/template_list", h::groupTemplates);
        s.on("/editor/template/app_trade_list", r -> Map.of("list", s.store.seed.get("trades")));
        s.on("/editor/template/group_tags", h::groupTags);
        s.on("/editor/template/list", h::templateList);
        s.on("/user/info/app_index", h::appIndex);
        s.on("/user/info/get-rights", r -> h.rights(s.store.auth(r, true)));
    }

    static void loadTemplates(Store st) throws IOException {
        for (JsonObject t : list(st.seed, "templates")) {
            String folder = t.get("folder").getAsString();
            JsonObject c = JsonParser.parseString(Files.readString(new File(st.dataDir, "templates/" + folder + "/ve.json").toPath())).getAsJsonObject();
            JsonArray size = c.getAsJsonArray("size");
            t.addProperty("size", size.get(0).getAsInt() + "*" + size.get(1).getAsInt());
            int images = 0, texts = 0;
            for (JsonObject a : list(c, "assets")) {
                int type = a.has("ui") ? a.getAsJsonObject("ui").get("type").getAsInt() : 0;
                if (type == 1) images++;
                else if (type == 2 || type == 3) texts++;
            }
            t.addProperty("image_num", images);
            t.addProperty("text_num", texts);
            t.addProperty("duration_sec", Math.round(c.get("duration").getAsDouble() / c.get("fps").getAsDouble()));
            try (InputStream in = Files.newInputStream(new File(st.dataDir, "files/" + t.get("cover").getAsString()).toPath())) {
                byte[] h = in.readNBytes(24);
                t.addProperty("image_width", (h[16] & 0xff) << 24 | (h[17] & 0xff) << 16 | (h[18] & 0xff) << 8 | (h[19] & 0xff));
                t.addProperty("image_height", (h[20] & 0xff) << 24 | (h[21] & 0xff) << 16 | (h[22] & 0xff) << 8 | (h[23] & 0xff));
            }
        }
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : array(o, key)) l.add(e.getAsJsonObject());
        return l;
    }

    static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private JsonObject find(String key, String id) {
        for (JsonObject o : list(st.seed, key)) if (s(o, "id").equals(id)) return o;
        return null;
    }

    private Object openingPage(Req r) {
        for (JsonObject p : list(st.seed, "opening_pages")) {
            File f = new File(st.dataDir, "files/" + s(p, "file"));
            if (!f.isFile()) continue;
            Map<String, Object> d = new LinkedHashMap<>();
            for (String k : new String[]{"id", "name", "type", "file_type"}) d.put(k, s(p, k));
            d.put("extras", p.has("extras") ? p.get("extras").toString() : "");
            d.put("size", String.valueOf(f.length()));
            d.put("url", r.url(s(p, "file")));
            return d;
        }
        return null;
    }

    /** -1, 0, 1 for dotted versions. */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** upgrade_status from the "app-version" header: 1 below min_version (forced), 2 below latest_version, else 0. */
    private Object startCheck(Req r) {
        String v = r.headers.getFirst("app-version");
        v = v == null ? "" : v.trim().split(" ")[0];
        int status = 0;
        if (!v.isEmpty()) {
            if (compareVersion(v, s(app, "min_version")) < 0) status = 1;
            else if (compareVersion(v, s(app, "latest_version")) < 0) status = 2;
        }
        JsonObject act = app.getAsJsonObject("activity");
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("valid", act.get("valid").getAsBoolean());
        a.put("icon", r.url(s(act, "icon")));
        a.put("target_url", r.url(s(act, "page")));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("upgrade_status", status);
        d.put("upgrade_type", app.get("upgrade_type").getAsInt());
        d.put("latest_version", s(app, "latest_version"));
        d.put("wxid", s(app, "wxid"));
        d.put("qrcode_url", r.url(s(app, "qrcode")));
        d.put("apk_url", new File(st.dataDir, "files/" + s(app, "apk")).isFile() ? r.url(s(app, "apk")) : "");
        d.put("upgrade_point", s(app, "upgrade_point"));
        d.put("activities", a);
        return d;
    }

    private Object rechargeBack(Req r) {
        st.auth(r, false);
        return Map.of("url", r.url(s(app, "recharge_page")), "title", s(app, "recharge_title"));
    }

    private Object groups(Req r) {
        st.auth(r, false);
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject g : list(st.seed, "groups")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.get("id").getAsInt());
            m.put("name", s(g, "name"));
            m.put("pic", r.url(s(g, "pic")));
            m.put("collection_id", g.get("collection_id").getAsInt());
            m.put("bg_pic", r.url(s(g, "bg_pic")));
            m.put("app_blur_bg", r.url(s(g, "app_blur_bg")));
            l.add(m);
        }
        return l;
    }

    private Object groupTemplates(Req r) {
        User u = st.auth(r, false);
        JsonObject g = find("groups", String.valueOf(r.num("group_id", -1)));
        if (g == null) throw new ApiError(E_NOT_FOUND, "专题不存在");
        List<JsonObject> ts = new ArrayList<>();
        for (JsonElement id : g.getAsJsonArray("templates")) {
            JsonObject t = find("templates", id.getAsString());
            if (t != null) ts.add(t);
        }
        Map<String, Object> d = page(ts, r.num("page", 1), u, r);
        d.put("is_collect", u != null && u.follows.contains(s(g, "collection_id")) ? 1 : 0);
        return d;
    }

    private Map<String, Object> page(List<JsonObject> ts, int page, User u, Req r) {
        page = Math.max(page, 1);
        List<Map<String, Object>> l = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(ts.size(), page * PAGE_SIZE); i++) l.add(item(ts.get(i), u, r));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("total", ts.size());
        d.put("is_collect", 0);
        d.put("current_page", page);
        d.put("list", l);
        return d;
    }

    /** One TemplateList row. */
    Map<String, Object> item(JsonObject t, User u, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"id", "template_name", "size"}) m.put(k, s(t, k));
        m.put("template_cover_image", r.url(s(t, "cover")));
        m.put("template_demo_video", r.url(s(t, "video")));
        m.put("template_demo_video_slice", r.url(s(t, "cover")));
        for (String k : new String[]{"image_num", "text_num", "duration_sec", "image_width", "image_height", "download_num", "template_type", "template_species"})
            m.put(k, t.get(k).getAsInt());
        m.put("is_show", 1);
        m.put("is_delete", 0);
        m.put("is_collect", u != null && u.collects.contains(s(t, "id")) ? 1 : 0);
        m.put("user", Map.of("avatar", r.url(st.seed.get("default_avatar").getAsString()), "username", s(t, "author")));
        return m;
    }

    private Object groupTags(Req r) {
        String trade = r.str("trade_id");
        List<JsonObject> industries = new ArrayList<>();
        List<Map<String, Object>> industryStyles = new ArrayList<>();
        for (JsonObject in : list(st.seed, "industries"))
            if (s(in, "trade_id").equals(trade)) {
                industries.add(in);
                industryStyles.add(Map.of("id", s(in, "id"), "template_industry", s(in, "template_industry"), "style", stylesOf(List.of(s(in, "id")))));
            }
        List<String> ids = new ArrayList<>();
        for (JsonObject in : industries) ids.add(s(in, "id"));
        return Map.of("industry", industries, "styles", stylesOf(ids), "industry_styles", industryStyles);
    }

    /** The seed styles used by templates of these industries. */
    private List<JsonObject> stylesOf(List<String> industries) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject style : list(st.seed, "styles"))
            for (JsonObject t : list(st.seed, "templates"))
                if (industries.contains(s(t, "industry")) && s(t, "style").equals(s(style, "id"))) {
                    l.add(style);
                    break;
                }
        return l;
    }

    /** "a,b" holds v (either end may be missing); an empty range holds all. */
    static boolean inRange(String range, int v) {
        if (range.isEmpty()) return true;
        String[] p = range.split(",");
        int lo = p[0].trim().isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(p[0].trim());
        int hi = p.length < 2 || p[1].trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(p[1].trim());
        return v >= lo && v <= hi;
    }

    /** Ratio codes as the app sends them: 1 9:16, 2 3:4, 3 16:9, 4 1:1. */
    static boolean ratioIs(String code, int w, int h) {
        switch (code) {
            case "1": return w * 16 == h * 9;
            case "2": return w * 4 == h * 3;
            case "3": return w * 9 == h * 16;
            case "4": return w == h;
            default: return code.isEmpty();
        }
    }

    private String tradeOf(JsonObject t) {
        JsonObject in = find("industries", s(t, "industry"));
        return in == null ? "" : s(in, "trade_id");
    }

    private boolean matches(JsonObject t, String words) {
        if (words.isEmpty()) return true;
        JsonObject in = find("industries", s(t, "industry")), style = find("styles", s(t, "style")), trade = find("trades", tradeOf(t));
        String text = s(t, "template_name") + " " + (in == null ? "" : s(in, "template_industry")) + " "
                + (style == null ? "" : s(style, "template_style")) + " " + (trade == null ? "" : s(trade, "app_trade_name"));
        for (String w : words.trim().split("\\s+")) if (text.contains(w)) return true;
        return false;
    }

    /** Filters as TemplateListJson sends them; order 0 newest, 1 most used, 3 recommended. */
    private Object templateList(Req r) {
        User u = st.auth(r, false);
        String[] size;
        List<JsonObject> ts = new ArrayList<>();
        for (JsonObject t : list(st.seed, "templates")) {
            size = s(t, "size").split("\\*");
            if ((r.str("template_trade").isEmpty() || r.str("template_trade").equals(tradeOf(t)))
                    && (r.str("template_industry").isEmpty() || r.str("template_industry").equals(s(t, "industry")))
                    && (r.str("template_style").isEmpty() || r.str("template_style").equals(s(t, "style")))
                    && inRange(r.str("duration_sec"), t.get("duration_sec").getAsInt())
                    && inRange(r.str("replaceable_image_num"), t.get("image_num").getAsInt())
                    && ratioIs(r.str("width_height_ratio"), Integer.parseInt(size[0]), Integer.parseInt(size[1]))
                    && s(t, "template_name").contains(r.str("template_name"))
                    && matches(t, r.str("keywords"))
                    && (r.num("show_clip_template", 1) != 0 || t.get("template_type").getAsInt() != 7))
                ts.add(t);
        }
        int order = r.num("order", 3);
        String key = order == 0 ? "update_time" : order == 1 ? "download_num" : order == 3 ? "recommend" : null;
        if (key != null) ts.sort(Comparator.comparingLong((JsonObject t) -> -t.get(key).getAsLong()));
        return page(ts, r.num("page", 1), u, r);
    }

    /** The user's rights (membership times in seconds); an ended membership reads as the default one. */
    JsonObject rights(User u) {
        JsonObject d = u.rights.deepCopy();
        JsonObject def = st.seed.getAsJsonObject("new_user_rights");
        if (d.getAsJsonObject("user_membership").get("vip_grade").getAsInt() > 0 && d.get("membership_end_time").getAsLong() * 1000 < System.currentTimeMillis()) {
            d.add("user_membership", def.get("user_membership").deepCopy());
            d.add("membership_end_time", def.get("membership_end_time"));
        }
        d.addProperty("id", Integer.parseInt(u.id));
        d.addProperty("uid", u.id);
        d.addProperty("unionid", u.unionid);
        return d;
    }

    private Object appIndex(Req r) {
        User u = st.auth(r, true);
        JsonObject rt = rights(u), ms = rt.getAsJsonObject("user_membership");
        int grade = ms.get("vip_grade").getAsInt();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("avatar", r.url(u.avatar));
        m.put("username", u.username);
        m.put("unionid", u.unionid);
        m.put("plan", grade);
        m.put("invite_code", u.invite_code);
        m.put("vip_alias", s(ms, "name"));
        m.put("is_vip", grade > 0 ? 1 : 0);
        m.put("vip_expire_date", grade > 0 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(rt.get("membership_end_time").getAsLong() * 1000)) : "");
        m.put("tel_phone", u.tel_phone);
        m.put("normal_download_num", String.valueOf(u.normal_download_num));
        m.put("master_download_num", u.master_download_num);
        m.put("pay_download_num", u.pay_download_num);
        return Map.of("info", m);
    }
}
