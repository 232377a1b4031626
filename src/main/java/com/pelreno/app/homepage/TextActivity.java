/*
 * Shows one legal or help document in a WebView with a matching header. start passes the title as
 * an extra. onCreate displays it and loads a fixed page chosen by an exact match on that title.
 */
package com.pelreno.app.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;

public class TextActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        TextView tvTitle = findViewById(R.id.tv_title);

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for every page loaded here.
        webSettings.setJavaScriptEnabled(true);

        String title = getIntent().getStringExtra("title");
        tvTitle.setText(title);

        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
        });

        // Switching on a null String would throw NullPointerException. With a null title the
        // header is blank, back still works and no page loads.
        if (title == null) return;

        // Only exact title strings load a page; any other title leaves the WebView empty.
        switch (title) {
            case "用户协议":
                webView.loadUrl("https://www.docs-portal.example/app/UserAgreement/index.html");
                break;
            case "隐私协议":
                webView.loadUrl("https://www.docs-portal.example/app/PrivacyPolicy/index.html");
                break;
            case "免责声明":
                webView.loadUrl("https://www.docs-portal.example/videoCapture");
                break;
            case "充值服务协议":
                webView.loadUrl("https://www.docs-portal.example/app/topUpAgreement/index.html");
                break;
            case "会员服务协议":
                webView.loadUrl("https://www.docs-portal.example/app/MemberAgreement/index.html");
                break;
            case "会员授权许可协议":
                webView.loadUrl("https://www.docs-portal.example/app/vipAgreement/index.html");
                break;
            case "如何获取视频链接?":
                webView.loadUrl("https://www.docs-portal.example/a/course/TutorialonUsing");
                break;
        }
    }

    /**
     * The title goes in the "title" extra that onCreate reads and matches.
     */
    public static void start(Context context, String title) {
        Intent intent = new Intent(context, TextActivity.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
}
