/*
 * Mutable holder: data and result stay null until setResult sets both together, and a later call
 * replaces both.
 */
package com.brirator.task.init.bean;

import com.brirator.core.entity.BaseResult;

public class ReqInitResultEvent {

    private InitResData data;
    private BaseResult res;

    public void setResult(InitResData data, BaseResult res) {
        this.data = data;
        this.res = res;
    }

    public InitResData getData() {
        return data;
    }

    public BaseResult getRes() {
        return res;
    }
}
