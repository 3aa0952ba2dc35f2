/*
 * Init status with a description; SUCCESS is code 0, unlike Landevo_SDKCallback, where 1 means
 * success.
 */
package com.brirator.task.init.bean;

public enum InitStatusCode {
    SUCCESS(0, "success");

    private final int code;
    private final String des;

    InitStatusCode(int code, String des) {
        this.code = code;
        this.des = des;
    }

    public int getCode() {
        return code;
    }

    public String getDes() {
        return des;
    }
}
