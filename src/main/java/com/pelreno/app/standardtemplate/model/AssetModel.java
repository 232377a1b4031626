/*
 * Builds one template asset from its JSON entry by resolving the image file under the template's
 * assets folder, decoding it, reading its size, and choosing a UI model class from the "ui" type
 * and the template's major UI version. Media assets also copy the chosen model's duration. A media
 * file that fails to decode as a bitmap is handed to the model as a video when its extension maps
 * to a video MIME type. Each model that gets built receives the entry's "ui_key", or an empty
 * string when the key is absent.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.zhihu.matisse.MimeType;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetModel {

    public final static int TYPE_TEXT = 2;
    public final static int TYPE_MEDIA = 1;
    public final static int TYPE_TEXT_ANIM = 3;
    public final AssetUi ui;
    public final Size size;
    private final Bitmap mBitmap;
    public final int type;
    public final String assetPath;
    public int mDuration;
    public TemplateModel templateModel;

    public AssetModel(String templatePath, JSONObject asset, AssetDelegate assetDelegate, TemplateModel templateModel) throws JSONException {
        this.templateModel = templateModel;
        String name = asset.getString("name");
        String path = templatePath + "/assets/" + name;
        File fPath = new File(path);
        // When the named file is missing, a "_ve50" variant is tried instead, e.g. "bg.png"
        // becomes "bg_ve50.png"; only the text before the first dot and the piece right after it
        // are kept.
        if (!fPath.exists()) {
            String[] names = name.split("\\.");
            path = templatePath + "/assets/" + names[0] + "_ve50." + names[1];
        }
        assetPath = path;
        // decodeFile gives null when the file is not a decodable image, such as a video; the media
        // branch below relies on that null.
        mBitmap = BitmapFactory.decodeFile(assetPath);
        JSONArray sizeArr = asset.getJSONArray("size");
        size = new Size(sizeArr.getInt(0), sizeArr.getInt(1));
        JSONObject uiObj = asset.getJSONObject("ui");
        type = uiObj.getInt("type");
        // A template without a uiVersion counts as major version 1, so the version-2 models are
        // used only when it declares a major version above 1.
        int major_version = templateModel.uiVersion == null ? 1 : templateModel.uiVersion.getMajorVersion();
        if (type == TYPE_TEXT) {
            // For major version above 1, plain text assets take the same TextAnimationModel path
            // as TYPE_TEXT_ANIM.
            if (major_version > 1) {
                ui = new TextAnimationModel(templatePath, asset, mBitmap, assetDelegate, size, this, templateModel);
            } else {
                ui = new TextUiModel(templatePath, asset, mBitmap, assetDelegate, size, this, templateModel);
            }
        } else if (type == TYPE_MEDIA) {
            if (major_version > 1) {
                ui = new MediaUiModel2(templatePath, uiObj, mBitmap, assetDelegate, size, this);
                this.mDuration = ((MediaUiModel2) ui).getDuration();
            } else {
                ui = new MediaUiModel1(templatePath, uiObj, mBitmap, assetDelegate, size, this);
                this.mDuration = ((MediaUiModel1) ui).getDuration();
            }
            if (mBitmap == null) {
                String imageExtension = "";
                // The extension is the text after the last dot, or empty when there is none, e.g.
                // "clip.mp4" gives "mp4".
                int dotPos = assetPath.lastIndexOf(".");
                if (dotPos >= 0) {
                    imageExtension = assetPath.substring(dotPos + 1);
                }
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(imageExtension);
                if (MimeType.isVideo(mimeType)) {
                    ((MediaUiModel) ui).setVideoPath(assetPath, false, 0f);
                    ((MediaUiModel) ui).setReplace(false);
                }
            }
        } else if (type == TYPE_TEXT_ANIM) {
            ui = new TextAnimationModel(templatePath, asset, mBitmap, assetDelegate, size, this, templateModel);
        } else {
            // Any other type value leaves ui null, so the ui_key step below is skipped.
            ui = null;
        }
        if (ui != null) {
            ui.setUiKey(asset.optString("ui_key", ""));
        }
    }
}
