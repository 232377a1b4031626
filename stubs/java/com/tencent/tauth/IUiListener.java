package com.tencent.tauth;

// Part of the QQ open SDK stand-in (com.tencent.tauth, not served by any registry): the outcome
// of a QQ call.
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
