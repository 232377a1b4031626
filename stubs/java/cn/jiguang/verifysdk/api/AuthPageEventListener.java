package cn.jiguang.verifysdk.api;

// Part of the JVerification stand-in: receives auth page events (the stand-in shows no page).
public abstract class AuthPageEventListener {
    public abstract void onEvent(int cmd, String msg);
}
