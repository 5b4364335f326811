package com.velrolia.yangnong.bean;

/**
 * The envelope of every backend answer: code "0" is success, any other code comes with msg.
 */
public class HttpBaseResponse<T> {

    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccessful() {
        return "0".equals(code);
    }
}
