/*
 * Locally stored draft persisted through LitePal, keeping a cover URL, template info as JSON text,
 * two template paths, replacement JSON, a video path, a product flag and the owning user.
 * createDraft builds one from a TemplateInfo, takes the user id from CacheHelper's cached
 * "user_id" and saves it before returning it. Drafts sort newest first by time and then by larger
 * id, so sorting a list puts the latest draft at its head.
 */
package com.pelreno.app.homepage.data;

import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.utils.CacheHelper;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class DraftData extends LitePalSupport implements Serializable,Comparable<DraftData> {
    /**
     * Row id filled in by LitePal when the draft is saved; compareTo also uses it to break ties.
     */
    private long id;
    private String coverUrl;
    private String draftId;
    private String templatePath;
    private String ratioTemplatePath;
    private String templateInfoJson;
    private String replaceJson;
    private String videoPath;
    private boolean isProduct;
    private String userId;
    /**
     * Sort key for compareTo; createDraft does not set it, so it stays 0 until setTime is called
     * and such a draft sorts after any draft with a later time.
     */
    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRatioTemplatePath() {
        return ratioTemplatePath;
    }

    public void setRatioTemplatePath(String ratioTemplatePath) {
        this.ratioTemplatePath = ratioTemplatePath;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getReplaceJson() {
        return replaceJson;
    }

    public void setReplaceJson(String replaceJson) {
        this.replaceJson = replaceJson;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDraftId() {
        return draftId;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public String getTemplateInfoJson() {
        return templateInfoJson;
    }

    public void setTemplateInfoJson(String templateInfoJson) {
        this.templateInfoJson = templateInfoJson;
    }

    public boolean isProduct() {
        return isProduct;
    }

    public void setProduct(boolean product) {
        isProduct = product;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public int compareTo(DraftData o) {
        if (this.time > o.time) {
            return -1;
        } else if (this.time < o.time) {
            return 1;
        } else {
            return Long.compare(o.id, this.id);
        }
    }

    public static DraftData createDraft(TemplateInfo templateInfoData, String id, String templatePath,String ratioTemplatePath) {
        DraftData draftData = new DraftData();
        draftData.setCoverUrl(templateInfoData.coverImage);
        // Stores the template info as JSON text from toJson, so this column holds a string and not
        // a nested object.
        draftData.setTemplateInfoJson(templateInfoData.toJson());
        draftData.setDraftId(id);
        // Reads the user id from the cache at creation time; if nothing is cached under "user_id",
        // the draft keeps whatever the cache returns.
        draftData.setUserId(CacheHelper.getInstance().getAsString("user_id"));
        draftData.setTemplatePath(templatePath);
        draftData.setRatioTemplatePath(ratioTemplatePath);
        // Persists before returning, so callers get a draft that already has its database id.
        draftData.save();
        return draftData;
    }


}
