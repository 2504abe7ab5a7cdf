/*
 * Folds device operators into pss_user accounts during a schema upgrade, then points operator
 * references at user ids. doPreUpgradeOperations builds temporary tables while device_operator and
 * pss_user's first_name and last_name still exist. These are new_user_display_names, new_users for
 * operator names with no matching username, device_operator_users for names that do match, and
 * operator_map, which links every operator id to its user id. doPostUpgradeOperations reads those
 * tables to set display names, revive or create users, fill two groups and re-point foreign keys,
 * dropping each table after its last use, so the pre step must run first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MergeOperatorsAndUsers extends AbstractUpgrader {
    
    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Combines the two name columns before they go: ' Ann ' and 'Lee' gives 'Ann Lee', while a
        // null or blank first_name gives last_name as stored, untrimmed, and the reverse.
        sql.addExecute("select id, CASE "
                + "  WHEN first_name IS NULL OR trim(first_name) = '' THEN last_name "
                + "  WHEN last_name IS NULL OR trim(last_name) = '' THEN first_name "
                + "  ELSE trim(first_name) || ' ' || trim(last_name) END as display_name "
                + "into temporary table new_user_display_names "
                + "from pss_user ");
        
        //-- any device_operator whose latest_name/username is not currently in use
        sql.addExecute("select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as new_id, "
                + "COALESCE( max(case when deletion_time_stamp is null then latest_name else null end), max( latest_name ) ) as latest_name, "
                + "COALESCE( max(case when deletion_time_stamp is null and touch_assign_enabled then 1 else 0 end) = 1, false) as touch_assign_enabled, "
                + "max(case when deletion_time_stamp is null then rfid_id else null end) as rfid_id, "
                + "max(case when deletion_time_stamp is null then 1 else 0 end) = 1 as live "
                + "into temporary table new_users "
                + "from device_operator dop where lower(dop.latest_name) NOT IN (SELECT lower(username) FROM pss_user u) group by lower(dop.latest_name)");
        
        // new_users holds one row per lowercased latest_name, each with a fresh id, and prefers
        // live operators: a deleted 'Bob' and a live 'bob' give latest_name 'bob', live true and
        // the live one's rfid_id. touch_assign_enabled is true only if some live operator in the
        // group has it. When every operator in a group is deleted, latest_name is the greatest of
        // their names, rfid_id is null, and touch and live are false.
        sql.addDebugDump("select * from new_users");
        
        //-- device_operators whose latest_name matches an existing user's username
        sql.addExecute("select u.id, dop.touch_assign_enabled, dop.rfid_id, dop.id as operator_id, dop.deletion_time_stamp " + 
                "into temporary table device_operator_users " +
                "from device_operator dop join ( "
                + "  select lower(username) as username, id, row_number() over (partition by lower(username) order by state, id) as row_number "
                + "  from pss_user "
                + "  order by state, id "
                + ") u "
                + "on lower(dop.latest_name) = u.username and u.row_number = 1");
        // device_operator_users pairs each operator with one user per lowercased username, picked
        // by row_number over state then id. Users 'Bob' in state 2 with id 5 and 'bob' in state 0
        // with id 9 give id 9, so an operator never matches two users. Each row keeps that
        // operator's own touch flag, rfid and deletion time.
        sql.addDebugDump("select * from device_operator_users");

        sql.addExecute("select * into temporary table operator_map from ("
                + "  select id as user_id, operator_id, touch_assign_enabled or rfid_id is null or trim(rfid_id) = '' as allow_touch, (deletion_time_stamp is null) as live from device_operator_users "
                + "    UNION ALL "
                + "  select nu.new_id as user_id, dop.id as operator_id, nu.touch_assign_enabled or nu.rfid_id is null or trim(nu.rfid_id) = '' as allow_touch, nu.live as live "
                + "    from new_users nu "
                + "    join device_operator dop on lower(nu.latest_name) = lower(dop.latest_name)"
                + " ) x ");
        // operator_map has one row per operator, mapping operator_id to user_id. allow_touch is
        // true when touch assign is on or the rfid is null or blank, so touch false with rfid ' '
        // still allows touch. Operators from the new_users branch all take their group's
        // aggregated values, and several operators can share one user_id.
        sql.addDebugDump("select * from operator_map");
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        SetUsernameUniqueTrue.post6upgrade = false;

        // Renaming the existing groups to ' (old)' leaves the groups inserted below as the only
        // ones with these names, which the membership inserts further down look up by name.
        sql.addExecute("update pss_group pg set name = name || ' (old)' WHERE name = 'Device operator'");
        sql.addExecute("update pss_group pg set name = name || ' (old)' WHERE name = 'Device operator - no touch assign'");
        // Enum ordinals are written as literals, so the stored state and group type follow the
        // declaration order of PssRoleState and PssRoleType. This group is always created, and its
        // add_operators_from_device is true, unlike the next one.
        sql.addExecute("insert into pss_group (id, version, creation_date, requires_alternate_password, state, name, description, group_type, add_new_users_to_this_group, add_operators_from_device) "
                + "VALUES (" + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, current_timestamp, false, " + PssRole.PssRoleState.ENABLED.ordinal() + ", 'Device operator', 'Can be assigned to recorders', " + PssRole.PssRoleType.NONE.ordinal() + ", false, true)");
        
        
        // The no-touch group is created only when some live operator mapping has allow_touch
        // false; otherwise the SELECT yields no row and nothing is inserted.
        sql.addExecute("insert into pss_group (id, version, creation_date, requires_alternate_password, state, name, description, group_type, add_new_users_to_this_group, add_operators_from_device) "
                + "SELECT " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, current_timestamp, false, " + PssRole.PssRoleState.ENABLED.ordinal() + ", 'Device operator - no touch assign', 'Can be assigned to recorders, but not using RFID', " + PssRole.PssRoleType.NONE.ordinal() + ", false, false "
                        + "where exists ( select * from operator_map where live and not allow_touch )");


        // Fills display_name for every user that existed before the upgrade; revived users are
        // reset to '' further down, and new users are inserted with ''.
        sql.addExecute("update pss_user pu SET display_name = nudn.display_name from new_user_display_names nudn WHERE pu.id = nudn.id");
        sql.addExecute("drop table new_user_display_names");
        
        //-- convert other historical retired users
        sql.addExecute("update audit_user SET user_type = " + AuditUser.UserType.PSS_USER.ordinal()
                + " where user_type = " + AuditUser.UserType.OPERATOR_RETIRED.ordinal());
        
        // Copies rfid_id only from live operators with a non-empty rfid, so deleted operators
        // never overwrite a user's value.
        sql.addExecute("update pss_user pu SET rfid_id = dou.rfid_id from device_operator_users dou WHERE pu.id = dou.id and dou.rfid_id is not null and dou.rfid_id <> '' and dou.deletion_time_stamp is null");
        
        //-- revive deleted users that match a live device operator, dropping their old group memberships
        sql.addExecute("delete from pss_group_pss_user where pss_user_id IN (SELECT id from device_operator_users where deletion_time_stamp is null) AND pss_user_id IN (SELECT id from pss_user where state = " + PssUserOrGroup.PssUserState.DELETED.ordinal() + ")");
        // The membership delete just above must run before this update, because it finds its users
        // by state DELETED, which this update changes to ENABLED. Revived users get an empty
        // display name and password hash, scope 0 and no VDS site account.
        sql.addExecute("update pss_user pu SET display_name = '', "
                + "    scope = 0, "
                + "    vds_site_account = null, "
                + "    password_hash = '', "
                + "    state = " + PssUserOrGroup.PssUserState.ENABLED.ordinal() + ", "
                + "    last_state_change_date = current_timestamp "
                        + "from device_operator_users dou WHERE pu.id = dou.id AND pu.state = " + PssUserOrGroup.PssUserState.DELETED.ordinal() + " and dou.deletion_time_stamp is null");
        // This is the last use of device_operator_users; new_users and operator_map are still
        // needed below.
        sql.addExecute("drop table device_operator_users");
        
        //-- migrate remaining device_operator records to users
        sql.addExecute("insert into pss_user (id, version, username, username_lower, display_name, password_hash, state, scope, rfid_id, creation_date, last_password_change_date, predefined, sequential_failed_login, temporary_password) " +
                "select new_id, 0, latest_name, lower(latest_name), '', '', CASE WHEN nu.live THEN " + PssUserOrGroup.PssUserState.ENABLED.ordinal() + " ELSE " + PssUserOrGroup.PssUserState.DELETED.ordinal() + " END, 0, nu.rfid_id, current_timestamp, current_timestamp, false, 0, false from new_users nu");
        
        
        // new_users became pss_user rows just above, using each row's precomputed new_id, ENABLED
        // when live and DELETED otherwise. operator_map already carries those ids as user_id, so
        // it stays valid after this drop.
        sql.addExecute("drop table new_users");
        

        //add live operators to the touch-assign groups
        sql.addExecute("insert into pss_group_pss_user (pss_user_id, pss_group_id) "
                + "select distinct om.user_id, pg.id from operator_map om "
                + "  cross join pss_group pg "
                + "  where om.live and pg.name = 'Device operator' and om.allow_touch");
        // distinct is needed because several operators can map to one user. Each insert filters
        // single operator_map rows, so a live user whose operators disagree on allow_touch lands
        // in both groups.
        sql.addExecute("insert into pss_group_pss_user (pss_user_id, pss_group_id) "
                + "select distinct om.user_id, pg.id from operator_map om "
                + "  cross join pss_group pg "
                + "  where om.live and pg.name = 'Device operator - no touch assign' and not om.allow_touch");

        // Each of these updates replaces an operator id with its mapped user id; a value that
        // matches no operator_id is left unchanged. These are the three tables listed as
        // reconstrained.
        sql.addExecute("update report_job t set device_operator_id = om.user_id FROM operator_map om where om.operator_id = t.device_operator_id");
        sql.addExecute("update device_field_trip t set assigned_operator_id = om.user_id FROM operator_map om where om.operator_id = t.assigned_operator_id");
        sql.addExecute("update device t set assigned_operator_id = om.user_id FROM operator_map om where om.operator_id = t.assigned_operator_id");
        // Last use of operator_map.
        sql.addExecute("drop table operator_map");
        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // first_name and last_name answer null instead of the superclass's result; their content
        // lives on only through new_user_display_names from the pre step.
        if (column.namesMatch(table, "pss_user", "first_name")) {
            return null;
        }
        if (column.namesMatch(table, "pss_user", "last_name")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // Existing rows start with an empty display name until the post step copies in the
        // combined names.
        if (column.namesMatch(table, "pss_user", "display_name")) {
            return "''";
        }
        if (column.namesMatch(table, "pss_user", "rfid_id")) {
            return null;
        }
        if (column.namesMatch(table, "installation_flags", "populated_device_operator_permissions")) {
            return "false";
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
        // The new_users, device_operator_users and operator_map queries read device_operator, so
        // they depend on it still existing when they run.
        return namesOfRemovedObjects("device_operator", "device_operator_names");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("pss_user", "installation_flags");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("device", "device_field_trip", "report_job");
    }
}
