package cn.jiguang.verifysdk.api;

// Part of the JVerification stand-in: receives a result code and message.
public interface RequestCallback<T> {
    void onResult(int code, T msg);
}
