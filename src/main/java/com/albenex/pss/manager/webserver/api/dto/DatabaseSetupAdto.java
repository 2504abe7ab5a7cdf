/*
 * Plain holder pairing a database type with its connection string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.database.hibernate.DatabaseType;

public class DatabaseSetupAdto {
    public DatabaseType databaseType;
    public String connectionString;
}
