/*
 * Contract for tracks that expose a resource and resolve ids.
 */
package com.pelreno.app.clipedit.model;

public interface StickerTrack {
    String getResource();
    void processResourceId(String id) throws Exception;
}
