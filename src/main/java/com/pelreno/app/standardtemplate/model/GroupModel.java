/*
 * Holds the assets of one template group and routes drawing and touch input to them. Touches
 * arrive in group coordinates: a tap picks the topmost enabled asset under the point, and that
 * asset's singleTap decides what to select (media assets call back into mediaSelected). Later
 * scale, rotate and scroll calls go only to activeLayer, and allFingerUp ends the gesture. Every
 * change calls notifyRedraw, which invalidates the editor view and the thumbnail view registered
 * on the group, and the keyboard shift from setAdaptHeight is folded into getViewMatrix.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One group (one screen) of a template: keeps its assets by ui.index, draws them, hit-tests them and passes
 * gestures to the selected asset. All coordinates are group coordinates; viewMatrix maps them to the view
 * coordinates of the TemplateView showing the group.
 */
public class GroupModel {

    public interface OnAssetUnselected {
        void onUnselected();

        void onMediaSelect(RectF rectF);
    }

    /**
     * SparseArray keeps its keys ascending, so valueAt order is ui.index order, and adding a
     * second asset with the same index replaces the first.
     */
    private final SparseArray<AssetModel> assets = new SparseArray<>();
    /**
     * Replaceable media, the set that the selection flags and setReplaceAssets walk in list order.
     */
    private final List<MediaUiModel2> replaceAssets = new ArrayList<>();
    private OnAssetUnselected onAssetUnselectedListener;
    private AssetUi activeLayer;
    private View templateTarget, thumbTarget;
    private Size size;
    private boolean visibility;
    private final Matrix viewMatrix = new Matrix();
    // How far the whole group is moved up while the keyboard is shown (view pixels)
    private float adaptOffset;

    public void add(AssetModel model) {
        assets.put(model.ui.index, model);
    }

    public SparseArray<AssetModel> getAssets() {
        return assets;
    }

    public List<MediaUiModel2> getReplaceAssets() {
        return replaceAssets;
    }

    public AssetModel getFirstAssetModel() {
        // The asset with the lowest index, or null for an empty group.
        return assets.size() > 0 ? assets.valueAt(0) : null;
    }

    public void setOnAssetUnselectedListener(OnAssetUnselected l) {
        onAssetUnselectedListener = l;
    }

    public OnAssetUnselected getOnAssetUnselectedListener() {
        return onAssetUnselectedListener;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * The size given by ui_group; without one (ui version 1), the bounds of all asset areas.
     */
    public Size getSize() {
        if (size != null) {
            return size;
        }
        // Starts from an empty RectF; union sets it to the first area and then grows it, but only
        // right and bottom are used, so the size is measured from the group origin. Every asset
        // must be a TextUiModel or a MediaUiModel2, or the cast fails.
        RectF all = new RectF();
        for (int i = 0; i < assets.size(); i++) {
            all.union(assets.valueAt(i).ui instanceof TextUiModel ? ((TextUiModel) assets.valueAt(i).ui).getRect()
                    : ((MediaUiModel2) assets.valueAt(i).ui).getRect());
        }
        // Rounded up and at least 1: areas (10,20,110,220) and (50,0,299.2,100) give 300 × 220,
        // and a group with no assets gives 1 × 1.
        return new Size(Math.max(1, (int) Math.ceil(all.right)), Math.max(1, (int) Math.ceil(all.bottom)));
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean getVisibility() {
        return visibility;
    }

    public void setTemplateTarget(View target) {
        templateTarget = target;
    }

    public void setThumbTarget(View target) {
        thumbTarget = target;
    }

    public void setViewMatrix(Matrix matrix) {
        // Values are copied, so later changes to the caller's matrix do not reach the group.
        viewMatrix.set(matrix);
    }

    /**
     * Group coordinates to view coordinates, including the keyboard shift.
     */
    public Matrix getViewMatrix() {
        // A new matrix on each call, so callers may map with it or change it freely; with an
        // offset of 200 a point at view y 900 moves to 700.
        Matrix m = new Matrix(viewMatrix);
        m.postTranslate(0, -adaptOffset);
        return m;
    }

    public void notifyRedraw() {
        if (templateTarget != null) {
            // postInvalidate, so this may be called from a thread other than the UI thread.
            templateTarget.postInvalidate();
        }
        if (thumbTarget != null) {
            thumbTarget.postInvalidate();
        }
    }

    /**
     * Draws in ascending index order, later ones on top; with rect true, draws each asset's edit frame.
     */
    public void draw(Canvas canvas, boolean rect) {
        for (int i = 0; i < assets.size(); i++) {
            AssetUi ui = assets.valueAt(i).ui;
            // The time passed is always 0 here.
            ui.draw(canvas, 0);
            if (rect) {
                ui.drawRect(canvas);
            }
        }
    }

    public void drawAnim(Canvas canvas, Paint paint) {
        for (int i = 0; i < assets.size(); i++) {
            assets.valueAt(i).ui.drawAnim(canvas, paint);
        }
    }

    /**
     * Searches from the top layer down and returns the first enabled asset containing the point (group coordinates).
     */
    public AssetUi getAssetAtLocation(PointF point) {
        // Reverse index order, so the topmost asset wins where areas overlap; disabled assets let
        // the tap fall through to those below.
        for (int i = assets.size() - 1; i >= 0; i--) {
            AssetUi ui = assets.valueAt(i).ui;
            if (ui.isEnable() && ui.isPointInside(point, null)) {
                return ui;
            }
        }
        return null;
    }

    public void singleTap(PointF point) {
        AssetUi ui = getAssetAtLocation(point);
        if (ui != null) {
            singleTap(ui);
        } else {
            // A tap on empty space clears both the media flags and activeLayer, unlike clearSelect
            // alone, which leaves activeLayer set.
            clearSelect();
            activeLayer = null;
            if (onAssetUnselectedListener != null) {
                onAssetUnselectedListener.onUnselected();
            }
            notifyRedraw();
        }
    }

    public void singleTap(AssetUi ui) {
        ui.singleTap(this);
        notifyRedraw();
    }

    public void doubleClick(PointF point) {
        AssetUi ui = getAssetAtLocation(point);
        if (ui != null) {
            ui.doubleClick(this);
        }
        // Redraws even when nothing was hit.
        notifyRedraw();
    }

    /**
     * When a media asset is selected, reports its area in view coordinates to the listener (to place the edit bar).
     */
    void mediaSelected(MediaUiModel2 media) {
        // Called from MediaUiModel2.singleTap; afterwards only this media stays flagged among
        // replaceAssets.
        activeLayer = media;
        for (MediaUiModel2 m : replaceAssets) {
            if (m != media) {
                m.setIfSelect(false);
            }
        }
        media.setIfSelect(true);
        if (onAssetUnselectedListener != null) {
            RectF rectF = media.getRect();
            // getRect returns a copy, so mapping it leaves the slot untouched: with a view scale
            // of 0.5 and no keyboard shift, area (100,200,500,600) is reported as
            // (50,100,250,300).
            getViewMatrix().mapRect(rectF);
            onAssetUnselectedListener.onMediaSelect(rectF);
        }
    }

    public AssetUi getActiveLayer() {
        return activeLayer;
    }

    public void setActiveLayer(AssetUi layer) {
        activeLayer = layer;
    }

    public boolean hasAssetSelect() {
        // True when an asset is active or any replaceable media is still flagged, since the two
        // can be cleared separately.
        if (activeLayer != null) {
            return true;
        }
        for (MediaUiModel2 m : replaceAssets) {
            if (m.getIfSelect()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelect() {
        for (MediaUiModel2 m : replaceAssets) {
            m.setIfSelect(false);
        }
    }

    /**
     * All fingers lifted: the gesture has ended, so the selected asset reports a change.
     */
    public void allFingerUp() {
        // Only the active asset reports, once per gesture rather than on every move.
        if (activeLayer != null && activeLayer.onChangedListener != null) {
            activeLayer.onChangedListener.notifyChanged();
        }
        notifyRedraw();
    }

    public void scale(float sx, float sy, float px, float py) {
        // Without an active layer the gesture changes nothing but still redraws; rotate and scroll
        // below do the same.
        if (activeLayer != null) {
            activeLayer.scale(sx, sy, px, py);
        }
        notifyRedraw();
    }

    public void rotate(float angle, float px, float py) {
        if (activeLayer != null) {
            activeLayer.rotate(angle, px, py);
        }
        notifyRedraw();
    }

    public void scroll(float dx, float dy) {
        if (activeLayer != null) {
            activeLayer.scroll(dx, dy);
        }
        notifyRedraw();
    }

    /**
     * Replaces this group's replaceable media in turn, starting at index; returns the next unused index.
     */
    public int setReplaceAssets(List<String> files, int index) {
        // Files are taken in list order from index, one per slot, until they run out: files [a, b,
        // c] with index 1 and two slots give the slots b and c and return 3, so the next group
        // carries on from there. Video files start at 0 s with sound on, and each slot's new
        // content is scaled to fill its area.
        for (MediaUiModel2 m : replaceAssets) {
            if (index >= files.size()) {
                break;
            }
            String path = files.get(index);
            if (FileUtils.ifVideo(path)) {
                m.setVideoPath(path, false, 0f);
            } else {
                m.setImageAsset(path);
            }
            index++;
        }
        notifyRedraw();
        return index;
    }

    /**
     * Moves the text being edited above the keyboard while it is shown; keyboardHeight 0 resets it.
     * containerHeight is the height of the container holding the TemplateView; the text's bottom edge is
     * taken in view coordinates.
     */
    public void setAdaptHeight(TextUiModel textUiModel, int keyboardHeight, int containerHeight) {
        // Reset first: getViewMatrix includes the current offset, so the text's bottom must be
        // measured without the old shift.
        adaptOffset = 0;
        if (keyboardHeight > 0) {
            RectF rectF = textUiModel.getRect();
            getViewMatrix().mapRect(rectF);
            float top = templateTarget != null ? templateTarget.getTop() : 0;
            // Shifts so that the text's bottom edge sits at the keyboard's top, and never
            // downwards: view top 100, mapped text bottom 900, container 1600 and keyboard 800
            // give 100 + 900 − 800 = 200.
            adaptOffset = Math.max(0, top + rectF.bottom - (containerHeight - keyboardHeight));
        }
        notifyRedraw();
    }
}
