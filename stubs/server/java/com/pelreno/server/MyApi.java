// Server stand-in: the My tab's paths: the works list, detail and delete (over EditApi's products and
// logs), VIP plans, point packages, orders (made unpaid: the billing stand-in never pays, so no rights
// change), rights records (what paid orders and cdkeys granted), the points ledger, cdkeys and closing
// an account. Plans, packages and cdkeys are plain data in data/my.json.
package com.pelreno.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.pelreno.server.HomeApi.list;
import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

public final class MyApi {
    public static final int E_PLAN = 40401, E_CDKEY = 40402;
    static final long DAY = 24 * 3600 * 1000L;

    /** An order; status 0 unpaid, 1 paid. Only a paid order grants rights. */
    public static class Order {
        public String order_id, uid, name, price;
        public int type, item_id, status;
        public long create_time = System.currentTimeMillis();
    }

    /** What an order or a cdkey granted: one row of recharge-log (type 3 VIP, 4 points). */
    public static class Grant {
        public String order_id, uid, name, price;
        public int type, level, point_total;
        public long start_time, end_time;
    }

    /** One row of the points ledger; change_type 1 added, 2 spent; times in seconds, as Utils.changeDateString reads them. */
    public static class Ledger {
        public String uid, number, change_reason, order_id;
        public int change_type, increment_type = 1;
        public long create_time = System.currentTimeMillis() / 1000, update_time = create_time;
    }

    private final Store st;
    /** data/my.json as loaded: plans, packages and cdkeys (a test may change them). */
    public final JsonObject data;
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Grant> grants = new ArrayList<>();
    public final List<Ledger> ledger = new ArrayList<>();
    private final Set<String> usedCdkeys = new HashSet<>();
    private int nextOrder = 1;

    private MyApi(Store st) throws IOException {
        this.st = st;
        data = JsonParser.parseString(Files.readString(new File(st.dataDir, "my.json").toPath())).getAsJsonObject();
    }

    static void register(StubServer s) throws IOException {
        MyApi m = s.store.keep(new MyApi(s.store));
        s.on("/workbench/product/list", m::products);
        s.on("/workbench/product/detail", m::detail);
        s.on("/workbench/product/delete", m::delete);
        s.on("/user/vip/app-vip-price", m::vipPrice);
        s.on("/user/info/app_vip_log", m::vipLog);
        s.on("/user/order/create-order", m::createOrder);
        s.on("/user/increment/increment-list", m::increments);
        s.on("/user/order/recharge-log", m::rechargeLog);
        s.on("/user/increment/list-log", m::listLog);
        s.on("/user/info/close_account", m::closeAccount);
        s.on("/user/cdkey/consume-cdkey", m::cdkey);
    }

    /** Adds a ledger row for u (charges of other areas call this too). */
    public static void ledger(Store st, User u, int changeType, int number, String reason, String orderId) {
        Ledger l = new Ledger();
        l.uid = u.id;
        l.change_type = changeType;
        l.number = String.valueOf(number);
        l.change_reason = reason;
        l.order_id = orderId;
        st.area(MyApi.class).ledger.add(l);
    }

    private EditApi.Product product(String id, User u) {
        EditApi.Product p = st.area(EditApi.class).products.get(id);
        if (p == null || !p.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "作品不存在");
        return p;
    }

    /** The user's works whose template_type is in "type" (comma list), newest first, by page. */
    private Object products(Req r) {
        User u = st.auth(r, true);
        List<String> types = Arrays.asList(r.str("type").split("\\s*,\\s*"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (EditApi.Product p : st.area(EditApi.class).products.values())
            if (p.uid.equals(u.id) && (r.str("type").isEmpty() || types.contains(p.template_type))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", p.id);
                m.put("art_name", p.art_name);
                m.put("cover_image", p.cover_image);
                m.put("template_id", p.template_id);
                m.put("is_draft", p.is_draft);
                m.put("update_time", p.update_time);
                all.add(m);
            }
        all.sort(Comparator.comparingLong(m -> -(long) m.get("update_time")));
        return r.page(all, 10, "page", "current_page", "per_page");
    }

    private Object detail(Req r) {
        User u = st.auth(r, true);
        EditApi.Product p = product(r.str("product_id"), u);
        List<Map<String, Object>> logs = new ArrayList<>();
        for (EditApi.Log l : st.area(EditApi.class).logs.values())
            if (l.product_id.equals(p.id) && !l.result_video_url.isEmpty())
                logs.add(Map.of("id", l.id, "result_video_url", l.result_video_url));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p.id);
        m.put("product_id", p.id);
        m.put("template_id", p.template_id);
        m.put("art_name", p.art_name);
        m.put("update_time", p.update_time);
        m.put("is_draft", p.is_draft);
        m.put("draft", p.draft);
        m.put("cover_image", p.cover_image);
        m.put("package_logs", logs);
        return Map.of("product", m, "asset_list", List.of());
    }

    private Object delete(Req r) {
        User u = st.auth(r, true);
        if (!r.body.has("product_id_list") || !r.body.get("product_id_list").isJsonArray()) throw new ApiError(E_PARAM, "缺少作品");
        List<String> ids = new ArrayList<>();
        for (JsonElement e : r.body.getAsJsonArray("product_id_list")) ids.add(product(e.getAsString(), u).id);
        EditApi e = st.area(EditApi.class);
        e.products.keySet().removeAll(ids);
        e.logs.values().removeIf(l -> ids.contains(l.product_id));
        return Map.of("count", ids.size());
    }

    /** The user's membership grade; an ended membership is grade 0, as get-rights reads it (its times in seconds). */
    private static int grade(User u) {
        return u.rights.get("membership_end_time").getAsLong() * 1000 < System.currentTimeMillis() ? 0
                : u.rights.getAsJsonObject("user_membership").get("vip_grade").getAsInt();
    }

    private JsonObject find(String key, String id) {
        for (JsonObject o : list(data, key)) if (s(o, "id").equals(id)) return o;
        return null;
    }

    /** The plans; one below the user's current grade is not available (no downgrade). */
    private Object vipPrice(Req r) {
        int grade = grade(st.auth(r, true));
        List<JsonObject> plans = new ArrayList<>();
        for (JsonObject p : list(data, "vip_plans")) {
            JsonObject v = p.deepCopy();
            v.addProperty("available", v.getAsJsonObject("membership").get("vip_grade").getAsInt() >= grade ? 1 : 0);
            for (JsonElement c : v.getAsJsonObject("text").getAsJsonObject("benefit_text").getAsJsonArray("content"))
                c.getAsJsonObject().addProperty("icon", r.url(s(c.getAsJsonObject(), "icon")));
            plans.add(v);
        }
        return Map.of("vip_list", plans, "auth_text", data.get("auth_text"));
    }

    private List<Grant> grants(User u, int type) {
        List<Grant> l = new ArrayList<>();
        for (int i = grants.size() - 1; i >= 0; i--)
            if (grants.get(i).uid.equals(u.id) && grants.get(i).type == type) l.add(grants.get(i));
        return l;
    }

    private Object vipLog(Req r) {
        return Map.of("list", grants(st.auth(r, true), 3));
    }

    /** An unpaid order for plan (type 3) or package (type 4) "id"; the reply body is the order string itself, which the app hands to Alipay. */
    private Object createOrder(Req r) {
        User u = st.auth(r, true);
        int type = r.num("type", 0);
        JsonObject item = type == 3 ? find("vip_plans", r.str("id")) : type == 4 ? find("increments", r.str("id")) : null;
        if (item == null) throw new ApiError(E_PLAN, "套餐不存在");
        Order o = new Order();
        o.order_id = String.format("PO%d%04d", System.currentTimeMillis(), nextOrder++);
        o.uid = u.id;
        o.type = type;
        o.item_id = item.get("id").getAsInt();
        o.name = s(item, "name");
        o.price = type == 3 ? s(item, "money") : String.format("%.2f", item.get("sale_price").getAsFloat());
        orders.put(o.order_id, o);
        return new StubServer.Plain("app_id=pelreno&method=alipay.trade.app.pay&out_trade_no=" + o.order_id + "&total_amount=" + o.price + "&subject=" + o.name);
    }

    private Object increments(Req r) {
        st.auth(r, false);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject i : list(data, "increments"))
            if (r.str("increment_type").isEmpty() || s(i, "increment_type").equals(r.str("increment_type"))) l.add(i);
        return Map.of("list", l.subList(0, Math.min(l.size(), Math.max(1, r.num("page_size", 10)))));
    }

    /** Rows as PayLog reads them: status 1 running, 3 ended; a package's balance is what remains of the user's points, up to its size. */
    private Object rechargeLog(Req r) {
        User u = st.auth(r, true);
        int left = u.rights.get("point_size").getAsInt() - u.rights.get("point_used").getAsInt();
        List<Map<String, Object>> l = new ArrayList<>();
        for (Grant g : grants(u, r.num("type", 3))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", g.name);
            m.put("price", g.price);
            m.put("order_id", g.order_id);
            m.put("level", g.level);
            m.put("status", g.end_time == 0 || g.end_time > System.currentTimeMillis() ? 1 : 3);
            m.put("point_total", g.point_total);
            m.put("point_balance", Math.max(0, Math.min(g.point_total, left)));
            m.put("start_time", g.start_time);
            m.put("end_time", g.end_time);
            l.add(m);
        }
        return Map.of("list", l);
    }

    private Object listLog(Req r) {
        User u = st.auth(r, true);
        List<Ledger> l = new ArrayList<>();
        for (int i = ledger.size() - 1; i >= 0 && l.size() < Math.max(1, r.num("page_size", 10)); i--)
            if (ledger.get(i).uid.equals(u.id) && ledger.get(i).increment_type == r.num("increment_type", 1)) l.add(ledger.get(i));
        return Map.of("list", l);
    }

    private Object closeAccount(Req r) {
        User u = st.auth(r, true);
        st.dropTokens(u);
        st.users.remove(u.id);
        return null;
    }

    /** Grants a plan's membership (extending the same grade's end) or a package's points to u. */
    private void grant(User u, JsonObject item, boolean plan, String orderId, String price) {
        Grant g = new Grant();
        g.order_id = orderId;
        g.uid = u.id;
        g.name = s(item, "name");
        g.price = price;
        g.start_time = System.currentTimeMillis();
        if (plan) {
            JsonObject ms = item.getAsJsonObject("membership");
            long end = u.rights.get("membership_end_time").getAsLong() * 1000;
            if (grade(u) != ms.get("vip_grade").getAsInt()) end = g.start_time;
            g.type = 3;
            g.level = item.get("level").getAsInt();
            g.end_time = end + ms.get("expire_cycle").getAsLong() * DAY;
            u.rights.add("user_membership", ms.deepCopy());
            u.rights.addProperty("membership_start_time", g.start_time / 1000);
            u.rights.addProperty("membership_end_time", g.end_time / 1000);
            u.rights.addProperty("storage_size", Math.max(u.rights.get("storage_size").getAsFloat(), item.get("storage_size").getAsFloat()));
            g.point_total = item.get("point_size").getAsInt();
        } else {
            g.type = 4;
            g.point_total = item.get("number").getAsInt();
        }
        u.rights.addProperty("point_size", u.rights.get("point_size").getAsInt() + g.point_total);
        ledger(st, u, 1, g.point_total, g.name, orderId);
        grants.add(g);
    }

    private Object cdkey(Req r) {
        User u = st.auth(r, true);
        String code = r.str("cdkey").toUpperCase();
        JsonObject key = null;
        for (JsonObject k : list(data, "cdkeys")) if (s(k, "cdkey").equals(code)) key = k;
        if (key == null) throw new ApiError(E_CDKEY, "兑换码不存在");
        if (!usedCdkeys.add(code)) throw new ApiError(E_CDKEY, "兑换码已被使用");
        boolean plan = key.has("vip");
        grant(u, plan ? find("vip_plans", s(key, "vip")) : find("increments", s(key, "increment")), plan, "CDK" + code, "0.00");
        return null;
    }
}
