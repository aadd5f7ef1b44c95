/*
 * Gson fills the nested status object; either level may be null when the answer lacks it, so both
 * need a check before the inner status is read.
 */
package com.garnolia.api.models;

/**
 * Answer of checkconnectionstatus: {"status":{"status":"active"|"inactive","server":..}}.
 */
public class CheckConnection {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public static class Status {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
