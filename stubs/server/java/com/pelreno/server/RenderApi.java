// Server stand-in: template detail, server render of works (app_render, log_status, get-download-url),
// cloud matting, segment and the AI image effects (face detect, cartoon, age, fix, merge face). No
// renderer or AI service can be had: a render ends after a few polls with a file derived from the work
// (template, replaceable_json, watermark), and each image effect answers with an image derived from
// the uploaded one. Results are written under data/files/renders and data/files/ai.
package com.pelreno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreno.server.EditApi.Log;
import com.pelreno.server.EditApi.Product;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import static com.pelreno.server.HomeApi.list;
import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

public final class RenderApi {
    /** log_status: 0 rendering, 1 done, 2 failed. */
    public static final int DONE = 1, FAILED = 2, E_UNPAID = 40303, E_IMAGE = 40304, POLLS = 3;
    private final Store st;

    private RenderApi(Store st) {
        this.st = st;
    }

    static void register(StubServer s) {
        RenderApi a = new RenderApi(s.store);
        s.on("/app/asset/template-detail", a::templateDetail);
        s.on("/workbench/product/app_render", a::appRender);
        s.on("/workbench/product/log_status", a::logStatus);
        s.on("/workbench/product/get-download-url", a::downloadUrl);
        s.on("/workbench/product/matting", r -> Map.of("image", a.effect(r, "image", RenderApi::matte, null).replaceFirst("^https?:", "")));
        s.on("/workbench/product/segment", r -> Map.of("image_url", a.effect(r, "image_url", RenderApi::matte, null)));
        s.on("/ai/images/defect-face", a::detectFace);
        s.on("/ai/images/face-change-cartoon", r -> Map.of("ImageURL", a.effect(r, "image_url", RenderApi::cartoon, r.str("type").length())));
        s.on("/ai/images/face-change-age", r -> Map.of("url", a.effect(r, "image_url", RenderApi::younger, r.num("age", 10))));
        s.on("/ai/images/merge-face-image", r -> Map.of("ImageURL", a.effect(r, "image_url", RenderApi::tint, r.str("template_id").hashCode())));
        s.on("/ai/images/image-fix", a::imageFix);
    }

    private JsonObject template(String id) {
        for (JsonObject t : list(st.seed, "templates")) if (s(t, "id").equals(id)) return t;
        throw new ApiError(E_NOT_FOUND, "模板不存在");
    }

    private JsonObject config(JsonObject t) throws Exception {
        return JsonParser.parseString(Files.readString(new File(st.dataDir, "templates/" + s(t, "folder") + "/ve.json").toPath())).getAsJsonObject();
    }

    private Object templateDetail(Req r) {
        JsonObject t = template(r.str("template_id"));
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"id", "template_name", "size", "image_width", "image_height"}) m.put(k, s(t, k));
        for (String k : new String[]{"template_type", "template_species", "is_app_cloud_render", "image_num", "text_num", "duration_sec"})
            m.put(k, t.get(k).getAsInt());
        m.put("template_cover_image", r.url(s(t, "cover")));
        m.put("template_demo_video", r.url(s(t, "video")));
        m.put("is_allow", true);
        return Map.of("market_template", m, "asset_list", List.of());
    }

    private Log log(Req r, User u) {
        Log l = st.area(EditApi.class).logs.get(r.str("log_id"));
        if (l == null || !l.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "记录不存在");
        return l;
    }

    /** Starts rendering the log's work: status 0, progress 0; log_status moves it on. */
    private Object appRender(Req r) {
        Log l = log(r, st.auth(r, true));
        if (l.status == DONE) throw new ApiError(E_PARAM, "该记录已渲染");
        l.status = 0;
        l.progress = 0;
        return Map.of("log", l);
    }

    /** Each poll of a rendering log adds 1/POLLS; the last writes the result, or fails the render. */
    private Object logStatus(Req r) throws Exception {
        Log l = log(r, st.auth(r, true));
        if (l.status == 0 && l.progress < 1) {
            l.progress = Math.min(1, l.progress + 1f / POLLS);
            if (l.progress >= 1) finish(l, r);
        }
        return Map.of("log", l);
    }

    /** The result "video": the work's template and replacements; fails when they do not fit the template. */
    private void finish(Log l, Req r) throws Exception {
        Product p = st.area(EditApi.class).products.get(l.product_id);
        JsonObject t = template(p.template_id);
        JsonArray replaced;
        try {
            replaced = JsonParser.parseString(p.replaceable_json).getAsJsonArray();
        } catch (RuntimeException e) {
            replaced = null;
        }
        if (replaced == null || replaced.size() != config(t).getAsJsonArray("assets").size()) {
            l.status = FAILED;
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("template_id", p.template_id);
        out.addProperty("duration_sec", t.get("duration_sec").getAsInt());
        out.add("replaceable_json", replaced);
        out.addProperty("watermark", "2".equals(l.enable_watermark));
        File f = new File(st.dataDir, "files/renders/" + l.id + ".mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        l.preview_video_url = r.url("renders/" + l.id + ".mp4");
        l.result_video_url = l.preview_video_url;
        l.status = DONE;
    }

    /** The result of a finished render; a paid render only once it is charged. */
    private Object downloadUrl(Req r) {
        User u = st.auth(r, true);
        for (Log l : st.area(EditApi.class).logs.values())
            if (l.record_id.equals(r.str("record_id")) && l.uid.equals(u.id)) {
                if (l.status != DONE) throw new ApiError(E_PARAM, "视频尚未生成");
                if (!l.charged && !"2".equals(l.enable_watermark)) throw new ApiError(E_UNPAID, "该记录未扣费");
                return Map.of("url", r.url("renders/" + l.id + ".mp4"));
            }
        throw new ApiError(E_NOT_FOUND, "记录不存在");
    }

    /** The uploaded image an AI request names by its url (.../files/<path>). */
    private BufferedImage image(String url) throws Exception {
        int at = url.indexOf("/files/");
        File f = at < 0 ? null : new File(st.dataDir, "files/" + url.substring(at + 7).split("[?#]")[0]);
        BufferedImage img = f == null || url.contains("..") || !f.isFile() ? null : ImageIO.read(f);
        if (img == null) throw new ApiError(E_IMAGE, "图片无法识别");
        return img;
    }

    /** Writes op(argb, arg) of every pixel of the request's image as a new PNG and gives its url; arg null: the corner colour. */
    private String effect(Req r, String key, IntBinaryOperator op, Integer arg) throws Exception {
        BufferedImage in = image(r.str(key));
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < in.getHeight(); y++)
            for (int x = 0; x < in.getWidth(); x++) out.setRGB(x, y, op.applyAsInt(in.getRGB(x, y), arg == null ? in.getRGB(0, 0) : arg));
        return save(r, out);
    }

    private String save(Req r, BufferedImage img) throws Exception {
        String name = "ai/" + st.random(8) + ".png";
        File f = new File(st.dataDir, "files/" + name);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
        return r.url(name);
    }

    private static int channel(int c, int shift) {
        return c >> shift & 0xff;
    }

    private static int distance(int a, int b) {
        return Math.abs(channel(a, 16) - channel(b, 16)) + Math.abs(channel(a, 8) - channel(b, 8)) + Math.abs(channel(a, 0) - channel(b, 0));
    }

    /** Background (the colour of the top-left corner) made transparent. */
    private static int matte(int c, int background) {
        return distance(c, background) < 48 ? 0 : c | 0xff000000;
    }

    /** Colours cut to fewer levels (the longer the style name, the fewer). */
    private static int cartoon(int c, int style) {
        int step = 32 + 8 * Math.min(style, 12), out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) out |= Math.min(255, channel(c, shift) / step * step + step / 2) << shift;
        return out;
    }

    /** Brighter and softer, more so for a lower age. */
    private static int younger(int c, int age) {
        int lift = Math.max(0, 60 - age), out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) out |= Math.min(255, channel(c, shift) + lift) << shift;
        return out;
    }

    /** Half-blended with the face template's colour. */
    private static int tint(int c, int template) {
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) out |= (channel(c, shift) + channel(template, shift)) / 2 << shift;
        return out;
    }

    /** A face box: the centred square of half the shorter side, as [x, y, w, h]. */
    private Object detectFace(Req r) throws Exception {
        BufferedImage img = image(r.str("image_url"));
        int side = Math.min(img.getWidth(), img.getHeight()) / 2;
        return Map.of("FaceRectangles", List.of((img.getWidth() - side) / 2, (img.getHeight() - side) / 2, side, side));
    }

    /** Pixels the mask covers take the average colour of the rest. */
    private Object imageFix(Req r) throws Exception {
        BufferedImage img = image(r.str("image_url")), mask = image(r.str("mask_url"));
        long[] sum = new long[4];
        for (int pass = 0; pass < 2; pass++)
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    int mx = x * mask.getWidth() / img.getWidth(), my = y * mask.getHeight() / img.getHeight();
                    boolean covered = mask.getRGB(mx, my) >>> 24 > 0;
                    if (pass == 0 && !covered) {
                        for (int shift = 0, i = 0; shift <= 16; shift += 8, i++) sum[i] += channel(img.getRGB(x, y), shift);
                        sum[3]++;
                    } else if (pass == 1 && covered && sum[3] > 0) {
                        img.setRGB(x, y, 0xff000000 | (int) (sum[2] / sum[3]) << 16 | (int) (sum[1] / sum[3]) << 8 | (int) (sum[0] / sum[3]));
                    }
                }
        return Map.of("imageUrl", save(r, img));
    }
}
