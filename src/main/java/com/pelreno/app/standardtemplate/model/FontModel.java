/*
 * Holder pairing a font name with its path and icon URL.
 */
package com.pelreno.app.standardtemplate.model;

public class FontModel {
    public String name;
    public String path;
    public String iconUrl;

    public FontModel(String name, String path, String iconUrl) {
        this.path = path;
        this.name = name;
        this.iconUrl = iconUrl;
    }
}
