package com.garnolia.db;

/**
 * Row of GET_DEVICE_TABLE: the last device check answer, as JSON.
 * Stored and read by GetDeviceTableDao.
 */
public class GetDeviceTable {

    private Long id;
    private String json;

    public GetDeviceTable() {
    }

    public GetDeviceTable(Long id, String json) {
        this.id = id;
        this.json = json;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
