package com.quaveren.sxvideoengine;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): a time range in seconds.
public class SXTimeRange {
    private final double start;
    private final double end;

    public SXTimeRange(double start, double end) {
        this.start = start;
        this.end = end;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}
