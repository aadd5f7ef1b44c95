/*
 * Gson reads the purchase history into these objects. date stays a "yyyy-MM-dd" string, while
 * expiryDate is a long of epoch seconds. If a key is absent, expiryDate is 0, restoreOption is
 * false and subscriptions is null.
 */
package com.garnolia.api.models;

import java.util.List;

/**
 * Answer of subscriptionhistory: {"subscriptions":[{"transactionId":..,"udid":..,"date":"yyyy-MM-dd",
 * "expiryDate":epoch seconds,"restoreOption":true}]}.
 */
public class SubscriptionHistoryListWrapper {
    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public static class Subscription {
        private String transactionId;
        private String udid;
        private String date;
        /**
         * Epoch seconds: multiply by 1000 before comparing with System.currentTimeMillis or
         * building a java.util.Date.
         */
        private long expiryDate;
        private boolean restoreOption;

        public String getTransactionId() {
            return transactionId;
        }

        public String getUdid() {
            return udid;
        }

        public String getDate() {
            return date;
        }

        public long getExpiryDate() {
            return expiryDate;
        }

        public boolean getRestoreOption() {
            return restoreOption;
        }
    }
}
