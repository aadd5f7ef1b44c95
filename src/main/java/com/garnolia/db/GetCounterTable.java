package com.garnolia.db;

/**
 * Row of GET_COUNTER_TABLE: one day's counters answer, as JSON, keyed by its yyyy-MM-dd date.
 * Stored and read by GetCounterTableDao.
 */
public class GetCounterTable {

    private Long id;
    private String date;
    private String json;

    public GetCounterTable() {
    }

    public GetCounterTable(Long id, String date, String json) {
        this.id = id;
        this.date = date;
        this.json = json;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
