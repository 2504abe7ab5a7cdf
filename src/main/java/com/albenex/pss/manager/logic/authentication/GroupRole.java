package com.albenex.pss.manager.logic.authentication;

import java.io.Serializable;

/**
 * A group the user belongs to at a legacy OAuth2 provider, as put into the login credentials (keyed
 * by the group's id) for mapping to roles.
 */
public class GroupRole implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String name;

    public GroupRole(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
