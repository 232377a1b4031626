/*
 * Runs the main login screen, which offers WeChat, verification-code and password login and links
 * to the user agreement and privacy texts. Each login button checks the agreement checkbox first.
 * If it is unticked, the button stores its route in action and shows the confirm view, and the
 * agree button later ticks the box and runs that stored route. The login itself happens in other
 * activities or in ShareUtils. onResume finishes with RESULT_OK once App holds a non-empty token,
 * so coming back from a successful login closes this screen.
 */
package com.pelreno.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.TextActivity;
import com.pelreno.app.utils.ShareUtils;

/**
 * 主登录页
 */
public class MainLoginActivity extends BaseActivity {

    private CheckBox checkBox;
    private boolean ifNeedExit;

    /**
     * Starts this screen for a result, so the caller gets requestCode back with RESULT_OK after a
     * login, or with -10086 when the user presses back while ifNeedExit is true.
     */
    public static void start(Activity activity, boolean ifCheck, boolean ifNeedExit, int requestCode) {
        Intent intent = new Intent(activity, MainLoginActivity.class);
        intent.putExtra("ifCheck", ifCheck);
        intent.putExtra("ifNeedExit", ifNeedExit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * When true, onCreate hides the checkbox and the ll container, and the verification-code and
     * password routes skip the agreement check; WeChat login still needs the box ticked.
     */
    private boolean ifHiddenPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login);

        initView();
        initListener();
        // Read only by onBackPressed to choose between the custom result code and the normal back
        // behaviour.
        ifNeedExit = getIntent().getBooleanExtra("ifNeedExit", false);
        if (ifHiddenPrivacy) {
            checkBox.setVisibility(View.GONE);
            findViewById(R.id.ll).setVisibility(View.GONE);
        }
    }

    private void initView() {
        checkBox = findViewById(R.id.checkbox);
    }

    private void initListener() {
        findViewById(R.id.tv_wechat_login).setOnClickListener(this::onClick);
        findViewById(R.id.tv_verify_code_login).setOnClickListener(this::onClick);
        findViewById(R.id.tv_password_login).setOnClickListener(this::onClick);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.tv_user_agreement_1).setOnClickListener(this::onClick);
        findViewById(R.id.tv_privacy).setOnClickListener(this::onClick);
        findViewById(R.id.tv_privacy_1).setOnClickListener(this::onClick);
        findViewById(R.id.tv_disagree).setOnClickListener(this::onClick);
        findViewById(R.id.tv_agree).setOnClickListener(this::onClick);
    }

    /**
     * Holds "verify", "wechat" or "password" for the route that was blocked by the unticked box.
     * It stays null until the first blocked tap, so pressing agree before then starts nothing.
     */
    private String action;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_user_agreement:
            case R.id.tv_user_agreement_1:
                TextActivity.start(this, "用户协议");
                break;
            case R.id.tv_privacy:
            case R.id.tv_privacy_1:
                TextActivity.start(this, "隐私协议");
                break;
            case R.id.tv_verify_code_login:
                // Opens the verification-code screen with request code 0; without the
                // hidden-privacy flag it still needs the box ticked or a confirmation.
                if (ifHiddenPrivacy) {
                    VerifyCodeLoginActivity.start(this, 0, true,true,false);
                } else {
                    if (checkBox.isChecked()) {
                        VerifyCodeLoginActivity.start(this, 0, true,true,false);
                    } else {
                        action = "verify";
                        findViewById(R.id.view_confirm).setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.tv_wechat_login:

                if (checkBox.isChecked()) {
                    ShareUtils.wechatLogin();
                } else {
                    action = "wechat";
                    findViewById(R.id.view_confirm).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_password_login:
                if (ifHiddenPrivacy) {
                    // Passes from=2, so the password screen's verification-code link opens a new
                    // screen instead of only finishing; 256 is the request code returned here.
                    PasswordLoginActivity.start(this, "", 2, checkBox.isChecked(), ifHiddenPrivacy, 256);
                } else {
                    if (checkBox.isChecked()) {
                        PasswordLoginActivity.start(this, "", 2, checkBox.isChecked(), true, 256);
                    } else {
                        action = "password";
                        findViewById(R.id.view_confirm).setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Only hides the dialog; action keeps its value, so a later agree still runs the route
            // that was last blocked.
            case R.id.tv_disagree:
                findViewById(R.id.view_confirm).setVisibility(View.GONE);
                break;
            case R.id.tv_agree:
                findViewById(R.id.view_confirm).setVisibility(View.GONE);
                // The box is ticked before the stored route runs, so the password route reads
                // checkBox.isChecked() as true.
                checkBox.setChecked(true);
                if ("verify".equals(action)) {
                    VerifyCodeLoginActivity.start(this, 0, true,true,false);
                } else if ("wechat".equals(action)) {
                    ShareUtils.wechatLogin();
                } else if ("password".equals(action)) {
                    PasswordLoginActivity.start(this, "", 2, checkBox.isChecked(), true, 256);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A token stored while another login screen was open shows up here on return and closes
        // this screen as a success.
        if (!TextUtils.isEmpty(App.getInstance().getToken())) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With ifNeedExit the caller gets the distinct code -10086 instead of the default
        // RESULT_CANCELED from super.onBackPressed().
        if(ifNeedExit){
            setResult(-10086);
            finish();
        }else{
            super.onBackPressed();
        }
    }
}
