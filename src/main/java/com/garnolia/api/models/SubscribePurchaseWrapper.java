/*
 * code is an Integer, so it is null, not 0, when the server leaves it out; it needs a null check
 * before it is compared with 0.
 */
package com.garnolia.api.models;

/**
 * Answer of Subscribe: {"status":{"code":0,"message":..}}; code 0 is success.
 */
public class SubscribePurchaseWrapper {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public static class Status {
        private Integer code;

        public Integer getCode() {
            return code;
        }
    }
}
