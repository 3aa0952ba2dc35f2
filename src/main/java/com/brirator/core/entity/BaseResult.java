/*
 * Immutable result code and message, as carried by InitResData and ReqInitResultEvent.
 */
package com.brirator.core.entity;

public class BaseResult {

    private final int code;
    private final String message;

    public BaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
