package com.garnolia.api.models;

/**
 * Answer of getportabledevice: {"status":{"name":"validDevice"},"userId":..,"device":{..}} for a
 * known device (userId is the number it belongs to), {"status":{"name":"unknownDevice"}} otherwise.
 */
public class CheckDevice {
    private Status status;
    private String userId;

    public Status getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public static class Status {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
