/*
 * Lets a user reset a password using an account, an SMS code and a new password. One shared
 * TextWatcher re-checks all three fields after every edit, enabling submit and, unless a countdown
 * is running, the send-code button. Tapping send-code runs a GeeTestHelper challenge first; its
 * result JSON becomes the body of the SMS request, and a successful send starts a 60 second
 * countdown that blocks resending. Submit posts the three fields to the reset endpoint on a
 * network thread and closes the screen when errno is 0. The ifCountDown flag is shared between the
 * watcher and the timer, and onDestroy cancels any running timer.
 */
package com.pelreno.app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.GeeTestHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity {

    /**
     * Stays true while the resend countdown runs, so the watcher cannot re-enable tv_verify
     * mid-countdown.
     */
    private boolean ifCountDown = false;
    private EditText et_account, et_verify, et_password;
    private TextView tv_verify, tv_login;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initView();
        initListener();
    }

    /**
     * The account extra is optional; a null or empty value leaves the field blank.
     */
    public static void start(Context activity, String account) {
        Intent intent = new Intent(activity, ForgetPasswordActivity.class);
        intent.putExtra("account", account);
        activity.startActivity(intent);
    }

    private void initView() {
        et_account = findViewById(R.id.et_account);
        et_verify = findViewById(R.id.et_verify);
        et_password = findViewById(R.id.et_password);
        tv_verify = findViewById(R.id.tv_verify);
        tv_login = findViewById(R.id.tv_login);
    }

    private void initListener() {
        et_account.addTextChangedListener(watcher);
        et_verify.addTextChangedListener(watcher);
        et_password.addTextChangedListener(watcher);
        tv_verify.setOnClickListener(this::OnClick);
        tv_login.setOnClickListener(this::OnClick);
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);

        // The watcher is attached before this, so setText also updates both buttons for the
        // prefilled account; setSelection puts the cursor at the end.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("account"))) {
            et_account.setText(getIntent().getStringExtra("account"));
            et_account.setSelection(getIntent().getStringExtra("account").length());
        }
    }

    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back: {
                finish();
            }
            break;
            case R.id.tv_verify: {
                //混合验证
                GeeTestHelper helper;
                // A new helper is made on each tap; onFail does nothing, so a failed challenge
                // leaves the screen unchanged.
                helper = new GeeTestHelper(this);
                helper.startGeeTest(new GeeTestHelper.OnGeeTest() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        //发送验证码
                        getVerifyCode(result, et_account.getText().toString());
                    }

                    @Override
                    public void onFail(String string) {

                    }
                });

            }
            break;
            case R.id.tv_login: {
                submit();
            }
            break;
        }
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The account must be exactly 11 characters with no format check; a 10-character
            // account keeps both buttons off.
            boolean isAccount = et_account.getText().length() == 11;

            // Submit needs all three at once: an 11-character account, a non-empty password and a
            // code of exactly 4 characters, so a 5-character code disables it.
            boolean buttonEnable = isAccount && et_password.getText().length() > 0
                    && et_verify.getText().length() == 4;

            enableLoginButton(buttonEnable);

            // While the countdown runs, only the timer changes tv_verify.
            if (!ifCountDown) {
                tv_verify.setEnabled(isAccount);
                tv_verify.setTextColor(isAccount ? getResources().getColor(R.color.black) : getResources().getColor(R.color.text_gray));
            }

        }
    };

    /**
     * Background, text color and clickability always switch together.
     */
    private void enableLoginButton(boolean able) {
        tv_login.setBackgroundResource(able ? R.drawable.bg_corner_red_2 : R.drawable.bg_corner_light_gray_2);
        tv_login.setTextColor(!able ? getResources().getColor(R.color.text_gray) : getResources().getColor(R.color.white));
        tv_login.setEnabled(able);
    }


    private void countDown() {
        //倒计时结束即可
        ifCountDown = true;
        tv_verify.setEnabled(false);
        tv_verify.setTextColor(getResources().getColor(R.color.text_gray));
        // Runs 60000 ms with a 1000 ms tick; integer division truncates, so 59400 ms left shows as
        // 59s.
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_verify.setText("重新获取" + "(" +
                        millisUntilFinished / 1000 + "s" + ")");
            }

            @Override
            public void onFinish() {
                // Clearing the flag lets edits toggle tv_verify again; until the next edit the
                // button stays enabled even if the account is no longer 11 characters.
                ifCountDown = false;
                tv_verify.setText("重新获取");
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.black));
            }
        }.start();
    }

    private void submit() {
        // The blocking request runs on the network executor, so the UI thread does not wait for
        // it.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account", et_account.getText().toString());
                jsonObject.put("code", et_verify.getText().toString());
                jsonObject.put("password", et_password.getText().toString());
                // The header is built from the endpoint path and the same body that is sent.
                Map<String, String> headers = OkHttpPool.getHeader("/app/auth/reset_password", jsonObject);
                String resStr = OkHttpPool.request(jsonObject.toString(), headers);
                if (!TextUtils.isEmpty(resStr)) {
                    JSONObject object = new JSONObject(resStr);
                    // A missing errno becomes -1 and shows the generic failure text; 0 shows
                    // success and closes the screen; any other value shows the server's errormsg
                    // or the generic text. An empty response shows nothing.
                    int errorCode = object.optInt("errno", -1);
                    ToastUtil.showShortToastCenter(errorCode != -1 ? (errorCode == 0 ?
                            "修改密码成功，请重新登录。" : object.optString("errormsg", "请求失败，请重试。")) : "请求失败，请重试。");
                    if (errorCode == 0) {
                        finish();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a response that is not valid JSON, is shown as a toast
                // of its message.
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void getVerifyCode(JSONObject body, String account) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // The account and type are added to the challenge result object itself, so the
                // challenge fields and these two travel in one body.
                body.put("account", account);
                body.put("type", 3);
                Map<String, String> headers = OkHttpPool.getHeader("/app/verify/send_sms", body);
                String resStr = OkHttpPool.request(body.toString(), headers);
                if (!TextUtils.isEmpty(resStr)) {
                    JSONObject object = new JSONObject(resStr);
                    int errorCode = object.optInt("errno", -1);
                    String errorStr = "请求失败，请重试。";
                    if (errorCode != -1) {
                        if (errorCode == 0) {
                            errorStr = "验证码已发送到手机，请注意查收";
                            // The countdown starts only on errno 0, and is posted to the UI thread
                            // because it touches views and creates the CountDownTimer.
                            runOnUiThread(this::countDown);
                        } else {
                            errorStr = object.optString("errormsg", "请求失败，请重试。");
                        }
                    }
                    ToastUtil.showShortToastCenter(errorStr);
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no later tick or finish callback updates the views of a
        // destroyed activity.
        clearTimer();
        super.onDestroy();
    }

    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
