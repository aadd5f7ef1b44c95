package com.garnolia.api.models;

/**
 * Answer of checksubscription. Dates are epoch seconds; byte counts are strings of digits. expiry
 * is empty for a plan limited by bytes, which gives remainingBytes instead.
 * {"status":{"subscriptionStatus":"active","activationDate":..,"expiry":..,"remainingBytes":..},
 * "deviceSavings":..,"otherDevicesSavings":..}
 */
public class CheckSubscription {
    private Status status;
    private String deviceSavings;
    private String otherDevicesSavings;

    public Status getStatus() {
        return status;
    }

    public String getDeviceSavings() {
        return deviceSavings;
    }

    public String getOtherDevicesSavings() {
        return otherDevicesSavings;
    }

    public static class Status {
        private String subscriptionStatus;
        private String activationDate;
        private String expiry;
        private String remainingBytes;

        public String getSubscriptionStatus() {
            return subscriptionStatus;
        }

        public String getActivationDate() {
            return activationDate;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getRemainingBytes() {
            return remainingBytes;
        }
    }
}
