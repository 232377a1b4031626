// Server stand-in: the template editors' paths: design fonts and the font list (seed "fonts", files
// under data/files), works (products) and their render logs, render cost, points charging against the
// user's rights (point_size - point_used), and the upload token the app asks for before an upload.
// A render costs 1 point per second of the work's template.
package com.pelreno.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.pelreno.server.HomeApi.list;
import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

public final class EditApi {
    public static final int E_POINTS = 40301, E_CHARGED = 40302;

    /** A work: made by create_product, changed by update_product and app_close_draft. */
    public static class Product {
        public String id, uid, art_name, cover_image, template_id, replaceable_json, watermark_list, template_type, source,
                draft = "";
        public int is_draft = 1, sync_status;
        public long create_time = System.currentTimeMillis(), update_time = create_time;
    }

    /** A render of a work; record_id is what render cost and charging name. */
    public static class Log {
        public String id, record_id, product_id, uid, format_type, output_type, enable_watermark, source,
                preview_video_url = "", result_video_url = "";
        public int status, point;
        public float progress;
        public boolean charged;
    }

    private final Store st;
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Map<String, Log> logs = new LinkedHashMap<>();
    private int nextId = 2001;

    private EditApi(Store st) {
        this.st = st;
    }

    static void register(StubServer s) {
        EditApi e = s.store.keep(new EditApi(s.store));
        s.on("/veasset/asset/get-fonts", e::designFonts);
        s.on("/veasset/asset/font-list", e::fontList);
        s.on("/veasset/asset/app-get-sts-token", e::stsToken);
        s.on("/workbench/product/create_product", e::createProduct);
        s.on("/workbench/product/update_product", e::updateProduct);
        s.on("/workbench/product/app_close_draft", e::closeDraft);
        s.on("/workbench/product/create_log", e::createLog);
        s.on("/workbench/product/update_log", e::updateLog);
        s.on("/workbench/render/get-render-cost", e::renderCost);
        s.on("/workbench/render/charge-multiple", e::charge);
    }

    private Map<String, Object> font(JsonObject f, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"id", "asset_id", "family", "style", "name"}) m.put(k, s(f, k));
        m.put("full_name", s(f, "family") + "-" + s(f, "style"));
        m.put("url", r.url(s(f, "file")));
        m.put("cover_url", r.url(s(f, "cover")));
        m.put("pic", r.url(s(f, "cover")));
        return m;
    }

    /** One entry per font_fields entry, in order: the seed font of that family (and style), else null. */
    private Object designFonts(Req r) {
        st.auth(r, false);
        List<Object> fonts = new ArrayList<>();
        for (JsonElement e : r.body.has("font_fields") ? r.body.getAsJsonArray("font_fields") : new com.google.gson.JsonArray()) {
            JsonObject field = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            Object found = null;
            for (JsonObject f : list(st.seed, "fonts"))
                if (s(f, "family").equals(s(field, "family")) && (s(field, "style").isEmpty() || s(f, "style").equals(s(field, "style")))) {
                    found = font(f, r);
                    break;
                }
            fonts.add(found);
        }
        Map<String, Object> d = new HashMap<>();
        d.put("fonts", fonts);
        return d;
    }

    private Object fontList(Req r) {
        st.auth(r, false);
        List<Object> all = new ArrayList<>();
        for (JsonObject f : list(st.seed, "fonts"))
            if (s(f, "language").equals(r.str("language")) || r.str("language").isEmpty()) all.add(font(f, r));
        return r.page(all, 20, "page", "current_page", "per_page");
    }

    /** Where the next upload of the user goes: domain + path_prefix + file_names[0] + extension. */
    private Object stsToken(Req r) {
        User u = st.auth(r, true);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("path_prefix", "/uploads/" + u.id + "/");
        t.put("file_names", List.of(st.random(8)));
        t.put("domain", r.base.replaceFirst("^https?:", "") + "/files");
        t.put("bucket", "pelreno");
        return Map.of("token", t);
    }

    private Product product(String id, User u) {
        Product p = products.get(id);
        if (p == null || !p.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "作品不存在");
        return p;
    }

    private Log log(String id, User u) {
        Log l = logs.get(id);
        if (l == null || !l.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "记录不存在");
        return l;
    }

    private Object createProduct(Req r) {
        User u = st.auth(r, true);
        boolean known = false;
        for (JsonObject t : list(st.seed, "templates")) known |= s(t, "id").equals(r.str("template_id"));
        if (!known) throw new ApiError(E_NOT_FOUND, "模板不存在");
        Product p = new Product();
        p.id = String.valueOf(nextId++);
        p.uid = u.id;
        p.art_name = r.str("art_name");
        p.cover_image = r.str("cover_image");
        p.template_id = r.str("template_id");
        p.replaceable_json = r.str("replaceable_json");
        p.watermark_list = r.str("watermark_list");
        p.template_type = r.str("template_type");
        p.source = r.str("source");
        products.put(p.id, p);
        return Map.of("product", p);
    }

    private Object updateProduct(Req r) {
        Product p = product(r.str("product_id"), st.auth(r, true));
        if (r.body.has("art_name")) p.art_name = r.str("art_name");
        if (r.body.has("cover_image")) p.cover_image = r.str("cover_image");
        if (r.body.has("replaceable_json")) p.replaceable_json = r.str("replaceable_json");
        if (r.body.has("draft")) p.draft = r.str("draft");
        p.sync_status = r.num("sync_status", p.sync_status);
        p.update_time = System.currentTimeMillis();
        return Map.of("product", p);
    }

    private Object closeDraft(Req r) {
        User u = st.auth(r, true);
        Product p = product(r.str("product_id"), u);
        if (!r.str("render_log_id").isEmpty()) log(r.str("render_log_id"), u);
        p.is_draft = 0;
        p.update_time = System.currentTimeMillis();
        return Map.of("product", p);
    }

    private Object createLog(Req r) {
        User u = st.auth(r, true);
        Product p = product(r.str("product_id"), u);
        int seconds = 0;
        for (JsonObject t : list(st.seed, "templates"))
            if (s(t, "id").equals(p.template_id)) seconds = t.get("duration_sec").getAsInt();
        Log l = new Log();
        l.id = String.valueOf(nextId++);
        l.record_id = "R" + l.id;
        l.product_id = p.id;
        l.uid = u.id;
        l.format_type = r.str("format_type");
        l.output_type = r.str("output_type");
        l.enable_watermark = r.str("enable_watermark");
        l.source = r.str("source");
        l.point = seconds;
        logs.put(l.id, l);
        return Map.of("log", l);
    }

    private Object updateLog(Req r) {
        Log l = log(r.str("log_id"), st.auth(r, true));
        l.result_video_url = r.str("result_video_url");
        l.preview_video_url = r.str("preview_video_url");
        l.status = 1;
        l.progress = 1;
        return Map.of("log", l);
    }

    /** The logs of record_ids, each the user's own. */
    private List<Log> records(Req r, User u) {
        List<Log> l = new ArrayList<>();
        for (JsonElement e : r.body.has("record_ids") && r.body.get("record_ids").isJsonArray() ? r.body.getAsJsonArray("record_ids") : new com.google.gson.JsonArray()) {
            Log found = null;
            for (Log x : logs.values()) if (!e.isJsonNull() && x.record_id.equals(e.getAsString()) && x.uid.equals(u.id)) found = x;
            if (found == null) throw new ApiError(E_NOT_FOUND, "记录不存在");
            l.add(found);
        }
        if (l.isEmpty()) throw new ApiError(E_PARAM, "缺少记录");
        return l;
    }

    private Object renderCost(Req r) {
        int point = 0;
        for (Log l : records(r, st.auth(r, true))) if (!l.charged) point += l.point;
        return Map.of("point", point);
    }

    private Object charge(Req r) {
        User u = st.auth(r, true);
        List<Log> l = records(r, u);
        int point = 0;
        for (Log x : l) {
            if (x.charged) throw new ApiError(E_CHARGED, "该记录已扣费");
            point += x.point;
        }
        int used = u.rights.get("point_used").getAsInt();
        if (u.rights.get("point_size").getAsInt() - used < point) throw new ApiError(E_POINTS, "点数不足");
        u.rights.addProperty("point_used", used + point);
        for (Log x : l) x.charged = true;
        MyApi.ledger(st, u, 2, point, "视频渲染", l.get(0).record_id);
        return Map.of("point", point);
    }
}
