package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One privilege given to one grantee on a database object. Subclasses name the object through
 * {@link #getTarget()}; grant and revoke SQL is built from it.
 */
public class Grant {
    public static final String PUBLIC = "PUBLIC";

    final Privilege privilege;
    final String grantee;

    public Grant(Privilege privilege, String grantee) {
        this.privilege = privilege;
        // An empty grantee in a PostgreSQL ACL means PUBLIC.
        this.grantee = StringUtil.isEmpty(grantee) ? PUBLIC : grantee;
    }

    public Grant(Grant grant) {
        this(grant.privilege, grant.grantee);
    }

    public Privilege getPrivilege() {
        return privilege;
    }

    public String getGrantee() {
        return grantee;
    }

    /**
     * Parses a PostgreSQL ACL, such as "{postgres=UC/postgres,=UC/postgres}", into one Grant per
     * privilege letter and grantee. Grant options ("*") and unknown letters are skipped.
     */
    static List<Grant> fromAcl(String acl) {
        List<Grant> grants = new ArrayList<>();
        if (acl == null)
            return grants;
        String s = acl.trim();
        if (s.startsWith("{"))
            s = s.substring(1);
        if (s.endsWith("}"))
            s = s.substring(0, s.length() - 1);
        for (String item : s.split(",")) {
            item = item.trim();
            if (item.startsWith("\"") && item.endsWith("\""))
                item = item.substring(1, item.length() - 1);
            int eq = item.lastIndexOf('=');
            if (eq < 0)
                continue;
            String grantee = item.substring(0, eq);
            if (grantee.startsWith("\"") && grantee.endsWith("\"") && grantee.length() > 1)
                grantee = grantee.substring(1, grantee.length() - 1);
            String rest = item.substring(eq + 1);
            int slash = rest.indexOf('/');
            String privs = slash < 0 ? rest : rest.substring(0, slash);
            for (char c : privs.toCharArray()) {
                Privilege p = Privilege.fromAclChar(c);
                if (p != null)
                    grants.add(new Grant(p, grantee));
            }
        }
        return grants;
    }

    /** A grant on the schema, for DDL definition code outside this package. */
    public static SchemaGrant schemaGrant(Schema schema, Privilege privilege, String grantee) {
        return new SchemaGrant(schema, new Grant(privilege, grantee));
    }

    /** The object the privilege is on, as written after "on" in a grant statement. */
    protected String getTarget() {
        throw new UnsupportedOperationException("Grant has no target");
    }

    private String granteeSql() {
        return PUBLIC.equalsIgnoreCase(grantee) ? PUBLIC : StringUtil.sqlIdentifier(grantee);
    }

    /** Returns SQL to give the privilege, to pass to Sql.addExecute() */
    String createSql() {
        return "grant " + privilege.name().toLowerCase() + " on " + getTarget() + " to " + granteeSql();
    }

    /** Returns SQL to take the privilege away, to pass to Sql.addExecute() */
    String dropSql() {
        return "revoke " + privilege.name().toLowerCase() + " on " + getTarget() + " from " + granteeSql();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof Grant g)
            return g.privilege == privilege && g.grantee.equalsIgnoreCase(grantee);
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(privilege, grantee.toLowerCase());
    }

    @Override
    public String toString() {
        return privilege + " to " + grantee;
    }
}
