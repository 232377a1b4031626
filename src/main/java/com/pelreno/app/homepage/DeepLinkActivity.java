/*
 * Routes an incoming link to a screen and then closes itself. A link with two or more path
 * segments is treated as a template id, which is fetched on a background thread and opened in
 * preview if a token is held. Otherwise the code first tries the "JMessageExtra" extra as a
 * MessageExtra, then the link's URL-decoded query as a MessageInfo. processInfo picks the
 * destination from the info's type. Any path that finds no target falls back to MainActivity.
 */
package com.pelreno.app.homepage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.fragment.MyFragment;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.standardtemplate.model.Template;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import java.net.URLDecoder;
import java.util.List;

public class DeepLinkActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);
        Uri uri = getIntent().getData();
        // With no data URI on the launch intent, nothing is started and the activity stays open on
        // its layout.
        if (uri != null) {
            List<String> pathSegments = uri.getPathSegments();
            // Example: a path like /x/42 has segments [x, 42], so index 1, "42", becomes the
            // template id.
            if (pathSegments.size() > 1) {
                String token = App.getInstance().getToken();
                // Without a token the template fetch is skipped and the user lands on MainActivity
                // instead.
                if (TextUtils.isEmpty(token)) {
                    ToastUtil.showShortToastCenter("未登录");
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    getTemplateDetail(token, getIntent().getData().getPathSegments().get(1));
                }
            } else {
                // Records whether a source produced a destination; each fallback below runs only
                // while this is still false.
                boolean process = false;
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    String messageJson = bundle.getString("JMessageExtra");
                    if (!TextUtils.isEmpty(messageJson)) {
                        MessageExtra extra = OkHttpPool.GSON_INSTANCE.fromJson(messageJson, MessageExtra.class);
                        if (extra.n_extras != null) {
                            process = processInfo(extra.n_extras);
                        }
                    }
                }

                if (!process) {
                    // The query is expected as query=<url-encoded JSON>. Every "query=" occurrence
                    // is stripped, and the rest is decoded as UTF-8 before Gson parses it. A
                    // decode or parse exception is printed and counts as unprocessed.
                    String encodeQuery = uri.getEncodedQuery();
                    if (!TextUtils.isEmpty(encodeQuery)) {
                        try {
                            encodeQuery = URLDecoder.decode(encodeQuery.replace("query=", ""), "UTF-8");
                            MessageInfo info = OkHttpPool.GSON_INSTANCE.fromJson(encodeQuery, MessageInfo.class);
                            if (info != null) {
                                process = processInfo(info);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!process) {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Returns true once a known type has been acted on. A null or unrecognised type returns false,
     * so the caller can try the next source. For "template" the activity is not finished here,
     * because getTemplateDetail finishes it later on the UI thread.
     */
    private boolean processInfo(MessageInfo info) {
        boolean success = false;
        if ("group".equals(info.type)) {
            App.getInstance().setGroup_id(info.id);
            success = true;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if ("template".equals(info.type)) {
            success = true;
            getTemplateDetail(App.getInstance().getToken(), info.id);
        } else if ("url".equals(info.type)) {
            WebViewActivity.start(this, OkHttpPool.urlChange(info.url), MainActivity.REQUEST_WEB_VIEW);
            finish();
            success = true;
        } else if ("create".equals(info.type)) {
            App.getInstance().setMessageInfo(info);
            startActivity(new Intent(this, MainActivity.class));
            finish();
            success = true;
        } else if ("collection".equals(info.type)) {
            success = true;
            CollectFolderActivity.start(this, 2, info.id, info.title, info.intro, info.cover, null);
            finish();
        }
        return success;
    }

    /**
     * The fetch runs on the network executor, and activities are started after hopping back with
     * runOnUiThread. A null template or any exception sends the user to MainActivity, so every
     * outcome ends in finish().
     */
    private void getTemplateDetail(String token, String id) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                Template template = MyFragment.getTemplateInfo(id);
                if (template != null) {
                    TemplateInfo templateInfo = new TemplateInfo(template.data.template);
                    runOnUiThread(() -> {
                        TemplatePreviewActivity.start(this, templateInfo.toJson(), 0);
                        finish();
                    });
                } else {
                    runOnUiThread(() -> {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            }
        });
    }

    /**
     * Shape of the JSON held in the "JMessageExtra" extra; only n_extras is read here.
     */
    public static class MessageExtra {
        public String n_content;
        public MessageInfo n_extras;
    }

    /**
     * Gson fills these from the link query or the extra. Which fields matter depends on type:
     * "collection" uses id, title, intro and cover, while "url" uses url.
     */
    public static class MessageInfo {
        public String id;
        public String usage_id;
        public String style_id;
        public String cover;
        public String intro;
        public String title;
        public String type;
        public String url;
        public String industry_id;
    }
}
