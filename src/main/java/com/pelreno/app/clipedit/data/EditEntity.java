/*
 * Root of an edit: a Config and a list of Composite objects. The constructor creates both, so
 * neither is null unless reassigned.
 */
package com.pelreno.app.clipedit.data;

import java.util.ArrayList;
import java.util.List;

public class EditEntity {
    public Config config;
    public List<Composite> comps;

    public EditEntity() {
        config = new Config();
        comps = new ArrayList<>();
    }

    /**
     * Linear search returning the first composite whose id equals mainCompId. Returns null when
     * none matches, including on an empty list.
     */
    public Composite getMainComp(int mainCompId) {
        for (Composite comp : this.comps) {
            if (comp.id == mainCompId) {
                return comp;
            }
        }
        return null;
    }
}
