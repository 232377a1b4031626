/*
 * Contract for tracks that can be enabled, disabled and redrawn.
 */
package com.pelreno.app.clipedit.model;

public interface EnableTrack {
    boolean isEnable();
    void setEnable(boolean enable);
    void requestRedraw();
}
