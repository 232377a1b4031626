/*
 * Parses an upload-credential JSON object. uploadName is path_prefix, then the first entry of
 * file_names, then whatever FileUtils.getExtension returns for uri.
 */
package com.pelreno.app.utils;

import org.json.JSONObject;

public class UploadToken {
    public final String path_prefix;
    public final String file_names;
    public final String domain;
    public final String bucket;
    public final String uploadName;

    public UploadToken(JSONObject jsonObject, String uri) {
        path_prefix = jsonObject.optString("path_prefix");
        domain = jsonObject.optString("domain");
        bucket = jsonObject.optString("bucket");
        file_names = jsonObject.optJSONArray("file_names").opt(0).toString();
        uploadName = path_prefix + file_names + FileUtils.getExtension(uri);
    }
}
