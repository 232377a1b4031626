/*
 * Runs the phone-number registration screen. A shared text watcher enables the code button for an
 * 11-character account, and enables the register button once there is also a password and a
 * 4-character code. Tapping the code button runs a GeeTest check; its result object gets the
 * account added and goes to the SMS endpoint, and a successful send starts a 60-second countdown.
 * While that countdown runs, ifCountDown stops the watcher from re-enabling the code button.
 * Registration posts the account, password, code and device id on a network-IO thread, logs in
 * with the returned token and finishes with RESULT_OK, and onDestroy cancels any running timer.
 */
package com.pelreno.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.TextActivity;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.ButtonDelayUtil;
import com.pelreno.app.utils.GeeTestHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VersionUtils;

import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private EditText et_account;
    private EditText et_verify;
    private EditText et_password;
    private TextView tv_verify;
    private TextView tv_register;
    private CheckBox checkBox;
    private ImageView iv_password;

    /**
     * Holds the running resend countdown so onDestroy can cancel it; null before the first send
     * and after clearTimer.
     */
    private CountDownTimer timer;
    /**
     * Set by countDown and cleared by the timer's onFinish; while true, the text watcher leaves
     * tv_verify disabled and gray.
     */
    private boolean ifCountDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initListener();

        // The watcher is attached before this point, so setText also runs it and the buttons match
        // the pre-filled account; a null or empty extra leaves the field blank.
        String account = getIntent().getStringExtra("account");
        if (!TextUtils.isEmpty(account)) {
            et_account.setText(account);
            et_account.setSelection(account.length());
        }
    }

    /**
     * Opens this screen for a result, so the caller learns of a successful registration through
     * RESULT_OK; the account may be empty or null.
     */
    public static void start(Activity activity, String account, int requestCode) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra("account", account);
        activity.startActivityForResult(intent, requestCode);
    }

    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_verify = findViewById(R.id.et_verify);
        et_password = findViewById(R.id.et_password);

        tv_verify = findViewById(R.id.tv_verify);
        tv_register = findViewById(R.id.tv_register);
        checkBox = findViewById(R.id.checkbox);
        iv_password = findViewById(R.id.iv_password);
    }

    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
        tv_register.setOnClickListener(this::OnClick);
        tv_verify.setOnClickListener(this::OnClick);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_privacy).setOnClickListener(this::OnClick);
        iv_password.setOnClickListener(this::OnClick);

        // All three fields share one watcher because each button's state depends on more than one
        // field.
        et_account.addTextChangedListener(watcher);
        et_verify.addTextChangedListener(watcher);
        et_password.addTextChangedListener(watcher);
    }

    /**
     * Dispatches the clicks registered in initListener by view id; an id with no case is ignored.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_password:
                int inputType = et_password.getInputType();
                // Only the exact text-plus-password combination counts as hidden, so any other
                // type, including the visible variant set below, switches back to hidden.
                if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_password.setImageResource(R.drawable.icon_zhengyan);
                } else {
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_password.setImageResource(R.drawable.icon_biyan);
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                et_password.setSelection(et_password.getText().length());
                break;
            case R.id.tv_register:
                // The agreement checkbox gates registration: unchecked shows a toast and sends
                // nothing.
                if (checkBox.isChecked()) {
                    // Repeated taps that ButtonDelayUtil.isClickAllowed rejects send nothing.
                    if (ButtonDelayUtil.isClickAllowed()) {
                        register(et_account.getText().toString(), et_password.getText().toString(), et_verify.getText().toString());
                    }
                } else {
                    ToastUtil.showShortToastCenter("请先勾选同意后再进行注册");
                }
                break;
            case R.id.tv_verify:
                // The SMS request is sent only after GeeTest succeeds, with the check's result
                // object as its body; a failed check does nothing.
                GeeTestHelper geeTestHelper = new GeeTestHelper(this);
                geeTestHelper.startGeeTest(new GeeTestHelper.OnGeeTest() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The account is read when the check succeeds, so edits made during the
                        // check are the ones sent.
                        getVerifyCode(jsonObject, et_account.getText().toString());
                    }

                    @Override
                    public void onFail(String errMsg) {

                    }
                });
                break;
            case R.id.tv_user_agreement:
                TextActivity.start(this, "用户协议");
                break;
            case R.id.tv_privacy:
                TextActivity.start(this, "隐私协议");
                break;

        }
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
            // Only lengths are checked: an account of exactly 11 characters, any non-empty
            // password and a code of exactly 4. For example, a 10-character account turns both
            // buttons off.
            boolean ifPhoneEnable = et_account.getText().toString().length() == 11;
            boolean ifPasswordEnable = et_password.getText().length() > 0;
            enableRegisterButton(ifPhoneEnable && ifPasswordEnable && et_verify.getText().length() == 4);
            // During a countdown the code button keeps its disabled state whatever the account
            // length.
            if (!ifCountDown) {
                tv_verify.setEnabled(ifPhoneEnable);
                tv_verify.setTextColor(ifPhoneEnable ? getResources().getColor(R.color.black) : getResources().getColor(R.color.text_gray));
            }
        }
    };

    private void register(String phone, String password, String verifyCode) {
        // The request runs on the network-IO executor; the three strings were read on the UI
        // thread before the hand-off.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account", phone);
                jsonObject.put("password", password);
                jsonObject.put("user_name", "");
                jsonObject.put("sms_code", verifyCode);
                VersionUtils.DeviceInfo deviceInfo = VersionUtils.getDeviceId(this);
                jsonObject.put("device_id", deviceInfo.deviceId);
                jsonObject.put("device_id_type", deviceInfo.deviceIdType);
                // The header is derived from the endpoint path and the same body object that is
                // sent.
                Map<String, String> header = OkHttpPool.getHeader("/app/auth/register", jsonObject);
                String result = OkHttpPool.request(jsonObject.toString(), header);
                // An empty or null response shows no toast and leaves the screen as it is.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object = new JSONObject(result);
                    // A missing errno reads as -1 and keeps the generic failure text. 0 is
                    // success. Any other value shows the server's errormsg, or the generic text
                    // when that is absent.
                    int errno = object.optInt("errno", -1);
                    String toast = "请求失败，请重试。";
                    if (errno != -1) {
                        if (errno == 0) {
                            toast = "注册成功";
                            // A success with no data or an empty token still shows the success
                            // toast, but it neither logs in nor closes the screen.
                            if (object.has("data")) {
                                String token = object.getJSONObject("data").optString("token");
                                if (!TextUtils.isEmpty(token)) {
                                    // The token is stored through login before the result is set,
                                    // so the caller sees a logged-in app on RESULT_OK.
                                    App.getInstance().login(token, true);
                                    setResult(RESULT_OK);
                                    finish();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 6006 ends this screen with RESULT_OK whatever its resultCode; every other
        // result only reaches the superclass.
        if (requestCode == 6006) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the account and type 1 to the GeeTest result body, changing that object in place, and
     * posts it to the SMS endpoint on the network-IO executor.
     */
    private void getVerifyCode(JSONObject body, String phone) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                body.put("account", phone);
                body.put("type", 1);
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

    @Override
    protected void onDestroy() {
        // Cancelling here stops onTick and onFinish from updating this screen's views after it is
        // destroyed.
        clearTimer();
        super.onDestroy();
    }

    private void countDown() {
        ifCountDown = true;
        tv_verify.setEnabled(false);
        tv_verify.setTextColor(getResources().getColor(R.color.text_gray));
        // Runs 60 seconds with 1-second ticks; the label shows whole seconds left, e.g. 59,500 ms
        // remaining shows 59s.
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

    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Keeps the background, text color and enabled state of the register button in step.
     */
    private void enableRegisterButton(boolean enable) {
        tv_register.setBackgroundResource(enable ? R.drawable.bg_corner_red_2 : R.drawable.bg_corner_light_gray_2);
        tv_register.setTextColor(getResources().getColor(enable ? R.color.white : R.color.text_gray));
        tv_register.setEnabled(enable);
    }
}
