package cn.jiguang.verifysdk.api;

// Part of the JVerification stand-in: receives the one-tap login result.
public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
