package com.garnolia.db;

/**
 * Row of SUBSCRIPTION_TABLE: a purchase's JSON kept until the server has taken it.
 * Stored and read by SubscriptionTableDao.
 */
public class SubscriptionTable {

    private Long id;
    private String subscriptionData;

    public SubscriptionTable() {
    }

    public SubscriptionTable(Long id, String subscriptionData) {
        this.id = id;
        this.subscriptionData = subscriptionData;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSubscriptionData() {
        return subscriptionData;
    }

    public void setSubscriptionData(String subscriptionData) {
        this.subscriptionData = subscriptionData;
    }
}
