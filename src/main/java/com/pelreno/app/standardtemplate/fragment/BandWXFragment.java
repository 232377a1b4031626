/*
 * Collects a phone number and an SMS code to link the account identified by unionid. Each server
 * call runs on the networkIO executor, and the reply decides which of three panels, cv1, cv2 or
 * cv3, is shown. Requesting a code first runs a GeeTestHelper check; its result JSON gets the
 * account added and is posted to the SMS endpoint, and a success locks the request button for 60
 * seconds. Submitting posts the number, code and unionid: errno 0 stores any token and returns to
 * the host editor, while errno 40173 or 40211 reveals cv2 or cv3, where band posts the number with
 * type 1 or 2. The timer and the text watcher share ifCountDown, so typing cannot re-enable the
 * button during a countdown.
 */
package com.pelreno.app.standardtemplate.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.GeeTestHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class BandWXFragment extends BaseFragment {
    /**
     * Identifier sent with the login and band requests. The one-argument constructor sets it, and
     * initArguments reads it back from the arguments bundle.
     */
    private String unionid;
    private EditText et_account,et_verify;
    private TextView tv_verify;
    /**
     * True while the resend timer runs. afterTextChanged checks it, so editing the number cannot
     * re-enable tv_verify early.
     */
    private boolean ifCountDown = false;
    /**
     * Kept so clearTimer can cancel it when the fragment is destroyed.
     */
    private CountDownTimer timer;
    /**
     * Used when the system restores the fragment; the unionid comes back from the arguments.
     */
    public BandWXFragment() {
    }

    /**
     * Stores unionid both in the field and in the arguments bundle, so a fragment built through
     * the no-argument constructor can still recover it in initArguments.
     */
    public BandWXFragment(String unionid) {
        this.unionid = unionid;
        Bundle bundle = new Bundle();
        bundle.putString("unionid", unionid);
        setArguments(bundle);
    }


    @Override
    protected int initRootView() {
        return R.layout.fragment_band_wx;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        et_account = mRootView.findViewById(R.id.et_account);
        et_verify = mRootView.findViewById(R.id.et_verify);
        tv_verify = mRootView.findViewById(R.id.tv_verify);

    }

    @Override
    protected void initListener() {
        // Every listener routes to onClick, which dispatches on the view id.
        mRootView.findViewById(R.id.iv_close_bandwx).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.iv_close_1).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.iv_close_2).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_cancel).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_login).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_band).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_band_1).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_band_2).setOnClickListener(this::onClick);
        tv_verify.setOnClickListener(this::onClick);
        // Only the account field is watched, because its length alone decides whether a code can
        // be requested.
        et_account.addTextChangedListener(watcher);
    }

    @Override
    protected void initArguments(Bundle bundle) {
        unionid = bundle.getString("unionid");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close_bandwx:
                mActivity.onBackPressed();
                break;

            case R.id.iv_close_1:
            case R.id.iv_close_2:
            case R.id.tv_cancel:
                // Closing either follow-up panel, or cancelling, returns to cv1 and empties both
                // fields, so the next attempt starts from blank input.
                findViewById(R.id.cv1).setVisibility(View.VISIBLE);
                findViewById(R.id.cv2).setVisibility(View.GONE);
                findViewById(R.id.cv3).setVisibility(View.GONE);
                et_account.setText("");
                et_verify.setText("");
                break;

            // tv_band and tv_band_2 both send type 2; only tv_band_1 sends type 1.
            case R.id.tv_band:
            case R.id.tv_band_2:
                band(2);
                break;
                
            case R.id.tv_band_1:
                band(1);
                break;

            case R.id.tv_login:
                // Only emptiness is checked before login; the number's format is not checked here.
                if (et_account.getText().length() <= 0) {
                    ToastUtil.showShortToastCenter("请输入账号");
                    return;
                }
                if (et_verify.getText().length() <= 0) {
                    ToastUtil.showShortToastCenter("请输入验证码");
                    return;
                }
                login(et_account.getText().toString(), et_verify.getText().toString());
                break;

            case R.id.tv_verify:
                // A code is requested only after the GeeTestHelper check succeeds. onFail does
                // nothing, so tv_verify keeps its current state.
                GeeTestHelper geeTestHelper = new GeeTestHelper(mActivity);
                geeTestHelper.startGeeTest(new GeeTestHelper.OnGeeTest() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // The account text is read when the check succeeds, not when the button
                        // was tapped.
                        getVerifyCode(object, et_account.getText().toString());
                    }

                    @Override
                    public void onFail(String s) {

                    }
                });
                break;
        }
    }

    /**
     * Posts unionid, the button's type and the current number to the rebind endpoint. errno 0 with
     * a non-empty token logs in, sets RESULT_OK and finishes the activity; errno 0 with no token
     * toasts a failure; any other errno toasts the server's errormsg. Exceptions, including a
     * reply with no data object, are only printed.
     */
    private void band(int type) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("unionid",unionid);
                jsonObject.put("type",type);
                jsonObject.put("tel_phone",et_account.getText().toString());
                String url = "/auth/wxlogin/replace-bind-mobile";
                // The endpoint path goes only to getHeader; request receives the body and the
                // headers built from it.
                String response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader(url,jsonObject));
                JSONObject object = new JSONObject(response);
                // A reply without errno reads as -1 and falls into the errormsg branch.
                int errno = object.optInt("errno", -1);
                if (errno == 0) {
                    JSONObject data = object.getJSONObject("data");
                    String token = data.optString("token");
                    if (!TextUtils.isEmpty(token)) {
                        App.getInstance().login(token,true);
                        ToastUtil.showShortToastCenter("绑定成功");
                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    } else {
                        ToastUtil.showShortToastCenter("绑定失败");
                    }
                } else {
                    ToastUtil.showShortToastCenter(object.optString("errormsg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts number, code and unionid. Empty replies, and replies without errno, are ignored
     * silently. errno 0 finishes the flow on the UI thread; 40173 and 40211 each show one
     * follow-up panel; any other value toasts errormsg, or the default retry text when errormsg is
     * absent.
     */
    private void login(String account, String code) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tel_phone", account);
                jsonObject.put("code", code);
                jsonObject.put("unionid", unionid);
                String url = "/auth/wxlogin/wx-verify-mobile";
                Map<String, String> header = OkHttpPool.getHeader(url, jsonObject);
                String response = OkHttpPool.request(jsonObject.toString(), header);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    int errno = object.optInt("errno", -1);
                    if (errno != -1) {
                        if (errno == 0) {
                            // On WeChat login a successful phone binding also returns a token; saving it completes the
                            // login
                            JSONObject data = object.optJSONObject("data");
                            // The token is optional; a success reply without one still closes the
                            // panel and triggers the render.
                            if (data != null && !TextUtils.isEmpty(data.optString("token")))
                                App.getInstance().login(data.optString("token"), true);
                            mActivity.runOnUiThread( () -> {
                                // Pops this fragment first, then asks whichever of the three
                                // editor activities hosts it to render. Any other host gets only
                                // the back press.
                                mActivity.onBackPressed();
                                if (mActivity instanceof TemplateEditActivity) {
                                    ((TemplateEditActivity) mActivity).render();
                                } else if (mActivity instanceof TemplateRealtimeEditActivity) {
                                    ((TemplateRealtimeEditActivity) mActivity).render();
                                } else if (mActivity instanceof ClipTemplateEditActivity) {
                                    ((ClipTemplateEditActivity) mActivity).render();
                                }
                            });
                        } else if (errno == 40173) {
                            // Shows cv2 alone, hiding the input panel cv1.
                            mActivity.runOnUiThread( () -> {
                                findViewById(R.id.cv1).setVisibility(View.GONE);
                                findViewById(R.id.cv2).setVisibility(View.VISIBLE);
                                findViewById(R.id.cv3).setVisibility(View.GONE);
                            });
                        } else if (errno == 40211) {
                            // Shows cv3 alone, hiding the input panel cv1.
                            mActivity.runOnUiThread( () -> {
                                findViewById(R.id.cv1).setVisibility(View.GONE);
                                findViewById(R.id.cv2).setVisibility(View.GONE);
                                findViewById(R.id.cv3).setVisibility(View.VISIBLE);
                            });
                        }else {
                            ToastUtil.showShortToastCenter(object.optString("errormsg", "请求失败，请重试。"));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a reply that is not JSON, appears as a toast of the
                // exception message.
                ToastUtil.showShortToastCenter( e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Adds account and type 2 to the JSON returned by the check, then posts it to the SMS
     * endpoint. For a non-empty reply the toast shows the success text, errormsg, or the default
     * retry text when errno is missing. An empty reply shows nothing. Only errno 0 starts the
     * countdown.
     */
    private void getVerifyCode(JSONObject jsonObject, String account) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // Mutates the object passed in, so the check result and the added fields are sent
                // as one body.
                jsonObject.put("account",account);
                jsonObject.put("type",2);
                String url = "/app/verify/send_sms";
                Map<String, String> header = OkHttpPool.getHeader(url, jsonObject);
                String response = OkHttpPool.request(jsonObject.toString(), header);
                String msg = "请求失败，请重试。";
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    int errno = object.optInt("errno", -1);
                    if (errno != -1) {
                        if (errno == 0) {
                            msg = "验证码已发送到手机，请注意查收";
                            // countDown changes views and creates a CountDownTimer, so it is
                            // posted to the UI thread.
                            mActivity.runOnUiThread(this::countDown);
                        } else {
                            msg = object.optString("errormsg", "请求失败，请重试。");
                        }
                    }
                    ToastUtil.showShortToastCenter(msg);
                }
            } catch (Exception e) {
                ToastUtil.showShortToastCenter( e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Disables and greys tv_verify, sets ifCountDown and starts the timer. onFinish clears the
     * flag and re-enables the button in black, whatever the number's current length.
     */
    private void countDown() {
        // The reply may come after the panel was closed; a removed fragment has no views to lock.
        if (!isAdded()) {
            return;
        }
        tv_verify.setEnabled(false);
        tv_verify.setTextColor(getResources().getColor(R.color.text_gray));
        ifCountDown = true;
        // Runs 60,000 ms in 1,000 ms ticks. Integer division turns the remaining time into whole
        // seconds, e.g. 59,400 ms left shows 重新获取(59s).
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_verify.setText(String.format("重新获取(%ds)", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                ifCountDown = false;
                tv_verify.setText("重新获取");
                tv_verify.setEnabled(true);
                tv_verify.setTextColor(getResources().getColor(R.color.black));
            }

        }.start();
    }

    /**
     * Enables tv_verify only when the account is exactly 11 characters: 10 leaves it grey, 11
     * turns it black. It does nothing while ifCountDown is set, so the timer keeps control of the
     * button.
     */
    TextWatcher watcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean isPhoneComplete = et_account.getText().length()==11;
            if (!ifCountDown) {
                tv_verify.setEnabled(isPhoneComplete);
                tv_verify.setTextColor(isPhoneComplete?getResources().getColor(R.color.black):getResources().getColor(R.color.text_gray));
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cancels before super, so onTick and onFinish no longer reach tv_verify once the fragment
        // is destroyed.
        clearTimer();
        super.onDestroy();
    }

    /**
     * Nulls the field after cancelling, so later calls do nothing.
     */
    public void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
