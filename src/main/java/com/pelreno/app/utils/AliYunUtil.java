/*
 * Uploads local files to object storage through the OSS Android SDK, using one shared client.
 * Whenever the SDK needs a request signed, the client's custom signer posts the content and the
 * app's login token to the server and uses the signature it returns. A caller first gets an upload
 * token (bucket, domain, object name) from the server. It then uploads either blocking, where the
 * helpers return the file's URL built from the token, or asynchronously, reporting to a listener.
 */
package com.pelreno.app.utils;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelreno.app.App;

import java.io.IOException;

import org.json.JSONObject;

public class AliYunUtil {


    private OSS mOss;
    private static AliYunUtil mInstance;

    /**
     * Read once when the class loads and handed to the client at construction, so every upload
     * goes to this endpoint.
     */
    public static final String OSS_ENDPOINT = OkHttpPool.serverUrl("https://oss-cn-shanghai.aliyuncs.com/");

    /**
     * Creates the instance on first call; later calls get the same object and so share one OSS
     * client.
     */
    public static AliYunUtil getInstance() {
        if (mInstance == null)
            mInstance = new AliYunUtil();
        return mInstance;
    }

    private AliYunUtil() {

        // Called by the SDK for each request it signs. Any failure, including a reply without a
        // "data" object, prints the stack trace and yields null instead of a signature.
        final OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", App.getInstance().getToken());
                    jsonObject.put("content", content);
                    jsonObject.put("type", "1");
                    // org.json escapes "/" as "\/" in strings, so the replace sends the body with
                    // plain slashes, as the content was given.
                    String response = OkHttpPool.request(jsonObject.toString().replace("\\/","/"), OkHttpPool.getHeader("/workbench/asset/sign_content", jsonObject));

                    JSONObject resultJson = new JSONObject(response);

                    return resultJson.optJSONObject("data").optString("signature");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，默认15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，默认15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求书，默认5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，默认2次

        // Built with the application context, so the client is not bound to any activity.
        mOss = new OSSClient(App.getInstance(), OSS_ENDPOINT, credentialProvider, conf);
    }

    /**
     * Blocking upload on the calling thread. Exceptions are printed and rethrown as a
     * RuntimeException, so callers learn that the upload failed.
     */
    public void upload(String filePath, String objectKey, String bucket) {
        try {
            // 构造上传请求。

            PutObjectRequest put = new PutObjectRequest(bucket, objectKey, filePath);

            // The result is discarded; returning without an exception is the only sign of success.
            mOss.putObject(put);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocking server call for upload details. The reply's errno must be 0, and a missing errno
     * counts as -1 and fails. The object under data.token is wrapped together with filePath.
     */
    public UploadToken getUploadToken(String filePath, String token) throws Exception {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("upload_type", "pelreno_user_file");
        jsonObject.put("token", token);
        String response = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/asset/app-get-sts-token", jsonObject));

        JSONObject resultJson = new JSONObject(response);
        if (resultJson.optInt("errno", -1) != 0) {
            throw new IOException(resultJson.optString("errormsg", "请求失败，请重试。"));
        }
        JSONObject tokenJson = resultJson.optJSONObject("data").optJSONObject("token");

        return new UploadToken(tokenJson, filePath);
    }

    //请在线程中
    public String getUploadKeyAndUploadFile(String filePath, String token) throws Exception {

        // Both the token request and the upload block, so call this off the main thread. The URL
        // is returned only when the upload succeeded.
        UploadToken uploadToken = getUploadToken(filePath, token);
        getInstance().upload(filePath, uploadToken.uploadName.substring(1), uploadToken.bucket);


        return "https:" + uploadToken.domain + uploadToken.uploadName;

    }

    /**
     * Skips the token request and reuses a token fetched earlier through getUploadToken.
     */
    public String uploadFile(UploadToken uploadToken, String filePath) throws Exception {
        getInstance().upload(filePath, uploadToken.uploadName.substring(1), uploadToken.bucket);

        return "https:" + uploadToken.domain + uploadToken.uploadName;
    }

    public String uploadFile1(UploadToken uploadToken, String filePath) throws Exception {
        getInstance().upload(filePath, uploadToken.uploadName.substring(1), uploadToken.bucket);

        // Unlike uploadFile, this adds no "https:" prefix: the result is domain plus object name
        // as the token gives them.
        return uploadToken.domain + uploadToken.uploadName;
    }



    /**
     * Non-blocking variant. The SDK reports progress and the outcome through callbacks, and a null
     * listener means the outcome is only logged.
     */
    public void upload(String filePath, String objectKey, String bucket,
                       AliYunUploadListener listener) {
        // 构造上传请求。

        PutObjectRequest put = new PutObjectRequest(bucket, objectKey, filePath);

        //任务的进度callback
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize,
                                   long totalSize) {
                // 进度回调
                if (listener != null) {
                    // Multiplies before dividing, in long arithmetic, so the percentage is not
                    // truncated to 0 early: 512 of 2048 bytes gives 51200 / 2048 = 25.
                    int progress = (int) (currentSize * 100 / totalSize);
                    listener.onProgress(progress);
                }
            }
        });

        //异步请求
        mOss.asyncPutObject(
                put,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request,
                                          PutObjectResult result) {


                        if (listener != null) {
                            listener.onSuccess();

                        }
                    }

                    // Either exception may be null. Client errors are printed, service errors are
                    // logged field by field, and then the listener receives both as given.
                    @Override
                    public void onFailure(PutObjectRequest request,
                                          ClientException clientExcepion,
                                          ServiceException serviceException) {
                        // 请求异常。
                        if (clientExcepion != null) {
                            // 客户端异常，例如网络异常等。
                            clientExcepion.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务端异常。
                            Log.e("ErrorCode",
                                    serviceException.getErrorCode());
                            Log.e("RequestId",
                                    serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage",
                                    serviceException.getRawMessage());
                        }

                        if (listener != null) {
                            listener.onFailed(clientExcepion, serviceException);
                        }
                    }


                });

    }


    /**
     * Callback contract for the async upload; progress arrives as a whole-number percentage.
     */
    public interface AliYunUploadListener {
        void onProgress(int progress);

        void onSuccess();

        void onFailed(ClientException clientExcepion,
                      ServiceException serviceException);
    }
}
