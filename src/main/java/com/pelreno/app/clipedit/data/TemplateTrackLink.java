/*
 * Links a model id to a TemplateModel and the TemplateTrackModel tracks tied to it.
 */
package com.pelreno.app.clipedit.data;

import com.pelreno.app.clipedit.model.TemplateTrackModel;
import com.pelreno.app.standardtemplate.model.TemplateModel;

import java.util.List;

public class TemplateTrackLink {
    public int modelId;
    public TemplateModel model;
    public List<TemplateTrackModel> linkTrack;

    public TemplateTrackLink() {
    }
}
