/*
 * Keeps one local record per template, persisted with LitePal, linking its id, encryption_url,
 * resolution URL and music URL to the path of a downloaded music file. processMusic finds the
 * record for a Template by scanning all stored records, or creates and saves a new one. It
 * downloads the music when the record is new, its file is missing, or the template's music URL has
 * changed. The file is written as the template id plus ".mp3" in the app's music directory, and
 * the record is then updated with that path.
 */
package com.pelreno.app.homepage.data;

import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.utils.OkHttpPool;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

public class TemplateMusicInfo extends LitePalSupport implements Serializable {
    private long id;
    private String templateId;
    private String templateURL;
    private String musicURL;
    private String musicPath;
    private String ratioTemplateURL;

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    /**
     * Saves at once, so building one from a Template inserts a row; musicPath starts as null.
     */
    public TemplateMusicInfo(Template templateData) {
        this.templateId = templateData.data.template.id;
        this.musicURL = templateData.data.template.music_url;
        this.templateURL = templateData.data.template.encryption_url;
        this.ratioTemplateURL = templateData.data.template.getResolutionUrl();
        save();
    }
    /**
     * LitePal builds instances through this constructor when it loads rows.
     */
    public TemplateMusicInfo() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getMusicURL() {
        return musicURL;
    }

    public void setMusicURL(String musicURL) {
        this.musicURL = musicURL;
    }
    public String getTemplateURL() {
        return templateURL;
    }

    public void setTemplateURL(String templateURL) {
        this.templateURL = templateURL;
    }

    public String getRatioTemplateURL() {
        return ratioTemplateURL;
    }

    public void setRatioTemplateURL(String ratioTemplateURL) {
        this.ratioTemplateURL = ratioTemplateURL;
    }

    public static TemplateMusicInfo processMusic(Template templateData) throws IOException {
        boolean ifUpdate = false;
        TemplateMusicInfo templateMusicInfo = null;

        // Loads every stored record and matches on template id in memory; the first match wins.
        List<TemplateMusicInfo> templateMusicInfoList = LitePal.findAll(TemplateMusicInfo.class);
        if (templateMusicInfoList != null && templateMusicInfoList.size() > 0) {
            for (TemplateMusicInfo templateMusicInfo2 : templateMusicInfoList) {
                // Throws if the incoming template id is null.
                if (templateData.data.template.id.equals(templateMusicInfo2.getTemplateId())) {
                    templateMusicInfo = templateMusicInfo2;
                    break;
                }
            }
        }
        if (templateMusicInfo == null) {
            templateMusicInfo = new TemplateMusicInfo(templateData);
            ifUpdate = true;
        } else {
            // A stored path that is empty or points to a deleted file forces a fresh download,
            // even if the URL is unchanged.
            if (TextUtils.isEmpty(templateMusicInfo.getMusicPath()) ||
                    !new File(templateMusicInfo.getMusicPath()).exists()) {
                ifUpdate = true;
            } else {
                // A null incoming music URL keeps the stored one, while a different non-null URL
                // replaces it and triggers a download.
                if (templateData.data.template.music_url != null) {
                    if (!templateData.data.template.music_url.equals(templateMusicInfo.getMusicURL())) {
                        templateMusicInfo.setMusicURL(templateData.data.template.music_url);
                        ifUpdate = true;
                    }
                }

            }
        }
        // Nothing is downloaded when the music URL is empty; for example, a new record for a
        // template without music keeps a null musicPath.
        if (ifUpdate && !TextUtils.isEmpty(templateMusicInfo.getMusicURL())) {
            String fileName = templateMusicInfo.templateId + ".mp3";
            // The download runs before the path is recorded, so if it throws, the record keeps its
            // old path and the exception reaches the caller.
            OkHttpPool.download(OkHttpPool.urlChange(templateMusicInfo.getMusicURL()), App.getInstance().getMusicSavePath(), fileName);
            templateMusicInfo.setMusicPath(App.getInstance().getMusicSavePath() + "/" + fileName);
            // Writes the changed URL and path to the existing row with this record's id.
            templateMusicInfo.update(templateMusicInfo.getId());
        }
        return templateMusicInfo;
    }
}
