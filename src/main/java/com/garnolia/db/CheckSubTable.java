package com.garnolia.db;

/**
 * Row of CHECK_SUB_TABLE: the last subscription check answer of a user, as JSON.
 * Stored and read by CheckSubTableDao.
 */
public class CheckSubTable {

    private Long id;
    private String userId;
    private String json;

    public CheckSubTable() {
    }

    public CheckSubTable(Long id, String userId, String json) {
        this.id = id;
        this.userId = userId;
        this.json = json;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
