/*
 * Collects an invite code and submits it together with the stored login token; callers open it for
 * a result through start(activity, requestCode). The submit button is enabled only while the field
 * has text, paste fills the field from the clipboard, and skip and back simply close the screen.
 * Submission runs on a network thread and closes the screen only when the server answers errno 0.
 */
package com.pelreno.app.login;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class InvitationCodeActivity extends BaseActivity {

    /**
     * A request code callers can pass to start; nothing inside this class reads it.
     */
    public static final int REQUEST_INVITE_CODE = 6006;
    private EditText etCode;
    private TextView tvSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_code);
        initView();
        initListener();
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, InvitationCodeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void initView() {
        etCode = findViewById(R.id.et_code);
        tvSubmit = findViewById(R.id.tv_submit);
    }

    private void initListener() {
        findViewById(R.id.tv_paste).setOnClickListener(this::onClick);
        findViewById(R.id.tv_skip).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        tvSubmit.setOnClickListener(this::onClick);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables submit; there is no length or format check.
                enableLoginButton(etCode.getText().length() > 0);
            }
        });
    }

    private void enableLoginButton(boolean able) {
        tvSubmit.setBackgroundResource(able ? R.drawable.bg_corner_red_2 : R.drawable.bg_corner_light_gray_2);
        tvSubmit.setTextColor(!able ? getResources().getColor(R.color.text_gray) : getResources().getColor(R.color.white));
        tvSubmit.setEnabled(able);
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_paste: {
                //读取系统粘贴板
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Replaces whatever was typed with the clipboard text; setText fires the watcher,
                // so the submit button follows the pasted value.
                etCode.setText(cmb.getText());
            }
            break;
            case R.id.tv_submit: {
                submit();
            }
            break;
            case R.id.iv_back:
            // No result is set here or in submit, so the caller receives the default canceled
            // result in every case.
            case R.id.tv_skip: {
                finish();
            }
            break;
        }
    }

    private void submit() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("invite_code", etCode.getText().toString());
                // The token comes from App, linking the submitted code to the current login.
                jsonObject.put("token", App.getInstance().getToken());
                Map<String, String> headers = OkHttpPool.getHeader("/user/info/confirm-invitation", jsonObject);
                String resStr = OkHttpPool.request(jsonObject.toString(), headers);
                if (!TextUtils.isEmpty(resStr)) {
                    JSONObject object = new JSONObject(resStr);
                    int errorCode = object.optInt("errno", -1);
                    // Only errno 0 closes the screen, via the UI thread; any other errno shows the
                    // server's errormsg or the generic text, and exceptions are only logged.
                    if (errorCode == 0) {
                        ToastUtil.showShortToastCenter("填写成功");
                        runOnUiThread(this::finish);
                    } else {
                        ToastUtil.showShortToastCenter(object.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


}
