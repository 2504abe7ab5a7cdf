package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A view of a {@link Schema}: its name and the query that defines it. Views compare by name alone,
 * because each database rewrites the stored query text.
 */
public class View {
    final String name;
    final String definition;

    /** Reads the definition of a view from the database. */
    View(Schema schema, Connection connection, String name) throws SQLException {
        this.name = name;
        String def = null;
        String query = switch (DatabaseType.get()) {
            case POSTGRES -> "select pg_get_viewdef(c.oid, true) from pg_class c join pg_namespace n on n.oid = c.relnamespace where n.nspname = ? and c.relname = ?";
            case SQLSERVER -> "select m.definition from sys.sql_modules m join sys.views v on v.object_id = m.object_id join sys.schemas s on s.schema_id = v.schema_id where s.name = ? and v.name = ?";
        };
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, schema.getName());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    def = rs.getString(1);
            }
        }
        if (def != null && DatabaseType.get() == DatabaseType.SQLSERVER) {
            // SQL Server keeps the whole statement; only the query after "as" is the definition.
            int as = def.toLowerCase().replaceAll("\\s", " ").indexOf(" as ");
            if (as >= 0)
                def = def.substring(as + 4);
        }
        this.definition = def == null ? null : def.trim();
    }

    /** A view defined in DDL. */
    public View(String name, String definition) {
        this.name = name;
        this.definition = definition;
    }

    /** Adds a view defined in DDL to the schema, with no SQL. */
    public static void addDdlView(Schema schema, View view) {
        if (schema.views.containsKey(view.name))
            throw new Error("Duplicate definition of view " + view.name);
        schema.views.put(view.name, view);
    }

    public String getName() {
        return name;
    }

    public String getDefinition() {
        return definition;
    }

    void create(Sql sql) {
        sql.addExecute("create view " + StringUtil.sqlIdentifier(name) + " as " + definition);
    }

    void drop(Sql sql) {
        sql.addExecute("drop view " + StringUtil.sqlIdentifier(name));
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof View v && v.name.equals(name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "View " + name;
    }
}
