/*
 * Pairs a UI element with a start and end time and orders these spans by start, then end, then the
 * element's group, then its index, so sorting gives a fixed timeline order.
 */
package com.pelreno.app.standardtemplate.model;

public class AssetTimeRange implements Comparable<AssetTimeRange>{

    public AssetUi ui;
    public double start, end;

    /**
     * Midpoint of the span, e.g. start 2 and end 6 give 4.
     */
    public double getCenter(){
        return (start + end) / 2f;
    }

    @Override
    public int compareTo(AssetTimeRange assetTimeRange) {
        if (this.start < assetTimeRange.start)
            return -1;
        if (this.start > assetTimeRange.start)
            return 1;
        if (this.end < assetTimeRange.end)
            return -1;
        if (this.end > assetTimeRange.end)
            return 1;

        // Only spans with equal start and end reach this tie-break, and it reads ui, so ui must be
        // set by then.
        if (this.ui.group < assetTimeRange.ui.group)
            return -1;
        if (this.ui.group > assetTimeRange.ui.group)
            return 1;

        if (this.ui.index < assetTimeRange.ui.index)
            return -1;
        if (this.ui.index > assetTimeRange.ui.index)
            return 1;
        return 0;
    }
}
