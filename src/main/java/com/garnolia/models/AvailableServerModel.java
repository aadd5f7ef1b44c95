package com.garnolia.models;

/**
 * A server row of Settings: the server's id (its name from the server list), title and flag.
 */
public class AvailableServerModel {

    private final String id;
    private final String title;
    private final int resId;

    public AvailableServerModel(String id, String title, int resId) {
        this.id = id;
        this.title = title;
        this.resId = resId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getResId() {
        return resId;
    }
}
