package com.quaveren.sxvideoengine;

import java.util.List;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): when a replaceable asset
// of a template is on screen.
public class SXTemplateAssetTimeRange {
    public static class Asset {
        private final String json;

        Asset(String json) {
            this.json = json;
        }

        public String getAsstJson() {
            return json;
        }
    }

    private final Asset asset;
    private final List<SXTimeRange> timeRanges;

    SXTemplateAssetTimeRange(String assetJson, List<SXTimeRange> timeRanges) {
        this.asset = new Asset(assetJson);
        this.timeRanges = timeRanges;
    }

    public Asset getAsset() {
        return asset;
    }

    public List<SXTimeRange> getTimeRanges() {
        return timeRanges;
    }
}
