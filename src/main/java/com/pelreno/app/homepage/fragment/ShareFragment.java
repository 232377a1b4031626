/*
 * Shows a share sheet for a template, a produced work or the app, and sends the chosen item to
 * WeChat, WeChat Moments, QQ, Douyin or the clipboard. The factories put type, id, templateName
 * and imageUrl into the arguments, and initArguments reads them back. initView picks one of two
 * button rows by type, and initListener wires every button and loads the invite text and code into
 * the card on a background thread. Each share action runs on the AppExecutors network executor: it
 * first asks the server for a share URL through getShareCode, then builds a per-type payload for
 * ShareUtils. showProgressBar and hide post to the UI thread, so both threads can call them, and
 * hide closes the sheet through onBackPressed.
 */
package com.pelreno.app.homepage.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.ShareContent;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class ShareFragment extends BaseFragment {
    /**
     * Sent as template_id for types 1 and 4, or as product_id for type 2, in getShareCode. Other
     * types never send it.
     */
    private String id;
    /**
     * Chooses the share content. Types 1 and 4 are treated as templates, 2 as a product, and 3 as
     * the app itself with no id. The three-argument factory sets 5, which reaches the Douyin path
     * but matches none of the per-type branches in the copy, WeChat and QQ actions.
     */
    private int type;
    private TextView tvCode;
    private TextView tvShare;
    /**
     * Created lazily by showProgressBar and reused for every later show and dismiss.
     */
    private ProgressDialog dialog;
    /**
     * Used differently per path: as an image URL for template thumbnails, as a video source for
     * frame capture in type 2, and as a source path copied in douyin.
     */
    private String imageUrl;
    /**
     * Invite card. It becomes visible only after the share text loads, and hide hides it again.
     */
    private View card;
    private TextView tvContent11;
    private TextView tvContent12;
    private TextView tvContent13;
    private TextView tvContent14;
    private TextView tvContent15;
    private TextView tvContent21;
    private TextView tvContent22;
    private TextView tvContent23;
    private TextView tvContent24;
    private TextView tvContent25;
    private TextView tvTitle;
    /**
     * Share title for template and product shares on WeChat and QQ. Moments and app shares do not
     * use it.
     */
    private String templateName;

    /**
     * Keeps every value in the arguments Bundle, so initArguments can restore the values when the
     * system recreates the fragment.
     */
    public static ShareFragment newInstance(int type, String id, String templateName, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("id", id);
        bundle.putString("templateName", templateName);
        bundle.putString("imageUrl", imageUrl);
        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fixes type at 5. In initView that selects the `bottom` row, which has the Douyin button.
     */
    public static ShareFragment newInstance(String id, String templateName, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 5);
        bundle.putString("id", id);
        bundle.putString("templateName", templateName);
        bundle.putString("imageUrl", imageUrl);
        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_share;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        this.id = bundle.getString("id");
        this.type = bundle.getInt("type");
        this.templateName = bundle.getString("templateName");
        this.imageUrl = bundle.getString("imageUrl");
    }

    @Override
    protected void initView() {
        this.tvCode = this.mRootView.findViewById(R.id.tv_code);
        // tv_13 displays content3 from the share-text response.
        this.tvShare = this.mRootView.findViewById(R.id.tv_13);
        this.card = this.mRootView.findViewById(R.id.cl);
        this.tvContent11 = this.mRootView.findViewById(R.id.tv_content11);
        this.tvContent12 = this.mRootView.findViewById(R.id.tv_content12);
        this.tvContent13 = this.mRootView.findViewById(R.id.tv_content13);
        this.tvContent14 = this.mRootView.findViewById(R.id.tv_content14);
        this.tvContent15 = this.mRootView.findViewById(R.id.tv_content15);
        this.tvContent21 = this.mRootView.findViewById(R.id.tv_content21);
        this.tvContent22 = this.mRootView.findViewById(R.id.tv_content22);
        this.tvContent23 = this.mRootView.findViewById(R.id.tv_content23);
        this.tvContent24 = this.mRootView.findViewById(R.id.tv_content24);
        this.tvContent25 = this.mRootView.findViewById(R.id.tv_content25);
        // Types 2 and 4 get the `bottom1` button row,
        // which has no Douyin button. All other types get `bottom`.
        if (this.type == 4 || this.type == 2) {
            this.mRootView.findViewById(R.id.bottom).setVisibility(View.GONE);
            this.mRootView.findViewById(R.id.bottom1).setVisibility(View.VISIBLE);
        } else {
            this.mRootView.findViewById(R.id.bottom1).setVisibility(View.GONE);
            this.mRootView.findViewById(R.id.bottom).setVisibility(View.VISIBLE);
        }
        this.tvTitle = this.mRootView.findViewById(R.id.tv_1);
    }

    @Override
    protected void initListener() {
        // Both rows are wired even though initView shows only one, so the same onClick serves
        // whichever row is visible.
        this.mRootView.findViewById(R.id.tv_wechat).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_pyq).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_qq).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_douyin).setOnClickListener(this::onClick);

        this.mRootView.findViewById(R.id.tv_wechat1).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_pyq1).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_qq1).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_copy1).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.root).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.tv_copy_code).setOnClickListener(this::onClick);
        this.mRootView.findViewById(R.id.iv_close).setOnClickListener(this::onClick);

        // The spinner covers the share-text request. The finally block dismisses it on success, on
        // a server error or on an exception.
        this.showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("token", App.getInstance().getToken());
                // The share-text request always sends type "1", whatever this.type is.
                json.put("type", "1");
                // Headers are built from the path and the finished body object, so every field
                // must be put before this call.
                Map<String, String> headers = OkHttpPool.getHeader("/app/invitation/get-share-text", json);
                String response = OkHttpPool.request(json.toString(), headers);
                // Gson parses the reply into ShareContent. A null or malformed reply throws or
                // yields null, and the catch then toasts and closes the sheet.
                ShareContent shareContent = OkHttpPool.GSON_INSTANCE.fromJson(response, ShareContent.class);
                if (shareContent.errno == 0) {
                    // Views may only be changed on the main thread, so the whole card update is
                    // posted there.
                    mActivity.runOnUiThread(() -> {
                        card.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.iv).setVisibility(View.VISIBLE);
                        tvShare.setText(shareContent.data.content3);
                        tvCode.setText(shareContent.data.invite_code);
                        tvTitle.setText(shareContent.data.title);
                        // content1 carries up to five lines separated by backticks. For example,
                        // "a`b`c" fills tvContent11 to 13 and leaves 14 and 15 as laid out. A
                        // sixth segment is dropped because getTextView returns null for it.
                        String[] split = shareContent.data.content1.split("`");
                        for (int i = 0; i < split.length; i++) {
                            TextView textView = getTextView("1", i);
                            if (textView != null) {
                                textView.setText(split[i]);
                            }
                        }
                        // content2 fills the second group, tvContent21 to 25, in the same way.
                        String[] split1 = shareContent.data.content2.split("`");
                        for (int i = 0; i < split1.length; i++) {
                            TextView textView = getTextView("2", i);
                            if (textView != null) {
                                textView.setText(split1[i]);
                            }
                        }
                    });
                } else {
                    // A nonzero errno shows the server message and closes the sheet without ever
                    // showing the card.
                    ToastUtil.showShortToastCenter(shareContent.errormsg);
                    hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The raw exception message is toasted before the sheet closes.
                ToastUtil.showShortToastCenter(e.getMessage());
                hide();
            } finally {
                this.showProgressBar(false);
            }
        });
    }

    /**
     * Maps a group ("1" or "2") and a zero-based index from 0 to 4 onto one of the ten content
     * views. Any other group or index yields null, which callers skip.
     */
    private TextView getTextView(String type, int index) {
        if ("1".equals(type)) {
            if (index == 0) {
                return this.tvContent11;
            } else if (index == 1) {
                return this.tvContent12;
            } else if (index == 2) {
                return this.tvContent13;
            } else if (index == 3) {
                return this.tvContent14;
            } else if (index == 4) {
                return this.tvContent15;
            }
        } else if ("2".equals(type)) {
            if (index == 0) {
                return this.tvContent21;
            } else if (index == 1) {
                return this.tvContent22;
            } else if (index == 2) {
                return this.tvContent23;
            } else if (index == 3) {
                return this.tvContent24;
            } else if (index == 4) {
                return this.tvContent25;
            }
        }
        return null;
    }

    /**
     * Fetches the share URL and copies it with a per-type message. The finally block closes the
     * sheet every time, even when the code is null or the request throws.
     */
    private void copyShareUrl() {
        this.showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareCode = this.getShareCode();
                if (shareCode != null) {
                    if (this.type == 1 || this.type == 4) {
                        ShareUtils.copyToClipboard(mActivity, shareCode, "模板链接已复制，赶快分享好友吧");
                    } else if (this.type == 2) {
                        ShareUtils.copyToClipboard(mActivity, shareCode, "作品链接已复制，赶快分享好友吧");
                    } else if (this.type == 3) {
                        ShareUtils.copyToClipboard(mActivity, shareCode, "产品链接已复制，赶快分享好友吧");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.showProgressBar(false);
                hide();
            }
        });
    }

    /**
     * Posting to the UI thread lets the network executor call this. Repeated calls reuse the same
     * dialog instance.
     */
    public void showProgressBar(boolean show) {
        this.mActivity.runOnUiThread(() -> {
            if (this.dialog == null) {
                this.dialog = new ProgressDialog();
            }
            if (show) {
                this.dialog.showDialog(this.mActivity);
            } else {
                this.dialog.dismiss();
            }
        });
    }

    /**
     * Passed to every QQ share. Completion is ignored; only errors reach the user, as a toast of
     * errorDetail when one is present.
     */
    IUiListener qqShareListener = new DefaultUiListener() {
        @Override
        public void onComplete(Object o) {

        }

        @Override
        public void onError(UiError e) {
            if (e != null) {
                ToastUtil.showShortToastCenter(e.errorDetail);
            }
            Log.e("onError", "onError");
        }

        @Override
        public void onCancel() {
            Log.e("onCancel", "onCancel");
        }

        @Override
        public void onWarning(int i) {
            Log.e("onWarning", "onWarning");
        }
    };

    /**
     * The sheet closes only when a share code came back. On a null code or an exception, only the
     * spinner goes away and the sheet stays open.
     */
    private void shareQQ() {
        this.showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareCode = this.getShareCode();
                if (shareCode != null) {
                    if (this.type == 1 || this.type == 4) {
                        JSONObject json = new JSONObject();
                        // The image URL passes through urlChange before the swap_url_prefix
                        // request. That request's data.oss_url, passed through urlChange again,
                        // becomes the QQ thumbnail.
                        json.put("url", OkHttpPool.urlChange(imageUrl));
                        // org.json escapes '/' as "\/" in toString, so the body text is unescaped
                        // before sending. The headers are still computed from the JSON object.
                        String response = OkHttpPool.request(json.toString().replace("\\/", "/"), OkHttpPool.getHeader("/app/index/swap_url_prefix", json));
                        JSONObject res = new JSONObject(response);
                        // On a nonzero errno no QQ share happens, but the hide call below still
                        // closes the sheet.
                        if (res.optInt("errno", -1) == 0) {
                            String ossUrl = res.optJSONObject("data").optString("oss_url");
                            ShareUtils.shareQQ(new ShareUtils.ShareBean(shareCode, templateName, this.getString(R.string.template_share), null, OkHttpPool.urlChange(ossUrl), ""), this.mActivity, qqShareListener);
                        }
                    } else if (this.type == 2) {
                        // Type 2 treats imageUrl as a video. It grabs a frame with
                        // getBitmapFrameAt, passes 200 to scaleBitmapToWidth, and writes the
                        // result as a millisecond-named JPEG in the external cache dir.
                        Bitmap bitmap = BitmapUtil.getBitmapFrameAt(this.imageUrl, 1000000);
                        bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200);
                        File file = new File(this.mActivity.getExternalCacheDir().getPath() + "/" + System.currentTimeMillis() + ".jpg");
                        BitmapUtil.saveBitmap(bitmap, file.getPath());
                        // The upload result, passed through urlChange, is the thumbnail URL handed
                        // to QQ. The temporary JPEG is deleted right after the upload, before
                        // sharing.
                        String result = AliYunUtil.getInstance().getUploadKeyAndUploadFile(file.getPath(), App.getInstance().getToken());
                        if (file.exists()) {
                            file.delete();
                        }
                        ShareUtils.shareQQ(new ShareUtils.ShareBean(shareCode, this.templateName, this.getString(R.string.product_share), null, OkHttpPool.urlChange(result), ""), this.mActivity, qqShareListener);
                    } else if (this.type == 3) {
                        // The app share uses a fixed title, fixed text and a fixed logo URL, and
                        // sends no id or bitmap.
                        ShareUtils.shareQQ(new ShareUtils.ShareBean(shareCode, this.getString(R.string.app_share), "注册就送VIP，海量视频模板免费用，更有影视级模板等你发掘！", null, "https://www.app.example/static/logo.84c5532c.svg", ""), this.mActivity, qqShareListener);
                    }
                    hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.showProgressBar(false);
            }
        });
    }

    /**
     * Follows the same pattern as shareQQ, but hands ShareUtils a Bitmap thumbnail instead of a
     * URL. Each type branch closes the sheet itself after the share call.
     */
    private void shareWechat() {
        this.showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareCode = this.getShareCode();
                if (shareCode != null) {
                    if (this.type == 1 || this.type == 4) {
                        // Templates get their thumbnail straight from imageUrl through
                        // getWechatShareBitmapFromUrl.
                        Bitmap bitmap = BitmapUtil.getWechatShareBitmapFromUrl(imageUrl);
                        ShareUtils.shareWechat(new ShareUtils.ShareBean(shareCode, templateName, this.getString(R.string.template_share), bitmap, "", ""));
                        hide();
                    } else if (this.type == 2) {
                        Bitmap bitmap = BitmapUtil.getBitmapFrameAt(this.imageUrl, 1000000);
                        bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200);
                        ShareUtils.shareWechat(new ShareUtils.ShareBean(shareCode, templateName, this.getString(R.string.product_share), bitmap, "", ""));
                        hide();
                    } else if (this.type == 3) {
                        // The app share decodes ic_launcher.png from the app assets and passes 200
                        // to scaleBitmapToWidth.
                        Bitmap bitmap = BitmapFactory.decodeStream(this.getActivity().getAssets().open("ic_launcher.png"));
                        bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200);
                        ShareUtils.shareWechat(new ShareUtils.ShareBean(shareCode, this.getString(R.string.app_share), this.getString(R.string.app_share_detail), bitmap, "", ""));
                        hide();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.showProgressBar(false);
            }
        });
    }

    /**
     * Moments variant: it sends a title with an empty description and does not use templateName.
     */
    private void shareWechatTimeLine() {
        this.showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String shareCode = this.getShareCode();
                if (shareCode != null) {
                    if (this.type == 1 || this.type == 4) {
                        Bitmap bitmap = BitmapUtil.getWechatShareBitmapFromUrl(imageUrl);
                        ShareUtils.shareWechatTimeLine(new ShareUtils.ShareBean(shareCode, this.getString(R.string.template_share), "", bitmap, "", ""));
                        hide();
                    } else if (this.type == 2) {
                        Bitmap bitmap = BitmapUtil.getBitmapFrameAt(this.imageUrl, 1000000);
                        bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200);
                        ShareUtils.shareWechatTimeLine(new ShareUtils.ShareBean(shareCode, this.getString(R.string.product_share), "", bitmap, "", ""));
                        hide();
                    } else if (this.type == 3) {
                        Bitmap bitmap = BitmapFactory.decodeStream(this.getActivity().getAssets().open("ic_launcher.png"));
                        bitmap = BitmapUtil.scaleBitmapToWidth(bitmap, 200);
                        ShareUtils.shareWechatTimeLine(new ShareUtils.ShareBean(shareCode, this.getString(R.string.app_share_timeline), "", bitmap, "", ""));
                        hide();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.showProgressBar(false);
            }
        });
    }

    /**
     * Hides the card and image first, then closes the sheet through onBackPressed. The work is
     * posted so that callers on the network executor can use it.
     */
    private void hide() {
        this.mActivity.runOnUiThread(() -> {
            card.setVisibility(View.GONE);
            mRootView.findViewById(R.id.iv).setVisibility(View.GONE);
            mActivity.onBackPressed();
        });
    }

    /**
     * Each share action has a twin id in the `bottom1` row, and both ids route to the same method.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_wechat:
            case R.id.tv_wechat1:
                this.shareWechat();
                break;
            case R.id.tv_qq:
            case R.id.tv_qq1:
                this.shareQQ();
                break;
            case R.id.tv_pyq:
            case R.id.tv_pyq1:
                this.shareWechatTimeLine();
                break;
            case R.id.tv_copy:
            case R.id.tv_copy1:
                this.copyShareUrl();
                break;
            case R.id.root:
            // Tapping the backdrop and the close icon both close the sheet.
            case R.id.iv_close:
                hide();
                break;
            case R.id.tv_copy_code:
                // Copies the invite code already shown in tvCode, with no server call.
                ShareUtils.copyToClipboard(mActivity, tvCode.getText().toString(), "邀请码已复制");
                break;
            case R.id.tv_douyin:
                douyin();
                break;
        }
    }

    private void douyin() {
        // Write access to external storage is required because the video is placed under
        // DCIM/Camera before it is shared.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Requests the permission with code 100 and returns. onRequestPermissionsResult calls
            // douyin again once the permission is granted.
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_share), new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 100);
            return;
        }
        //优先分享演示视频
        if (mActivity instanceof TemplatePreviewActivity) {
            // On the template preview, the demo video is shared. Its file name from getNameFromUrl
            // serves as the cache key in DCIM/Camera, so a second share reuses the earlier
            // download.
            String uri = ((TemplatePreviewActivity) mActivity).templateInfo.demoVideo;
            File file = new File(getSavePath(), OkHttpPool.getNameFromUrl(uri));
            if (file.exists()) {
                shareToDouyin(file.getPath());
            } else {
                showProgressBar(true);
                // The spinner shows only during the download. onSuccess shares the file, while
                // onFail logs, dismisses the spinner and leaves the sheet open.
                OkHttpPool.download(uri, getSavePath(), "", new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        shareToDouyin(file.getPath());
                        showProgressBar(false);
                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                        showProgressBar(false);
                    }
                });
            }
        } else {
            //分享渲染视频
            String path = getRealOutputPath();
            // Outside the preview, imageUrl is copied to a fresh name from getRealOutputPath, so
            // every share leaves a new .mp4 in DCIM/Camera.
            FileUtils.copyFile(imageUrl, path);
            shareToDouyin(path);
        }
    }

    /**
     * Creates DCIM/Camera when missing so the copy has a destination. The name is "pelreno" plus the
     * current millis, e.g. ".../DCIM/Camera/pelreno<millis>.mp4".
     */
    private String getRealOutputPath() {
        File rootDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/pelreno" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * A false return from ShareUtils.shareToDouyin shows the not-installed toast. The sheet closes
     * either way.
     */
    private void shareToDouyin(String path) {
        if (!ShareUtils.shareToDouyin(path, getActivity())) {
            ToastUtil.showShortToastCenter("没有安装抖音！");
        }
        hide();
    }

    /**
     * Same DCIM/Camera directory that getRealOutputPath builds. Within this class, only
     * getRealOutputPath calls mkdirs on it.
     */
    private String getSavePath() {
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks only the first grant result and does not compare requestCode with 100.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            douyin();
        }
    }

    /**
     * Blocks on the network, and every caller in this class runs it on the network executor. It
     * returns the share URL, or null when the reply is empty or carries an unhandled errno.
     */
    private String getShareCode() throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", App.getInstance().getToken());
        // type is first sent as is, then overwritten with 1 for templates, so types 1 and 4 look
        // identical to the server. Type 3 sends only token and type.
        json.put("type", this.type);
        if (this.type == 1 || this.type == 4) {
            json.put("template_id", id);
            json.put("type", 1);
        } else if (this.type == 2) {
            json.put("product_id", id);
        }
        Map<String, String> headers = OkHttpPool.getHeader("/app/invitation/generate_code", json);
        String response = OkHttpPool.request(json.toString(), headers);
        // An empty response returns null without any toast.
        if (!TextUtils.isEmpty(response)) {
            JSONObject jsonObject = new JSONObject(response);
            int errno = jsonObject.optInt("errno", -1);
            if (errno == 0) {
                return jsonObject.optJSONObject("data").optString("url");
            } else if (errno == 40001 || errno == 40209 || errno == 40143) {
                // these error codes still come with a share url; cache the share status
                CacheHelper.getInstance().put("invite_time", "10");
                // invite_time is always stored as "10" for these three codes, next to the server's
                // share_status.
                CacheHelper.getInstance().put("share_status", jsonObject.optJSONObject("data").optString("share_status"));
                return jsonObject.optJSONObject("data").optString("url");
            } else {
                // Any other errno toasts errormsg, or a default retry message when that is absent.
                // It returns null so the caller skips sharing.
                ToastUtil.showShortToastCenter(jsonObject.optString("errormsg", "请求失败，请重试。"));
            }
        }
        return null;
    }

    @Override
    protected void onLazyLoad() {

    }
}
