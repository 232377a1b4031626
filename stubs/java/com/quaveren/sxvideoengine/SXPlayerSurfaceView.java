package com.quaveren.sxvideoengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): the surface a template
// plays on; it hands out the player of the template set on it.
public class SXPlayerSurfaceView extends SurfaceView {
    private SXTemplatePlayer player;

    public SXPlayerSurfaceView(Context context) {
        super(context);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SXTemplatePlayer setTemplate(SXTemplate template) {
        if (player != null) player.stop();
        player = new SXTemplatePlayer(template);
        return player;
    }

    public void setPlayCallback(SXTemplatePlayer.PlayStateListener listener) {
        if (player != null) player.setListener(listener);
    }
}
