/*
 * Holds a template config's text content, its SXTemplate.ConfigType and its folder path, each set
 * once by the constructor into public fields.
 */
package com.pelreno.app.standardtemplate.model;

import com.quaveren.sxvideoengine.SXTemplate;

public class TemplateConfigJson {
    public String content;
    public SXTemplate.ConfigType type;
    public String templateFolder;

    public TemplateConfigJson(String content, SXTemplate.ConfigType type, String templateFolder) {
        this.content = content;
        this.type = type;
        this.templateFolder = templateFolder;
    }
}
