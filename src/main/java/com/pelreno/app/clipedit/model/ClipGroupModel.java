/*
 * Holds one clip group's tracks, draws them and routes touch gestures to them. The constructor
 * turns JSON track entries into media, sticker, text, text-sticker and template track models and
 * stores them in reverse. Index 0 is the top layer: hit tests scan from index 0, while drawing
 * runs from the end back, so index 0 is painted last. A single tap picks or clears the active
 * layer, which then receives scale, scroll and rotate. Those gestures and double click end with
 * notifyRedraw, which invalidates the attached editor and thumbnail views. Text clearing, media
 * counting and bulk replacement walk the same list and reach into the inner groups of template
 * tracks.
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.pelreno.app.clipedit.widget.ClipGroupThumbView;
import com.pelreno.app.clipedit.widget.ClipTemplateView;
import com.pelreno.app.standardtemplate.model.MediaUiModel;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClipGroupModel {
    /**
     * Keyboard offset only: reset and set by onHeightChange and concatenated first in draw.
     */
    private Matrix matrix = new Matrix();
    protected View target;
    protected View thumbTarget;
    /**
     * Target of scale, scroll and rotate. It is set by singleTap and setActiveLayer and cleared on
     * a tap that misses or deselects.
     */
    protected ClipTrackModel activeLayer;
    private String bg_color;
    private double start;
    protected ClipTemplateModel templateModel;
    protected List<ClipTrackModel> assets;
    /**
     * Starts at 0.0, and draw scales by it, so setOverallScale must be called before the first
     * draw or nothing visible is painted.
     */
    protected float mOverallScale;

    public void setOverallScale(float overallScale) {
        this.mOverallScale = overallScale;
    }

    public List<ClipTrackModel> getAssets() {
        return this.assets;
    }

    /**
     * Builds one track model per recognized JSON entry. Each gets the template width and height as
     * an int pair, the callbacks and this group as parent. Entries with an unknown type, or type 4
     * with a track_type other than 1 or 4, are skipped. A null entry from optJSONObject throws
     * NullPointerException at optInt.
     */
    public ClipGroupModel(String bg_color, double start, JSONArray track_list, ClipTemplateModel templateModel, ClipTrackModel.ClipAssetDelegate delegate, AssetDelegate assetDelegate, TemplateModel.OnAssetUnselected onAssetUnselected) throws Exception {
        this.bg_color = bg_color;
        this.start = start;
        this.templateModel = templateModel;
        this.assets = new ArrayList<>();

        // Reverse order: for track_list [A, B, C], assets becomes [C, B, A]. C is then hit-tested
        // first and drawn last, so C is on top.
        for(int i = track_list.length() - 1; i >= 0; --i) {
            JSONObject obj = track_list.optJSONObject(i);
            int track_type = obj.optInt("type");
            ClipTrackModel assetModel;
            if (track_type == ClipTrackModel.SXClipTrackType.SXClipTrackMedia.value) {
                assetModel = new MediaTrackModel(obj, new int[]{templateModel.width, templateModel.height}, delegate, this);
                this.assets.add(assetModel);
            } else if (track_type == ClipTrackModel.SXClipTrackType.SXClipTrackSticker.value) {
                assetModel = new StickerTrackModel(obj, new int[]{templateModel.width, templateModel.height}, delegate, this);
                this.assets.add(assetModel);
            } else if (track_type == ClipTrackModel.SXClipTrackType.SXClipTrackText.value) {
                assetModel = new TextTrackModel(obj, new int[]{templateModel.width, templateModel.height}, delegate, this);
                this.assets.add(assetModel);
            } else if (track_type == 4) {
                // Type 4 is split further by "track_type": 1 = text sticker, 4 = template
                int t = obj.optInt("track_type");
                if (t == 1) {
                    assetModel = new TextStickerTrackModel(obj, new int[]{templateModel.width, templateModel.height}, delegate, this, assetDelegate);
                    this.assets.add(assetModel);
                } else if (t == 4) {
                    assetModel = new TemplateTrackModel(obj, new int[]{templateModel.width, templateModel.height}, delegate, this, assetDelegate, onAssetUnselected);
                    this.assets.add(assetModel);
                }
            }
        }

    }

    public Size getSize() {
        return new Size(this.templateModel.width, this.templateModel.height);
    }

    /**
     * Applies the keyboard offset, then the overall scale, and draws tracks from last to first so
     * assets[0] lands on top. save and restore keep both transforms off the caller's canvas.
     */
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(this.matrix);
        // A separate scale matrix leaves this.matrix holding only the keyboard offset.
        Matrix matrix = new Matrix();
        matrix.postScale(this.mOverallScale, this.mOverallScale);
        canvas.concat(matrix);

        for(int i = this.assets.size() - 1; i >= 0; --i) {
            this.assets.get(i).draw(canvas);
        }

        canvas.restore();
    }

    /**
     * Moves content up by the keyboard height plus 30. For example, keyboardHeight 600 gives a
     * translate of (0, -630), and 0 leaves the identity. Resetting first stops repeated calls from
     * stacking offsets.
     */
    public void onHeightChange(int keyboardHeight) {
        this.matrix.reset();
        if (keyboardHeight != 0) {
            this.matrix.postTranslate(0.0F, (float)(-keyboardHeight - 30));
        }

        this.notifyRedraw();
    }

    /**
     * Same back-to-front order as draw, but with no keyboard offset and no overall scale. The
     * caller's canvas transform is used as is.
     */
    public void drawThumb(Canvas canvas) {
        for(int i = this.assets.size() - 1; i >= 0; --i) {
            this.assets.get(i).drawThumb(canvas);
        }

    }

    /**
     * Hit-tests the topmost track. A text sticker or template track that is already selected
     * handles the point itself. Any other hit track gets singleTap(this), and activeLayer follows
     * its ifSelected afterwards. This method does not call notifyRedraw.
     */
    public void singleTap(PointF point) {
        ClipTrackModel track = this.getAssetAtLocation(point);
        if (track instanceof TextStickerTrackModel && track.isSelected()) {
            ((TextStickerTrackModel)track).singleTap(point);
        } else if (track instanceof TemplateTrackModel && track.isSelected()) {
            ((TemplateTrackModel)track).singleTap(point);
        } else if (track != null) {
            track.singleTap(this);
            if (track.ifSelected) {
                this.activeLayer = track;
            } else {
                this.activeLayer = null;
            }
        } else {
            // Tap on empty space: deselect everything
            for (ClipTrackModel trackModel : this.assets) {
                if (trackModel instanceof TemplateTrackModel) {
                    TemplateTrackModel templateTrack = (TemplateTrackModel)trackModel;
                    // Template tracks end their inner gestures and clear inner selection and
                    // active layer before their unselected listener fires.
                    // getOnAssetUnselectedListener must not return null here.
                    templateTrack.getTemplateGroupModel().allFingerUp();
                    templateTrack.getTemplateGroupModel().clearSelect();
                    templateTrack.getTemplateGroupModel().setActiveLayer(null);
                    templateTrack.getTemplateGroupModel().getOnAssetUnselectedListener().onUnselected();
                }

                // Every track, including template tracks, ends unselected.
                trackModel.setIfSelected(false);
            }

            this.activeLayer = null;

        }
    }

    public void setActiveLayer(ClipTrackModel layer) {
        this.activeLayer = layer;
    }

    /**
     * Forwards the gesture to activeLayer only. With no active layer the call just redraws.
     */
    public void scale(float sx, float sy, float px, float py) {
        if (this.activeLayer != null) {
            this.activeLayer.scale(sx, sy, px, py);
        }

        this.notifyRedraw();
    }

    /**
     * Same rule as scale: forwarded to activeLayer only, then a redraw.
     */
    public void scroll(float dx, float dy) {
        if (this.activeLayer != null) {
            this.activeLayer.scroll(dx, dy);
        }

        this.notifyRedraw();
    }

    /**
     * Only a template track reacts, and it gets this group and the point. A miss or any other
     * track type just redraws.
     */
    public void doubleClick(PointF point) {
        ClipTrackModel track = this.getAssetAtLocation(point);
        if (track != null && track instanceof TemplateTrackModel) {
            track.doubleClick(this, point);
        }

        this.notifyRedraw();
    }

    /**
     * Same rule as scale: forwarded to activeLayer only, then a redraw.
     */
    public void rotate(float angle, float px, float py) {
        if (this.activeLayer != null) {
            this.activeLayer.rotate(angle, px, py);
        }

        this.notifyRedraw();
    }

    /**
     * Returns the first track from index 0 whose isPointInside accepts the point, passing null as
     * its second argument. Index 0 is the top layer, so overlapping tracks resolve to the one
     * painted last. Returns null on a miss.
     */
    public ClipTrackModel getAssetAtLocation(PointF location) {
        for(int i = 0; i < this.assets.size(); ++i) {
            if (this.assets.get(i).isPointInside(location, null)) {
                return this.assets.get(i);
            }
        }

        return null;
    }

    /**
     * First selected track in list order, or null when none is selected.
     */
    public ClipTrackModel getSelectedAsset() {
        for(int i = 0; i < this.assets.size(); ++i) {
            if (this.assets.get(i).isSelected()) {
                return this.assets.get(i);
            }
        }

        return null;
    }

    /**
     * postInvalidate only schedules a redraw, and either view may be unset.
     */
    public void notifyRedraw() {
        if (this.target != null) {
            this.target.postInvalidate();
        }

        if (this.thumbTarget != null) {
            this.thumbTarget.postInvalidate();
        }

    }

    public void setThumbTarget(ClipGroupThumbView target) {
        this.thumbTarget = target;
    }

    public void setTarget(ClipTemplateView target) {
        this.target = target;
    }

    /**
     * Empties plain text tracks and every TextUiModel inside template and text-sticker groups,
     * each with setText("", false). Media and sticker tracks are untouched, and one redraw follows
     * the whole pass.
     */
    public void clearText() {
        for (ClipTrackModel assetModel : this.getAssets()) {
            if (assetModel instanceof TextTrackModel) {
                ((TextTrackModel)assetModel).setText("", false);
            } else if (assetModel instanceof TemplateTrackModel) {
                for(int i = 0; i < ((TemplateTrackModel)assetModel).getTemplateGroupModel().getAssets().size(); ++i) {
                    if (((TemplateTrackModel)assetModel).getTemplateGroupModel().getAssets().get(i).ui instanceof TextUiModel) {
                        ((TextUiModel)((TemplateTrackModel)assetModel).getTemplateGroupModel().getAssets().get(i).ui).setText("", false);
                    }
                }
            } else if (assetModel instanceof TextStickerTrackModel) {
                for(int i = 0; i < ((TextStickerTrackModel)assetModel).getTemplateGroupModel().getAssets().size(); ++i) {
                    if (((TextStickerTrackModel)assetModel).getTemplateGroupModel().getAssets().get(i).ui instanceof TextUiModel) {
                        ((TextUiModel)((TextStickerTrackModel)assetModel).getTemplateGroupModel().getAssets().get(i).ui).setText("", false);
                    }
                }
            }
        }

        this.notifyRedraw();
    }

    /**
     * Counts media tracks plus MediaUiModel items inside template tracks. Text-sticker, sticker
     * and text tracks add nothing. For example, one media track and a template holding two media
     * items give 3.
     */
    public int getMediaNumber() {
        int index = 0;

        for (ClipTrackModel assetModel : this.getAssets()) {
            if (assetModel instanceof MediaTrackModel) {
                ++index;
            } else if (assetModel instanceof TemplateTrackModel) {
                for(int i = 0; i < ((TemplateTrackModel)assetModel).getTemplateGroupModel().getAssets().size(); ++i) {
                    if (((TemplateTrackModel)assetModel).getTemplateGroupModel().getAssets().get(i).ui instanceof MediaUiModel) {
                        ++index;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Consumes paths from datas starting at index and returns the next unused index, so calls can
     * continue from where an earlier one stopped. It stops once datas runs out. For assets [media,
     * sticker, media], datas [a.jpg, b.mp4] and index 0: a.jpg goes to the first track, the
     * sticker is skipped, b.mp4 goes to the third track, and 2 is returned.
     */
    public int replaceMulti(List<String> datas, int index) {
        for(int i = 0; i < this.assets.size(); ++i) {
            if (index >= datas.size()) {
                break;
            }

            String path = datas.get(index);
            ClipTrackModel assetModel = this.assets.get(i);
            if (assetModel instanceof MediaTrackModel) {
                // The suffix is the text after the last dot, for example "mp4" from "v/clip.mp4".
                // A path with no dot gives an empty suffix.
                int splitIndex = path.lastIndexOf(".");
                String suffix = "";
                if (splitIndex >= 0) {
                    suffix = path.substring(splitIndex + 1);
                }

                // The mime type is looked up from the extension alone; the file content is never
                // read.
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                if (MimeType.isImage(mimetype) || MimeType.isVideo(mimetype)) {
                    if (MimeType.isImage(mimetype)) {
                        ((MediaTrackModel)assetModel).setImageAsset(path);
                    } else if (MimeType.isVideo(mimetype)) {
                        ((MediaTrackModel)assetModel).setVideoPath(path, 0.0F);
                    }
                }

                // The index advances even when the type matched neither image nor video and the
                // track was left unchanged, so that path is consumed unused.
                ++index;
            } else if (assetModel instanceof TemplateTrackModel) {
                // A template track takes as many paths as its inner group accepts and hands back
                // its own advanced index.
                index = ((TemplateTrackModel)assetModel).getTemplateGroupModel().setReplaceAssets(datas, index);
            }
        }

        return index;
    }
}
