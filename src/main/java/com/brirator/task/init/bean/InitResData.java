/*
 * Immutable wrapper around one BaseResult, made through its Builder; build gives a null res when
 * res was never set.
 */
package com.brirator.task.init.bean;

import com.brirator.core.entity.BaseResult;

public class InitResData {

    private final BaseResult res;

    private InitResData(BaseResult res) {
        this.res = res;
    }

    public BaseResult getRes() {
        return res;
    }

    public static class Builder {
        private BaseResult res;

        public Builder res(BaseResult res) {
            this.res = res;
            return this;
        }

        public InitResData build() {
            return new InitResData(res);
        }
    }
}
