/*
 * Gson maps the answer onto these private fields by name; only the device's id is read, and device
 * is null when the answer has none.
 */
package com.garnolia.api.models;

/**
 * Answer of addportabledevice and setportabledevice: {"status":{"name":..},"device":{"id":..,..}}.
 */
public class AddDevice {
    private Device device;

    public Device getDevice() {
        return device;
    }

    public static class Device {
        private String id;

        public String getId() {
            return id;
        }
    }
}
