/*
 * Runs a second login screen with no agreement checkbox, so its one-tap phone login
 * (VerifyUtils.loginAuth), WeChat, verification-code and password buttons each start right away. A
 * ProgressDialog covers the phone login until the completion callback hides it. onResume hides the
 * dialog again and finishes once App holds a token.
 */
package com.pelreno.app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.VerifyUtils;
import com.pelreno.app.widget.ProgressDialog;

public class MainLoginActivity2 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login2);
        // Shows the progress dialog before the auth call; the final lambda hides it when loginAuth
        // reports back.
        findViewById(R.id.tv_phone_login).setOnClickListener(v -> {
            showProgressBar(true);
            VerifyUtils.loginAuth(this, false, true, null, () -> showProgressBar(false));
        });

        findViewById(R.id.tv_wechat_login).setOnClickListener(v -> ShareUtils.wechatLogin());
        findViewById(R.id.tv_verify_code_login).setOnClickListener(v -> VerifyCodeLoginActivity.start(MainLoginActivity2.this, 0, true, true, false));
        findViewById(R.id.tv_password_login).setOnClickListener(v -> PasswordLoginActivity.start(MainLoginActivity2.this, "", 2, true, true, 256));
    }


    /**
     * Starts the screen without asking for a result, so the caller is not told whether the login
     * succeeded.
     */
    public static void start(Context context, boolean ifShowPrivacy) {
        Intent intent = new Intent(context, MainLoginActivity2.class);
        intent.putExtra("ifShowPrivacy", ifShowPrivacy);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any dialog still shown from a phone login when the screen comes back into
        // view.
        showProgressBar(false);
        if (!TextUtils.isEmpty(App.getInstance().getToken())) {
            finish();
        }
    }
    private ProgressDialog dialog;

    /**
     * Posts to the UI thread, so it can be called from the loginAuth callback on any thread. The
     * dialog is created once and then reused for every show and dismiss.
     */
    public void showProgressBar(boolean ifShow) {
        runOnUiThread(() -> {
            if (dialog == null)
                dialog = new ProgressDialog();
            if (ifShow) {
                dialog.showDialog(MainLoginActivity2.this);
            } else {
                dialog.dismiss();
            }
        });
    }
}
