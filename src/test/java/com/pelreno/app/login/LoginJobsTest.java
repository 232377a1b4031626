/*
 * Walks the sign-in screens (password, register, SMS, reset and WeChat) against the test server,
 * reading codes and users straight from its store. Activities are built by hand from the intents
 * their predecessors queue, and results are passed back with receiveResult, since nothing is
 * started by itself. setUp empties the cached token before each test, so a non-empty token()
 * proves a fresh login. smsCode returns the code the server recorded for a phone and purpose.
 * passwordLogin stops waiting at either a finish or a toast, so a refused login returns false
 * instead of waiting out the timeout.
 */
package com.pelreno.app.login;

import static com.pelreno.app.TestSupport.await;
import static com.pelreno.app.TestSupport.run;
import static com.pelreno.app.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.wxapi.WXEntryActivity;
import com.pelreno.server.Store;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The sign-in jobs through their screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private Store store;

    @Before
    public void setUp() {
        store = server().store;
        // Each test starts signed out; the checks below compare the token against the empty
        // string.
        App.getInstance().getCacheHelper().put("token", "");
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String toast() {
        // Reads the app's custom toast view, as PayTest.toast does; null until a toast appears.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv)).getText().toString();
    }

    static String token() {
        return App.getInstance().getToken();
    }

    /** Taps "get code" (GeeTest, then send_sms) and returns the code the server sent. */
    static String smsCode(Activity a, String phone, int type) {
        type(a, R.id.et_account, phone);
        tap(a, R.id.tv_verify);
        // type is the purpose of the code; the tests pass 1 for register, 2 for SMS login and
        // WeChat binding, and 3 for reset.
        assertTrue(await(() -> server().store.smsCode(phone, type) != null, 5000));
        return server().store.smsCode(phone, type);
    }

    /** What a started last for a result (the started queues then emptied). */
    static IntentForResult started(Activity a) {
        assertTrue(await(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000));
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Clearing keeps an older queued intent from being found by a later call, so each call
        // sees only what was started after it.
        shadowOf(a).clearNextStartedActivities();
        return r;
    }

    static void tick(Activity a) {
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
    }

    /** Password login through PasswordLoginActivity; true when it closed with RESULT_OK. */
    static boolean passwordLogin(String phone, String password) {
        PasswordLoginActivity login = open(PasswordLoginActivity.class, new Intent().putExtra("account", phone));
        type(login, R.id.et_password, password);
        tick(login);
        // Without this reset, an earlier toast would end the wait at once and make the method
        // return false.
        ShadowToast.reset();
        tap(login, R.id.tv_login);
        await(() -> login.isFinishing() || toast() != null, 5000);
        // All three must hold: the screen finished, it set RESULT_OK, and a token is stored.
        return login.isFinishing() && shadowOf(login).getResultCode() == Activity.RESULT_OK && !token().isEmpty();
    }

    @Test
    public void registerThenLogInWithPassword() {
        String phone = "13700090001";
        RegisterActivity reg = open(RegisterActivity.class, new Intent());
        type(reg, R.id.et_verify, smsCode(reg, phone, 1));
        type(reg, R.id.et_password, "secret1");
        tick(reg);
        run(1000);
        tap(reg, R.id.tv_register);
        assertTrue(await(reg::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertFalse(token().isEmpty());

        App.getInstance().getCacheHelper().put("token", "");
        // A wrong password shows the error toast and stores no token.
        assertFalse(passwordLogin(phone, "secret2"));
        assertEquals("账号或密码错误", toast());
        assertTrue(token().isEmpty());
        assertTrue(passwordLogin(phone, "secret1"));
    }

    /** The My tab asks for a login; SMS login of a new phone, its invitation code, then the tab shows the account. */
    @Test
    public void myTabSmsLoginWithInvitationCode() {
        String phone = "13700090002";
        // tokenFor makes the inviter exist in the store; its invite_code is pasted later.
        store.tokenFor("13700090009");
        Store.User inviter = store.user("13700090009");
        App.getInstance().getCacheHelper().put("first", "false");
        App.getInstance().getCacheHelper().put("ifShowTips", "false");
        MainActivity main = open(MainActivity.class, new Intent());
        run(4000);
        // After the start-up delay, anything MainActivity started is dropped so started(main) sees
        // only the login request.
        shadowOf(main).clearNextStartedActivities();
        tap(main, R.id.btn_my);
        IntentForResult toHub = started(main);
        assertEquals(MainActivity.REQUEST_LOGIN, toHub.requestCode);
        ActivityController<MainLoginActivity> hubC = Robolectric.buildActivity(MainLoginActivity.class, toHub.intent).setup();
        MainLoginActivity hub = hubC.get();
        tap(hub, R.id.tv_verify_code_login);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.view_confirm).getVisibility());
        // Choosing SMS login first shows a confirm view and starts nothing until tv_agree is
        // tapped.
        assertTrue(shadowOf(hub).peekNextStartedActivityForResult() == null);
        tap(hub, R.id.tv_agree);
        VerifyCodeLoginActivity v = open(VerifyCodeLoginActivity.class, started(hub).intent);
        type(v, R.id.et_verify, smsCode(v, phone, 2));
        tick(v);
        run(1000);
        tap(v, R.id.tv_login);
        IntentForResult toInvite = started(v);
        assertEquals(InvitationCodeActivity.REQUEST_INVITE_CODE, toInvite.requestCode);
        // The token is already stored when the invitation screen is requested.
        assertFalse(token().isEmpty());

        InvitationCodeActivity inv = open(InvitationCodeActivity.class, toInvite.intent);
        ((ClipboardManager) inv.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", inviter.invite_code));
        // Paste reads the clipboard entry set just above.
        tap(inv, R.id.tv_paste);
        tap(inv, R.id.tv_submit);
        assertTrue(await(inv::isFinishing, 5000));
        assertEquals(inviter.id, store.user(phone).invited_by);
        // The invitation screen's result is handed to the SMS screen by hand, and that screen
        // finishes on it.
        shadowOf(v).receiveResult(toInvite.intent, shadowOf(inv).getResultCode(), null);
        assertTrue(v.isFinishing());
        // The hub is only found finishing after a pause and resume.
        hubC.pause().resume();
        assertTrue(hub.isFinishing());
        shadowOf(main).receiveResult(toHub.intent, shadowOf(hub).getResultCode(), null);
        TextView name = main.findViewById(R.id.tv_name);
        // The tab must show the username the store holds for the new phone, and the field must be
        // visible.
        assertTrue(await(() -> store.user(phone).username.equals(name.getText().toString()) && name.isShown(), 5000));
    }

    @Test
    public void smsLoginChecksPhoneCodeAndAgreement() {
        VerifyCodeLoginActivity v = open(VerifyCodeLoginActivity.class, new Intent());
        View getCode = v.findViewById(R.id.tv_verify), login = v.findViewById(R.id.tv_login);
        // A 10-digit phone keeps both buttons disabled. An 11-digit phone enables get-code, but
        // login needs a 4-digit code.
        type(v, R.id.et_account, "1370009000");
        type(v, R.id.et_verify, "1234");
        assertFalse(getCode.isEnabled());
        assertFalse(login.isEnabled());
        type(v, R.id.et_account, "13700090005");
        type(v, R.id.et_verify, "123");
        assertTrue(getCode.isEnabled());
        assertFalse(login.isEnabled());
        type(v, R.id.et_verify, "1234");
        assertTrue(login.isEnabled());
        tap(v, R.id.tv_login);
        run(500);
        // With the agreement unticked, login only shows this toast.
        assertEquals("请先勾选同意后再进行登录", toast());
        tick(v);
        run(1000);
        tap(v, R.id.tv_login);
        // The code 1234 was never sent for this phone, so the server refuses it and no token is
        // stored.
        assertTrue(await(() -> "验证码错误或已过期".equals(toast()), 5000));
        assertTrue(token().isEmpty());
        assertFalse(v.isFinishing());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        String phone = "13700090004";
        // tokenFor makes the phone a registered user before its password is reset.
        store.tokenFor(phone);
        ForgetPasswordActivity f = open(ForgetPasswordActivity.class, new Intent());
        type(f, R.id.et_verify, smsCode(f, phone, 3));
        type(f, R.id.et_password, "newpass1");
        tap(f, R.id.tv_login);
        assertTrue(await(f::isFinishing, 5000));
        assertEquals("修改密码成功，请重新登录。", toast());
        // After a reset the app is signed out, so the new password must work through a fresh
        // login.
        assertTrue(token().isEmpty());
        assertTrue(passwordLogin(phone, "newpass1"));
    }

    /** What WeChat sends back into the app after the user allowed the login. */
    static Intent weChatReply(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "login";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        // The extras carry the response bundle and the message header fields. The checksum extra
        // is built from the same content, version and package values that are put into the other
        // extras.
        return new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0x28000000, pkg));
    }

    /** WeChat login of a WeChat user without phone: a new phone signs in; the account of a registered phone gets this WeChat bound. */
    @Test
    public void weChatLoginBindsAPhone() {
        // the app runs when WeChat answers: MainActivity has registered the WeChat API
        App.getInstance().getCacheHelper().put("first", "false");
        open(MainActivity.class, new Intent());
        WXEntryActivity wx = open(WXEntryActivity.class, weChatReply("wx-code-a"));
        // cv1 appears once the reply is handled and the app asks for a phone.
        assertTrue(await(() -> wx.findViewById(R.id.cv1) != null, 5000));
        type(wx, R.id.et_verify, smsCode(wx, "13700090006", 2));
        tap(wx, R.id.tv_login);
        assertTrue(await(wx::isFinishing, 5000));
        assertFalse(token().isEmpty());
        assertFalse(store.user("13700090006").unionid.isEmpty());

        App.getInstance().getCacheHelper().put("token", "");
        store.tokenFor("13700090007");
        String registered = store.user("13700090007").id;
        WXEntryActivity wx2 = open(WXEntryActivity.class, weChatReply("wx-code-b"));
        assertTrue(await(() -> wx2.findViewById(R.id.cv1) != null, 5000));
        type(wx2, R.id.et_verify, smsCode(wx2, "13700090007", 2));
        tap(wx2, R.id.tv_login);
        // For an already registered phone, cv2 is shown instead and no token is stored until
        // tv_band_1 confirms the binding.
        assertTrue(await(() -> wx2.findViewById(R.id.cv2).isShown(), 5000));
        assertTrue(token().isEmpty());
        tap(wx2, R.id.tv_band_1);
        assertTrue(await(wx2::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(wx2).getResultCode());
        assertFalse(token().isEmpty());
        // the registered account keeps its phone and gets this WeChat
        assertEquals(registered, store.user("13700090007").id);
        assertFalse(store.user("13700090007").unionid.isEmpty());
    }
}
