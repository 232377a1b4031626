// Stand-in for the app's own server, which cannot be had: a JDK HttpServer that takes POST JSON
// on the paths the app calls and answers {errno, errormsg, data} from its in-memory state (Store),
// seeded from stubs/server/data. GET /files/... serves that folder; /files/templates/X.zip zips
// data/templates/X on the fly. The AI tab's landing posters and videos (LANDING) are files there too.
package com.pelreno.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown by a handler: becomes {errno, errormsg, data}. */
    public static class ApiError extends RuntimeException {
        final int errno;
        final Object data;

        public ApiError(int errno, String msg) {
            this(errno, msg, null);
        }

        public ApiError(int errno, String msg, Object data) {
            super(msg);
            this.errno = errno;
            this.data = data;
        }
    }

    /** A handler's reply sent as it is, without the envelope (create-order's order string). */
    public record Plain(String text) {
    }

    public static class Req {
        public final JsonObject body;
        public final Headers headers;
        /** http://host:port as the client addressed us; file URLs are built on it. */
        public final String base;

        Req(JsonObject body, Headers headers, String base) {
            this.body = body;
            this.headers = headers;
            this.base = base;
        }

        public String str(String k) {
            JsonElement e = body.get(k);
            if (e == null || e.isJsonNull()) return "";
            return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
        }

        public int num(String k, int def) {
            try {
                return Integer.parseInt(str(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String url(String file) {
            return file == null || file.isEmpty() ? "" : base + "/files/" + file;
        }

        /** Page requestKey (from 1) of l, "page_size" (default def) a page: total, list, and page and size under the keys given. */
        public Map<String, Object> page(List<?> l, int def, String requestKey, String pageKey, String sizeKey) {
            int size = Math.max(1, num("page_size", def)), page = Math.max(1, num(requestKey, 1));
            return Map.of("total", l.size(), pageKey, page, sizeKey, size,
                    "list", l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size)));
        }
    }

    /** The AI tab's posters and demo videos (WebViewFragment), served from data/files: 9:16 covers and one 9:16 video. */
    private static final Map<String, String> LANDING = Map.of(
            "/h5/landing/ai/landing_ai_for_app_poster1.jpg", "img/t1001.png",
            "/h5/landing/ai/landing_ai_for_app_poster2.jpg", "img/t1002.png",
            "/h5/landing/ai/landing_ai_for_app_poster3.jpg", "img/c3001.png",
            "/h5/landing/ai/ai_slide_1.mp4", "video/v916.mp4",
            "/h5/landing/ai/ai_slide_2.mp4", "video/v916.mp4",
            "/h5/landing/ai/ai_slide_3.mp4", "video/v916.mp4");

    public final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, com.sun.net.httpserver.HttpHandler> raws = new HashMap<>();

    private StubServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        AuthApi.register(this);
        HomeApi.register(this);
        CollectApi.register(this);
        ShareApi.register(this);
        AiCutApi.register(this);
        RenderApi.register(this);
        ClipApi.register(this);
        MyApi.register(this);
        VideoToolsApi.register(this);
        EditApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. Data: -Dpelreno.server.data or stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("pelreno.server.data", "stubs/server/data")));
    }

    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** A path that answers by itself (e.g. a text/event-stream), outside the envelope and the store lock. */
    public void raw(String path, com.sun.net.httpserver.HttpHandler h) {
        raws.put(path, h);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("PUT".equals(ex.getRequestMethod())) {
            ShareApi.put(this, ex);
            return;
        }
        if (path.startsWith("/files/") || LANDING.containsKey(path)) {
            sendFile(ex, LANDING.getOrDefault(path, path.substring(7)));
            return;
        }
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (raws.containsKey(path)) {
            raws.get(path).handle(ex);
            return;
        }
        Handler h = routes.get(path);
        JsonObject out = new JsonObject();
        Object data;
        int errno = 0;
        String msg = "ok";
        try {
            if (h == null) throw new ApiError(40400, "接口不存在: " + path);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body;
            try {
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(40000, "参数格式错误");
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Req r = new Req(body, ex.getRequestHeaders(), "http://" + (host == null ? "127.0.0.1:" + port() : host));
            synchronized (store) {
                data = h.handle(r);
            }
        } catch (ApiError e) {
            errno = e.errno;
            msg = e.getMessage();
            data = e.data;
        } catch (Exception e) {
            e.printStackTrace();
            errno = 50000;
            msg = "服务器错误: " + e;
            data = null;
        }
        if (data instanceof Plain) {
            send(ex, 200, "text/plain; charset=utf-8", ((Plain) data).text().getBytes(StandardCharsets.UTF_8));
            return;
        }
        out.addProperty("errno", errno);
        out.addProperty("errormsg", msg);
        out.add("data", data == null ? new JsonObject() : GSON.toJsonTree(data));
        send(ex, h == null ? 404 : 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, String rel) throws IOException {
        File f = new File(store.dataDir, "files/" + rel);
        byte[] bytes = null;
        if (!rel.contains("..")) {
            File dir = new File(store.dataDir, "templates/" + rel.replaceFirst("^templates/", "").replaceFirst("\\.zip$", ""));
            if (rel.startsWith("templates/") && rel.endsWith(".zip") && dir.isDirectory()) bytes = zip(dir);
            else if (f.isFile()) bytes = Files.readAllBytes(f.toPath());
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no file " + rel).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = rel.endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(rel);
        send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
    }

    /** The folder as one zip whose entries sit under "<folder name>/". */
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Path root = dir.getParentFile().toPath();
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Path p : files) {
                zos.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                zos.write(Files.readAllBytes(p));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Port: first argument, else -Dport, else 8089. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8089);
        StubServer s = start(port);
        System.out.println("StubServer listening on " + s.url() + " (data " + s.store.dataDir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
