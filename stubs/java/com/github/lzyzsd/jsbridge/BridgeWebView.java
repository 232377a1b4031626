package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

// Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge, not served by any registry):
// a WebView that, after each page load, defines window.WebViewJavascriptBridge with
// callHandler(name, data, cb), send(data, cb) and registerHandler(name, fn(data, cb)). Messages
// travel through the "AndroidBridge" JavaScript interface one way and evaluateJavascript the other.
public class BridgeWebView extends WebView {
    private static final String JS = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},hs={},n=0;function id(cb){if(!cb)return '';var k='js_'+(++n);cbs[k]=cb;return k;}"
            + "function s(d){return d==null?null:typeof d=='string'?d:JSON.stringify(d);}"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(h,d,cb){AndroidBridge.send(h,s(d),id(cb));},"
            + "send:function(d,cb){AndroidBridge.send('',s(d),id(cb));},"
            + "registerHandler:function(h,fn){hs[h]=fn;},"
            + "_reply:function(k,d){var cb=cbs[k];delete cbs[k];if(cb)cb(d);},"
            + "_handle:function(h,d,k){var fn=hs[h];if(fn)fn(d,function(r){AndroidBridge.reply(k,s(r));});}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> mCallbacks = new HashMap<>();
    private BridgeHandler mDefaultHandler;
    private long mNextId;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(), "AndroidBridge");
        // Messages pass through an addJavascriptInterface object here, while the library loads its
        // bridge script from assets and exchanges messages through a custom URL scheme caught in
        // shouldOverrideUrlLoading.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(JS, null);
            }
        });
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        mHandlers.put(name, handler);
    }

    public void callHandler(String name, String data, CallBackFunction callback) {
        String id = "java_" + (++mNextId);
        mCallbacks.put(id, callback);
        // A call made before the bridge script exists is dropped by this guard, while the library
        // queues such calls and sends them once the page finishes loading.
        evaluateJavascript("window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handle("
                + JSONObject.quote(name) + "," + JSONObject.quote(data) + "," + JSONObject.quote(id) + ");", null);
    }

    private class JsInterface {
        // Called on the page's JavaScript thread; handlers run on the UI thread.
        @JavascriptInterface
        public void send(String name, String data, String callbackId) {
            post(() -> {
                BridgeHandler handler = name.isEmpty() ? mDefaultHandler : mHandlers.get(name);
                // An unregistered name falls back to the default handler here, while the library
                // hands such a message to no handler.
                if (handler == null) handler = mDefaultHandler;
                if (handler != null) {
                    // Without a callback id the handler gets null here, where the library passes a
                    // callback that does nothing.
                    handler.handler(data, callbackId.isEmpty() ? null : answer -> evaluateJavascript(
                            "WebViewJavascriptBridge._reply(" + JSONObject.quote(callbackId) + ","
                                    + (answer == null ? "null" : JSONObject.quote(answer)) + ");", null));
                }
            });
        }

        @JavascriptInterface
        public void reply(String callbackId, String data) {
            post(() -> {
                CallBackFunction callback = mCallbacks.remove(callbackId);
                if (callback != null) callback.onCallBack(data);
            });
        }
    }
}
