// Server stand-in: share links and texts, and the object storage the app's Aliyun OSS client writes
// to. sign_content signs a string-to-sign for the signed-in user's own upload folder (uploads/<uid>/)
// and remembers it; a path-style PUT /<bucket>/<key> carrying such a signature for its own verb and
// resource is stored under data/files/<key>, served back at /files/<key>.
package com.pelreno.server;

import com.google.gson.JsonObject;
import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.pelreno.server.HomeApi.s;
import static com.pelreno.server.Store.*;

final class ShareApi {
    private final Store st;
    private final String keyId, secret;
    /** Signature -> the string-to-sign it was made for. */
    private final Map<String, String> signed = new HashMap<>();

    private ShareApi(Store st) {
        this.st = st;
        keyId = st.random(8);
        secret = st.random(16);
    }

    static void register(StubServer s) {
        ShareApi a = s.store.keep(new ShareApi(s.store));
        s.on("/app/invitation/get-share-text", a::shareText);
        s.on("/app/invitation/generate_code", a::generateCode);
        s.on("/app/index/swap_url_prefix", a::swapUrl);
        s.on("/app/index/get_collection_share_url", a::collectionShare);
        s.on("/workbench/asset/sign_content", a::sign);
    }

    private Object shareText(Req r) {
        User u = st.auth(r, true);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("share_status", 0);
        d.put("title", "邀请好友一起做视频");
        d.put("content", "");
        d.put("content1", "好友通过你的链接`下载并注册");
        d.put("content2", "填写你的邀请码`即成为你邀请的好友");
        d.put("content3", "我的邀请码");
        d.put("invite_code", u.invite_code);
        return d;
    }

    /** type 1 a template, 2 one of the user's works, 3 the app; the link carries the user's invite code. */
    private Object generateCode(Req r) {
        User u = st.auth(r, true);
        String path;
        switch (r.num("type", 0)) {
            case 1:
                path = "/template/" + s(st.area(CollectApi.class).template(r.str("template_id")), "id");
                break;
            case 2:
                EditApi.Product p = st.area(EditApi.class).products.get(r.str("product_id"));
                if (p == null || !p.uid.equals(u.id)) throw new ApiError(E_NOT_FOUND, "作品不存在");
                path = "/product/" + p.id;
                break;
            case 3:
                path = "/app";
                break;
            default:
                throw new ApiError(E_PARAM, "分享类型错误");
        }
        return Map.of("url", r.base + path + "?invite_code=" + u.invite_code);
    }

    /** A file of this server (as the CDN gives it) at its storage address. */
    private Object swapUrl(Req r) {
        String url = r.str("url");
        int at = url.indexOf("/files/");
        String f = at < 0 ? "" : url.substring(at + 7).split("[?#!]")[0];
        if (f.isEmpty() || f.contains("..") || !new File(st.dataDir, "files/" + f).isFile()) throw new ApiError(E_PARAM, "地址无效");
        return Map.of("oss_url", r.url(f));
    }

    /** A link that opens the collection in the app (DeepLinkActivity's query form). */
    private Object collectionShare(Req r) {
        User u = st.auth(r, true);
        CollectApi c = st.area(CollectApi.class);
        CollectApi.Folder f = c.folder(r.str("collection_id"), u, false);
        List<String> images = new ArrayList<>();
        if (!f.cover.isEmpty()) images.add(r.url(f.cover));
        else for (String t : f.templates.subList(0, Math.min(4, f.templates.size()))) images.add(r.url(s(c.template(t), "cover")));
        JsonObject q = new JsonObject();
        q.addProperty("type", "collection");
        q.addProperty("id", f.id);
        q.addProperty("title", f.title);
        q.addProperty("intro", f.intro);
        q.addProperty("cover", r.url(f.cover));
        String url = r.base + "/share?query=" + URLEncoder.encode(q.toString(), StandardCharsets.UTF_8);
        return Map.of("url", url, "title", f.title, "intro", f.intro, "image", images);
    }

    private Object sign(Req r) throws Exception {
        User u = st.auth(r, true);
        String content = r.str("content");
        String[] lines = content.split("\n");
        if (lines.length < 5 || !lines[lines.length - 1].matches("/[^/]+/uploads/" + u.id + "/[^/]+"))
            throw new ApiError(E_PARAM, "无权上传到该位置");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String sig = "OSS " + keyId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        signed.put(sig, content);
        return Map.of("signature", sig);
    }

    /** The OSS PUT of one object; 403 unless signed for this verb and resource. */
    static void put(StubServer s, HttpExchange ex) throws java.io.IOException {
        ShareApi a = s.store.area(ShareApi.class);
        String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = ex.getRequestBody().readAllBytes();
        String content;
        synchronized (s.store) {
            // A matched signature is removed here, so each one stores a single upload, whereas
            // Aliyun OSS accepts the same signature again for as long as its Date header stays
            // within the allowed time.
            content = auth == null ? null : a.signed.remove(auth);
        }
        int code = 403;
        // Only the verb and the resource at the end of the remembered string-to-sign are checked,
        // whereas Aliyun OSS recomputes the HMAC from the request's own verb, Content-MD5,
        // Content-Type, Date and resource and rejects any mismatch.
        if (content != null && content.startsWith("PUT\n") && content.endsWith("\n" + path)) {
            File f = new File(s.store.dataDir, "files/" + path.substring(path.indexOf('/', 1) + 1));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
            // The ETag is the first 32 hex digits of a SHA-256 of the body, upper-cased, whereas
            // Aliyun OSS gives the upper-case hex MD5 of the body for a simple PUT.
            ex.getResponseHeaders().set("ETag", "\"" + Store.sha256(new String(body, StandardCharsets.ISO_8859_1)).substring(0, 32).toUpperCase() + "\"");
            code = 200;
        }
        ex.getResponseHeaders().set("x-oss-request-id", a.st.random(12));
        // A refusal is a bare 403 with no body, whereas Aliyun OSS sends an XML error body with a
        // code.
        ex.sendResponseHeaders(code, -1);
    }
}
