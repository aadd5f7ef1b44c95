package com.garnolia.models;

/**
 * A drawer row: icon drawable (-1 for none) and title.
 */
public class DataModel {

    public int icon;
    public String name;

    public DataModel(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }
}
