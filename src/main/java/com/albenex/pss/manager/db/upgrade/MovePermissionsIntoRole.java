/*
 * Converts serialized permission records into pss_role_permission rows keyed by role id. The pre
 * step copies permission and principal into a temporary table before the permission table is
 * removed. The post step reads the ids of roles with role_type 0, then keeps the copied rows whose
 * principal deserializes to a PssGroupPrincipal naming one of those roles. It then drops the
 * temporary table and inserts one row per collected role-permission pair.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.auth.PssGroupPrincipal;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiSet;
import com.albenex.pss.util.ObjectUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class MovePermissionsIntoRole extends AbstractUpgrader {
    private static final Log LOG = Log.makeLog();

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // Filled by the first querier and read by the second, so the queries must run in the order
        // they are added.
        HashSet<Long> roleIds = new HashSet<Long>();
        sql.addQuery("select id from pss_role where role_type = 0", new Sql.Querier() {
            @Override
            public void query(ResultSet rs) throws SQLException {
                while (rs.next())
                    roleIds.add(rs.getLong(1));
            }
        });
        final MultiSet<Long, PssPermission> permissions = new MultiSet<Long, PssPermission>();
        sql.addQuery("select permission, principal from " + D.tmpTable("tmp_permissions"), new Sql.Querier() {
            @Override
            public void query(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    PssPermission permission = PssPermission.fromDbOrdinal(rs.getInt(1));
                    byte[] principalBytes = rs.getBytes(2);
                    try {
                        // A principal named "42" yields role 42, kept only if role 42 has
                        // role_type 0 and fromDbOrdinal returned a permission. A non-numeric name
                        // throws in parseLong, and the row is logged and skipped.
                        Object p = ObjectUtil.deserialize(principalBytes);
                        if (p != null && p instanceof PssGroupPrincipal) {
                            long roleId = Long.parseLong(((PssGroupPrincipal)p).getName());
                            if (roleIds.contains(roleId) && permission != null)
                                permissions.add(roleId, permission);
                        }
                    } catch (Throwable t) {
                        LOG.error(t, "Failed to parse permission record");
                    }
                }
            }
        });
        // Dropped once the querier above has consumed it; the inserts below use only the in-memory
        // pairs.
        sql.addExecute("drop table " + D.tmpTable("tmp_permissions"));
        sql.addBindingExecute("insert into pss_role_permission (role_id, permission) values (?, ?)", new Sql.Binder() {
            private Iterator<Map.Entry<Long, PssPermission>> iterator;

            @Override
            public boolean next() {
                // Created lazily on the first next(), after the queries have filled permissions.
                if (iterator == null)
                    iterator = permissions.flatEntryIterator();
                return iterator.hasNext();
            }

            @Override
            public void bind(PreparedStatement st) throws SQLException {
                Map.Entry<Long, PssPermission> entry = iterator.next();
                st.setLong(1, entry.getKey());
                // Writes the same dbOrdinal encoding that fromDbOrdinal read.
                st.setInt(2, entry.getValue().dbOrdinal);
            }
        });
        super.doPostUpgradeOperations(sql);
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        sql.addExecute(D.selectIntoTemporaryTable("tmp_permissions", "permission, principal") +
                " from permission");
        sql.addExecute(D.updateTempTableStats("tmp_permissions"));
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("pss_role_permission");
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
        return namesOfRemovedObjects("permission");
    }
}
