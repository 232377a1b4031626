package com.tencent.tauth;

// Part of the QQ open SDK stand-in (com.tencent.tauth, not served by any registry): an error
// reported to an IUiListener.
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
