/*
 * Runs the password login screen: account and password fields, the agreement checkbox, and links
 * to register, forgotten password, verification-code login and WeChat login. A shared TextWatcher
 * enables the login button only for an 11-character account and a non-empty password. Tapping the
 * button with the box ticked runs login on the network executor, which posts to /app/auth/login,
 * stores the returned token in App, and finishes with RESULT_OK. A successful registration result
 * and the token check in onResume also finish with RESULT_OK, so the caller of start learns of a
 * login by any of these paths.
 */
package com.pelreno.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.TextActivity;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VersionUtils;

import java.util.Map;

import org.json.JSONObject;

public class PasswordLoginActivity extends BaseActivity {

    private EditText et_account;
    private EditText et_password;
    private CheckBox checkbox;
    private LinearLayout tv_register;
    private TextView tv_login;
    private TextView tv_user_agreement;
    private TextView tv_privacy;
    private TextView tv_verify_code_login;
    private ImageView iv_password;
    private TextView tv_wechat_login;

    private boolean ifHiddenPrivacy;

    /**
     * from controls the verification-code link: 1 only finishes this screen, any other value opens
     * VerifyCodeLoginActivity. The result comes back to the caller under requestCode.
     */
    public static void start(Activity activity, String account, int from, boolean ifCheck, boolean ifHiddenPrivacy, int requestCode) {
        Intent intent = new Intent(activity, PasswordLoginActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("from", from);
        intent.putExtra("ifCheck", ifCheck);
        intent.putExtra("ifHiddenPrivacy", ifHiddenPrivacy);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_login);
        initView();
        initListener();
        // Prefills the account and puts the cursor at its end, so typing carries on after the
        // given text.
        String account = getIntent().getStringExtra("account");
        if (!TextUtils.isEmpty(account)) {
            et_account.setText(account);
            et_account.setSelection(account.length());
        }
        // A missing extra gives 1, the same as the field's default.
        from = getIntent().getIntExtra("from", 1);
    }

    private int from = 1;

    /**
     * Attached to both fields, so a change in either one rechecks both lengths.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, an 11-character account with a 1-character password enables the button,
            // and a 10-character account disables it whatever the password is.
            enableLoginButton(et_account.getText().length() == 11 && et_password.getText().length() > 0);
        }

    };

    /**
     * Background, text colour and enabled state change together, so the look matches whether a tap
     * will register. Before the first edit, the button keeps the state set by the layout.
     */
    private void enableLoginButton(boolean hasInput) {
        tv_login.setBackgroundResource(hasInput ? R.drawable.bg_corner_red_2 : R.drawable.bg_corner_light_gray_2);
        tv_login.setTextColor(getResources().getColor(hasInput ? R.color.white : R.color.text_gray));
        tv_login.setEnabled(hasInput);
    }


    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        checkbox = findViewById(R.id.checkbox);
        tv_register = findViewById(R.id.tv_register);
        tv_login = findViewById(R.id.tv_login);
        tv_user_agreement = findViewById(R.id.tv_user_agreement);
        tv_privacy = findViewById(R.id.tv_privacy);
        tv_verify_code_login = findViewById(R.id.tv_verify_code_login);
        tv_wechat_login = findViewById(R.id.tv_wechat_login);
        iv_password = findViewById(R.id.iv_password);
    }

    private void initListener() {
        et_account.addTextChangedListener(watcher);
        et_password.addTextChangedListener(watcher);
        tv_register.setOnClickListener(this::OnClick);
        tv_user_agreement.setOnClickListener(this::OnClick);
        tv_login.setOnClickListener(this::OnClick);
        tv_privacy.setOnClickListener(this::OnClick);
        tv_verify_code_login.setOnClickListener(this::OnClick);
        tv_wechat_login.setOnClickListener(this::OnClick);
        iv_password.setOnClickListener(this::OnClick);
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_forget).setOnClickListener(this::OnClick);
    }

    /**
     * Request code for the register screen; only a RESULT_OK answer to it closes this screen.
     */
    public static final int REQUEST_REGISTER = 0x102;

    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back://返回
                finish();
                break;
            case R.id.iv_password://密码是否明文显示
                // Compares the exact input type. After the switch, the type is the
                // visible-password variation without the class bits, so the next tap falls to the
                // else branch and masks the field again.
                if (et_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_password.setImageResource(R.drawable.icon_zhengyan);
                } else {
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_password.setImageResource(R.drawable.icon_biyan);
                }
                // Puts the cursor back at the end after the input type change.
                et_password.setSelection(et_password.getText().length());
                break;
            case R.id.tv_verify_code_login://验证码登录
                // With from 1 (the default) the screen just finishes, back to whatever lies below
                // it; otherwise it opens the verification-code screen with the current checkbox
                // state.
                if (from == 1)
                    finish();
                else
                    VerifyCodeLoginActivity.start(this, 0, ifHiddenPrivacy, checkbox.isChecked(), true);
                break;
            case R.id.tv_wechat_login:
                if (checkbox.isChecked()) {
                    ShareUtils.wechatLogin();
                } else {
                    ToastUtil.showShortToastCenter("请先勾选同意后再进行登录");
                }
                break;
            case R.id.tv_login://登录
                // Sends the field text as typed; tv_login is only clickable once the watcher has
                // enabled it.
                if (checkbox.isChecked())
                    login(et_account.getText().toString(), et_password.getText().toString());
                else {
                    ToastUtil.showShortToastCenter("请先勾选同意后再进行登录");
                }
                break;
            case R.id.tv_register://注册
                // Passes the typed account on; the result is handled in onActivityResult under
                // REQUEST_REGISTER.
                RegisterActivity.start(this, et_account.getText().toString(), REQUEST_REGISTER);
                break;
            case R.id.tv_user_agreement://用户协议
                TextActivity.start(this, "用户协议");
                break;
            case R.id.tv_privacy://隐私服务
                TextActivity.start(this, "隐私协议");
                break;
            case R.id.tv_forget://忘记密码
                ForgetPasswordActivity.start(this, et_account.getText().toString());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(App.getInstance().getToken())) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The register screen closes this one only on RESULT_OK, while REQUEST_SINGLE_PASSWORD
        // closes it with RESULT_OK whatever the result code.
        if (requestCode == REQUEST_REGISTER) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_SINGLE_PASSWORD) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final int REQUEST_SINGLE_PASSWORD = 6006;

    private void login(String account, String password) {
        // The request runs on the network executor rather than the main thread, and both the toast
        // and the finish are called from there.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject parms = new JSONObject();
                parms.put("account", account);
                parms.put("password", password);
                // Device id and its type are sent with the credentials in the same JSON body.
                VersionUtils.DeviceInfo deviceId = VersionUtils.getDeviceId(this);
                parms.put("device_id", deviceId.deviceId);
                parms.put("device_id_type", deviceId.deviceIdType);

                // The header map is built from the API path and the body, and the body is then
                // sent as a string with those headers.
                Map<String, String> header = OkHttpPool.getHeader("/app/auth/login", parms);
                String result = OkHttpPool.request(parms.toString(), header);

                // An empty response shows no toast and changes nothing.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without errno reads as -1, which keeps the generic failure
                    // message.
                    int errno = jsonObject.optInt("errno", -1);
                    String msg = "请求失败，请重试。";
                    switch (errno) {
                        case -1:
                            break;
                        // errno 0 always toasts the success text. Only a non-empty data.token is
                        // stored through App.login, and then the screen finishes with RESULT_OK
                        // whether or not data.user is present.
                        case 0:
                            msg = "登录成功";
                            if (jsonObject.has("data")) {
                                String token = jsonObject.getJSONObject("data").optString("token");
                                if (!TextUtils.isEmpty(token)) {
                                    App.getInstance().login(token, true);
                                    if (jsonObject.getJSONObject("data").optJSONObject("user") == null) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    } else {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }
                            }
                            break;
                        default:
                            // Other errno values show the server's errormsg, or the generic text
                            // when it is absent.
                            msg = jsonObject.optString("errormsg", "请求失败，请重试。");
                            break;
                    }
                    ToastUtil.showShortToastCenter(msg);
                }
            } catch (Exception e) {
                // Any exception, including a reply that is not JSON, shows its message as a toast.
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

}
