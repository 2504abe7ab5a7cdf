/*
 * Ties generic Grant privileges to one Schema, so that grant and revoke SQL name "schema <name>"
 * as their target. It offers ways to build these grants from a PostgreSQL ACL string, to copy a
 * set onto another Schema object, and to give an empty schema a default set.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.database.hibernate.DatabaseType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SchemaGrant extends Grant {
    Schema schema;

    SchemaGrant(Schema schema, Grant grant) {
        super(grant);
        this.schema = schema;
    }

    /**
     * Each Grant parsed from the ACL text is wrapped with the owning schema, and the order is
     * kept.
     */
    static List<SchemaGrant> fromAcl(Schema schema, String acl) {
        List<Grant> grants = Grant.fromAcl(acl);
        List<SchemaGrant> schemaGrants = new ArrayList<>(grants.size());
        for (Grant grant : grants)
            schemaGrants.add(new SchemaGrant(schema, grant));
        return schemaGrants;
    }

    protected String getTarget() {
        return "schema "+schema;
    }

    /**
     * Create a substitute privilege set with the specified schmea grants, but for the different schema object.
     * @param anotherSchema the schema object to set as the parent
     * @return the new privilege set
     */
    public static Set<SchemaGrant> reparent(Set<SchemaGrant> schemaPrivileges, Schema anotherSchema) {
        // Each copy is built from the old grant's Grant data with the new parent; the input set is
        // left unchanged.
        Set<SchemaGrant> reparentedGrants = new HashSet<>(schemaPrivileges.size());
        for (Grant grant : schemaPrivileges)
            reparentedGrants.add(new SchemaGrant(anotherSchema, grant));
        return reparentedGrants;
    }

    public static void addBasicSchemaGrantsToSchemaIfMissing(Schema schema) {

        // Grants are added only when the schema has none, so any explicitly defined grant stops
        // all defaults from being added.
        if (schema.grants.isEmpty()) {
            /**
             * We'll assume any schema without define grants wants a baseline permission set
             */
            List<SchemaGrant> grants = new ArrayList<>();
            // Only PostgreSQL gets defaults (CREATE and USAGE to PUBLIC); on other database types
            // an empty schema stays empty.
            if (DatabaseType.get() == DatabaseType.POSTGRES) {
                grants.add(new SchemaGrant(schema, new Grant(Privilege.CREATE, "PUBLIC")));
                grants.add(new SchemaGrant(schema, new Grant(Privilege.USAGE, "PUBLIC")));
            }
            for (SchemaGrant grant : grants) {
                schema.addDdlSchemaGrant(grant);
            }
        }

    }

}
