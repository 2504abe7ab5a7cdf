package com.albenex.pss.manager.model.users;

/** SKELETON */
public class PssRole {
    public enum PssRoleState {
        DELETED, ENABLED, XXX_DISABLED;
    }
}
