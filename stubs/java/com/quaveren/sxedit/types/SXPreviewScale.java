package com.quaveren.sxedit.types;

// Part of the engine stand-in (SXVideoSDK Java layer, not served by any registry): initial preview scale in
// percent.
public enum SXPreviewScale {
    Scale100(100);

    private final int val;

    SXPreviewScale(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
