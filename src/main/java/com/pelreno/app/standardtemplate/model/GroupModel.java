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
 * 模板中的一个分组（一屏）：按 ui.index 保存资产，绘制、命中测试，并把手势交给选中的资产。
 * 坐标均为分组坐标；viewMatrix 为显示它的 TemplateView 把分组坐标映射到视图坐标的矩阵。
 */
public class GroupModel {

    public interface OnAssetUnselected {
        void onUnselected();

        void onMediaSelect(RectF rectF);
    }

    private final SparseArray<AssetModel> assets = new SparseArray<>();
    private final List<MediaUiModel2> replaceAssets = new ArrayList<>();
    private OnAssetUnselected onAssetUnselectedListener;
    private AssetUi activeLayer;
    private View templateTarget, thumbTarget;
    private Size size;
    private boolean visibility;
    private final Matrix viewMatrix = new Matrix();
    //键盘弹出时整组上移的距离（视图像素）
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
     * ui_group 给出的尺寸；没有时（ui 版本 1）取各资产所占区域的外包。
     */
    public Size getSize() {
        if (size != null) {
            return size;
        }
        RectF all = new RectF();
        for (int i = 0; i < assets.size(); i++) {
            all.union(assets.valueAt(i).ui instanceof TextUiModel ? ((TextUiModel) assets.valueAt(i).ui).getRect()
                    : ((MediaUiModel2) assets.valueAt(i).ui).getRect());
        }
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
        viewMatrix.set(matrix);
    }

    /**
     * 分组坐标到视图坐标，含键盘上移。
     */
    public Matrix getViewMatrix() {
        Matrix m = new Matrix(viewMatrix);
        m.postTranslate(0, -adaptOffset);
        return m;
    }

    public void notifyRedraw() {
        if (templateTarget != null) {
            templateTarget.postInvalidate();
        }
        if (thumbTarget != null) {
            thumbTarget.postInvalidate();
        }
    }

    /**
     * 按 index 从小到大绘制，后画的在上层；rect 为 true 时画各资产的编辑框。
     */
    public void draw(Canvas canvas, boolean rect) {
        for (int i = 0; i < assets.size(); i++) {
            AssetUi ui = assets.valueAt(i).ui;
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
     * 从最上层往下找，返回第一个包含该点（分组坐标）的可用资产。
     */
    public AssetUi getAssetAtLocation(PointF point) {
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
        notifyRedraw();
    }

    /**
     * 媒体被选中后，把它的区域换算到视图坐标通知外部（编辑条的位置）。
     */
    void mediaSelected(MediaUiModel2 media) {
        activeLayer = media;
        for (MediaUiModel2 m : replaceAssets) {
            if (m != media) {
                m.setIfSelect(false);
            }
        }
        media.setIfSelect(true);
        if (onAssetUnselectedListener != null) {
            RectF rectF = media.getRect();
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
     * 手指全部抬起：一次手势结束，通知选中资产已变化。
     */
    public void allFingerUp() {
        if (activeLayer != null && activeLayer.onChangedListener != null) {
            activeLayer.onChangedListener.notifyChanged();
        }
        notifyRedraw();
    }

    public void scale(float sx, float sy, float px, float py) {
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
     * 从 index 开始依次替换本组的可替换媒体，返回下一个未用的下标。
     */
    public int setReplaceAssets(List<String> files, int index) {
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
     * 键盘弹出时把正在编辑的文字移到键盘上方：keyboardHeight 为 0 时复位。
     * containerHeight 为放 TemplateView 的容器高度，文字底边按视图坐标计算。
     */
    public void setAdaptHeight(TextUiModel textUiModel, int keyboardHeight, int containerHeight) {
        adaptOffset = 0;
        if (keyboardHeight > 0) {
            RectF rectF = textUiModel.getRect();
            getViewMatrix().mapRect(rectF);
            float top = templateTarget != null ? templateTarget.getTop() : 0;
            adaptOffset = Math.max(0, top + rectF.bottom - (containerHeight - keyboardHeight));
        }
        notifyRedraw();
    }
}
