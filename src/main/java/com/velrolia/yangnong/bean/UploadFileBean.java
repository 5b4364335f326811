package com.velrolia.yangnong.bean;

import com.google.gson.Gson;

/**
 * A file the backend stored; toString() is the JSON handed to the page.
 */
public class UploadFileBean {

    private String id;
    private String name;
    private long size;
    private String url;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
