/*
 * Wraps the GeeTest GT3 captcha SDK in a two-step flow. The constructor builds a GT3GeetestUtils
 * and a GT3ConfigBean, registers one GT3Listener and initialises the SDK. startGeeTest then stores
 * the caller's OnGeeTest and starts the custom flow. On the start button, the listener fetches
 * first-stage parameters from the server on the networkIO executor and hands them to the SDK on
 * the main thread. The dialog result is reshaped into a challenge/seccode/validate JSONObject,
 * which onSuccess later passes to the caller; failures pass the SDK error description.
 * startGeeTest has to run before any callback so that mListener is set.
 */
package com.pelreno.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.geetest.sdk.utils.GT3ServiceNode;

import java.util.Map;

import org.json.JSONObject;

public class GeeTestHelper {

    private GT3GeetestUtils gt3GeetestUtils;
    private  GT3ConfigBean gt3ConfigBean;
    private OnGeeTest mListener;

    public GeeTestHelper(Context context){
        geeTestInit(context);
    }

    public void geeTestInit(Context context){
        gt3GeetestUtils = new GT3GeetestUtils(context);
        // 配置bean文件
        gt3ConfigBean = new GT3ConfigBean();
        // 设置验证模式
        gt3ConfigBean.setPattern(1);
        // 设置返回键是否取消
        gt3ConfigBean.setUnCanceledOnTouchKeyCodeBack(true);
        // 设置点击灰色区域是否消失
        gt3ConfigBean.setCanceledOnTouchOutside(true);
        //语言类型
        gt3ConfigBean.setLang("zh-cn");
        // 设置webview请求超时(用户点完成之后的请求)
        gt3ConfigBean.setTimeout(10000);
        // 设置webview加载超时
        gt3ConfigBean.setWebviewTimeout(10000);
        // 设置服务节点
        gt3ConfigBean.setGt3ServiceNode(GT3ServiceNode.NODE_CHINA);
        // 圆角大小
        gt3ConfigBean.setCorners(4);
        // api2日志是否开启
        gt3ConfigBean.setReleaseLog(false);
        // y轴偏移量
        gt3ConfigBean.setDialogOffsetY(4);
        gt3ConfigBean.setListener(new GT3Listener() {
            // Written by onDialogResult on the networkIO thread and read by onSuccess; it holds
            // the last result parsed, or null if none has been parsed yet.
            JSONObject json;
            /**
             * 验证码加载完成
             * @param code 验证码类型码
             */
            @Override
            public void onReceiveCaptchaCode(int code) {
            }

            /**
             * @param result 验证结果
             */
            @Override
            public void onDialogResult(String result) {
                // Parsing runs on the networkIO executor, and the SDK's geetest_* keys are renamed
                // without the prefix; optString turns a missing key into an empty string rather
                // than an error.
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        JSONObject obj = new JSONObject();
                        obj.put("challenge", resultJson.optString("geetest_challenge"));
                        obj.put("seccode", resultJson.optString("geetest_seccode"));
                        obj.put("validate", resultJson.optString("geetest_validate"));
                        json = obj;
                        // The success dialog is shown through the main looper: when this block
                        // runs on a worker thread the call is posted there, otherwise it is made
                        // directly.
                        if(Looper.myLooper() != Looper.getMainLooper()){
                            new Handler(Looper.getMainLooper()).post(()  -> {
                                gt3GeetestUtils.showSuccessDialog();
                            });
                        } else {
                            gt3GeetestUtils.showSuccessDialog();
                        }

                    } catch (Exception e) {
                        // A malformed result is only logged, so json keeps its earlier value and
                        // the success dialog is not shown.
                        e.printStackTrace();
                    }
                });
            }

            /**
             * 验证成功回调
             * @param result 返回的数据
             */
            @Override
            public void onSuccess(String result) {
                // Forwards the object stored by onDialogResult, not the SDK's own result string.
                mListener.onSuccess(json);
            }

            /**
             * 验证失败回调
             * @param gt3ErrorBean 错误信息
             */
            @Override
            public void onFailed(GT3ErrorBean gt3ErrorBean) {
                mListener.onFail(gt3ErrorBean.errorDesc);
            }

            /**
             * 开始按钮触发
             */
            @Override
            public void onButtonClick() {
                // 点击开始按钮
                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        // Asks /app/verify/geetest_start for the first-stage parameters with an
                        // empty JSON body, off the main thread on networkIO.
                        Map<String,String>  header= OkHttpPool.getHeader("/app/verify/geetest_start",new JSONObject());
                        String result = OkHttpPool.request(new JSONObject().toString(),header);
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing errno reads as -1, so only an explicit 0 counts as success;
                        // any other value shows the server's errormsg, or a default retry message,
                        // as a toast.
                        int code =jsonObject.optInt("errno",-1);
                        if(code == 0){
                            gt3ConfigBean.setApi1Json(jsonObject.optJSONObject("data"));
                            // The config bean receives the data object first, and only then is
                            // getGeetest posted to the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> gt3GeetestUtils.getGeetest());
                        }else{
                            ToastUtil.showShortToastCenter(jsonObject.optString("errormsg","请求失败，请重试。"));
                        }
                    } catch (Exception e) {
                        // Network or parsing errors are only logged; neither the listener nor the
                        // user is told.
                        e.printStackTrace();
                    }
                });

            }

            /**
             * 关闭验证码
             * @param num 关闭类型码
             */
            @Override
            public void onClosed(int num) {
            }

            /**
             * 验证码准备完成
             * @param duration 加载时间和版本等信息，为json格式
             */
            @Override
            public void onDialogReady(String duration) {
            }

            /**
             * 验证统计信息
             * @param result 统计信息，为json格式
             */
            @Override
            public void onStatistics(String result) {
            }
        });
        gt3GeetestUtils.init(gt3ConfigBean);
    }

    public void startGeeTest(OnGeeTest listener){
        // The listener is replaced on every call, and the SDK callbacks use whichever one was set
        // last.
        mListener = listener;
        gt3GeetestUtils.startCustomFlow();
    }

    public interface OnGeeTest{
        void onSuccess(JSONObject params);
        void onFail(String msg);
    }
}
