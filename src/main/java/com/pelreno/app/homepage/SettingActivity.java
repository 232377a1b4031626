/*
 * Runs the settings screen: it shows and clears the local template and font cache, signs the user
 * out or closes the account, redeems a code, mirrors the notification permission and offers app
 * updates. onCreate sends every clickable view to the single OnClick switch, which mostly flips
 * in-layout overlays (logoff, message, clear cache, change code, update) between VISIBLE and GONE.
 * Network calls and directory walks run off the main thread, through the AppExecutors network
 * executor or a plain Thread, and each UI change they make is sent back with runOnUiThread.
 * Sign-out and account closure blank the same CacheHelper keys and return RESULT_OK to the caller
 * that used start().
 */
package com.pelreno.app.homepage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.CheckVersionData;
import com.pelreno.app.homepage.data.TemplateMusicInfo;
import com.pelreno.app.standardtemplate.widget.CircleProgressView;
import com.pelreno.app.standardtemplate.widget.SwitchButton;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VersionUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

public class SettingActivity extends BaseActivity {

    /**
     * Redemption code input. changeCode reads its text on a network thread, and hideInputMethod
     * clears it.
     */
    private EditText etCode;
    /**
     * Label for the cache size in MB. It is written after the startup size walk and again after a
     * clear.
     */
    private TextView tvCache;
    /**
     * Mirrors whether notifications are enabled. Only onResume sets it, and the shadow click reads
     * it to choose between the message overlay and system settings.
     */
    private SwitchButton sc;
    private TextView tvChangeConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText("3.5.0 (3)");

        tvCache = findViewById(R.id.tv_cache);
        sc = findViewById(R.id.sc);
        tvChangeConfirm = findViewById(R.id.tv_change_confirm);
        etCode = findViewById(R.id.et_code);

        etCode.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only the look of the confirm button changes: white on red while the field has at
            // least one character, gray otherwise. The click listener stays attached in both
            // states.
            @Override
            public void afterTextChanged(Editable s) {
                if (etCode.getText().length() > 0) {
                    tvChangeConfirm.setTextColor(getResources().getColor(R.color.white));
                    tvChangeConfirm.setBackgroundResource(R.drawable.bg_corner_red_2);
                } else {
                    tvChangeConfirm.setTextColor(getResources().getColor(R.color.text_gray));
                    tvChangeConfirm.setBackgroundResource(R.drawable.bg_corner_dark_gray_2);
                }
            }
        });
        // All of these share OnClick, which dispatches on the view id. The overlay roots
        // (view_logoff, view_message, view_clear_cache, view_change_code) are registered as well,
        // so a tap on an overlay's background dismisses it.
        findViewById(R.id.fl_custom_service).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_privacy).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_user_agreement).setOnClickListener(this::OnClick);
        findViewById(R.id.iv_back).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_exit).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_logoff).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_cancel_log).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_agree).setOnClickListener(this::OnClick);
        findViewById(R.id.view_logoff).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_message).setOnClickListener(this::OnClick);
        findViewById(R.id.view_message_close).setOnClickListener(this::OnClick);
        findViewById(R.id.view_message).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_open).setOnClickListener(this::OnClick);
        findViewById(R.id.shadow).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_close).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_clear_cache).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_change_code).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_pay_records).setOnClickListener(this::OnClick);
        findViewById(R.id.fl_count_records).setOnClickListener(this::OnClick);
        findViewById(R.id.btn_clear_close).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_clear_cache_cancel).setOnClickListener(this::OnClick);
        findViewById(R.id.tv_clear_cache_confirm).setOnClickListener(this::OnClick);
        findViewById(R.id.view_clear_cache).setOnClickListener(this::OnClick);
        findViewById(R.id.view_change_code).setOnClickListener(this::OnClick);
        findViewById(R.id.btn_change_code_close).setOnClickListener(this::OnClick);
        tvChangeConfirm.setOnClickListener(this::OnClick);

        //显示缓存大小
        showCacheSize();
    }

    /**
     * 隐藏软键盘
     */
    private void hideInputMethod() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etCode.getWindowToken(), 0);
        // Clearing the text also fires the TextWatcher, so the confirm button drops back to its
        // gray style.
        etCode.setText("");
    }

    /**
     * 显示缓存的大小
     */
    private void showCacheSize() {
        // The recursive size walk runs on its own thread, and only the label update goes back to
        // the UI thread.
        new Thread(() -> {
            //获取缓存大小
            float size = getCacheSize();
            runOnUiThread(() -> tvCache.setText(size + "MB"));
        }).start();
    }

    /**
     * 获得文件夹的大小
     */
    private long getFolderSize(File file) {
        // Adds file lengths depth-first. If listFiles returns null (not a directory, unreadable,
        // or a null File from getExternalFilesDir), the NullPointerException is caught and that
        // call contributes the 0 or partial sum gathered so far. Nested calls catch their own
        // failures, so one bad subfolder does not zero out its parent.
        long size = 0;
        try {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size = size + getFolderSize(files[i]);
                } else {
                    size = size + files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 获取缓存
     */
    private float getCacheSize() {
        float filesize1 = (float) getFolderSize(getExternalFilesDir("resource" + "/TemplateCache"));
        float filesize2 = (float) getFolderSize(getExternalFilesDir("resource" + "/Fonts"));

        float f = filesize1 + filesize2;
        // Converts bytes to MB and rounds to one decimal. For example, 2,700,000 bytes / 1,048,576
        // = 2.575, times 10 is 25.75, which rounds to 26 and gives 2.6.
        float sizeMB = (float) Math.round(f / 1024 / 1024 * 10) / 10;

        // A non-empty cache too small to round up still shows 0.1. For example, 20,000 bytes gives
        // 0.19 before rounding, which rounds to 0, so the label reads 0.1. Only a truly empty
        // cache reads 0.
        if (sizeMB == 0) {
            if (f == 0) {
                sizeMB = 0;
            } else {
                sizeMB = (float) 0.1;
            }
        }

        return sizeMB;
    }

    /**
     * 删除文件
     */
    private void deleteFolder(File file) {
        // Deletes depth-first, so children go before their parent. A directory is removed only
        // once it is empty, so if any child survives, its ancestors remain. A null File or a null
        // listFiles result throws and is caught, which stops that branch without touching the
        // rest.
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFolder(files[i]);
                }
            }
            if (!file.isDirectory()) {
                file.delete();
            } else {
                if (file.listFiles().length == 0) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opened for a result. RESULT_OK comes back only after sign-out or a successful account
     * closure.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_exit:
                //退出登录
                //清空数据
                CacheHelper.getInstance().put("token", "");
                CacheHelper.getInstance().put("user_id", "");
                CacheHelper.getInstance().put("invitation_code", "");
                CacheHelper.getInstance().put("invite_time", "");
                CacheHelper.getInstance().put("share_status", "true");

                setResult(RESULT_OK);
                finish();
                break;
            case R.id.fl_custom_service:
                //打开聊天界面
                startActivity(new Intent(this, ChatActivity.class));
                break;
            case R.id.fl_privacy:
                //打开隐私协议
                TextActivity.start(this, "隐私协议");
                break;
            case R.id.fl_user_agreement:
                //打开用户协议
                TextActivity.start(this, "用户协议");
                break;
            case R.id.view_logoff:
            case R.id.tv_cancel_log:
                //关闭注销账户界面
                findViewById(R.id.view_logoff).setVisibility(View.GONE);
                break;
            case R.id.fl_logoff:
                //打开注销账户界面
                findViewById(R.id.view_logoff).setVisibility(View.VISIBLE);
                break;
            case R.id.tv_agree:
                //注销账户
                //清空本地数据
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("token", App.getInstance().getToken());
                        Map<String, String> map = OkHttpPool.getHeader("/user/info/close_account", jsonObject);
                        String result = OkHttpPool.request(jsonObject.toString(), map);
                        JSONObject jsonObject2 = new JSONObject(result);
                        // If the response has no errno, the default of -1 makes it count as a
                        // failure.
                        if (jsonObject2.optInt("errno", -1) == 0) {
                            runOnUiThread(() -> {
                                CacheHelper.getInstance().put("token", "");
                                CacheHelper.getInstance().put("user_id", "");
                                CacheHelper.getInstance().put("invitation_code", "");
                                CacheHelper.getInstance().put("invite_time", "");
                                CacheHelper.getInstance().put("share_status", "true");

                                findViewById(R.id.view_logoff).setVisibility(View.GONE);
                                ToastUtil.showShortToastCenter("注销成功");

                                setResult(RESULT_OK);
                                finish();
                            });
                        } else {
                            ToastUtil.showShortToastCenter(jsonObject2.optString("errormsg", "请求失败，请重试。"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
            // These views only hide the message overlay. tv_close also opens system settings
            // before hiding it.
            case R.id.tv_open:
            case R.id.view_message:
            case R.id.view_message_close:
                //关闭开启消息通知界面
                findViewById(R.id.view_message).setVisibility(View.GONE);
                break;
            case R.id.shadow:
                // The switch holds the permission state from the last onResume. When it is
                // enabled, the overlay offers to turn notifications off; when it is disabled, app
                // settings open directly so they can be turned on.
                if (sc.isChecked()) {
                    //已经打开的状态
                    //打开开启消息通知界面
                    findViewById(R.id.view_message).setVisibility(View.VISIBLE);
                } else {
                    //没有开启消息通知的权限，打开设置页面
                    openSetting();
                }
                break;
            case R.id.tv_close:
                //打开设置界面
                openSetting();
                findViewById(R.id.view_message).setVisibility(View.GONE);
                break;
            case R.id.fl_change_code:
                //打开兑换码界面
                findViewById(R.id.view_change_code).setVisibility(View.VISIBLE);
                break;
            case R.id.fl_clear_cache:
                //打开清理缓存界面
                findViewById(R.id.view_clear_cache).setVisibility(View.VISIBLE);
                break;
            case R.id.fl_pay_records:
                //打开支付记录界面
                PayRecordsActivity.start(this, 0);
                break;
            case R.id.fl_count_records:
                //打开扣费记录界面
                PayRecordsActivity.start(this, 1);
                break;
            case R.id.btn_clear_close:
            case R.id.tv_clear_cache_cancel:
            case R.id.view_clear_cache:
                //关闭清理缓存界面
                findViewById(R.id.view_clear_cache).setVisibility(View.GONE);
                break;
            // Deleting the two cache folders and all TemplateMusicInfo rows happens on a worker
            // thread. The size is measured again after deletion, so the label shows whatever could
            // not be removed. The overlay itself is hidden at once, without waiting for the
            // thread.
            case R.id.tv_clear_cache_confirm:
                //清理缓存
                new Thread(() -> {
                    //删除所有的模板
                    deleteFolder(getExternalFilesDir("resource" + "/TemplateCache"));
                    //删除所有的字体
                    deleteFolder(getExternalFilesDir("resource" + "/Fonts"));

                    //重新获取缓存大小
                    float size = getCacheSize();

                    //删除模板音乐记录
                    LitePal.deleteAll(TemplateMusicInfo.class);

                    // The toast is shown from the worker thread, before the label is updated.
                    ToastUtil.showShortToastCenter("缓存清理成功");

                    runOnUiThread(() -> tvCache.setText(size + "MB"));
                }).start();

                findViewById(R.id.view_clear_cache).setVisibility(View.GONE);
                break;
            case R.id.tv_change_confirm:
                //兑换
                changeCode();
                break;
            // Closing the code overlay hides the keyboard and clears the typed code, so the
            // overlay opens empty next time.
            case R.id.btn_change_code_close:
            case R.id.view_change_code:
                //关闭兑换码界面
                hideInputMethod();
                findViewById(R.id.view_change_code).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 兑换
     */
    private void changeCode() {
        // The code is read when the task runs on the executor, not when the button is tapped. An
        // empty response is ignored without a message. On errno 0 the overlay closes on the UI
        // thread; otherwise the server's errormsg is shown, or a fallback text.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cdkey", etCode.getText().toString());
                jsonObject.put("token", App.getInstance().getToken());
                String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/cdkey/consume-cdkey", jsonObject));
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject1 = new JSONObject(result);
                    if (jsonObject1.optInt("errno", -1) == 0) {
                        ToastUtil.showShortToastCenter("兑换码兑换成功");
                        runOnUiThread(() -> {
                            //关闭界面
                            hideInputMethod();
                            findViewById(R.id.view_change_code).setVisibility(View.GONE);
                        });
                    } else {
                        ToastUtil.showShortToastCenter(jsonObject1.optString("errormsg", "请求失败"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen. After the user comes back from the settings opened
        // by openSetting, the switch reflects the new permission, and the version check runs
        // again.
        super.onResume();

        //检查是否打开了消息通知
        sc.setChecked(checkNotifySetting());

        //检查应用版本
        checkVersion();
    }

    /**
     * 检查消息通知的权限
     */
    private boolean checkNotifySetting() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * 打开设置页面
     */
    private void openSetting() {
        try {
            Intent intent = new Intent();
            // Opens this app's page in system settings, addressed by a package URI. If no activity
            // handles the intent, the exception is caught and nothing opens.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.putExtra(":settings:show_fragment_as_subsetting", true);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查app版本
     */
    private void checkVersion() {
        // Sends the app version, OS release and device brand as headers with an empty body. The
        // version row gets a click listener and the new-version badge only when errno is 0 and
        // upgrade_status is not 0. A nonzero errno shows errormsg, and any exception shows its
        // message.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("app-version", "3.5.0 (3)");
                headers.put("os-platform", "Android " + Build.VERSION.RELEASE);
                headers.put("phone-brand", Build.BRAND);

                String result = OkHttpPool.request("https://api.update-service.example/app/index/start_check", "", headers);
                CheckVersionData checkVersionData = CheckVersionData.fromJson(result);
                if (checkVersionData.errno == 0) {
                    if (checkVersionData.data.upgrade_status != 0) {
                        runOnUiThread(() -> {
                            findViewById(R.id.tv_new_version).setVisibility(View.VISIBLE);
                            findViewById(R.id.view_version).setOnClickListener(v -> showCheckView(checkVersionData));
                        });
                    }
                } else ToastUtil.showShortToastCenter(checkVersionData.errormsg);
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 打开更新界面
     */
    public void showCheckView(CheckVersionData checkVersionData) {
        // Runs on the UI thread because the version row's listener hands over data fetched on a
        // network thread.
        runOnUiThread(() -> {
            if (checkVersionData.data.upgrade_status != 0) {
                findViewById(R.id.view_check_update).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.tv_update_content)).setText(checkVersionData.data.upgrade_point);

                // When upgrade_status is 1, the cancel button is removed, so the dialog offers
                // only the update action.
                if (checkVersionData.data.upgrade_status == 1) {
                    findViewById(R.id.tv_cancel).setVisibility(View.GONE);
                }

                findViewById(R.id.tv_cancel).setOnClickListener(v -> {
                    findViewById(R.id.view_check_update).setVisibility(View.GONE);
                });

                findViewById(R.id.tv_update).setOnClickListener(v -> {
                    // upgrade_type picks the route: 2 downloads the APK into the external cache
                    // directory and installs it, 3 opens a web page through ACTION_VIEW, and any
                    // other value goes to the store page through VersionUtils.
                    if (checkVersionData.data.upgrade_type == 2) {
                        //更新
                        //点击更新后，隐藏更新界面，显示进度条
                        findViewById(R.id.view_check_update_content).setVisibility(View.GONE);
                        findViewById(R.id.view_progress).setVisibility(View.VISIBLE);

                        //设置圆形进度条
                        CircleProgressView progressView = findViewById(R.id.progress);

                        //下载完成之后弹出安装页面
                        OkHttpPool.download(checkVersionData.data.apk_url, getExternalCacheDir().getPath(),
                                "", new OkHttpPool.DownloadListener() {
                                    @Override
                                    public void onSuccess(File file) {
                                        // The dialog content comes back before the installer
                                        // starts, so returning to this screen does not leave the
                                        // progress view showing.
                                        runOnUiThread(() -> {
                                            findViewById(R.id.view_check_update_content).setVisibility(View.VISIBLE);
                                            findViewById(R.id.view_progress).setVisibility(View.GONE);

                                            VersionUtils.installAPK(file, SettingActivity.this);
                                        });
                                    }

                                    @Override
                                    public void onProgress(int progress) {
                                        // The download listener's callbacks post through
                                        // runOnUiThread before touching views.
                                        runOnUiThread(() -> progressView.setProgress(progress));
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        // On failure the update content comes back, so the user
                                        // can tap update to try again.
                                        runOnUiThread(() -> {
                                            findViewById(R.id.view_check_update_content).setVisibility(View.VISIBLE);
                                            findViewById(R.id.view_progress).setVisibility(View.GONE);
                                            ToastUtil.showShortToastCenter("下载失败，请重试。");
                                        });
                                    }
                                });
                    } else if (checkVersionData.data.upgrade_type == 3) {
                        //跳转应用宝更新
                        Uri uri = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.pelreno.app&fromcase=40003");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // Verify that the intent will resolve to an activity
                        if (it.resolveActivity(getPackageManager()) != null) {
                            startActivity(it);
                        }
                    } else {
                        //去应用商店更新
                        VersionUtils.launchAppDetail("com.pelreno.app", this);
                    }
                });
            }
        });
    }
}
