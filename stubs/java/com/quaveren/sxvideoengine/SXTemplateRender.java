package com.quaveren.sxvideoengine;

import android.os.Handler;
import android.os.Looper;

import com.quaveren.stub.EngineModel;

import java.util.List;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): renders a committed
// template to a file on its own thread. Nothing is encoded: the output is a copy of the first input
// video, else a description of the render. Callbacks arrive on the main thread.
public class SXTemplateRender {
    private final SXTemplate template;
    private final String audio;
    private final String output;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SXRenderListener listener;
    private volatile boolean cancelled;

    public SXTemplateRender(SXTemplate template, String audio, String output) {
        this.template = template;
        this.audio = audio;
        this.output = output;
    }

    public void setRenderListener(SXRenderListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(() -> {
            post(() -> listener.onStart());
            for (int p = 0; p <= 100; p += 10) {
                if (cancelled) {
                    post(() -> listener.onCancel());
                    return;
                }
                final int percentage = p;
                post(() -> listener.onUpdate(percentage));
            }
            List<String> inputs = template.inputs();
            boolean ok = template.isCommitted() && EngineModel.writeOutput(output, template.describe(audio), inputs);
            post(() -> listener.onFinish(ok, ok ? output : "render failed"));
        }, "SXTemplateRender").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (listener != null) r.run();
        });
    }
}
