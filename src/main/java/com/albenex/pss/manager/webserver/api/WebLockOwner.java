package com.albenex.pss.manager.webserver.api;

import java.util.Objects;

/**
 * Who holds a lock taken through the web API (for example on an item being edited): the user and
 * the client they use. Two owners are the same when both match.
 */
public class WebLockOwner {

    private final String userName;
    private final String client;

    public WebLockOwner(String userName, String client) {
        this.userName = userName;
        this.client = client;
    }

    public String getUserName() {
        return userName;
    }

    public String getClient() {
        return client;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebLockOwner)) return false;
        WebLockOwner that = (WebLockOwner) o;
        return Objects.equals(userName, that.userName) && Objects.equals(client, that.client);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, client);
    }

    @Override
    public String toString() {
        return userName + "@" + client;
    }
}
