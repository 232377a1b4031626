/*
 * Base for a template element's on-screen model: reads its group, index and optional foreground
 * and background images from the JSON config, and keeps an enabled flag, a link list, a parent
 * transform and a change listener for subclasses. Enabling or disabling asks the owning group
 * model to redraw, which only happens once mGroupModel has been assigned. Subclasses supply hit
 * testing, gestures, drawing, JSON export and restore. The static helpers turn JSON arrays into
 * primitive arrays, and saveBitmapToPath writes a bitmap as a PNG file.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;

import com.pelreno.app.clipedit.model.EnableTrack;
import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssetUi implements EnableTrack {

    protected final AssetDelegate mDelegate;
    /**
     * Decoded from the "b" and "f" config entries under the template's ui folder; each is null
     * when its entry is absent or empty.
     */
    protected final Bitmap b, f;
    public final int group;
    public final int index;
    public final Size size;

    protected List<AssetUi> linkUiModels = new ArrayList<>();
    protected GroupModel mGroupModel;
    /**
     * Parent gestures are post-concatenated, so each new scroll, scale or rotate applies after all
     * earlier ones.
     */
    protected Matrix parentMatrix = new Matrix();
    protected boolean enable;
    protected OnChanged onChangedListener;
    public JSONObject ui; //json配置
    protected String uiKey;

    public AssetUi(String templatePath, JSONObject json, AssetDelegate delegate, Size size) throws JSONException {
        this.group = json.getInt("group");
        this.index = json.getInt("index");
        mDelegate = delegate;
        this.size = size;
        this.ui = json;
        String fPath = json.optString("f");
        // optString returns an empty string for a missing key, so this one check covers both a
        // missing and an empty path.
        if (!TextUtils.isEmpty(fPath)) {
            f = BitmapFactory.decodeFile(templatePath + "/ui/" + fPath);
        } else {
            f = null;
        }
        String bPath = json.optString("b");
        if (!TextUtils.isEmpty(bPath)) {
            b = BitmapFactory.decodeFile(templatePath + "/ui/" + bPath);
        } else {
            b = null;
        }
        enable = true;
    }


    @Override
    public void requestRedraw() {
        // Until mGroupModel is assigned, setEnable only stores the flag and nothing is redrawn.
        if (mGroupModel != null) {
            mGroupModel.notifyRedraw();
        }
    }

    @Override
    public boolean isEnable() {
        return enable;
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
        requestRedraw();
    }

    public void setUiKey(String uiKey) {
        this.uiKey = uiKey;
    }

    public String getUiKey() {
        return this.uiKey;
    }

    public void setOnChangedListener(OnChanged listener) {
        onChangedListener = listener;
    }

    public abstract boolean isPointInside(PointF pt, Matrix preMat);

    /**
     * Gesture hooks do nothing by default; a subclass that moves with gestures overrides them.
     */
    public void scroll(float dx, float dy) {

    }

    public void scale(float sx, float sy, float px, float py) {

    }

    public void rotate(float degrees, float px, float py) {

    }

    public abstract void singleTap(GroupModel model);

    public abstract void doubleClick(GroupModel model);

    public abstract void draw(Canvas canvas, int time);

    public abstract void drawAnim(Canvas canvas, Paint paint);

    public abstract void drawRect(Canvas canvas);

    public abstract JSONObject getJSONObj(String resPath, boolean isLast) throws JSONException;

    public abstract String getSnapPath(String targetPath);

    public static int[] getIntArray(JSONArray jsonArray) throws JSONException {
        int[] intArray;
        // A null or empty array yields {0, 0} rather than an empty array, so reading indexes 0 and
        // 1 still works.
        if(jsonArray==null||jsonArray.length()==0){
            intArray = new int[]{0,0};
        }else{
            intArray = new int[jsonArray.length()];
            for(int i = 0;i < jsonArray.length();i++){
                intArray[i] = jsonArray.getInt(i);
            }
        }
        return intArray;
    }

    public static float[] getFloatArray(JSONArray jsonArray) throws JSONException {
        // Unlike getIntArray there is no default here: an empty array gives an empty result, and
        // each value is narrowed from double to float.
        float[] floatArray = new float[jsonArray.length()];
        for(int i = 0;i < jsonArray.length();i++){
            floatArray[i] = (float)jsonArray.getDouble(i);
        }
        return floatArray;
    }

    public void parentScroll(float dx, float dy) {
        // The delta is negated, so a dx of 10 moves the parent transform 10 units left.
        parentMatrix.postTranslate(-dx,-dy);
    }

    public void parentScale(float sx, float sy, float pivotX, float pivotY) {
        parentMatrix.postScale(sx, sy, pivotX, pivotY);
    }

    public void parentRotate(float rotate, float px, float py) {
        parentMatrix.postRotate(rotate,px,py);
    }

    public abstract JSONObject getServerJSONObj(String resPath, TemplateDetail materialList, String dirId) throws Exception;

    public abstract List<JSONObject> getServerJSONObjForClipTemplate(TemplateDetail materialList, String dirId) throws Exception ;

    public abstract void recoverFromReplaceJson(String recoverJsonStr);

    public abstract void recoverFromDraft(AssetDraft assetDraft, List<VEAsset> veAssets) throws IOException;

    public Bitmap saveBitmapToPath(Bitmap bitmap, String path) {
        // Only paths ending in ".png" or ".PNG" are accepted, matching the PNG encoding below; any
        // other path throws IllegalArgumentException.
        if(!path.endsWith(".png")&&!path.endsWith(".PNG")){
            throw new IllegalArgumentException();
        }
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers a failure before the close in the try block; closing an
            // already closed stream has no further effect.
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Write errors are only printed, and the same input bitmap is returned whether or not the
        // file was written.
        return bitmap;
    }

    /**
     * Single-method callback stored in onChangedListener; this class only keeps it and never calls
     * it.
     */
    public interface OnChanged {

        void notifyChanged();

    }

}
