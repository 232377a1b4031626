/*
 * Simple name and value pair, both set by the constructor.
 */
package com.pelreno.app.homepage.data;

public class ChooseItem {
    public String name;
    public String value;

    public ChooseItem(String name,String value){
        this.name = name;
        this.value = value;
    }
}
