package com.garnolia.api.models;

/**
 * Answer of lookup: {"status":"200","country":"US","carrier":..} for a valid number, another
 * status otherwise.
 */
public class SimpleStatus {
    private String status;
    private String country;
    private String carrier;

    public String getStatus() {
        return status;
    }

    public String getCountry() {
        return country;
    }

    public String getCarrier() {
        return carrier;
    }
}
