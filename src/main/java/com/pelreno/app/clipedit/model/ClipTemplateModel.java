/*
 * Turns a template document into editable clip groups and then into engine tracks. The constructor
 * reads canvas size, frame rate, scale and a group list from config_json, building one
 * ClipGroupModel per entry, and deserializes edit_json into editEntity. Most other methods walk
 * the groups and their track models in a fixed order for selection, local save and restore, server
 * drafts and media replacement. setRenderData reads editEntity to create tracks in an
 * SXEditManager and records each one by model id. It then copies the engine track ids back onto
 * the matching track models, and only after that feeds the engine the replace JSON gathered from
 * those models and from the linked templates in templateModelMap.
 */
package com.pelreno.app.clipedit.model;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.App;
import com.pelreno.app.clipedit.data.Audio;
import com.pelreno.app.clipedit.data.ClipDraft;
import com.pelreno.app.clipedit.data.ClipEditEffectType;
import com.pelreno.app.clipedit.data.ClipTrackType;
import com.pelreno.app.clipedit.data.Composite;
import com.pelreno.app.clipedit.data.EditEntity;
import com.pelreno.app.clipedit.data.EditText;
import com.pelreno.app.clipedit.data.Effect;
import com.pelreno.app.clipedit.data.Group;
import com.pelreno.app.clipedit.data.ResourceDetailData;
import com.pelreno.app.clipedit.data.ResourceInfo;
import com.pelreno.app.clipedit.data.Template;
import com.pelreno.app.clipedit.data.TemplateTrackLink;
import com.pelreno.app.clipedit.data.Track;
import com.pelreno.app.clipedit.data.TrackBase;
import com.pelreno.app.homepage.data.ImageTree;
import com.pelreno.app.standardtemplate.model.AssetModel;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.GroupModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TemplateDetail;
import com.pelreno.app.standardtemplate.model.TemplateModel;
import com.pelreno.app.standardtemplate.model.TextAnimationModel;
import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.Utils;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXEditManager;
import com.quaveren.sxedit.SXEffect;
import com.quaveren.sxedit.SXGenericEffect;
import com.quaveren.sxedit.SXMediaTrack;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.SXResource;
import com.quaveren.sxedit.SXStickerTrack;
import com.quaveren.sxedit.SXTemplateTrack;
import com.quaveren.sxedit.SXTextTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.quaveren.sxedit.types.SXEffectTimeExtendType;
import com.quaveren.sxedit.types.SXEffectTimeFollowType;
import com.quaveren.sxedit.types.SXGenericEffectType;
import com.quaveren.sxedit.types.SXResourceType;
import com.quaveren.sxedit.types.SXTextAlignmentType;
import com.quaveren.sxedit.types.SXTextDirectionType;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed groups, the linked template models and the model-id-to-track table from the
 * last render; every group receives this instance as its owner when constructed.
 */
public class ClipTemplateModel {
    /**
     * Log tag for the main-composite and template errors in setTemplateData and setRenderData.
     */
    private String TAG = "ClipTemplateModel";

    /**
     * Groups in document order; this order, and each group's asset order inside it, fixes the
     * positions used by getLocalRecoverJson, recoverFromLocal and multiReplace.
     */
    public List <ClipGroupModel> groups;

    /**
     * Linked templates keyed by string; each value carries a modelId, the template model and
     * linkTrack, whose first track stands for the whole link in replace JSON, resource id and
     * drawMatrix. Lookups by model id go through findModel, which scans values rather than using
     * the key.
     */
    protected Map <String, TemplateTrackLink> templateModelMap = new HashMap <>();
    /**
     * Deserialized by Gson from edit_json; setTemplateData and setRenderData read its main
     * composite, and setRenderData rewrites replace-asset file fields inside it to local paths.
     */
    public EditEntity editEntity;
    /**
     * optInt gives 0 when width is missing, and the same holds for height and fps.
     */
    public int width;

    public int height;

    public int fps;

    /**
     * optDouble gives NaN when scale is absent, unlike the integer fields above, which fall back
     * to 0.
     */
    public double scale;
    /**
     * Maps a track's model_id to the engine track built for it; cleared at the start of each
     * setRenderData and filled by applyTrackBaseOptions, so a later track with the same model_id
     * replaces the earlier entry.
     */
    private HashMap <Integer, SXTrack> modelIdToTracks = new HashMap <>();

    /**
     * getJSONObject throws JSONException when config_json or config is missing, so construction
     * fails instead of yielding a half-filled model; groups are built before editEntity is parsed.
     */
    public ClipTemplateModel(String json, ClipTrackModel.ClipAssetDelegate clipAssetDelegate, AssetDelegate delegate, TemplateModel.OnAssetUnselected onAssetUnselected) throws Exception {
        JSONObject rootJson = new JSONObject(json);
        JSONObject configobject = rootJson.getJSONObject("config_json");
        JSONObject config = configobject.getJSONObject("config");
        width = config.optInt("width");
        height = config.optInt("height");
        fps = config.optInt("fps");
        scale = config.optDouble("scale");
        JSONArray jsonArray = configobject.optJSONArray("groups");

        groups = new ArrayList <>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject groupObject = jsonArray.optJSONObject(i);
            // A missing bg_color becomes an empty string and a missing start becomes NaN under
            // optString and optDouble; the assets array is handed over as is, or as null when
            // absent.
            ClipGroupModel g = new ClipGroupModel(groupObject.optString("bg_color"), groupObject.optDouble("start"), groupObject.optJSONArray("assets"), this, clipAssetDelegate, delegate, onAssetUnselected);
            groups.add(g);
        }
        // getString throws when edit_json is absent; Gson maps the matching fields onto EditEntity
        // and ignores unknown keys.
        String editJson = rootJson.getString("edit_json");
        editEntity = OkHttpPool.GSON_INSTANCE.fromJson(editJson, EditEntity.class);
    }

    /**
     * Clears the selection flag on every track, drops each group's active layer and asks each
     * group to redraw, including groups that had nothing selected.
     */
    public void unselectAllAsset() {
        for (ClipGroupModel g : groups) {
            for (ClipTrackModel a : g.getAssets()) {
                a.ifSelected = false;
            }
            g.activeLayer = null;
            g.notifyRedraw();
        }
    }

    /**
     * Restores tracks by position: the entry at index n goes to the n-th track counted across
     * groups in order, which is the order getLocalRecoverJson writes. Any exception, such as an
     * array shorter than the track count, stops the loop and is only printed. Tracks already
     * restored stay restored, and the drawMatrix sync below is skipped.
     */
    public void recoverFromLocal(String json) {

        try {
            JSONArray array = new JSONArray(json);
            int index = 0;
            for (ClipGroupModel g :
                    groups) {
                for (ClipTrackModel t : g.assets) {
                    t.recoverFromLocalJson(array.get(index).toString());
                    index++;
                }
            }

            // Linked template tracks share one placement: every track after index 0 takes the
            // drawMatrix of the first, so starting at 1 avoids assigning the first to itself.
            // Example: a link with three tracks sets tracks 1 and 2 from track 0, and a link with
            // one track is left as is.
            for (String key : templateModelMap.keySet()) {
                for (int i = 1; i < templateModelMap.get(key).linkTrack.size(); i++) {
                    templateModelMap.get(key).linkTrack.get(i).drawMatrix = templateModelMap.get(key).linkTrack.get(0).drawMatrix;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry per track in group-then-asset order; recoverFromLocal relies on this order
     * and count matching the layout at restore time.
     */
    public String getLocalRecoverJson() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (ClipGroupModel g :
                groups) {
            for (ClipTrackModel t : g.assets) {
                jsonArray.put(t.getLocalRecoverJson());
            }
        }
        return jsonArray.toString();
    }

    /**
     * Returns false at the first enabled track; with no groups or no tracks it returns true.
     */
    public boolean ifAllTrackHide() {
        for (ClipGroupModel g :
                groups) {
            for (ClipTrackModel c : g.getAssets()) {
                if (c.isEnable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * 返回一个json，{"replace":[],"resource":[]}来表示可替换
     * 1，内部assets
     * 2，模板：
     * */
    public JSONObject getServerReplaceJson() throws Exception {
        //获取媒体素材类型,用户默认文件夹
        String defaultImageTreeId = ImageTree.getUserDefaultImageTree();
        // Without the user's default image folder id no media entry can be built, so the method
        // returns null instead of a JSON object, and callers must handle that.
        if (TextUtils.isEmpty(defaultImageTreeId)) {
            Log.e(this.getClass().getSimpleName(), "默认文件夹未找到");
            return null;
        }
        JSONArray replaceArray = new JSONArray();
        JSONArray resourceArray = new JSONArray();

        for (ClipGroupModel g :
                groups) {
            for (ClipTrackModel t : g.assets) {
                // Template tracks are left out here and are added once per link from
                // templateModelMap below.
                if (t instanceof TemplateTrackModel) {
                    //本地占位模板跳过
                    continue;
                }
                // A text sticker appends its own resource entries to resourceArray and returns
                // only its replace entry.
                if (t instanceof TextStickerTrackModel) {
                    replaceArray.put(((TextStickerTrackModel) t).getServerReplaceJsonSelf(resourceArray));
                } else {
                    // Other tracks return a list whose first object is the replace entry and whose
                    // further objects are resources; a null list adds nothing. Example: three
                    // objects give one replace entry and two resources.
                    List <JSONObject> jsonObjects = t.getServerReplaceJson(defaultImageTreeId);
                    if (jsonObjects != null) {
                        for (int i = 0; i < jsonObjects.size(); i++) {
                            if (i == 0) {
                                replaceArray.put(jsonObjects.get(i));
                            } else {
                                resourceArray.put(jsonObjects.get(i));
                            }

                        }
                    }
                }
            }
        }

        // Each link contributes once, through its first track. Index 0 of that track's list is the
        // replace entry and index 1 its resource, and the link's model builds the replace_json
        // string from the template detail found by that track's resourceId, with resourceArray
        // passed in.
        for (String key : templateModelMap.keySet()) {
            //贴纸模板不用处理，处理固定模板
            List <JSONObject> jsonObjects = templateModelMap.get(key).linkTrack.get(0).getServerReplaceJson(defaultImageTreeId);
            JSONObject object = jsonObjects.get(0);
            resourceArray.put(jsonObjects.get(1));
            TemplateDetail detail = TemplateDetail.getTemplateDetailByAssetId(templateModelMap.get(key).linkTrack.get(0).resourceId);
            object.put("replace_json", templateModelMap.get(key).model.getServerReplaceJsonForClipTemplate(resourceArray, defaultImageTreeId, detail).toString());
            replaceArray.put(object);
        }
        JSONObject returnObject = new JSONObject();
        returnObject.put("replace", replaceArray);
        returnObject.put("resource", resourceArray);
        return returnObject;
    }

    /*
     * 多图替换
     * */
    public void multiReplace(List <String> urlList) {
        // j walks the groups and a is the next unused URL index; each group's replaceMulti starts
        // at a and returns the index after what it used. Example: with three URLs, group 0 takes
        // two and returns 2, group 1 takes one and returns 3, and the loop stops because a equals
        // the list size. Extra groups or URLs are left untouched.
        int j = 0;
        int a = 0;
        while (true) {
            if (j < groups.size() && a < urlList.size()) {
                a = groups.get(j).replaceMulti(urlList, a);
                j++;
            } else {
                break;
            }
        }
    }

    /**
     * Copies template text and media values from editEntity's main composite into the UI models of
     * sticker and template tracks, matched by model_id. When there is no main composite it only
     * logs and returns.
     */
    public void setTemplateData() throws Exception {
        EditEntity edit = editEntity;
        Composite main = edit.getMainComp(edit.config.mainComp);
        if (main == null) {
            Log.e(TAG, "Can not find main Comp, invalid render task data");
            return;
        }

        // This local list shadows the groups field; it holds the data groups of the composite, not
        // ClipGroupModels.
        List <Group> groups = main.groups;
        for (Group group : groups) {
            // A disabled group is skipped; later groups are still processed.
            if (!group.enable) continue;
            for (Track track : group.tracks) {

                int type = track.base.track_type;
                // Only sticker and template tracks that carry template_assets and have a track
                // model with the same model_id are updated; all others are skipped.
                if (type == ClipTrackType.TRACK_STICKER.getValue() || type == ClipTrackType.TRACK_TPL.getValue()) {
                    if (track.template == null || track.template.template_assets == null || track.template.template_assets.size() <= 0) {
                        continue;
                    }
                    ClipTrackModel m = findTrackByModelId(track.base.model_id);
                    if (m == null) {
                        continue;
                    }
                    // The sticker's template assets and template_assets are paired by index, so
                    // template_assets needs at least as many entries as the group has assets, or
                    // get(i) throws. For stickers only type 3 entries are applied, and only to
                    // TextAnimationModel UIs.
                    if (m instanceof TextStickerTrackModel) {
                        GroupModel g = ((TextStickerTrackModel) m).getTemplateGroupModel();
                        if (g.getAssets() == null || g.getAssets().size() <= 0) {
                            continue;
                        }
                        for (int i = 0; i < g.getAssets().size(); i++) {
                            Template.ReplaceAsset replaceAsset = track.template.template_assets.get(i);
                            if (replaceAsset.type == 3) {
                                //类型 3
                                AssetModel asset = g.getAssets().get(i);
                                if (asset.ui instanceof TextAnimationModel) {
                                    TextAnimationModel textAnimationModel = (TextAnimationModel) asset.ui;
                                    // A font is downloaded only when one is named; the model keeps
                                    // both the local file path and the remote URL with its name.
                                    // Color.parseColor throws IllegalArgumentException when fill
                                    // or stroke is not a valid colour string.
                                    if (!TextUtils.isEmpty(replaceAsset.attr.font_file)) {
                                        ResourceInfo resourceInfo = ResourceInfo.downloadResource(replaceAsset.attr.font_file, false);
                                        textAnimationModel.setFontFilePath(resourceInfo.localPath, false);
                                        textAnimationModel.setFontURL(resourceInfo.url, replaceAsset.attr.font_file, resourceInfo.name);
                                    }
                                    textAnimationModel.setText(replaceAsset.attr.text, false);
                                    textAnimationModel.setTextColor(Color.parseColor(replaceAsset.attr.fill));
                                    textAnimationModel.setStrokeColor(Color.parseColor(replaceAsset.attr.stroke));
                                    textAnimationModel.setStrokeWidth(replaceAsset.attr.stroke_width);
                                    textAnimationModel.setTextSize(replaceAsset.attr.size);
                                }
                            }

                        }
                    } else if (m instanceof TemplateTrackModel) {
                        // The template link is found by the same model_id; its model's assets are
                        // paired by index with template_assets under the same length rule as for
                        // stickers.
                        TemplateTrackLink templateTrackLink = findModel(track.base.model_id);
                        if (templateTrackLink != null && templateTrackLink.model != null && templateTrackLink.model.mAssets != null && templateTrackLink.model.mAssets.size() > 0) {
                            for (int i = 0; i < templateTrackLink.model.mAssets.size(); i++) {

                                AssetUi ui = templateTrackLink.model.mAssets.get(i).ui;

                                Template.ReplaceAsset replaceAsset = track.template.template_assets.get(i);
                                if (replaceAsset.type == 3) {
                                    //类型 3
                                    if (ui instanceof TextAnimationModel) {
                                        TextAnimationModel textAnimationModel = (TextAnimationModel) ui;
                                        if (!TextUtils.isEmpty(replaceAsset.attr.font_file)) {
                                            ResourceInfo resourceInfo = ResourceInfo.downloadResource(replaceAsset.attr.font_file, false);
                                            textAnimationModel.setFontFilePath(resourceInfo.localPath, false);
                                            textAnimationModel.setFontURL(resourceInfo.url, replaceAsset.attr.font_file, resourceInfo.name);
                                        }
                                        textAnimationModel.setText(replaceAsset.attr.text, false);
                                        textAnimationModel.setTextColor(Color.parseColor(replaceAsset.attr.fill));
                                        textAnimationModel.setStrokeColor(Color.parseColor(replaceAsset.attr.stroke));
                                        textAnimationModel.setStrokeWidth(replaceAsset.attr.stroke_width);
                                        textAnimationModel.setTextSize(replaceAsset.attr.size);
                                    }

                                } else if (replaceAsset.type == 1) {
                                    // main 图片 视频
                                    if (ui instanceof MediaUiModel2) {
                                        MediaUiModel2 mediaUiModel2 = (MediaUiModel2) ui;
                                        // The main file id goes through changeResourceId before
                                        // download, and the kind of the local file is judged by
                                        // the MIME type of its extension.
                                        if (!TextUtils.isEmpty(replaceAsset.main_file)) {

                                            ResourceInfo resourceInfo = ResourceInfo.downloadResource(Utils.changeResourceId(replaceAsset.main_file), false);
                                            String fileName = resourceInfo.localPath;
                                            if (!TextUtils.isEmpty(fileName)) {
                                                //判断类型
                                                String fileExtension = "";
                                                // The extension is the text after the last dot.
                                                // Example: a local path ending in clip.mp4 gives
                                                // mp4, which maps to video/mp4, so recoverVideo
                                                // runs; a path with no dot gives an empty extension.
                                                int lastDotIndex = fileName.lastIndexOf(".");
                                                if (lastDotIndex >= 0) {
                                                    fileExtension = fileName.substring(lastDotIndex + 1);
                                                }
                                                String mType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                                                if (MimeType.isImage(mType)) {
                                                    mediaUiModel2.recoverImage(fileName);
                                                } else if (MimeType.isVideo(mType)) {
                                                    // A volume of 0 makes the restored video muted;
                                                    // clip_start is passed through unchanged.
                                                    boolean isMute = (replaceAsset.attr.volume == 0) ? true : false;
                                                    mediaUiModel2.recoverVideo(fileName, isMute, replaceAsset.attr.clip_start);
                                                }
                                            }

                                        }
                                        // The transform is applied whenever attr has one, even
                                        // when no main file was given.
                                        if (replaceAsset.attr != null && replaceAsset.attr.transform != null) {
                                            mediaUiModel2.setTransform(replaceAsset.attr.transform);
                                        }


                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //设置渲染数据
    public void setRenderData(SXEditManager editManager, boolean ifInner, boolean ifWaterMark) throws Exception {
        if (editEntity == null) {
            Log.e(TAG, "Template invalid");
        }

        // Builds one engine group per enabled data group of the main composite and creates a track
        // for each supported track type. It then applies replacements and sets the duration, and
        // when ifWaterMark is set it adds a watermark group last.
        EditEntity edit = editEntity;
        Composite main = edit.getMainComp(edit.config.mainComp);
        if (main == null) {
            Log.e(TAG, "Can not find main Comp, invalid render task data");
            return;
        }

        List <Group> groups = main.groups;

        // Clearing first keeps tracks from an earlier call out of the id copy-back further down.
        modelIdToTracks.clear();
        for (Group group : groups) {
            // A disabled group is skipped; later groups, replacement and duration still apply.
            if (!group.enable) continue;

            // Each enabled data group gets its own engine group, and its tracks are added in list
            // order.
            SXTrackGroup trackGroup = editManager.addNewGroup();

            for (Track track : group.tracks) {
                // draw_time_range, when present, wins over time_range; applyTrackBaseOptions makes
                // the same choice, so the start passed to addTrack agrees with the start set on
                // the track.
                TrackBase.TimeRangeBean timeRange = track.base.draw_time_range != null ? track.base.draw_time_range : track.base.time_range;
                SXTrack sxtrack = null;
                int type = track.base.track_type;
                if (type == ClipTrackType.TRACK_MEDIA.getValue()) {
                    // Media tracks with no resource are skipped; their id goes through
                    // changeResourceId before download, unlike sticker, text and audio resources.
                    if (TextUtils.isEmpty(track.base.resource)) continue;
                    ResourceInfo resourceInfo = ResourceInfo.downloadResource(Utils.changeResourceId(track.base.resource), false);
                    String filePath = resourceInfo.localPath;

                    sxtrack = editManager.createMediaTrack(filePath);
                    // A track the engine cannot create is skipped before applyTrackBaseOptions, so
                    // it never enters modelIdToTracks and its model keeps its old track_id and
                    // comp_id.
                    if (sxtrack == null) {
                        continue;
                    }
                    applyTrackBaseOptions(sxtrack, track);
                    applyEffects(sxtrack, track.effects);
                    trackGroup.addTrack(sxtrack, timeRange.start);
                } else if (type == ClipTrackType.TRACK_STICKER.getValue()) {
                    ResourceInfo resourceInfo = ResourceInfo.downloadResource(track.base.resource, true);
                    String filePath = resourceInfo.localPath;
                    // Without config the sticker is made from the file path; with config it goes
                    // through an SXResource so the interpolation flag can be set.
                    if (track.base.config == null) {
                        sxtrack = editManager.createStickerTrack(filePath, timeRange.duration);
                    } else {
                        SXResource sxResource = new SXResource(SXResourceType.Sticker, filePath);
                        sxResource.setInterpolatorEnable(track.base.config.interpolate_enable);
                        sxtrack = editManager.createStickerTrack(sxResource, timeRange.duration);
                    }
                    if (sxtrack == null) {
                        continue;
                    }
                    applyTrackBaseOptions(sxtrack, track);
                    applyEffects(sxtrack, track.effects);

                    if (track.template != null) {
                        List <Template.ReplaceAsset> replaceAssets = track.template.template_assets;
                        if (replaceAssets != null && replaceAssets.size() > 0) {
                            //是否自带替换场景
                            for (Template.ReplaceAsset replaceAsset : replaceAssets
                            ) {
                                // Replace assets are rewritten in place: type 1 entries swap
                                // main_file for the downloaded local path and other entries swap
                                // attr.font_file, so editEntity holds local paths after this call.
                                if (replaceAsset.type == 1) {
                                    if (replaceAsset.main_file != null && replaceAsset.main_file.length() > 0) {
                                        ResourceInfo resourceInfo1 = ResourceInfo.downloadResource(replaceAsset.main_file, false);
                                        replaceAsset.main_file = resourceInfo1.localPath;
                                    }

                                } else {
                                    if (!TextUtils.isEmpty(replaceAsset.attr.font_file)) {
                                        ResourceInfo resourceInfo1 = ResourceInfo.downloadResource(replaceAsset.attr.font_file, false);
                                        replaceAsset.attr.font_file = resourceInfo1.localPath;
                                    }

                                }
                            }
                            // The rewritten list is serialized with Gson and handed to the sticker
                            // track as its replace JSON.
                            String replaceJson = OkHttpPool.GSON_INSTANCE.toJson(replaceAssets);
                            ((SXStickerTrack) sxtrack).setReplaceJson(replaceJson);

                        }
                    }
                    trackGroup.addTrack(sxtrack, timeRange.start);
                } else if (type == ClipTrackType.TRACK_TEXT.getValue()) {

                    // Text tracks are created from a duration alone, with content, font and style
                    // set afterwards; when the font download yields no local path, the system CJK
                    // font file is used.
                    sxtrack = editManager.createTextTrack(timeRange.duration);
                    if (sxtrack == null) {
                        continue;
                    }
                    EditText text = track.edit_text;
                    ResourceInfo resourceInfo = ResourceInfo.downloadResource(text.font, false);

                    if (!TextUtils.isEmpty(resourceInfo.localPath)) {
                        ((SXTextTrack) sxtrack).setFontFile(resourceInfo.localPath);
                    } else {
                        ((SXTextTrack) sxtrack).setFontFile("/system/fonts/NotoSansCJK-Regular.ttc");
                    }
                    ((SXTextTrack) sxtrack).setContent(text.text);
                    ((SXTextTrack) sxtrack).setFontSize(text.size);
                    ((SXTextTrack) sxtrack).setFillColor(text.fill_color);
                    ((SXTextTrack) sxtrack).setStrokeWidth(text.stroke_width);
                    ((SXTextTrack) sxtrack).setStrokeColor(text.stroke_color);
                    ((SXTextTrack) sxtrack).setAlignment(intToSXTextAlignmentType(text.alignment));
                    ((SXTextTrack) sxtrack).setDirection(intToSXTextDirectionType(text.text_direction));
                    ((SXTextTrack) sxtrack).setLineHeight(text.line_height);
                    ((SXTextTrack) sxtrack).setCharacterSpace(text.word_space);

                    // As in every branch, applyTrackBaseOptions runs before addTrack; it sets
                    // timing and registers the model_id used for the id copy-back.
                    applyTrackBaseOptions(sxtrack, track);
                    applyEffects(sxtrack, track.effects);

                    trackGroup.addTrack(sxtrack, timeRange.start);
                } else if (type == ClipTrackType.TRACK_ADJUSTMENT.getValue()) {
                    // Adjustment tracks carry no resource; only timing, transform and effects are
                    // applied.
                    sxtrack = editManager.createAdjustmentTrack(timeRange.duration);
                    if (sxtrack == null) {
                        continue;
                    }
                    applyTrackBaseOptions(sxtrack, track);
                    applyEffects(sxtrack, track.effects);
                    trackGroup.addTrack(sxtrack, timeRange.start);
                } else if (type == ClipTrackType.TRACK_TPL.getValue()) {
                    String templateResourceId = track.base.resource;
                    // The template resource id goes through changeResourceId only when ifInner is
                    // set.
                    if (ifInner) {
                        templateResourceId = Utils.changeResourceId(templateResourceId);
                    }
                    ResourceInfo resourceInfo = ResourceInfo.downloadResource(templateResourceId, true);
                    String filePath = resourceInfo.localPath;
                    SXResource sxResource = new SXResource(SXResourceType.Template, filePath);

                    sxtrack = editManager.createTemplateTrack(sxResource, true);
                    if (sxtrack == null) {
                        continue;
                    }
                    if (track.template != null) {
                        List <Template.ReplaceAsset> replaceAssets = track.template.template_assets;
                        if (replaceAssets != null && replaceAssets.size() > 0) {
                            //是否自带替换场景
                            for (Template.ReplaceAsset replaceAsset : replaceAssets
                            ) {
                                // Same in-place rewrite as for stickers: main files and fonts
                                // become local paths before the list is serialized.
                                if (replaceAsset.type == 1) {
                                    if (replaceAsset.main_file != null && replaceAsset.main_file.length() > 0) {
                                        ResourceInfo resourceInfo1 = ResourceInfo.downloadResource(replaceAsset.main_file, false);
                                        replaceAsset.main_file = resourceInfo1.localPath;
                                    }

                                } else {
                                    if (!TextUtils.isEmpty(replaceAsset.attr.font_file)) {
                                        ResourceInfo resourceInfo1 = ResourceInfo.downloadResource(replaceAsset.attr.font_file, false);
                                        replaceAsset.attr.font_file = resourceInfo1.localPath;
                                    }

                                }
                            }
                            String replaceJson = OkHttpPool.GSON_INSTANCE.toJson(replaceAssets);
                            ((SXTemplateTrack) sxtrack).setReplaceJson(replaceJson);

                        }
                        // Editable properties are serialized separately and set as property JSON,
                        // even when template_assets is empty.
                        if (track.template.editable_properties != null && track.template.editable_properties.size() > 0) {
                            String replaceJson = OkHttpPool.GSON_INSTANCE.toJson(track.template.editable_properties);
                            ((SXTemplateTrack) sxtrack).setPropertyJson(replaceJson);
                        }

                    }
                    // Base options, including the model-id registration that fills track_id
                    // and comp_id later, are applied whether or not the template track carries a
                    // template block.
                    applyTrackBaseOptions(sxtrack, track);
                    applyEffects(sxtrack, track.effects);
                    trackGroup.addTrack(sxtrack, timeRange.start);
                }
                // Audio tracks whose audio block is disabled are not created; track.audio must be
                // present for this type.
                if (type == ClipTrackType.TRACK_AUDIO.getValue()) {
                    if (!track.audio.enable) {
                        continue;
                    }
                    ResourceInfo resourceInfo = ResourceInfo.downloadResource(track.base.resource, false);
                    String filePath = resourceInfo.localPath;

                    sxtrack = editManager.createAudioTrack(filePath, timeRange.duration);
                    if (sxtrack == null) {
                        continue;
                    }
                    applyTrackBaseOptions(sxtrack, track);
                    applyEffects(sxtrack, track.effects);
                    trackGroup.addTrack(sxtrack, timeRange.start);
                }
            }
        }

        // Every track model whose model_id was registered above gets the engine's track id and
        // composite id. Template track models get them as well, even though their replace entries
        // come from templateModelMap.
        JSONArray replaceArray = new JSONArray();
        JSONArray resourceArray = new JSONArray();
        for (ClipGroupModel g :
                this.groups) {
            for (ClipTrackModel t : g.assets) {
                SXTrack track = modelIdToTracks.get(t.model_id);
                if (track != null) {
                    t.track_id = track.getTrackId();
                    t.comp_id = track.getCompID();
                }
                if (t instanceof TemplateTrackModel) {
                    continue;
                }
                // The replace entry sits at index 0 and a resource at index 1, and when three
                // objects come back a second resource sits at index 2.
                List <JSONObject> jsonObjects = t.getReplaceJson();
                replaceArray.put(jsonObjects.get(0));
                resourceArray.put(jsonObjects.get(1));
                if (jsonObjects.size() == 3) {
                    resourceArray.put(jsonObjects.get(2));
                }
            }
        }

        // Each link adds one replace entry built from its first track, with replace_json produced
        // by the link's model against the app's external cache folder.
        for (String key : templateModelMap.keySet()) {
            String localFileFold = App.getInstance().getExternalCacheDir().getPath();
            JSONArray jsonArray = new JSONArray(templateModelMap.get(key).model.getReplaceableJson(localFileFold, false));

            List <JSONObject> replaceJsons = templateModelMap.get(key).linkTrack.get(0).getReplaceJson();
            JSONObject object = replaceJsons.get(0);
            object.put("replace_json", jsonArray.toString());
            replaceArray.put(object);
        }
        JSONObject replaceObject = new JSONObject();
        replaceObject.put("replace", replaceArray);
        replaceObject.put("resource", resourceArray);

        // Replacement runs only after every track exists and the ids have been copied onto the
        // models that produced these entries.
        editManager.replaceWithJson(replaceObject.toString());
        // The project length comes from the engine's maximum content time, not from any value in
        // the template config.
        editManager.setDuration(editManager.getContentMaxTime(true));

        // The watermark goes into its own group, created after all content groups.
        if (ifWaterMark) {
            SXTrackGroup watermarkGroup = editManager.addNewGroup();
            App.getInstance().copyWaterMark();

            // The image is read from resource/WaterMark/watermark.png under the app's external
            // files folder, after copyWaterMark has run.
            SXMediaTrack watermarkTrack = editManager.createMediaTrack(App.getInstance().getExternalFilesDir("resource").getPath() + "/WaterMark/watermark.png");
            watermarkTrack.setPosition(new float[]{0, 0});
            watermarkTrack.setScale(1, 1);
            // Its duration is read after setDuration, so it spans the whole project; it is then
            // fitted to the composite and added at time 0.
            watermarkTrack.setDuration(editManager.getDuration());
            watermarkTrack.fitToComposite(true, 0);
            watermarkGroup.addTrack(watermarkTrack, 0);
        }

    }

    /**
     * Applies timing, speed or audio settings, and the transform, crop and loop flag from the
     * track data to an engine track; always returns true.
     */
    private boolean applyTrackBaseOptions(SXTrack sxTrack, Track track) {
        TrackBase.EditTransformBean editTransform = track.base.edit_transform;
        TrackBase.TimeRangeBean otime = track.base.draw_time_range != null ? track.base.draw_time_range : track.base.time_range;
        // Registration happens before any type check, so audio tracks are recorded too.
        modelIdToTracks.put(track.base.model_id, sxTrack);

        sxTrack.setStartTime(otime.start);
        sxTrack.setOffsetTime(otime.offset);
        sxTrack.setDuration(otime.duration);

        // type 0: media track
        if (sxTrack.getType() == ClipTrackType.TRACK_MEDIA.getValue()) {
            ((SXMediaTrack) sxTrack).setSpeed(otime.speed);
        }
        // type 3: audio track
        if (sxTrack.getType() == ClipTrackType.TRACK_AUDIO.getValue()) {
            // Audio tracks take fades, speed and volume from the audio block and return before the
            // transform code, which needs a render track.
            SXAudioTrack audioTrack = (SXAudioTrack) sxTrack;
            Audio audio = track.audio;
            audioTrack.setFadeInDuration(audio.fade_in);
            audioTrack.setFadeOutDuration(audio.fade_out);
            audioTrack.setSpeed(audio.speed);
            audioTrack.setVolume(audio.volume);
            return true;
        }
        // Every non-audio track is treated as a render track; edit_transform must hold a position
        // list and at least two scale values.
        SXRenderTrack renderTrack = (SXRenderTrack) sxTrack;
        renderTrack.setPosition(Utils.floatListToArray(editTransform.position));
        renderTrack.setScale(editTransform.scale.get(0).floatValue(), editTransform.scale.get(1).floatValue());
        renderTrack.setRotation(editTransform.rotate);
        renderTrack.setOpacity(editTransform.opacity);
        renderTrack.setHorizontalFlip(editTransform.horizontal);
        renderTrack.setVerticalFlip(editTransform.vertical);

        // type 4: template track
        int trackType = sxTrack.getType();
        // Only media and template tracks get crop and loop settings; crop needs exactly six
        // values, uses the transform's width and height, and is applied to media tracks only.
        if (trackType == ClipTrackType.TRACK_MEDIA.getValue() || trackType == ClipTrackType.TRACK_TPL.getValue()) {
            if (trackType == ClipTrackType.TRACK_MEDIA.getValue() && editTransform.crop_transform != null && editTransform.crop_transform.size() == 6) {
                ((SXMediaTrack) sxTrack).setCropData(editTransform.width, editTransform.height, Utils.floatListToArray(editTransform.crop_transform));
            }

            if (track.base.config != null) {
                renderTrack.setLoop(track.base.config.is_loop);
            }

            if (track.audio != null) {
                if (trackType == ClipTrackType.TRACK_MEDIA.getValue()) {
                    ((SXMediaTrack) sxTrack).getAudio();
                } else {
                    ((SXTemplateTrack) sxTrack).getAudio();
                }
                Audio audio = track.audio;
            }

        }
        return true;
    }

    /**
     * Copies cycle length, start, duration, speed and the mapped follow and extend types onto an
     * engine effect; always returns true.
     */
    private boolean applyEffectBaseOptions(SXEffect sxEffect, Effect effect) {
        sxEffect.setDurationOfOneCycle(effect.one_cycle);
        sxEffect.setStartTime(effect.start_time);
        sxEffect.setDuration(effect.duration);
        sxEffect.setSpeed(effect.speed);
        sxEffect.setEffectFollowType(intToSXEffectTimeFollowType(effect.follow_type));
        sxEffect.setEffectExtendType(intToSXEffectTimeExtendType(effect.extend_type));
        return true;
    }

    /**
     * 1 and any unlisted value, 0 included, map to FOLLOW_START; 2 maps to FOLLOW_END and 3 to
     * FOLLOW_WHOLE_PROCESS.
     */
    private SXEffectTimeFollowType intToSXEffectTimeFollowType(int followType) {
        switch (followType) {
            case 1:
            default:
                return SXEffectTimeFollowType.FOLLOW_START;
            case 2:
                return SXEffectTimeFollowType.FOLLOW_END;
            case 3:
                return SXEffectTimeFollowType.FOLLOW_WHOLE_PROCESS;
        }
    }

    /**
     * Values 1 to 3 map to Loop, Stretch and FreezeEnd; anything else, 0 included, gives
     * StretchAndLoop.
     */
    private SXEffectTimeExtendType intToSXEffectTimeExtendType(int extendType) {
        switch (extendType) {
            case 1:
                return SXEffectTimeExtendType.Loop;
            case 2:
                return SXEffectTimeExtendType.Stretch;
            case 3:
                return SXEffectTimeExtendType.FreezeEnd;
            default:
                return SXEffectTimeExtendType.StretchAndLoop;
        }
    }

    /**
     * 1 is right-aligned, 2 centered, and every other value left-aligned.
     */
    private SXTextAlignmentType intToSXTextAlignmentType(int alignment) {
        switch (alignment) {
            case 1:
                return SXTextAlignmentType.RIGHT;
            case 2:
                return SXTextAlignmentType.CENTER;
            default:
                return SXTextAlignmentType.LEFT;
        }
    }

    /**
     * Only 1 selects vertical text; every other value is horizontal.
     */
    private SXTextDirectionType intToSXTextDirectionType(int direction) {
        switch (direction) {
            case 1:
                return SXTextDirectionType.VERTICAL;
            default:
                return SXTextDirectionType.HORIZONTAL;
        }
    }

    /**
     * Downloads each usable effect's file and attaches it to the track by kind, giving layered
     * effects consecutive slot indexes in list order; always returns true.
     */
    private boolean applyEffects(SXTrack sxTrack, List <Effect> effects) throws Exception {
        // shared index, advanced by animation, filter, video effect and track animation
        int effectIndex = 0;
        for (Effect e : effects) {
            int type = e.effect_type;
            // An effect is applied only when enabled and its resource is not null; an empty
            // resource is accepted only for generic effects, which set colour adjustment values
            // instead of loading a file.
            if (e.resource != null && (e.effect_type == ClipEditEffectType.EFFECT_GENERIC_EFFECT.getValue() || !e.resource.equals("")) && e.enable) {
                ResourceInfo resourceInfo = ResourceInfo.downloadResource(e.resource, true);
                String filePath = resourceInfo.localPath;
                // Transitions take no slot index and do not advance effectIndex. Example:
                // animation, transition, filter in that order gives the animation slot 0 and the
                // filter slot 1.
                if (type == ClipEditEffectType.EFFECT_TRANSITION.getValue()) {
                    ((SXRenderTrack) sxTrack).setTransition(filePath, e.duration);
                } else if (type == ClipEditEffectType.EFFECT_ANIMATION.getValue()) {
                    applyEffectBaseOptions(((SXRenderTrack) sxTrack).addAnimation(filePath, e.duration, effectIndex), e);
                    effectIndex++;
                } else if (type == ClipEditEffectType.EFFECT_FILTER.getValue()) {
                    applyEffectBaseOptions(((SXRenderTrack) sxTrack).addFilter(filePath, e.duration, effectIndex), e);
                    effectIndex++;
                } else if (type == ClipEditEffectType.EFFECT_VIDEO_EFFECT.getValue()) {
                    applyEffectBaseOptions(((SXRenderTrack) sxTrack).addVideoEffect(filePath, e.duration, effectIndex), e);
                    effectIndex++;
                } else if (type == ClipEditEffectType.EFFECT_TRACK_ANIMATION.getValue()) {
                    applyEffectBaseOptions(((SXRenderTrack) sxTrack).addTrackAnimation(filePath, e.duration, effectIndex), e);
                    effectIndex++;
                } else if (type == ClipEditEffectType.EFFECT_GENERIC_EFFECT.getValue()) {
                    // A generic effect without colour adjustment data adds nothing; with it, the
                    // effect takes the current effectIndex without advancing it, and the twelve
                    // values are set as named attributes.
                    if (e.colorAdjustment != null) {
                        SXGenericEffect adjustment = ((SXRenderTrack) sxTrack).addGenericEffect(SXGenericEffectType.COLOR_ADJUSTMENT, e.duration, effectIndex);
                        applyEffectBaseOptions(adjustment, e);
                        Effect.EffectColorAdjustment ca = e.colorAdjustment;
                        adjustment.setAttribute("saturation", ca.saturation);
                        adjustment.setAttribute("highlight", ca.highlight);
                        adjustment.setAttribute("hue", ca.hue);
                        adjustment.setAttribute("exposure", ca.exposure);
                        adjustment.setAttribute("brightness", ca.brightness);
                        adjustment.setAttribute("contrast", ca.contrast);
                        adjustment.setAttribute("shadow", ca.shadow);
                        adjustment.setAttribute("sharpen", ca.sharpen);
                        adjustment.setAttribute("top_left", ca.topLeft);
                        adjustment.setAttribute("top_right", ca.topRight);
                        adjustment.setAttribute("bottom_left", ca.bottomLeft);
                        adjustment.setAttribute("bottom_right", ca.bottomRight);
                    }
                } else if (sxTrack.getType() == ClipTrackType.TRACK_TEXT.getValue()) {
                    // type 2: text track
                    SXTextTrack textTrack = (SXTextTrack) sxTrack;
                    // Reached only for kinds not matched above, and only on text tracks: bubble
                    // and style are set from the downloaded file, and a text animation takes the
                    // current effectIndex without advancing it.
                    if (type == ClipEditEffectType.EFFECT_TEXT_BUBBLE.getValue()) {
                        textTrack.setBubble(filePath);
                    } else if (type == ClipEditEffectType.EFFECT_TEXT_STYLE.getValue()) {
                        textTrack.setTextStyle(filePath);
                    } else if (type == ClipEditEffectType.EFFECT_TEXT_ANIMATION.getValue()) {
                        applyEffectBaseOptions(textTrack.addTextAnimation(filePath, effectIndex), e);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Delegates to each group in order.
     */
    public void clearText() {
        for (ClipGroupModel g : groups) {
            g.clearText();
        }
    }

    /**
     * Sums the media counts that the groups report.
     */
    public int getMediaNumber() {
        int number = 0;
        for (ClipGroupModel g : groups) {
            number += g.getMediaNumber();
        }
        return number;
    }

    /**
     * Restores the clip from a server draft: ordinary tracks take their replace entry directly,
     * and linked templates are rebuilt from their asset drafts plus asset details fetched by id.
     */
    public void recoverFromServerDraft(ClipDraft serverDraft) throws Exception {
        final List <ClipDraft.Resource> resources = serverDraft.templateDraft.assets.resource;
        List <ClipDraft.Replace> templateReplace = new ArrayList <>();

        // Non-template replaces are restored at once with the draft's resource list, and each of
        // their model_ids must match a track model; template replaces are held back for the pass
        // below.
        for (ClipDraft.Replace replace : serverDraft.templateDraft.assets.replace) {
            ClipTrackModel clipTrackModel = findTrackByModelId(replace.model_id);
            if (clipTrackModel instanceof TemplateTrackModel) {
                templateReplace.add(replace);
            } else {
                clipTrackModel.recoverFromServerJson(replace, resources);
            }
        }
        // When there are no template replaces, the method ends here.
        if (templateReplace.size() <= 0) {
            return;
        }
        for (ClipDraft.Replace replace : templateReplace) {
            TemplateTrackLink templateTrackLink = findModel(replace.model_id);
            if (templateTrackLink != null) {
                // replace_json holds the template's asset drafts, whose main_file or
                // attr.font_file holds a link id that is swapped for the resource id found in the
                // draft's resource list. Drafts whose link id matches no resource keep it and add
                // nothing to the request.
                List <AssetDraft> asset_json = OkHttpPool.GSON_INSTANCE.fromJson(replace.replace_json, new TypeToken <List <AssetDraft>>() {}.getType());
                JSONArray array = new JSONArray();
                for (AssetDraft assetDraft : asset_json) {
                    if (!TextUtils.isEmpty(assetDraft.main_file)) {
                        ClipDraft.Resource res = ClipTrackModel.findResourceByLinkId(assetDraft.main_file, resources);
                        if (res == null) {
                            continue;
                        }
                        array.put(res.id);
                        assetDraft.main_file = res.id;
                    } else {
                        if (assetDraft.attr != null && !TextUtils.isEmpty(assetDraft.attr.font_file)) {
                            ClipDraft.Resource res = ClipTrackModel.findResourceByLinkId(assetDraft.attr.font_file, resources);
                            if (res == null) {
                                continue;
                            }
                            array.put(res.id);
                            assetDraft.attr.font_file = res.id;
                        }
                    }
                }
                List <VEAsset> assets = new ArrayList <>();

                // A batch-detail request carrying the ids and the user token is sent only when at
                // least one id was resolved; otherwise an empty asset list goes to
                // recoverFromNewDraft.
                if (array.length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ids", array);
                    jsonObject.put("token", App.getInstance().getToken());
                    ResourceDetailData detailData = ResourceDetailData.fromJson(OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/veasset/asset/batch-detail", jsonObject)));
                    if (detailData.data.list != null) {
                        assets = detailData.data.list;
                    }
                }

                // The shared template model is restored once, then every linked track restores
                // from the same replace entry with no resource list.
                templateTrackLink.model.recoverFromNewDraft(asset_json, assets);
                for (TemplateTrackModel t : templateTrackLink.linkTrack) {
                    t.recoverFromServerJson(replace, null);
                }
            }
        }
    }

    /**
     * Scans the link values linearly by modelId and returns null when none matches; HashMap
     * iteration order is unspecified, so with duplicate modelIds any one of them may be returned.
     */
    TemplateTrackLink findModel(int assetModelId) {
        for (String k : templateModelMap.keySet()) {
            if (templateModelMap.get(k).modelId == assetModelId) {
                return templateModelMap.get(k);
            }
        }
        return null;
    }

    /**
     * Returns the first track with this model_id in group-then-asset order, or null when none has
     * it.
     */
    public ClipTrackModel findTrackByModelId(int modelId) {
        for (ClipGroupModel g : groups) {
            for (ClipTrackModel c : g.assets) {
                if (c.model_id == modelId) {
                    return c;
                }
            }
        }
        return null;
    }
}
