// Server stand-in: the user's asset folders and assets, link grabbing, subtitle erasing and video
// fission. No fetcher, eraser or fission engine can be had: a grab gives one of the videos under
// data/files/video (chosen by the link), and each task ends after a few status polls with results
// that are the input video served under new names. Points are charged from the user's rights
// (point_size - point_used) as the cost replies say.
package com.pelreno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.pelreno.server.Store.*;

public final class VideoToolsApi {
    static final int E_POINTS = 41040;
    static final String DEFAULT_DIR = "默认文件夹";
    private static final Pattern LINK = Pattern.compile("https?://[\\w.-]+\\S*");

    /** A user's asset: file is its path under data/files, duration in µs (-1: not a video). */
    static class Asset {
        String id, uid, dir_id, name, file;
        long duration;
    }

    /** A grab (fetcher log), an erase record or a fission record; polls counts status polls. */
    public static class Task {
        public String id, uid, asset_id, type;
        public int polls, number, cost;
        public boolean started, charged;
        public List<Integer> optional = new ArrayList<>();
    }

    private final Store st;
    private final Map<String, Asset> assets = new LinkedHashMap<>();
    public final Map<String, Task> tasks = new LinkedHashMap<>();
    private int nextId = 5001;

    private VideoToolsApi(Store st) {
        this.st = st;
    }

    static void register(StubServer s) {
        VideoToolsApi v = s.store.keep(new VideoToolsApi(s.store));
        s.on("/workbench/asset/image_tree", v::imageTree);
        s.on("/workbench/asset/create_asset", v::createAsset);
        s.on("/workbench/asset/video-fetcher", v::fetcher);
        s.on("/workbench/asset/get-video-fetcher", v::fetcherStatus);
        s.on("/workbench/asset/download-video", v::downloadVideo);
        s.on("/workbench/asset/get-video-download-result", v::downloadResult);
        s.on("/workbench/asset/get-video-fetcher-need-point", r -> v.quote(r, r.str("task_type"), 1, 0));
        s.on("/veasset/video-subtitle-erase/create-job", v::eraseCreate);
        s.on("/veasset/video-subtitle-erase/submit-job", v::eraseSubmit);
        s.on("/veasset/video-subtitle-erase/get-task-status", v::eraseStatus);
        s.on("/veasset/video-fission/get-task-need-point", r -> v.quote(r, "video_fission", r.num("fission_number", 0), v.optional(r).size()));
        s.on("/veasset/video-fission/create-job", v::fissionCreate);
        s.on("/veasset/video-fission/retry", v::fissionRetry);
        s.on("/veasset/video-fission/get-task-status", v::fissionStatus);
        s.on("/veasset/video-fission/get-download-url", v::fissionUrls);
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private String dirOf(User u) {
        return "dir" + u.id;
    }

    private Object imageTree(Req r) {
        User u = st.auth(r, true);
        long n = assets.values().stream().filter(a -> a.uid.equals(u.id)).count();
        Map<String, Object> dir = Map.of("id", dirOf(u), "dir_name", DEFAULT_DIR, "image_num", n);
        return Map.of("current_page", 1, "per_page", r.num("page_size", 20), "total", 1, "list", List.of(dir));
    }

    /** mvhd duration of an mp4 in µs, or -1 when the bytes hold none. */
    static long duration(byte[] b) {
        for (int i = 4; i + 36 <= b.length; i++) {
            if (b[i] != 'm' || b[i + 1] != 'v' || b[i + 2] != 'h' || b[i + 3] != 'd') continue;
            boolean v1 = b[i + 4] == 1;
            long scale = be(b, i + (v1 ? 24 : 16), 4), d = be(b, i + (v1 ? 28 : 20), v1 ? 8 : 4);
            return scale == 0 ? -1 : d * 1_000_000 / scale;
        }
        return -1;
    }

    private static long be(byte[] b, int at, int n) {
        long x = 0;
        for (int i = 0; i < n; i++) x = x << 8 | (b[at + i] & 0xff);
        return x;
    }

    private Asset newAsset(User u, String dir, String name, String file) throws Exception {
        File f = new File(st.dataDir, "files/" + file);
        if (file.contains("..") || !f.isFile()) throw new ApiError(E_NOT_FOUND, "文件不存在");
        Asset a = new Asset();
        a.id = id();
        a.uid = u.id;
        a.dir_id = dir.isEmpty() ? dirOf(u) : dir;
        a.name = name;
        a.file = file;
        a.duration = duration(Files.readAllBytes(f.toPath()));
        assets.put(a.id, a);
        return a;
    }

    /** Registers an uploaded file (its url as the upload token gave it) as the user's asset, also for the library paths. */
    private Object createAsset(Req r) throws Exception {
        User u = st.auth(r, true);
        String url = r.str("url"), name = r.str("name");
        int at = url.indexOf("/files/");
        if (at < 0 || name.isEmpty()) throw new ApiError(E_PARAM, "参数错误");
        Asset a = newAsset(u, r.str("dir_id"), name, url.substring(at + 7).split("[?#]")[0]);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("asset_id", a.id);
        m.put("name", name);
        m.put("asset_type", r.num("asset_type", 1));
        m.put("url", r.url(a.file));
        m.put("cover_url", r.url(a.file));
        if (a.duration >= 0) m.put("mp4_asset", Map.of("url", r.url(a.file), "duration", a.duration));
        m.put("status", 1);
        st.area(ClipApi.class).userAssets.put(a.id, m);
        return Map.of("id", a.id);
    }

    private Asset asset(String id, User u) {
        Asset a = assets.get(id);
        if (a == null || !a.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "素材不存在");
        return a;
    }

    private Task task(String id, User u, String type) {
        Task t = tasks.get(id);
        if (t == null || !t.uid.equals(u.id) || !t.type.equals(type)) throw new ApiError(E_NOT_FOUND, "任务不存在");
        return t;
    }

    private Task newTask(User u, String type, String assetId) {
        Task t = new Task();
        t.id = id();
        t.uid = u.id;
        t.type = type;
        t.asset_id = assetId;
        tasks.put(t.id, t);
        return t;
    }

    /** A share text must hold a link; the grabbed video is a held one, picked by the link. */
    private Object fetcher(Req r) throws Exception {
        User u = st.auth(r, true);
        Matcher m = LINK.matcher(r.str("share_url"));
        if (!m.find()) throw new ApiError(E_PARAM, "未识别到视频链接");
        String[] held = new File(st.dataDir, "files/video").list((d, n) -> n.endsWith(".mp4"));
        Arrays.sort(held);
        String file = held[Math.floorMod(m.group().hashCode(), held.length)];
        Asset a = newAsset(u, r.str("dir_id"), file.substring(0, file.length() - 4), "video/" + file);
        return Map.of("log_id", newTask(u, "fetch", a.id).id);
    }

    /** fetcher_status 0 on the first poll, then 1 (done). */
    private Object fetcherStatus(Req r) {
        User u = st.auth(r, true);
        Task t = task(r.str("log_id"), u, "fetch");
        Asset a = assets.get(t.asset_id);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("fetcher_status", t.polls++ < 1 ? 0 : 1);
        d.put("user_asset_id", a.id);
        d.put("name", a.name);
        return d;
    }

    private int points(User u) {
        return u.rights.get("point_size").getAsInt() - u.rights.get("point_used").getAsInt();
    }

    /** Spends cost points of u on task t and writes it in the points ledger. */
    private void charge(User u, int cost, Task t) {
        if (points(u) < cost) throw new ApiError(E_POINTS, "积分不足");
        u.rights.addProperty("point_used", u.rights.get("point_used").getAsInt() + cost);
        MyApi.ledger(st, u, 2, cost, t.type.equals("fetch") ? "视频提取" : t.type.equals("erase") ? "视频去字幕" : "视频裂变", t.id);
    }

    /** Points per started minute: a grab 1, an erase 2, a fission 1 per video plus 1 per 4 features. */
    private static int cost(String type, long duration, int number, int features) {
        int min = (int) Math.max(1, (duration + 59_999_999) / 60_000_000);
        switch (type) {
            case "video_fetcher": return min;
            case "subtitle_erase": return 2 * min;
            case "video_fission": return number * min * (1 + features / 4);
            default: throw new ApiError(E_PARAM, "未知任务类型");
        }
    }

    private Object quote(Req r, String type, int number, int features) {
        User u = st.auth(r, true);
        Asset a = asset(r.str("user_asset_id"), u);
        if (a.duration < 0) throw new ApiError(E_PARAM, "不是视频文件");
        int c = cost(type, a.duration, number, features), step = c / Math.max(1, (int) ((a.duration + 59_999_999) / 60_000_000));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("remaining_point", points(u));
        d.put("cost_number", c);
        d.put("step", Map.of("step_min", 1, "number", step));
        d.put("text", List.of("每1分钟消耗" + step + "视频点，不足1分钟按1分钟计算", "视频时长" + (a.duration + 999_999) / 1_000_000 + "秒"));
        d.put("duration", (int) ((a.duration + 999_999) / 1_000_000));
        return d;
    }

    /** Charges the grab and starts its download; the result log is the grab's log. */
    private Object downloadVideo(Req r) {
        User u = st.auth(r, true);
        Asset a = asset(r.str("user_asset_id"), u);
        Task t = null;
        for (Task x : tasks.values()) if (x.type.equals("fetch") && x.asset_id.equals(a.id)) t = x;
        if (t == null) throw new ApiError(E_NOT_FOUND, "任务不存在");
        if (!t.started) charge(u, cost("video_fetcher", a.duration, 1, 0), t);
        t.started = true;
        t.polls = 0;
        return Map.of("user_asset_id", a.id);
    }

    /** Charges a finished task once. */
    private void done(User u, Task t) {
        if (!t.charged) charge(u, t.cost, t);
        t.charged = true;
    }

    private static String base(Asset a) {
        return a.name.replaceFirst("\\.\\w+$", "");
    }

    private Map<String, Object> mp4(Req r, Asset a, String name, String query) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", name);
        m.put("duration", a.duration);
        m.put("url", r.url(a.file) + query);
        return m;
    }

    /** video_fetcher_status 0 on the first poll after the download started, then 3 (done). */
    private Object downloadResult(Req r) {
        User u = st.auth(r, true);
        Task t = task(r.str("log_id"), u, "fetch");
        if (!t.started) throw new ApiError(E_PARAM, "视频未开始下载");
        Asset a = assets.get(t.asset_id);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("user_asset_id", a.id);
        d.put("video_fetcher_status", t.polls++ < 1 ? 0 : 3);
        d.put("url", r.url(a.file));
        d.put("mp4_asset", mp4(r, a, a.name, ""));
        return d;
    }

    /** Manual mode needs one area [left, top, width, height] inside the frame, as fractions. */
    private Object eraseCreate(Req r) {
        User u = st.auth(r, true);
        Asset a = asset(r.str("id"), u);
        String mode = r.str("erase_type");
        if (mode.equals("manual")) {
            JsonArray area = r.body.has("text") ? r.body.getAsJsonArray("text").get(0).getAsJsonArray() : new JsonArray();
            double[] f = new double[4];
            for (int i = 0; i < 4 && area.size() == 4; i++) f[i] = area.get(i).getAsDouble();
            if (area.size() != 4 || f[0] < 0 || f[1] < 0 || f[2] <= 0 || f[3] <= 0 || f[0] + f[2] > 1.0001 || f[1] + f[3] > 1.0001)
                throw new ApiError(E_PARAM, "擦除区域有误");
        } else if (!mode.equals("auto")) throw new ApiError(E_PARAM, "擦除方式有误");
        if (a.duration < 0) throw new ApiError(E_PARAM, "不是视频文件");
        Task t = newTask(u, "erase", a.id);
        t.cost = cost("subtitle_erase", a.duration, 1, 0);
        if (points(u) < t.cost) throw new ApiError(E_POINTS, "积分不足");
        return Map.of("record_id", t.id);
    }

    /** Queues the erase (status 1). */
    private Object eraseSubmit(Req r) {
        User u = st.auth(r, true);
        Task t = task(r.str("record_id"), u, "erase");
        t.started = true;
        t.polls = 0;
        return Map.of("record_id", t.id, "status", 1);
    }

    /** subtitle_erase_status 1 (running) for two polls, then 2 (done, charged then). */
    private Object eraseStatus(Req r) {
        User u = st.auth(r, true);
        Task t = task(r.str("record_id"), u, "erase");
        if (!t.started) throw new ApiError(E_PARAM, "任务未提交");
        Asset a = assets.get(t.asset_id);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("user_asset_id", a.id);
        int status = t.polls++ < 2 ? 1 : 2;
        if (status == 2) done(u, t);
        d.put("subtitle_erase_status", status);
        d.put("url", r.url(a.file) + "?erase=" + t.id);
        d.put("mp4_asset", mp4(r, a, base(a) + "_去字幕", "?erase=" + t.id));
        return d;
    }

    private List<Integer> optional(Req r) {
        List<Integer> l = new ArrayList<>();
        JsonElement e = r.body.get("fission_optional");
        for (JsonElement x : e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray()) {
            int f = x.getAsInt();
            if (f < 1 || f > 8 || l.contains(f)) throw new ApiError(E_PARAM, "裂变功能有误");
            l.add(f);
        }
        return l;
    }

    /** Each status poll makes one variant (a non-empty set of the features); done, it is charged. */
    private Object fissionCreate(Req r) {
        User u = st.auth(r, true);
        Asset a = asset(r.str("user_asset_id"), u);
        String type = r.str("fission_type");
        int n = r.num("fission_number", 0);
        List<Integer> opt = optional(r);
        if (!type.equals("strength") && !type.equals("number") || n < 1 || n > 20 || opt.isEmpty())
            throw new ApiError(E_PARAM, "参数错误");
        if (a.duration < 0) throw new ApiError(E_PARAM, "不是视频文件");
        Task t = newTask(u, "fission", a.id);
        t.number = n;
        t.optional = opt;
        t.cost = cost("video_fission", a.duration, n, opt.size());
        if (points(u) < t.cost) throw new ApiError(E_POINTS, "积分不足");
        return Map.of("record_id", t.id);
    }

    /** A failed fission runs again under a new record. */
    private Object fissionRetry(Req r) {
        User u = st.auth(r, true);
        Task old = task(r.str("record_id"), u, "fission"), t = newTask(u, "fission", old.asset_id);
        t.number = old.number;
        t.optional = old.optional;
        t.cost = old.cost;
        tasks.remove(old.id);
        return Map.of("record_id", t.id);
    }

    /** Status 1 while making, 2 when all are made, 5 when the features give fewer variants than asked. */
    private Object fissionStatus(Req r) {
        User u = st.auth(r, true);
        Task t = task(r.str("record_id"), u, "fission");
        int made = Math.min(t.polls++, Math.min(t.number, (1 << t.optional.size()) - 1));
        int status = made == t.number ? 2 : made < t.polls - 1 ? 5 : 1;
        if (status == 2) done(u, t);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("record_id", t.id);
        d.put("fission_id", status == 2 ? t.id : "");
        d.put("fission_number", t.number);
        d.put("fission_successful", made);
        d.put("fission_fail", status == 5 ? t.number - made : 0);
        d.put("video_fission_status", status);
        return d;
    }

    private Object fissionUrls(Req r) {
        User u = st.auth(r, true);
        Task t = task(r.str("fission_id"), u, "fission");
        if (t.polls <= t.number) throw new ApiError(E_PARAM, "裂变未完成");
        Asset a = assets.get(t.asset_id);
        List<Object> urls = new ArrayList<>();
        for (int i = 1; i <= t.number; i++) urls.add(Map.of("url", r.url(a.file) + "?fission=" + t.id + "_" + i, "name", base(a) + "_裂变" + i));
        return Map.of("fission_id", t.id, "download_url", urls);
    }
}
