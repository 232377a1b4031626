package com.tencent.tauth;

// Part of the QQ open SDK stand-in (com.tencent.tauth, not served by any registry): an
// IUiListener that ignores every outcome unless a method is overridden.
public class DefaultUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
    }

    @Override
    public void onError(UiError error) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int code) {
    }
}
