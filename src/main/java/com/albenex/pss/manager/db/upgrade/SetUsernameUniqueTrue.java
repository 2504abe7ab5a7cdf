/*
 * Merges pss_user rows whose usernames differ only in letter case, keeping one user per lowercased
 * name, while pss_user is reconstrained. The pre-upgrade hook builds a map from each dropped user
 * id to the kept id and repoints or deletes every listed reference to the dropped users. Only
 * after that does it delete the dropped users and the map.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class SetUsernameUniqueTrue extends AbstractUpgrader {

    // whether user references in the later-added tables are remapped as well
    static boolean post6upgrade = true;
    
    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("pss_user");
    }
    
    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        
        // For each lowercased username, the window keeps the row with the lowest state and then
        // the lowest id. For example, 'Bob' with id 7 and state 0 and 'bob' with id 3 and state 1
        // keep id 7.
        sql.addExecute("select username, id into temporary table username_ids from ( "
                + "  select lower(username) as username, id, row_number() over (partition by lower(username) order by state, id) as row_number"
                + "  from pss_user"
                + "  order by state, id"
                + ") un"
                + " where un.row_number = 1");
        
        // Each non-kept user maps to its keeper through the u.id <> ids.id test. Users with a null
        // username never match the join and stay untouched.
        sql.addExecute("select u.id as old_id, ids.id as new_id into temporary table user_id_map "
                + "from "
                + "  pss_user u "
                + "  join "
                + "  username_ids ids on lower(u.username) = ids.username and u.id <> ids.id");
        
        sql.addExecute("drop table username_ids");
        
        sql.addExecute("update device set assigned_operator_id = new_id from user_id_map uim where uim.old_id = assigned_operator_id");
        
        sql.addExecute("update device_field_trip set assigned_operator_id = new_id from user_id_map uim where uim.old_id =assigned_operator_id");
        
        // Group, domain, video-link and share rows of dropped users are deleted. Owner and
        // operator columns are instead repointed to the kept user.
        sql.addExecute("delete from pss_group_pss_user where pss_user_id in (select old_id from user_id_map)");
        
        sql.addExecute("update vds_video set owner = new_id from user_id_map uim where uim.old_id = owner");
        
        sql.addExecute("delete from domain_user where pss_user in (select old_id from user_id_map)");
        
        sql.addExecute("update report_job set device_operator_id = new_id from user_id_map uim where uim.old_id = device_operator_id");
        
        sql.addExecute("delete from vds_video_pss_user where pss_user_id in (select old_id from user_id_map)");
        
        // post6upgrade is static and not final; when it is false, the tables in this block are
        // left as they are.
        if ( post6upgrade ) {
            // Rows where a dropped user is the supervising user are deleted first. Only the
            // supervised side is then repointed.
            sql.addExecute("delete from user_supervised_user where user_id in (select old_id from user_id_map)");
            sql.addExecute("update user_supervised_user set supervised_user_id = new_id from user_id_map uim where uim.old_id = supervised_user_id");
            
            // Rows that share with a dropped user are deleted, while rows owned by a dropped user
            // are repointed to the keeper.
            sql.addExecute("delete from user_auto_share_user where share_with_user_id in (select old_id from user_id_map)");
            sql.addExecute("update user_auto_share_user set user_id = new_id from user_id_map uim where uim.old_id = user_id");
            
            sql.addExecute("update export_job set owner_id = new_id from user_id_map uim where uim.old_id = owner_id");
            
            sql.addExecute("update incident set owner_id = new_id from user_id_map uim where uim.old_id = owner_id");
        
            sql.addExecute("delete from video_file_share where user_id in (select old_id from user_id_map)");
            
            sql.addExecute("delete from incident_share where user_id in (select old_id from user_id_map)");
            
            sql.addExecute("update video_file set owner_id = new_id from user_id_map uim where uim.old_id = owner_id");
            
            sql.addExecute("update video_file set operator_id = new_id from user_id_map uim where uim.old_id = operator_id");
        }
        
        // Runs only after every reference above has been repointed or deleted, so none of the
        // handled tables still names a removed user.
        sql.addExecute("delete from pss_user where id in (select old_id from user_id_map)");
        
        sql.addExecute("drop table user_id_map");
    }
}
