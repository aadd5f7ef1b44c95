package com.garnolia.api.models;

/**
 * Answer of redeem_portable_coupon: {"state":{"code":0},"status":"message for the user"}; code 0
 * is success.
 */
public class RedeemCoupon {
    private State state;
    private String status;

    public State getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public static class State {
        private Integer code;

        public Integer getCode() {
            return code;
        }
    }
}
