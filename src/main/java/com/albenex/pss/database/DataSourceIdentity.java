/*
 * Wraps a single string id in a record, giving value-based equality.
 */
package com.albenex.pss.database;

public record DataSourceIdentity(String id) {
}
