package com.garnolia.api.models;

/**
 * The store's purchase JSON, as kept in SubscriptionTable.
 */
public class PurchaseWrapper {
    private String orderId;

    public String getOrderId() {
        return orderId;
    }
}
