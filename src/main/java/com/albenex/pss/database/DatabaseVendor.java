/*
 * DatabaseContext maps each constant one-to-one to and from DatabaseType.
 */
package com.albenex.pss.database;

/**
 * An enum describing the types of database that can be used.
 */
public enum DatabaseVendor {
    POSTGRESQL,
    SQLSERVER
}
