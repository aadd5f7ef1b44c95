/*
 * Gson fills the three nested levels by field name, so the field iZoneCloud must match the JSON
 * key exactly. status holds "true" or "false" as a string, not a boolean, and sid is kept as sent.
 */
package com.garnolia.api.models;

/**
 * Answer of sms_izone: {"iZoneCloud":{"sms":{"status":"true"|"false","sid":..}}}.
 */
public class SendCode {
    private iZoneCloud iZoneCloud;

    public iZoneCloud getiZoneCloud() {
        return iZoneCloud;
    }

    public static class iZoneCloud {
        private Sms sms;

        public Sms getSms() {
            return sms;
        }

        public static class Sms {
            private String status;
            private String sid;

            public String getStatus() {
                return status;
            }

            public String getSid() {
                return sid;
            }
        }
    }
}
