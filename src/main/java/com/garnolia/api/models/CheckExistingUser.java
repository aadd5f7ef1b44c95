/*
 * Only the status name is read; Gson leaves status null when the key is absent and ignores all
 * other keys.
 */
package com.garnolia.api.models;

/**
 * Answer of checkUserAccount: {"status":{"name":"validUserAccount"|"unknownUser"}}.
 */
public class CheckExistingUser {
    private Status status;

    public Status getStatus() {
        return status;
    }

    public static class Status {
        private String name;

        public String getName() {
            return name;
        }
    }
}
