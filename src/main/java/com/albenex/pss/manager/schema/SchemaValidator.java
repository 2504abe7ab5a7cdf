/*
 * Checks a Schema model against database-specific rules and returns readable error strings instead
 * of throwing, which leaves it to callers such as Schema.checkValid to decide what to do. It
 * checks each table's column types against a list of allowed types for the current DatabaseType,
 * and checks that table, column, index, unique and foreign key names are all lower case.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Utility class  to do cross schema checks
 */
public class SchemaValidator {

    private SchemaValidator() {
    }

    /** Check on specific configuration constraints. */
    public static List<String> validateSchema(Schema s) {
        List<String> errs = new ArrayList<>();
        // Types are checked before names, so type errors come first in the list.
        checkTypesValid(s, errs);
        checkNamesValid(s, errs);
        return errs;
    }

    /** Various utility methods depend on lower case names being present, so we report an error if there
     * are unexpected upper case characters.
     */
    private static void checkNamesValid(Schema s, List<String> errs) {
        for (Table t : s.getTables().values()) {
            checkNameValid(t.getName(), t, errs);
            for (Column c : t.getColumns().values())
                checkNameValid(c.getName(), c, errs);
            for (Index i : t.getIndexes().values())
                checkNameValid(i.getName(), i, errs);
            for (Unique u : t.getUniqueConstraints().values())
                checkNameValid(u.getName(), u, errs);
            if (t.getPrimaryKey() != null)
                checkNameValid(t.getPrimaryKey().getName(), t.getPrimaryKey(), errs);
            for (ForeignKey fk : t.getFkConstraints().values())
                checkNameValid(fk.getName(), fk, errs);
        }
    }

    private static void checkNameValid(String name, Object schemaObject, List<String> errs) {
        // Locale.ROOT keeps the check the same under any default locale; for example "UserId"
        // lowers to "userid", differs, and adds an error built from the object's toString.
        if (!name.equals(name.toLowerCase(Locale.ROOT)))
            errs.add(schemaObject+" name is not lower case");
    }

    /** Check for invalid data types in our schema */
    private static void checkTypesValid(Schema s, List<String> errs) {
        for (Table t : s.getTables().values()) {
            for (Column c : t.getColumns().values()) {
                if (!isValidType(t, c))
                    errs.add("Invalid type "+t.getName()+"."+c.getName()+" "+c.getTypeName());
            }
        }
    }

    private static boolean isValidType(Table t, Column c) {
        String type = c.getTypeName();
        // This switch expression has no default, so the language requires POSTGRES and SQLSERVER
        // to be every DatabaseType constant.
        return switch (DatabaseType.get()) {
            case POSTGRES -> switch (type) {
                case "int8", "int4", "bool", "float8", "text", "timestamp", "int2", "date", "time", "uuid" -> true;
                case "bytea" -> isLegitBinaryColumn(t, c);
                default -> false;
            };
            case SQLSERVER -> switch (type) {
                case "bigint", "int", "bit", "float", "nvarchar(max)", "datetime2(3)", "smallint", "date", "time", "uniqueidentifier" -> true;
                case "varbinary(max)" -> isLegitBinaryColumn(t, c);
                // Accepts any bounded length such as "nvarchar(255)"; the unbounded
                // "nvarchar(max)" is matched by the earlier case.
                case String s when s.matches("nvarchar\\(\\d+\\)") -> true;
                default -> false;
            };
        };
    }

    /**
     * Binary types are accepted only for the listed table and column pairs, as judged by
     * Column.namesMatch; a column named ssid is accepted in any table.
     */
    private static boolean isLegitBinaryColumn(Table t, Column c) {
        return
                c.namesMatch(t, "settings", "web_logo") ||
                        c.getName().equals("ssid") ||
                        c.namesMatch(t, "audit_log", "digest_bytes") ||
                        c.namesMatch(t, "permission", "principal") ||
                        c.namesMatch(t, "language_pack", "yaml") ||
                        c.namesMatch(t, "audit_language_pack", "yaml") ||
                        c.namesMatch(t, "settings", "vds_certificate_bytes") ||
                        c.namesMatch(t, "settings", "vds_certificate_passphrase") ||
                        c.namesMatch(t, "vds_site_account", "site_secret") ||
                        c.namesMatch(t,"ccvault_config", "tls_key") ||
                        c.namesMatch(t,"ccvault_config", "signing_key") ||
                        c.namesMatch(t,"video_file_digest", "digest_bytes") ||
                        c.namesMatch(t,"asset_file_digest", "digest_bytes") ||
                        c.namesMatch(t, "private_key", "scrambled_private_key") ||
                        c.namesMatch(t, "certificate", "certificate") ||
                        c.namesMatch(t, "video_file_trusted_timestamp", "trusted_timestamp_request") ||
                        c.namesMatch(t, "video_file_trusted_timestamp", "trusted_timestamp_response") ;
    }

}
