/*
 * Application singleton that other code reaches through getInstance(), which returns null until
 * onCreate has stored the instance. onCreate then sets up LitePal and loads the video engine
 * library. Besides path and licence helpers, it holds state that screens share: the login token
 * (kept in CacheHelper, not in a field), user rights, WeChat and group values, the activity info,
 * a deep-link message and the two bitmaps of the matting screen. All fields other than the token
 * live only in memory and are gone when the process ends.
 */
package com.pelreno.app;

import android.app.Application;
import android.graphics.Bitmap;

import com.pelreno.app.homepage.DeepLinkActivity;
import com.pelreno.app.homepage.data.CheckVersionData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.AssetsUtils;
import com.pelreno.app.utils.CacheHelper;
import com.quaveren.sxedit.SXEditManager;

import org.litepal.LitePal;

import cn.jpush.android.api.JPushInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class App extends Application {

    private static App instance;

    private UserRights userRights;
    private String qrcode_url;
    private String wxid;
    private String wxCode;
    private String wxTransaction;
    private String group_id;
    /**
     * Starts non-null and setActivityInfo swaps null for an empty object, so getActivityInfo never
     * returns null.
     */
    private CheckVersionData.Activity activityInfo = new CheckVersionData.Activity();
    private DeepLinkActivity.MessageInfo messageInfo;
    // Original image and matting result for the matting screen
    private Bitmap oriBitmap;
    private Bitmap mattingBitmap;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
        initModel();
    }

    public CacheHelper getCacheHelper() {
        return CacheHelper.getInstance();
    }

    /**
     * Read from the cache each time: logging out simply clears the token there.
     */
    public String getToken() {
        return getCacheHelper().getAsString("token");
    }

    /**
     * ifLogin true means the user has just logged in: the user's rights are fetched again.
     */
    public void login(String token, boolean ifLogin) {
        // The token is written to the cache before any rights request starts.
        getCacheHelper().put("token", token);
        if (ifLogin) {
            // The rights request runs on the network executor, off the calling thread; any
            // exception it throws is only printed, so login itself never fails.
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    UserRights.getRights();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public File getTemplateSavePath() {
        return getExternalFilesDir("resource/TemplateCache");
    }

    public File getStickerTemplateSavePath() {
        return getExternalFilesDir("stickerTemplate");
    }

    public String getMusicSavePath() {
        return getExternalFilesDir("music").getPath();
    }

    /**
     * The template engine licence. This project has no licence file; empty when it cannot be read.
     */
    public String getLicense() {
        return readAsset("license/template.lic");
    }

    public String getVELicense() {
        return readAsset("license/ve.lic");
    }

    private String readAsset(String name) {
        // Reads the whole asset 1 KB at a time and decodes it as UTF-8; a missing asset or any
        // read error gives an empty string rather than an exception, and try-with-resources closes
        // the stream either way.
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Loads the video engine.
     */
    public void initModel() {
        SXEditManager.loadLibrary();
    }

    /**
     * Starts the push SDK, which then runs the app's push service (XService).
     */
    public void initJPush() {
        JPushInterface.init(this);
    }

    public void copyWaterMark() {
        File file = new File(getExternalFilesDir("resource"), "WaterMark/watermark.png");
        // Copies only when the file is missing, so an existing watermark is never overwritten;
        // mkdirs first creates the WaterMark folder under the resource directory.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            AssetsUtils.copyFileFromAssets(this, "watermark.png", file.getPath());
        }
    }

    public UserRights getUserRights() {
        return userRights;
    }

    public void setUserRights(UserRights userRights) {
        this.userRights = userRights;
    }

    public String getQrcode_url() {
        return qrcode_url;
    }

    public void setQrcode_url(String qrcode_url) {
        this.qrcode_url = qrcode_url;
    }

    public String getWxid() {
        return wxid;
    }

    public void setWxid(String wxid) {
        this.wxid = wxid;
    }

    public CheckVersionData.Activity getActivityInfo() {
        return activityInfo;
    }

    public void setActivityInfo(CheckVersionData.Activity activityInfo) {
        this.activityInfo = activityInfo == null ? new CheckVersionData.Activity() : activityInfo;
    }

    public String getWxCode() {
        return wxCode;
    }

    public void setWxCode(String wxCode) {
        this.wxCode = wxCode;
    }

    public void setWxTransaction(String wxTransaction) {
        this.wxTransaction = wxTransaction;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public DeepLinkActivity.MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(DeepLinkActivity.MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    /**
     * Both matting bitmaps are held on the application object for any screen to read later; each
     * put replaces the previous reference and nothing here recycles the old bitmap.
     */
    public void putOriBitmap(Bitmap bitmap) {
        oriBitmap = bitmap;
    }

    public Bitmap getOriBitmap() {
        return oriBitmap;
    }

    public void putMattingBitmap(Bitmap bitmap) {
        mattingBitmap = bitmap;
    }

    public Bitmap getMattingBitmap() {
        return mattingBitmap;
    }
}
