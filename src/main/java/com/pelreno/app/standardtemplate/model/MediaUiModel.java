/*
 * Abstract base for media asset UI elements, adding to AssetUi the backing AssetModel, an asset
 * path and replace and matting flags. Subclasses supply video and image setters, fill and fit
 * modes and the duration.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Rect;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaUiModel extends AssetUi {

    protected boolean ifMatting = false;
    /**
     * Nothing here assigns it, so getAssetPath returns null until a subclass sets it.
     */
    protected String mAssetPath;
    protected AssetModel mAssetModel;
    protected boolean ifReplace = false;

    /**
     * Package-private, so only this package can subclass through it; a JSONException from
     * AssetUi's constructor propagates before am is stored.
     */
    MediaUiModel(String templatePath, JSONObject json, AssetDelegate delegate, Size templateSize, AssetModel am)
            throws JSONException {
        super(templatePath, json, delegate, templateSize);
        this.mAssetModel = am;
    }

    public abstract void setVideoPath(String path, boolean mute, float startSec);

    public abstract void setImageAsset(String bitmapPath);

    public abstract void setImageAssetFill();

    public abstract void setImageAssetFit();

    public abstract void setImageAssetWithRect(String path, Rect rect);

    public void setReplace(boolean replace) { ifReplace = replace; }

    public boolean getIfReplace() {
        return ifReplace;
    }

    public String getAssetPath() {
        return this.mAssetPath;
    }

    public abstract int getDuration();

    public boolean getIfMatting() {
        return ifMatting;
    }

    public void setIfMatting(boolean ifMatting) {
        this.ifMatting = ifMatting;
    }
}
