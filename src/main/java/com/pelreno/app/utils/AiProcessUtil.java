/*
 * Runs AI image processing for the media slots of a template. A local image is shrunk if it is
 * large and then uploaded. The returned URL goes to remote services for face detection, cutout,
 * cartoon, age change, fill or face merge, and each result image is downloaded to the cache and
 * set on the matching MediaUiModel. upLoadAndProcessAi is the entry point: it picks the work by
 * the slot's ui key and also puts the source image into the paired slot, which it finds through
 * the shared TemplateModel. Each process method returns its result field only when errno is 0, and
 * returns null otherwise. Each branch hands on the caller's Runnable, so it runs whether the work
 * succeeds or fails.
 */
package com.pelreno.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.standardtemplate.model.MediaUiModel;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.standardtemplate.model.TemplateModel;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 抠图等AI相关处理接口
 */
public class AiProcessUtil {
    /**
     * Slots are looked up here by ui key to find the partner slot that gets the source image or
     * the processed image.
     */
    TemplateModel mTemplateModel;

    public AiProcessUtil(TemplateModel mTemplateModel) {
        this.mTemplateModel = mTemplateModel;
    }

    /**
     * Turns the service's [x, y, width, height] array into a Rect. For example, [100, 50, 200,
     * 300] gives left 100, top 50, right 300 and bottom 350. Returns null if errno is not 0, if
     * FaceRectangles is missing, or on any exception.
     */
    public Rect processDetectFace(String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url", url);
            String result = OkHttpPool.requestAI("https://api.cloud.example/ai/images/defect-face",
                    body.toString());

            JSONObject root = new JSONObject(result);
            // The -1 default means a response without errno counts as a failure.
            if (root.optInt("errno", -1) == 0) {
                if (root.getJSONObject("data").has("FaceRectangles")) {
                    JSONArray faceRectangles = root.getJSONObject("data").getJSONArray("FaceRectangles");
                    Rect rect = new Rect();
                    // optInt returns 0 for a missing index, so a short array gives zero edges
                    // instead of throwing.
                    rect.left = faceRectangles.optInt(0);
                    rect.top = faceRectangles.optInt(1);
                    rect.right = faceRectangles.optInt(0) + faceRectangles.optInt(2);
                    rect.bottom = faceRectangles.optInt(1) + faceRectangles.optInt(3);

                    return rect;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests a cutout through OkHttpPool.request, with the app token in the body and headers
     * built for the segment path, instead of through requestAI like the other methods. Returns
     * data.image_url, or null.
     */
    public String processKeying(String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url", url);
            body.put("token", App.getInstance().getToken());
            String result = OkHttpPool.request(body.toString(),OkHttpPool.
                    getHeader("/workbench/product/segment",body));

            JSONObject root = new JSONObject(result);
            if (root.optInt("errno", -1) == 0) {
                if (root.getJSONObject("data").has("image_url")) {
                    return root.getJSONObject("data").getString("image_url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String processCartoon(String url, String type) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url", url);
            body.put("type", type);
            // JSONObject.toString escapes slashes as \/, and this replace turns them back so the
            // service gets plain URLs.
            String result = OkHttpPool.requestAI("https://api.cloud.example/ai/images/face-change-cartoon",
                    body.toString().replace("\\/", "/"));

            JSONObject root = new JSONObject(result);
            if (root.optInt("errno", -1) == 0) {
                // Each service names its result field differently (ImageURL, url, imageUrl,
                // image_url), so check the key when changing an endpoint.
                if (root.getJSONObject("data").has("ImageURL")) {
                    return root.getJSONObject("data").getString("ImageURL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests an age change with age fixed at 10 and returns data.url, or null.
     */
    public String processYoung(String url) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url", url);
            body.put("age", 10);
            String result = OkHttpPool.requestAI("https://api.cloud.example/ai/images/face-change-age",
                    body.toString().replace("\\/", "/"));

            JSONObject root = new JSONObject(result);
            if (root.optInt("errno", -1) == 0) {
                if (root.getJSONObject("data").has("url")) {
                    return root.getJSONObject("data").getString("url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both callers pass the cutout URL from processKeying as maskImageUrl. Returns data.imageUrl,
     * or null.
     */
    public String processFill(String url, String maskImageUrl) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url", url);
            body.put("mask_url", maskImageUrl);
            String result = OkHttpPool.requestAI("https://api.cloud.example/ai/images/image-fix",
                    body.toString().replace("\\/", "/"));

            JSONObject root = new JSONObject(result);
            if (root.optInt("errno", -1) == 0) {
                if (root.getJSONObject("data").has("imageUrl")) {
                    return root.getJSONObject("data").getString("imageUrl");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * template_id chooses which merge template the face goes into. Returns data.ImageURL, or null.
     */
    public String processMergeFace(String url, String template_id) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url", url);
            body.put("template_id", template_id);
            String result = OkHttpPool.requestAI("https://api.cloud.example/ai/images/merge-face-image",
                    body.toString());

            JSONObject root = new JSONObject(result);
            if (root.optInt("errno", -1) == 0) {
                if (root.getJSONObject("data").has("ImageURL")) {
                    return root.getJSONObject("data").getString("ImageURL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads the image at url into the external cache directory, using key as the file name,
     * and sets the saved file as the model's asset. A null model or url skips the download but
     * still runs runnable, so callers can pass a slot lookup or a failed result straight in.
     */
    public void downloadAiProcessImageAndApply(String url, String key, String path, MediaUiModel model, Runnable runnable) {
        if (model == null) {
            runnable.run();
            return;
        }
        if (url == null) {
            runnable.run();
            return;
        }
        OkHttpPool.download(url, App.getInstance().getApplicationContext().getExternalCacheDir().getPath() + "/" + key, "", new OkHttpPool.DownloadListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess(File pathFile) {
                model.setImageAsset(pathFile.getPath());
                runnable.run();
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("下载失败！");
                runnable.run();
            }
        });
    }

    /**
     * Sends a merge result to the slot named by uiKey. An empty url means the merge failed: it
     * shows a toast and runs runnable right away.
     */
    public void downloadMergeFace(String url, String cacheKey, String path, String uiKey, Runnable runnable) {
        if (!TextUtils.isEmpty(url)) {
            downloadAiProcessImageAndApply(url, cacheKey, path, mTemplateModel.searchWithUiKey(uiKey), runnable);
        } else {
            ToastUtil.showShortToastCenter("识别失败！");
            runnable.run();
        }
    }

    /**
     * Cutout then cartoon chain. model gets the local image, and the uploaded image at key is cut
     * out. The cutout is downloaded and uploaded again to get a URL, cartoonized in anime style,
     * and the result is applied to to. Every failure point runs runnable. If either slot is null,
     * the work is skipped but runnable still runs.
     */
    private void processKeyingCartoon(MediaUiModel model, MediaUiModel to, String key, String path, Runnable runnable) {
        if (model != null && to != null) {
            model.setImageAsset(path);
            String keyingUrl = processKeying(key);
            if (!TextUtils.isEmpty(keyingUrl)) {
                OkHttpPool.download(keyingUrl, App.getInstance().getApplicationContext().getExternalCacheDir().getPath() + "/keyingCartoon", "", new OkHttpPool.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(File pathFile) {
                        try {
                            // The cartoon service takes an image URL, so the downloaded cutout
                            // file has to be uploaded before processCartoon can use it.
                            String newUrl = AliYunUtil.getInstance().getUploadKeyAndUploadFile(pathFile.getPath(), App.getInstance().getToken());
                            String cartoonUrl = processCartoon(newUrl, "anime");
                            if (!TextUtils.isEmpty(cartoonUrl)) {
                                downloadAiProcessImageAndApply(cartoonUrl, key, path, to, runnable);
                            } else {
                                ToastUtil.showShortToastCenter("识别失败！");
                                runnable.run();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runnable.run();
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                        runnable.run();
                    }
                });
            } else {
                ToastUtil.showShortToastCenter("识别失败！");
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Reading only the bounds first avoids decoding the full image when it needs no scaling. If
     * decoding fails, outWidth and outHeight stay negative, so the original path is returned.
     */
    public static String scaleBitmapForFaceDetect(String path) {
//        将过大尺寸的图片缩小到1080尺寸
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth;
        int h = options.outHeight;
        if (w >= 1928 || h >= 1928) {
            // This scales the shorter side to 1080. For 4000x3000, thumbWidth is 1080 / 0.75 =
            // 1440 and the scale is 1440 / 4000 = 0.36, giving 1440x1080. For 3000x4000,
            // thumbWidth is 1080 and the scale is 0.36, giving 1080x1440.
            int thumbWidth = w >= h ? (int) (1080.0F / ((float) h / w)) : 1080;
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            Bitmap thumb = BitmapUtil.scaleBitmap(bitmap, (float) thumbWidth / (float) bitmap.getWidth());
            // The full bitmap is recycled after scaling because only thumb is saved.
            bitmap.recycle();
            // The name comes from the current time in milliseconds, so each call writes a new file
            // instead of overwriting an earlier one.
            String p = App.getInstance().getApplicationContext().getExternalFilesDir("cache").getPath() + "/" + System.currentTimeMillis() + ".jpg";
            BitmapUtil.saveBitmap(thumb, p);

            return p;
        }
        return path;
    }

    /**
     * The whole flow runs on the network executor, because the upload and every AI request block
     * until they get a response.
     */
    public void upLoadAndProcessAi(String recKey, String url, MediaUiModel model, Runnable runnable) {
        //处理AI 抠图等
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                //预先缩小过大的图片
                String scaledUrl = scaleBitmapForFaceDetect(url);
                // key is the URL returned by the upload. Every AI request receives it, and each
                // download uses it as the cache file name.
                String key = AliYunUtil.getInstance().getUploadKeyAndUploadFile(scaledUrl, App.getInstance().getToken());
                if (model instanceof MediaUiModel2) {
                    MediaUiModel2 model2 = (MediaUiModel2) model;
                    // The face_detect slot gets the image with its detected face box, and
                    // face_origin, if present, gets the plain image. If detection fails, neither
                    // slot changes, but runnable still runs.
                    if ("face_detect".equals(model2.getUiKey())) {
                        Rect rect = processDetectFace(key);
                        if (rect != null) {
                            model.setImageAssetWithRect(scaledUrl, rect);
                            if (mTemplateModel.searchWithUiKey("face_origin") != null) {
                                mTemplateModel.searchWithUiKey("face_origin").setImageAsset(scaledUrl);
                            }
                        } else {
                            ToastUtil.showShortToastCenter("识别失败！");
                        }
                        runnable.run();
                    } else if ("face_origin".equals(model2.getUiKey())) {
                        // This mirrors the case above: this slot gets the plain image and
                        // face_detect gets it with the box. If there is no face_detect slot,
                        // nothing is set.
                        MediaUiModel2 fd = mTemplateModel.searchWithUiKey("face_detect");
                        if (fd != null) {
                            Rect rect = processDetectFace(key);
                            if (rect != null) {
                                model.setImageAsset(scaledUrl);

                                fd.setImageAssetWithRect(scaledUrl, rect);
                            } else {
                                ToastUtil.showShortToastCenter("识别失败！");
                            }
                        }
                        runnable.run();
                    } else if (model2.getUiKey() != null && model2.getUiKey().contains("face_fusion")) {
                        // The three merge requests run one after another before any download
                        // starts. Each result goes to face_fusion1, 2 and 3 in order, and each of
                        // the three downloads is given runnable.
                        String url1 = processMergeFace(key, "f27d3fd9-c8de-4605-9501-cc40b4636bd5");
                        String url2 = processMergeFace(key, "157d33d4-069e-4df3-b75d-80c09d7c2a25");
                        String url3 = processMergeFace(key, "40fd373d-4cf5-4adb-98e0-a8ea3c89baaf");

                        downloadMergeFace(url1, key, scaledUrl, "face_fusion1", runnable);
                        downloadMergeFace(url2, key, scaledUrl, "face_fusion2", runnable);
                        downloadMergeFace(url3, key, scaledUrl, "face_fusion3", runnable);
                    } else if ("cartoon_new_hand drawn".equals(model2.getUiKey())) {
                        //卡通化
                        String c1 = processCartoon(key, "handdrawn");
                        // The handdrawn cartoon result goes to this slot, and the source goes to
                        // cartoon_origin_hand drawn if that slot exists.
                        if (!TextUtils.isEmpty(c1)) {
                            downloadAiProcessImageAndApply(c1, key, scaledUrl, model, runnable);
                            if (mTemplateModel.searchWithUiKey("cartoon_origin_hand drawn") != null) {
                                mTemplateModel.searchWithUiKey("cartoon_origin_hand drawn").setImageAsset(scaledUrl);
                            }
                        } else {
                            ToastUtil.showShortToastCenter("识别失败！");
                            runnable.run();
                        }

                    } else if ("cartoon_origin_hand drawn".equals(model2.getUiKey())) {
                        // The origin slot gets the source image before the cartoon request, so it
                        // stays set even if cartoonizing fails.
                        model.setImageAsset(scaledUrl);
                        //卡通化
                        String c1 = processCartoon(key, "handdrawn");
                        MediaUiModel2 next = mTemplateModel.searchWithUiKey("cartoon_new_hand drawn");
                        if (next != null) {
                            if (!TextUtils.isEmpty(c1)) {
                                downloadAiProcessImageAndApply(c1, key, scaledUrl, next, runnable);
                            } else {
                                ToastUtil.showShortToastCenter("识别失败！");
                                runnable.run();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if ("keying".equals(model2.getUiKey())) {
                        // The cutout goes into this slot. If there is a keying_origin slot, it
                        // gets the source. Otherwise origin gets the source, and background fill
                        // gets the image filled using the cutout as a mask, so runnable is passed
                        // to two downloads in that case.
                        MediaUiModel2 next = mTemplateModel.searchWithUiKey("keying_origin");
                        String r1 = processKeying(key);
                        if (!TextUtils.isEmpty(r1)) {
                            downloadAiProcessImageAndApply(r1, key, scaledUrl, model, runnable);
                            if (next != null) {
                                next.setImageAsset(scaledUrl);
                            } else {
                                //背景填充
                                MediaUiModel origin = mTemplateModel.searchWithUiKey("origin");
                                if (origin != null) {
                                    origin.setImageAsset(scaledUrl);
                                }
                                MediaUiModel2 fill = mTemplateModel.searchWithUiKey("background fill");
                                if (fill != null) {
                                    String r2 = processFill(key, r1);
                                    downloadAiProcessImageAndApply(r2, key, scaledUrl, fill, runnable);
                                }
                            }
                        } else {
                            ToastUtil.showShortToastCenter("抠图失败，建议替换其它素材");
                            runnable.run();
                        }

                    } else if ("origin".equals(model2.getUiKey())) {
                        // This mirrors keying. The cutout goes to the keying slot, background fill
                        // is filled using the cutout if that slot exists, and this slot keeps the
                        // source. If there is no keying slot, only runnable runs.
                        MediaUiModel2 next = mTemplateModel.searchWithUiKey("keying");
                        if (next != null) {
                            String r1 = processKeying(key);
                            if (!TextUtils.isEmpty(r1)) {
                                downloadAiProcessImageAndApply(r1, key, scaledUrl, next, runnable);

                                //背景填充
                                MediaUiModel2 fill = mTemplateModel.searchWithUiKey("background fill");
                                if (fill != null) {
                                    String r2 = processFill(key, r1);
                                    downloadAiProcessImageAndApply(r2, key, scaledUrl, fill, runnable);
                                }

                                model.setImageAsset(scaledUrl);
                            } else {
                                ToastUtil.showShortToastCenter("抠图失败，建议替换其它素材");
                                runnable.run();
                            }
                        } else {
                            runnable.run();
                        }
                    } else if ("keying_cartoon".equals(model2.getUiKey())) {
                        MediaUiModel2 to = mTemplateModel.searchWithUiKey("keying_origin");
                        // processKeyingCartoon takes the source slot first and the target second,
                        // so keying_origin gets the source image and this slot gets the cartoon.
                        processKeyingCartoon(to, model, key, scaledUrl, runnable);
                    } else if ("keying_origin".equals(model2.getUiKey())) {
                        MediaUiModel2 next = mTemplateModel.searchWithUiKey("keying");
                        // If there is a keying slot, it gets the cutout. Otherwise the
                        // keying_cartoon chain runs with this slot as the source.
                        if (next != null) {
                            String r1 = processKeying(key);
                            if (!TextUtils.isEmpty(r1)) {
                                downloadAiProcessImageAndApply(r1, key, scaledUrl, next, runnable);

                                model.setImageAsset(scaledUrl);
                            } else {
                                ToastUtil.showShortToastCenter("抠图失败，建议替换其它素材");
                                runnable.run();
                            }
                        } else {
                            MediaUiModel2 next2 = mTemplateModel.searchWithUiKey("keying_cartoon");
                            processKeyingCartoon(model, next2, key, scaledUrl, runnable);
                        }
                    } else if ("girl_young_origin".equals(model2.getUiKey()) || "boy_young_origin".equals(model2.getUiKey())) {
                        //小时候
                        String youngUrl = processYoung(key);
                        // The source is set only when the age change succeeds. girl_young_origin
                        // maps to girl_young_new and boy_young_origin maps to boy_young_new.
                        if (!TextUtils.isEmpty(youngUrl)) {
                            model.setImageAsset(scaledUrl);
                            MediaUiModel2 next2 = null;
                            if ("girl_young_origin".equals(model2.getUiKey())) {
                                next2 = mTemplateModel.searchWithUiKey("girl_young_new");
                            } else if ("boy_young_origin".equals(model2.getUiKey())) {
                                next2 = mTemplateModel.searchWithUiKey("boy_young_new");
                            }
                            if (next2 != null) {
                                downloadAiProcessImageAndApply(youngUrl, key, scaledUrl, next2, runnable);
                            } else {
                                runnable.run();
                            }
                        } else {
                            ToastUtil.showShortToastCenter("识别失败！");
                            runnable.run();
                        }

                    } else if (model2.getUiKey().contains("keying_")) {
                        if (model2.getUiKey().contains("keying_origin_")) {
                            MediaUiModel2 next2 = mTemplateModel.searchWithUiKey(model2.getUiKey().replace("_origin", ""));
                            if (next2 != null) {
                                String keyingUrl = processKeying(key);
                                if (!TextUtils.isEmpty(keyingUrl)) {
                                    downloadAiProcessImageAndApply(keyingUrl, key, scaledUrl, next2, runnable);
                                    model2.setImageAsset(scaledUrl);
                                } else {
                                    ToastUtil.showShortToastCenter("抠图失败，建议替换其它素材");
                                    runnable.run();
                                }
                            } else {
                                ToastUtil.showShortToastCenter("抠图失败，建议替换其它素材");
                                runnable.run();
                            }
                        } else {
                            //任意抠图
                            String keyingUrl = processKeying(key);
                            if (!TextUtils.isEmpty(keyingUrl)) {
                                downloadAiProcessImageAndApply(keyingUrl, key, scaledUrl, model2, runnable);

                                MediaUiModel2 next2 = mTemplateModel.searchWithUiKey(model2.getUiKey().replace("keying_", "keying_origin_"));
                                if (next2 != null) {
                                    next2.setImageAsset(scaledUrl);
                                }
                            } else {
                                ToastUtil.showShortToastCenter("抠图失败，建议替换其它素材");
                                runnable.run();
                            }
                        }
                    } else {
                        runnable.run();
                    }
                }
            } catch (Exception e) {
                // Any exception during scaling, upload or parsing is printed, and runnable still
                // runs so the caller is not left waiting.
                e.printStackTrace();
                runnable.run();
            }
        });
    }
}
