/*
 * Filled by Gson from the populateservers answer. count is taken as sent and never checked against
 * the list; if a key is missing, servers stays null and count stays 0.
 */
package com.garnolia.api.models;

import java.util.List;

/**
 * Answer of populateservers: {"count":2,"servers":[{"name":"US","server":"us.vpn.test"},..]}.
 */
public class AvailableServersWrapper {
    private int count;
    private List<Server> servers;

    public int getCount() {
        return count;
    }

    public List<Server> getServers() {
        return servers;
    }

    public static class Server {
        private String name;
        private String server;

        public String getName() {
            return name;
        }

        public String getServer() {
            return server;
        }
    }
}
