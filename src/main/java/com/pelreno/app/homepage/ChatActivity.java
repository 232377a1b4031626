/*
 * A screen that shows a QR code image, loaded by Glide from a URL held on the App singleton, and
 * lets the user copy App's wxid to the clipboard or save the QR image to DCIM/Camera. Saving needs
 * write-storage permission. If it is missing, the click asks for it with request code 1001, and
 * onRequestPermissionsResult runs copyImage once it is granted; otherwise copyImage runs at once.
 * copyImage downloads the image through OkHttpPool and, on success, asks the media scanner to
 * index the file.
 */
package com.pelreno.app.homepage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;

import java.io.File;

public class ChatActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        findViewById(R.id.tv_copy).setOnClickListener(v -> ShareUtils.copyToClipboard(this, App.getInstance().getWxid(), "已复制到剪贴板"));

        findViewById(R.id.tv_save).setOnClickListener(v -> {
            // The permission is checked on every click, so a permission revoked later goes through
            // the request path again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_qrcode), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            } else {
                copyImage();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        ImageView iv = findViewById(R.id.iv);
        Glide.with(App.getInstance())
                .load(App.getInstance().getQrcode_url())
                .centerCrop()
                .into(iv);
    }

    private void copyImage() {
        // The result of mkdirs is ignored, so the download runs even if the folder could not be
        // made.
        final File file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        // The name starts with a slash because it is joined straight onto the folder path, here
        // and in onSuccess. The millisecond timestamp keeps repeated saves apart: a time of 123
        // gives ".../Camera/示例应用客服123.png".
        final String fileName = "/示例应用客服" + System.currentTimeMillis() + ".png";
        OkHttpPool.download(App.getInstance().getQrcode_url(), file.getPath(), fileName, new OkHttpPool.DownloadListener() {
            @Override
            public void onSuccess(File downloadedFile) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The URI is built by joining the folder path and fileName again, rather than from
                // downloadedFile.
                Uri contentUri = Uri.fromFile(new File(file.getPath() + fileName));

                mediaScanIntent.setData(contentUri);
                // The scan broadcast lets the gallery list the new image.
                ChatActivity.this.sendBroadcast(mediaScanIntent);
                ToastUtil.showShortToastCenter("已保存到相册");
            }

            @Override
            public void onFail(Exception e) {

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1001 matches the code passed to showPermissionToast. Only the first result is checked
        // because just one permission was requested. Other codes go to the superclass.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
