/*
 * Runs the SMS-code login screen, which also links to password login, registration, WeChat login
 * and the agreement texts. A shared watcher enables the code button for an 11-character account,
 * and enables the login button once the code also has 4 characters. A GeeTest success sends the
 * code request, and a successful send starts a 60-second countdown that ifCountDown guards against
 * the watcher. Login posts the account, code and device id on a network-IO thread and stores the
 * returned token; it then finishes with RESULT_OK, or first opens the invitation code screen.
 * Child-screen results and a non-empty token seen in onResume also end this screen with RESULT_OK.
 */
package com.pelreno.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.TextActivity;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.ButtonDelayUtil;
import com.pelreno.app.utils.GeeTestHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VersionUtils;

import java.util.Map;

import org.json.JSONObject;

public class VerifyCodeLoginActivity extends BaseActivity {

    private EditText et_account;
    private EditText et_verify;
    private CheckBox checkbox;
    private LinearLayout tv_register;
    private TextView tv_login;
    private TextView tv_user_agreement;
    private TextView tv_privacy;
    private TextView tv_password_login;
    private TextView tv_wechat_login;
    private TextView tv_verify;

    /**
     * Request codes for child screens, matched in onActivityResult; REQUEST_REGISTER is one above,
     * 257.
     */
    public static final int REQUEST_PASSWORD_LOGIN = 256;
    public static final int REQUEST_REGISTER = REQUEST_PASSWORD_LOGIN + 1;

    /**
     * Holds the running resend countdown so onDestroy can cancel it; null when none has been
     * started or after clearTimer.
     */
    private CountDownTimer timer;
    /**
     * True from countDown until the timer finishes; while set, the watcher does not touch
     * tv_verify.
     */
    private boolean ifCountDown = false;
    private boolean ifHiddenPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code_login);
        initView();
        initListener();
    }

    /**
     * Starts this screen for a result. ifFinish, read in OnClick, decides whether the
     * password-login link closes this screen or opens a new password login screen.
     */
    public static void start(Activity activity, int requestCode, boolean ifCheck, boolean ifHiddenPrivacy, boolean ifFinish) {
        Intent intent = new Intent(activity, VerifyCodeLoginActivity.class);
        intent.putExtra("ifCheck", ifCheck);
        intent.putExtra("ifHiddenPrivacy", ifHiddenPrivacy);
        intent.putExtra("ifFinish", ifFinish);
        activity.startActivityForResult(intent, requestCode);
    }

    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_verify = findViewById(R.id.et_verify);
        checkbox = findViewById(R.id.checkbox);
        tv_register = findViewById(R.id.tv_register);
        tv_login = findViewById(R.id.tv_login);
        tv_user_agreement = findViewById(R.id.tv_user_agreement);
        tv_privacy = findViewById(R.id.tv_privacy);
        tv_password_login = findViewById(R.id.tv_password_login);
        tv_wechat_login = findViewById(R.id.tv_wechat_login);
        tv_verify = findViewById(R.id.tv_verify);
    }

    private void initListener() {
        // Both fields share one watcher because the login button depends on both lengths.
        et_account.addTextChangedListener(watcher);
        et_verify.addTextChangedListener(watcher);
        tv_register.setOnClickListener(this::OnClick);
        tv_user_agreement.setOnClickListener(this::OnClick);
        tv_verify.setOnClickListener(this::OnClick);
        tv_login.setOnClickListener(this::OnClick);
        tv_privacy.setOnClickListener(this::OnClick);
        tv_password_login.setOnClickListener(this::OnClick);
        tv_wechat_login.setOnClickListener(this::OnClick);
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only lengths are checked, e.g. an 11-character account with a 3-character code
            // enables the code button but not the login button.
            boolean ifPhoneEnable = et_account.getText().length() == 11;
            enableLoginButton(ifPhoneEnable && et_verify.getText().length() == 4);
            // During a countdown the code button stays disabled whatever the account length.
            if (!ifCountDown) {
                tv_verify.setEnabled(ifPhoneEnable);
                tv_verify.setTextColor(ifPhoneEnable ? getResources().getColor(R.color.black) : getResources().getColor(R.color.text_gray));
            }
        }
    };

    private void enableLoginButton(boolean enable) {
        tv_login.setBackgroundResource(enable ? R.drawable.bg_corner_red_2 : R.drawable.bg_corner_light_gray_2);
        tv_login.setTextColor(getResources().getColor(enable ? R.color.white : R.color.text_gray));
        tv_login.setEnabled(enable);
    }

    /**
     * Dispatches the clicks registered in initListener by view id; an id with no case is ignored.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_verify:
                // The SMS request is sent only after GeeTest succeeds, with the check's result
                // object as its body; a failed check does nothing.
                GeeTestHelper geeTestHelper = new GeeTestHelper(this);
                geeTestHelper.startGeeTest(new GeeTestHelper.OnGeeTest() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        getVerifyCode(jsonObject, et_account.getText().toString());
                    }

                    @Override
                    public void onFail(String errMsg) {

                    }
                });
                break;
            case R.id.tv_login:
                // The agreement checkbox gates login: unchecked shows a toast and sends nothing.
                if (checkbox.isChecked()) {
                    // Repeated taps that ButtonDelayUtil.isClickAllowed rejects send nothing.
                    if (ButtonDelayUtil.isClickAllowed()) {
                        login(et_account.getText().toString(), et_verify.getText().toString());
                    }
                } else {
                    ToastUtil.showShortToastCenter("请先勾选同意后再进行登录");
                }
                break;
            case R.id.tv_password_login:
                // With ifFinish set this screen just closes. Otherwise password login opens for a
                // result, with the typed account and the current checkbox state.
                if (getIntent().getBooleanExtra("ifFinish", false)) {
                    finish();
                } else {
                    PasswordLoginActivity.start(this, et_account.getText().toString(), 1, checkbox.isChecked(), ifHiddenPrivacy, REQUEST_PASSWORD_LOGIN);
                }
                break;
            case R.id.tv_register:
                // Registration starts pre-filled with the typed account; its RESULT_OK comes back
                // through onActivityResult and closes this screen.
                RegisterActivity.start(this, et_account.getText().toString(), REQUEST_REGISTER);
                break;
            case R.id.tv_wechat_login:
                // WeChat login follows the same agreement rule as the login button.
                if (checkbox.isChecked()) {
                    ShareUtils.wechatLogin();
                } else {
                    ToastUtil.showShortToastCenter("请先勾选同意后再进行登录");
                }
                break;
            case R.id.tv_user_agreement:
                TextActivity.start(this, "用户协议");
                break;
            case R.id.tv_privacy:
                TextActivity.start(this, "隐私协议");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground with a non-empty stored token, whichever
        // flow stored it, it reports RESULT_OK and closes.
        if (!TextUtils.isEmpty(App.getInstance().getToken())) {
            setResult(RESULT_OK);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Password login and registration end this screen only on RESULT_OK. The invitation code
        // screen ends it whatever its result, since login stored the token before opening it.
        if (requestCode == REQUEST_PASSWORD_LOGIN) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_REGISTER) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == InvitationCodeActivity.REQUEST_INVITE_CODE) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void login(String phone, String verify) {
        // The request runs on the network-IO executor; the account and code were read on the UI
        // thread before the hand-off.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account", phone);
                jsonObject.put("sms_code", verify);
                VersionUtils.DeviceInfo deviceInfo = VersionUtils.getDeviceId(this);
                jsonObject.put("device_id", deviceInfo.deviceId);
                jsonObject.put("device_id_type", deviceInfo.deviceIdType);
                // The header is derived from the endpoint path and the same body object that is
                // sent.
                Map<String, String> header = OkHttpPool.getHeader("/app/auth/code_login", jsonObject);
                String result = OkHttpPool.request(jsonObject.toString(), header);
                // An empty or null response shows no toast and leaves the screen open.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object = new JSONObject(result);
                    // A missing errno reads as -1 and keeps the generic failure text. 0 is
                    // success. Any other value shows the server's errormsg, or the generic text
                    // when that is absent.
                    int errno = object.optInt("errno", -1);
                    String toast = "请求失败，请重试。";
                    if (errno != -1) {
                        if (errno == 0) {
                            toast = "登录成功";
                            // A success with no data or an empty token still shows the success
                            // toast, but it neither logs in nor closes the screen.
                            if (object.has("data")) {
                                String token = object.getJSONObject("data").optString("token");
                                if (!TextUtils.isEmpty(token)) {
                                    App.getInstance().login(token, true);
                                    // A response without a user object, or whose invite_status is
                                    // missing or nonzero, closes the screen at once with
                                    // RESULT_OK.
                                    if (object.getJSONObject("data").optJSONObject("user") != null) {
                                        // With no invitation code yet (invite_status 0) the invitation code screen
                                        // opens first; its result (6006) then ends this screen
                                        if (object.getJSONObject("data").optJSONObject("user").optInt("invite_status", -1) == 0) {
                                            // Starting the activity is posted to the UI thread;
                                            // this screen stays open until that child returns.
                                            runOnUiThread(() -> InvitationCodeActivity.start(this, InvitationCodeActivity.REQUEST_INVITE_CODE));
                                        } else {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    } else {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }
                        } else {
                            toast = object.optString("errormsg", "请求失败，请重试。");
                        }
                    }
                    ToastUtil.showShortToastCenter(toast);
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Adds the account and type 2 to the GeeTest result body, changing that object in place, and
     * posts it to the SMS endpoint on the network-IO executor.
     */
    private void getVerifyCode(JSONObject body, String phone) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                body.put("account", phone);
                body.put("type", 2);
                Map<String, String> header = OkHttpPool.getHeader("/app/verify/send_sms", body);
                String result = OkHttpPool.request(body.toString(), header);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    int errno = jsonObject.optInt("errno", -1);
                    String toast = "请求失败，请重试。";
                    if (errno != -1) {
                        if (errno == 0) {
                            toast = "验证码已发送到手机，请注意查收";
                            // countDown changes views and creates a CountDownTimer, so it is
                            // posted to the UI thread.
                            runOnUiThread(this::countDown);
                        } else {
                            toast = jsonObject.optString("errormsg", "请求失败，请重试。");
                        }
                    }
                    ToastUtil.showShortToastCenter(toast);
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Disables the button and raises ifCountDown before the timer starts, so text changes during
     * the wait cannot re-enable it.
     */
    private void countDown() {
        tv_verify.setEnabled(false);
        tv_verify.setTextColor(getResources().getColor(R.color.text_gray));
        ifCountDown = true;
        // Runs 60 seconds with 1-second ticks; the label shows whole seconds left, e.g. 30,200 ms
        // remaining shows 30s.
        timer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                tv_verify.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                // Re-enables the button even if the account is no longer 11 characters; the next
                // text change applies the length rule again.
                ifCountDown = false;
                tv_verify.setText("重新获取");
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.black));
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onTick and onFinish from updating this screen's views after it is
        // destroyed.
        clearTimer();
        super.onDestroy();
    }

    /**
     * Does nothing when no timer exists; setting the field to null makes a repeated call a no-op.
     */
    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
