/*
 * Holds one link's JSON array string, group number and integer index list as public fields filled
 * by the constructor.
 */
package com.pelreno.app.standardtemplate.model;

import java.util.List;

public class LinkModel {

    //link
    public List<Integer> linkIndexArray;
    public String linkJsonArray;
    public int group;

    public LinkModel(String linkJsonArray,  int group, List<Integer> linkIndexArray) {
        this.linkJsonArray = linkJsonArray;
        this.linkIndexArray = linkIndexArray;
        this.group = group;
    }

}
