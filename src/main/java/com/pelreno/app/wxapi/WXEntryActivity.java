/*
 * Receives the WeChat SDK callback and, when an authorization response with state "login"
 * succeeds, exchanges its code with the backend on a network thread. onCreate hands the launching
 * intent to the shared API object, which dispatches to onReq or onResp on this activity. onResp
 * shows a progress dialog and starts login unless the code matches the one stored after the last
 * successful login. The server reply either saves a token and finishes with RESULT_OK, or, when
 * the user has no phone number, shows a binding fragment inside the container built in onCreate.
 * Errors, other response types and other states finish the activity.
 */
package com.pelreno.app.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelreno.app.App;
import com.pelreno.app.standardtemplate.fragment.BandWXFragment;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.Constant;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VersionUtils;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.Map;

import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    /**
     * Container built in code; its generated id is the target that showBandWXFragment adds the
     * binding fragment to.
     */
    FrameLayout frameLayout;
    /**
     * Created lazily on the first "login" response and dismissed in showBandWXFragment.
     */
    ProgressDialog dialog;
    /**
     * Created once with the unionid from the first reply without a phone number; later calls reuse
     * that instance.
     */
    BandWXFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the SDK result carried by the launching intent to this activity's onReq or
        // onResp.
        Constant.WX_API.handleIntent(getIntent(), this);
        frameLayout = new FrameLayout(this);
        // A view id is required so the container can be referenced when the fragment is added by
        // id.
        frameLayout.setId(View.generateViewId());
        setContentView(frameLayout);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any result other than ERR_OK closes the activity without contacting the backend.
        if(resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        if(resp instanceof SendAuth.Resp){
            SendAuth.Resp sendAuth = (SendAuth.Resp)resp;
            // Only auth responses whose state is "login" go on to the backend; every other state
            // just finishes.
            if("login".equals(sendAuth.state)){
                if(dialog == null){
                    dialog = new ProgressDialog();
                }
                // Avoids adding the same dialog instance twice if onResp runs again while it is
                // still showing.
                if(!dialog.isAdded() && !dialog.isVisible()){
                    getSupportFragmentManager().beginTransaction().add(dialog,"").commitAllowingStateLoss();
                }
                String code = sendAuth.code;
                // The App keeps the code from the last successful login, so a code delivered again
                // is not exchanged twice; a null or repeated code finishes instead.
                if(code != null && !TextUtils.equals(code,App.getInstance().getWxCode())) {
                    login(code);
                }else{
                    finish();
                }
            }else{
                finish();
            }
        }else{
            finish();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 6006 ends the flow with RESULT_OK whatever resultCode and data are.
        if(requestCode == 6006){
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void login(String code){
        // The request and parsing run on the network executor; UI changes below go through
        // ToastUtil or runOnUiThread in showBandWXFragment.
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                //请求携带的参数
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code",code);
                VersionUtils.DeviceInfo deviceId = VersionUtils.getDeviceId(this);
                jsonObject.put("device_id",deviceId.deviceId);
                jsonObject.put("device_id_type",deviceId.deviceIdType);
                //获取请求头
                Map<String, String> map = OkHttpPool.getHeader("/app/auth/app_wx_login", jsonObject);
                //发起请求
                String result = OkHttpPool.request(jsonObject.toString(),map);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObjectResult = new JSONObject(result);
                    // A missing errno becomes -1 and keeps the default message, 0 means success,
                    // and any other value shows the server's errormsg.
                    int errno = jsonObjectResult.optInt("errno", -1);
                    String errmsg = "请求失败，请重试。";
                    if (errno != -1) {
                        if (errno != 0) {
                            errmsg = jsonObjectResult.optString("errormsg", "请求失败，请重试。");
                            //登录失败
                        }else{
                            errmsg = "登录成功";
                            App.getInstance().setWxCode(code);
                            if(jsonObjectResult.has("data")){
                                JSONObject object = jsonObjectResult.getJSONObject("data").optJSONObject("user");
                                if(object != null) {
                                    // An empty tel_phone means the account has no bound phone; the
                                    // return skips the toast and the finish below, so the activity
                                    // stays open behind the fragment.
                                    if(TextUtils.isEmpty(object.optString("tel_phone"))) {
                                        //手机未绑定，储存 unionid
                                        String unionId = object.optString("unionid");
                                        //弹出未绑定微信页面
                                        if(fragment == null){
                                            fragment = new BandWXFragment(unionId);
                                        }
                                        showBandWXFragment(true);
                                        return;
                                    }else {
                                        // The token is read from the same data object; only a
                                        // non-empty token logs in and closes with RESULT_OK.
                                        String token = jsonObjectResult.getJSONObject("data").optString("token");
                                        if (!TextUtils.isEmpty(token)) {
                                            //保存token
                                            App.getInstance().login(token,true);
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                }else{
                                    finish();
                                }
                            }
                        }
                    }
                    ToastUtil.showShortToastCenter(errmsg);
                    // Success already finished above; errno -1 or any nonzero value ends the
                    // activity here after the toast.
                    if(errno != 0) {
                        finish();
                    }
                }
            }catch (Exception e){
                // Any exception, such as malformed JSON or a missing data object, shows its
                // message and closes the activity.
                e.printStackTrace();
                ToastUtil.showShortToastCenter(e.getMessage());
                finish();
            }
        });
    }

    public void showBandWXFragment(boolean visible){
        runOnUiThread(()->{
            // dialog is set in onResp before login starts, so it exists when this runs from the
            // login path.
            dialog.dismiss();
            if(visible){
                // The fragment is added under the tag "wx" into the container created in onCreate.
                getSupportFragmentManager().beginTransaction().add(frameLayout.getId(),fragment,"wx").commit(); getSupportFragmentManager().beginTransaction().show(fragment);
            }else{
                // The fragment's timer is cleared before removal; commitNow removes it
                // synchronously.
                fragment.clearTimer();
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        });
    }
}
