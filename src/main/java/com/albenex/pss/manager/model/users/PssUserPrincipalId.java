package com.albenex.pss.manager.model.users;

/** SKELETON */
public class PssUserPrincipalId {
}
