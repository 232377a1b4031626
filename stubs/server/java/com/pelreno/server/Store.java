// The server stand-in's in-memory state: seed (data/seed.json), users with salted SHA-256
// passwords, tokens, SMS codes (printed, since there is no phone) and GeeTest challenges.
package com.pelreno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    public static final int E_TOKEN = 40015, E_PARAM = 40100, E_PHONE = 40101, E_CODE = 40102, E_EXISTS = 40103,
            E_NO_USER = 40104, E_PASSWORD = 40105, E_CAPTCHA = 40106, E_SMS_OFTEN = 40107, E_ONE_TAP = 40108,
            E_INVITE = 40109, E_INVITED = 40110, E_NOT_FOUND = 40404;
    static final long TOKEN_TTL = Long.getLong("pelreno.server.tokenTtl", 7 * 24 * 3600L) * 1000;
    static final long REFRESH_WINDOW = 30L * 24 * 3600 * 1000, CODE_TTL = 5 * 60 * 1000, SMS_GAP = 60 * 1000;

    public static class User {
        public String id, tel_phone = "", username, avatar, salt = "", hash = "", unionid = "", invite_code, invited_by = "";
        public JsonObject rights;
        public int normal_download_num, master_download_num, pay_download_num;
        public Set<String> collects = new HashSet<>(), follows = new HashSet<>();
    }

    static class Token {
        final String uid;
        final long expires;

        Token(String uid, long expires) {
            this.uid = uid;
            this.expires = expires;
        }
    }

    static class Code {
        final String code;
        final long time;

        Code(String code, long time) {
            this.code = code;
            this.time = time;
        }
    }

    public final File dataDir;
    public final JsonObject seed;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Code> sms = new HashMap<>();
    final Map<String, Long> smsSent = new HashMap<>();
    final Set<String> challenges = new HashSet<>(), wxCodes = new HashSet<>();
    /** unionid -> phone verified for it by wx-verify-mobile (value: phone and time). */
    final Map<String, Code> wxVerified = new HashMap<>();
    /** Each area's state of this server (EditApi, MyApi, ...), by its class. */
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();
    int nextUid = 10001;

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        seed = JsonParser.parseString(Files.readString(new File(dataDir, "seed.json").toPath())).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = StubServer.GSON.fromJson(e, User.class);
            u.rights = seed.getAsJsonObject("new_user_rights").deepCopy();
            if (u.avatar == null) u.avatar = seed.get("default_avatar").getAsString();
            users.put(u.id, u);
            nextUid = Math.max(nextUid, Integer.parseInt(u.id) + 1);
        }
        HomeApi.loadTemplates(this);
    }

    /** Keeps area as this server's state of its class. */
    <T> T keep(T area) {
        areas.put(area.getClass(), area);
        return area;
    }

    /** This server's state of one area, e.g. area(EditApi.class).products. */
    public <T> T area(Class<T> c) {
        return c.cast(areas.get(c));
    }

    String random(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashPassword(String salt, String password) {
        return sha256(salt + ":" + password);
    }

    void setPassword(User u, String password) {
        if (password.length() < 6) throw new StubServer.ApiError(E_PARAM, "密码至少6位");
        u.salt = random(8);
        u.hash = hashPassword(u.salt, password);
    }

    boolean checkPassword(User u, String password) {
        return !u.hash.isEmpty() && u.hash.equals(hashPassword(u.salt, password));
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.tel_phone)) return u;
        return null;
    }

    User byUnionid(String unionid) {
        for (User u : users.values()) if (!unionid.isEmpty() && unionid.equals(u.unionid)) return u;
        return null;
    }

    User byInviteCode(String code) {
        for (User u : users.values()) if (code.equalsIgnoreCase(u.invite_code)) return u;
        return null;
    }

    User newUser(String phone, String name) {
        User u = new User();
        u.id = String.valueOf(nextUid++);
        u.tel_phone = phone;
        u.username = name.isEmpty() ? "用户" + (phone.length() >= 4 ? phone.substring(phone.length() - 4) : u.id) : name;
        u.avatar = seed.get("default_avatar").getAsString();
        do u.invite_code = random(3).toUpperCase(); while (byInviteCode(u.invite_code) != null);
        u.rights = seed.getAsJsonObject("new_user_rights").deepCopy();
        u.rights.addProperty("membership_start_time", System.currentTimeMillis() / 1000);
        users.put(u.id, u);
        return u;
    }

    String issueToken(User u) {
        String t = random(16);
        tokens.put(t, new Token(u.id, System.currentTimeMillis() + TOKEN_TTL));
        return t;
    }

    void dropTokens(User u) {
        tokens.values().removeIf(t -> t.uid.equals(u.id));
    }

    /** The user of body "token": empty gives null unless required; unknown or expired is 40015. */
    User auth(StubServer.Req r, boolean required) {
        String t = r.str("token");
        if (t.isEmpty()) {
            if (required) throw new StubServer.ApiError(E_TOKEN, "请先登录");
            return null;
        }
        Token tk = tokens.get(t);
        if (tk == null || tk.expires < System.currentTimeMillis() || !users.containsKey(tk.uid))
            throw new StubServer.ApiError(E_TOKEN, "登录已过期，请重新登录");
        return users.get(tk.uid);
    }

    /** A new token for a known token that is expired for at most 30 days; the old one stops working. */
    String refresh(String old) {
        Token tk = tokens.remove(old);
        if (tk == null || tk.expires + REFRESH_WINDOW < System.currentTimeMillis() || !users.containsKey(tk.uid))
            throw new StubServer.ApiError(E_TOKEN, "登录已过期，请重新登录");
        return issueToken(users.get(tk.uid));
    }

    static void checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) throw new StubServer.ApiError(E_PHONE, "请输入正确的手机号");
    }

    /** Makes, stores and prints a 4-digit code for phone and type. */
    String sendSms(String phone, int type) {
        long now = System.currentTimeMillis();
        Long last = smsSent.get(phone);
        if (last != null && now - last < SMS_GAP) throw new StubServer.ApiError(E_SMS_OFTEN, "发送过于频繁，请稍后再试");
        String code = String.format("%04d", rnd.nextInt(10000));
        sms.put(phone + "#" + type, new Code(code, now));
        smsSent.put(phone, now);
        System.out.println("[sms] to " + phone + " type " + type + " code " + code);
        System.out.flush();
        return code;
    }

    /** The last unexpired code sent to phone for type, or null (for tests that cannot read stdout). */
    public synchronized String smsCode(String phone, int type) {
        Code c = sms.get(phone + "#" + type);
        return c == null || System.currentTimeMillis() - c.time > CODE_TTL ? null : c.code;
    }

    /** For tests set up behind the login: a token of the account of phone (made if new), as a login gives. */
    public synchronized String tokenFor(String phone) {
        User u = byPhone(phone);
        return issueToken(u == null ? newUser(phone, "") : u);
    }

    /** The account of phone, or null (for tests that check what the server stored). */
    public synchronized User user(String phone) {
        return byPhone(phone);
    }

    /** Checks and uses up the code. */
    void useSms(String phone, int type, String code) {
        if (code.isEmpty() || !code.equals(smsCode(phone, type))) throw new StubServer.ApiError(E_CODE, "验证码错误或已过期");
        sms.remove(phone + "#" + type);
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }
}
