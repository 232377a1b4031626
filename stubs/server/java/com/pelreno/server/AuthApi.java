// Server stand-in: sign-in paths (accounts, SMS codes, GeeTest challenge, WeChat binding,
// invitation) and the token refresh. WeChat and the carrier one-tap service cannot be reached:
// a WeChat code stands for the WeChat user sha256(code), and a one-tap login token names the phone
// number it stands for (the JVerification stand-in writes "jv-<phone>-<nonce>").
package com.pelreno.server;

import com.pelreno.server.StubServer.ApiError;
import com.pelreno.server.StubServer.Req;
import com.pelreno.server.Store.User;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.pelreno.server.Store.*;

final class AuthApi {
    private final Store st;

    private AuthApi(Store st) {
        this.st = st;
    }

    static void register(StubServer s) {
        AuthApi a = new AuthApi(s.store);
        s.on("/app/verify/geetest_start", a::geetest);
        s.on("/app/verify/send_sms", a::sendSms);
        s.on("/app/auth/register", a::register);
        s.on("/app/auth/login", a::login);
        s.on("/app/auth/code_login", a::codeLogin);
        s.on("/app/auth/reset_password", a::reset);
        s.on("/app/auth/phone_login", a::phoneLogin);
        s.on("/app/auth/app_wx_login", a::wxLogin);
        s.on("/auth/wxlogin/wx-verify-mobile", a::wxVerify);
        s.on("/auth/wxlogin/replace-bind-mobile", a::wxBind);
        s.on("/user/info/confirm-invitation", a::invitation);
        s.on("/auth/login/refresh_user_token", r -> Map.of("token", s.store.refresh(r.str("token"))));
    }

    /** {token, user} for a signed-in user. */
    private Map<String, Object> session(User u, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", st.issueToken(u));
        m.put("user", user(u, r));
        return m;
    }

    private static Map<String, Object> user(User u, Req r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("username", u.username);
        m.put("avatar", r.url(u.avatar));
        m.put("tel_phone", u.tel_phone);
        m.put("unionid", u.unionid);
        m.put("invite_code", u.invite_code);
        m.put("invite_status", u.invited_by.isEmpty() ? 0 : 1);
        return m;
    }

    private Object geetest(Req r) {
        String challenge = st.random(16);
        st.challenges.add(challenge);
        return Map.of("success", 1, "gt", st.seed.get("geetest_id").getAsString(), "challenge", challenge, "new_captcha", true);
    }

    /** type 1 register, 2 code login / WeChat binding, 3 reset password. */
    private Object sendSms(Req r) {
        String phone = r.str("account");
        int type = r.num("type", 0);
        checkPhone(phone);
        if (type < 1 || type > 3) throw new ApiError(E_PARAM, "参数错误");
        if (!st.challenges.remove(r.str("challenge")) || r.str("validate").isEmpty())
            throw new ApiError(E_CAPTCHA, "人机验证失败，请重试");
        if (type == 1 && st.byPhone(phone) != null) throw new ApiError(E_EXISTS, "该手机号已注册，请直接登录");
        if (type == 3 && st.byPhone(phone) == null) throw new ApiError(E_NO_USER, "该手机号未注册");
        st.sendSms(phone, type);
        return null;
    }

    private static void checkNewPassword(String password) {
        if (password.length() < 6) throw new ApiError(E_PARAM, "密码至少6位");
    }

    private Object register(Req r) {
        String phone = r.str("account");
        checkPhone(phone);
        if (st.byPhone(phone) != null) throw new ApiError(E_EXISTS, "该手机号已注册，请直接登录");
        checkNewPassword(r.str("password"));
        st.useSms(phone, 1, r.str("sms_code"));
        User u = st.newUser(phone, r.str("user_name"));
        st.setPassword(u, r.str("password"));
        return session(u, r);
    }

    private Object login(Req r) {
        User u = st.byPhone(r.str("account"));
        if (u == null) throw new ApiError(E_NO_USER, "账号不存在，请先注册");
        if (!st.checkPassword(u, r.str("password"))) throw new ApiError(E_PASSWORD, "账号或密码错误");
        return session(u, r);
    }

    /** An unknown phone gets a new account (without password). */
    private Object codeLogin(Req r) {
        String phone = r.str("account");
        checkPhone(phone);
        st.useSms(phone, 2, r.str("sms_code"));
        User u = st.byPhone(phone);
        return session(u != null ? u : st.newUser(phone, ""), r);
    }

    /** One-tap login: an unknown phone gets a new account (without password), as code login does. */
    private Object phoneLogin(Req r) {
        String[] parts = r.str("loginToken").split("-", 3);
        if (parts.length != 3 || !parts[0].equals("jv") || !parts[1].matches("1\\d{10}"))
            throw new ApiError(E_ONE_TAP, "一键登录失败，请使用验证码或密码登录");
        User u = st.byPhone(parts[1]);
        return session(u != null ? u : st.newUser(parts[1], ""), r);
    }

    private Object reset(Req r) {
        String phone = r.str("account");
        User u = st.byPhone(phone);
        if (u == null) throw new ApiError(E_NO_USER, "该手机号未注册");
        checkNewPassword(r.str("password"));
        st.useSms(phone, 3, r.str("code"));
        st.setPassword(u, r.str("password"));
        st.dropTokens(u);
        return null;
    }

    private Object wxLogin(Req r) {
        String code = r.str("code");
        if (code.isEmpty()) throw new ApiError(E_PARAM, "微信授权失败");
        String unionid = "wx" + sha256("wx:" + code).substring(0, 26);
        User u = st.byUnionid(unionid);
        if (u != null && !u.tel_phone.isEmpty()) return session(u, r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", "");
        m.put("user", Map.of("unionid", unionid, "tel_phone", "", "username", "微信用户"));
        return m;
    }

    /** 0: phone bound (new account or the same WeChat); 40173: phone has an account without WeChat; 40211: with another WeChat. */
    private Object wxVerify(Req r) {
        String phone = r.str("tel_phone"), unionid = r.str("unionid");
        checkPhone(phone);
        if (unionid.isEmpty()) throw new ApiError(E_PARAM, "参数错误");
        st.useSms(phone, 2, r.str("code"));
        User p = st.byPhone(phone);
        if (p == null) {
            p = st.byUnionid(unionid);
            if (p == null) p = st.newUser(phone, "");
            p.tel_phone = phone;
            p.unionid = unionid;
        }
        if (unionid.equals(p.unionid)) return session(p, r);
        st.wxVerified.put(unionid, new Code(phone, System.currentTimeMillis()));
        if (p.unionid.isEmpty()) throw new ApiError(40173, "该手机号已注册，是否绑定当前微信");
        throw new ApiError(40211, "该手机号已绑定其他微信");
    }

    /**
     * After wx-verify-mobile, as the app's panels offer it: type 1 binds this WeChat to the phone's account (40173:
     * the account has none); type 2 rebinds the phone to this WeChat's account (made if new), its old account keeping
     * its own WeChat.
     */
    private Object wxBind(Req r) {
        String phone = r.str("tel_phone"), unionid = r.str("unionid");
        int type = r.num("type", 0);
        Code v = st.wxVerified.get(unionid);
        if (v == null || !v.code.equals(phone) || System.currentTimeMillis() - v.time > CODE_TTL)
            throw new ApiError(E_CODE, "请先验证手机号");
        User p = st.byPhone(phone);
        if (p == null) throw new ApiError(E_NO_USER, "该手机号未注册");
        if (type != 1 && type != 2) throw new ApiError(E_PARAM, "参数错误");
        st.wxVerified.remove(unionid);
        User old = st.byUnionid(unionid);
        if (type == 2) {
            p.tel_phone = "";
            p = old != null ? old : st.newUser(phone, "");
            p.tel_phone = phone;
        } else if (old != null) old.unionid = "";
        p.unionid = unionid;
        return session(p, r);
    }

    private Object invitation(Req r) {
        User u = st.auth(r, true);
        if (!u.invited_by.isEmpty()) throw new ApiError(E_INVITED, "已填写过邀请码");
        User inviter = st.byInviteCode(r.str("invite_code"));
        if (inviter == null || inviter == u) throw new ApiError(E_INVITE, "邀请码无效");
        u.invited_by = inviter.id;
        return null;
    }
}
