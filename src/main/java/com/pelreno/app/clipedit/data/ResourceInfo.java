/*
 * Turns an asset id into a local file. downloadResource asks the batch-detail endpoint for that
 * single id and takes url and name from the first entry. It downloads only when the target file is
 * missing. Templates go to the sticker template folder and are unzipped there; other assets go to
 * the external cache directory. Every failure inside is printed and swallowed, so callers always
 * get a ResourceInfo back and must check url and localPath for null.
 */
package com.pelreno.app.clipedit.data;

import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceInfo {
    public String url;
    public String localPath;
    public boolean ifVideo;
    public String name;
    public String coverUrl;
    public String localCoverPath;

    public ResourceInfo() {
    }

    /**
     * isTemplate picks between the zip-and-unpack path and the plain download into the cache
     * directory.
     */
    public static ResourceInfo downloadResource(String resourceId, boolean isTemplate) throws Exception {
        ResourceInfo resource = new ResourceInfo();

        try {
            // A null or empty id returns the empty object without any request, leaving every field
            // null or false.
            if (TextUtils.isEmpty(resourceId)) {
                return resource;
            }

            JSONObject postData = new JSONObject();
            JSONArray idArr = new JSONArray();
            idArr.put(resourceId);
            postData.put("ids", idArr);
            postData.put("token", App.getInstance().getToken());
            String ret = OkHttpPool.request(postData.toString(),
                    OkHttpPool.getHeader("/veasset/asset/batch-detail", postData));
            ResourceDetailData resp = ResourceDetailData.fromJson(ret);
            // Requires errno 0, a non-empty list and a url on its first entry. Otherwise url, name
            // and localPath stay null. A null data or list throws NullPointerException, which the
            // catch below absorbs.
            if (resp.errno == 0 && resp.data.list.size() > 0 && !TextUtils.isEmpty(resp.data.list.get(0).url)) {
                resource.url = resp.data.list.get(0).url;
                resource.name = resp.data.list.get(0).name;
                String name;
                File file;
                if (isTemplate) {
                    // Templates are zip archives unpacked into the sticker template folder
                    name = OkHttpPool.getUrlName(resource.url);
                    // This File is only an existence check and the input to findTemplateFolder.
                    // When it already exists, both download and unzip are skipped.
                    file = new File(App.getInstance().getStickerTemplateSavePath(), name);
                    if (!file.exists()) {
                        String downloadPath = OkHttpPool.download(resp.data.list.get(0).url, App.getInstance().getStickerTemplateSavePath(), "");
                        OkHttpPool.unZipFile(new File(downloadPath), App.getInstance().getStickerTemplateSavePath(), true);
                    }

                    // Set even when the download was skipped, so an earlier unpack is reused.
                    resource.localPath = FileUtils.findTemplateFolder(file);
                } else {
                    name = OkHttpPool.getNameFromUrl(resource.url);
                    // The cache file name comes from getNameFromUrl, not the getUrlName used for
                    // templates.
                    file = new File(App.getInstance().getExternalCacheDir().getPath(), name);
                    if (!file.exists()) {
                        // download's return value is not read here.
                        OkHttpPool.download(resp.data.list.get(0).url, App.getInstance().getExternalCacheDir().getPath(), "");
                    }

                    // localPath is the computed path in the cache directory, not a path returned
                    // by download.
                    resource.localPath = file.getPath();
                }
            }
        } catch (Exception e) {
            // After a failure the partly filled object is still returned. For example, url and
            // name can be set while localPath stays null because the download threw.
            e.printStackTrace();
        }

        return resource;
    }
}
