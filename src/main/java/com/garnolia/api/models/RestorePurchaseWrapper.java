package com.garnolia.api.models;

/**
 * Answer of restorepurchase: {"status":{"error":"","message":..}}; an empty error is success.
 */
public class RestorePurchaseWrapper {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public static class Status {
        private String error;

        public String getError() {
            return error;
        }
    }
}
