/*
 * Defines JDBC-level access to the application info record: reading it, checking that its table
 * exists, and saving a replacement, all on a connection the caller supplies.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

public interface ApplicationInfoRepository {
    @NotNull
    ApplicationInfo get(@NotNull Connection connection) throws SQLException;

    boolean doesTableExist(@NotNull Connection connection) throws SQLException;

    void save(@NotNull Connection connection, @NotNull ApplicationInfo newApplicationInfo) throws SQLException;
}
