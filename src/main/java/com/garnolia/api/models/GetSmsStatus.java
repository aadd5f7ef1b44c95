/*
 * Gson reads the delivery status of a sent SMS from the nested sms object; sms is null when the
 * answer lacks it.
 */
package com.garnolia.api.models;

/**
 * Answer of sms_status: {"sms":{"sid":..,"status":"delivered"|..}}.
 */
public class GetSmsStatus {
    private Sms sms;

    public Sms getSms() {
        return sms;
    }

    public static class Sms {
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
