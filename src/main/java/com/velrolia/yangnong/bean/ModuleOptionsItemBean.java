/*
 * Holds an option's id and value; with no setters or constructor, both stay null unless reflection
 * fills them.
 */
package com.velrolia.yangnong.bean;

public class ModuleOptionsItemBean {

    private String id;
    private String itemValue;

    public String getId() {
        return id;
    }

    public String getItemValue() {
        return itemValue;
    }
}
