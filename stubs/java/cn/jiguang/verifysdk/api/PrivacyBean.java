package cn.jiguang.verifysdk.api;

// Part of the JVerification stand-in: one agreement shown on the auth page.
public class PrivacyBean {
    public final String name;
    public final String url;
    public final String separator;

    public PrivacyBean(String name, String url, String separator) {
        this.name = name;
        this.url = url;
        this.separator = separator;
    }
}
