/*
 * Rebuilds audit_log so that users and affected objects are identified by replicable values rather
 * than local foreign keys. Before the restructure, the pre-upgrade step copies every old row into
 * old_audit_log, creates the temporary sequence used for placeholder video URNs, and empties
 * audit_log. After it, the post-upgrade step recomputes video_file.urn and creates one audit_user
 * row per operator, PSS user and domain user referenced by the old log, plus a single system user.
 * It then reinserts every old entry with its user and object references mapped through temporary
 * tables. The column hooks drop the old reference columns and supply defaults for the new ones.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class RefactorAuditLogForReplication extends AbstractUpgrader {
  /**
   * Old audit_log columns whose data is carried only through old_audit_log. getRenamedColumnName
   * returns null for each of them.
   */
  private static final String[] DROPPED_AUDIT_LOG_COLUMNS = new String[] {
    "affected_video_file_id",
    "affected_export_job_id",
    "affected_incident_id",
    "affected_report_job_id",
    "affected_vds_video_id",
    "user_type",
    "device_operator_id",
    "domain_user_id",
    "pss_user_id"
  };

  @Override
  public void doPreUpgradeOperations( Sql sql ) throws SQLException {
    // Copies all of audit_log, including the columns listed in DROPPED_AUDIT_LOG_COLUMNS, so the
    // post-upgrade insert can still read them after the restructure.
    sql.addExecute( "select id, version, affected_video_file_id, affected_export_job_id, affected_incident_id, affected_report_job_id, affected_vds_video_id, event_type, machine_name, text, timestamp," +
                    "affected_device_id, user_type, device_operator_id, domain_user_id, pss_user_id " +
                    "into temporary table old_audit_log " +
                    "from audit_log " );
    // Consumed by the video_file.urn default in getNewColumnDefault, so it must exist before the
    // restructure adds that column.
    sql.addExecute("create temporary sequence tmp_video_file_urn_id");
    // audit_log is emptied here and refilled only by the large insert in doPostUpgradeOperations.
    sql.addExecute( "truncate table audit_log" );
    super.doPreUpgradeOperations(sql);
  }

  @Override
  public void doPostUpgradeOperations( Sql sql ) throws SQLException {
    sql.addExecute("drop sequence tmp_video_file_urn_id");
    // Overwrites the placeholder URNs with md5 of the device long_id, a slash and the file name.
    // Files with no matching device keep their placeholder value.
    sql.addExecute("update video_file set urn=md5( d.long_id || '/' || video_file.name ) from device d where video_file.device_id = d.id");

    // Allocates one new id per device operator that appears in the old log. Operators that no
    // longer exist in device_operator get no row.
    sql.addExecute( "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as audit_user_id, " +
                    " id as operator_id into temporary table audit_operators " +
                    "from device_operator where id in (select device_operator_id from old_audit_log)" );
    // Operators become OPERATOR_RETIRED audit users named by their latest_name.
    sql.addExecute( "insert into audit_user (id, version, user_type, user_name) " +
                    "select ao.audit_user_id, 0, " + AuditUser.UserType.OPERATOR_RETIRED.ordinal() + ", op.latest_name " +
                    "from audit_operators ao left join device_operator op on ao.operator_id = op.id" );

    sql.addExecute( "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as audit_user_id, " +
                          " id as user_id into temporary table audit_pss_users " +
                          "from pss_user where id in (select pss_user_id from old_audit_log)" );
    sql.addExecute( "insert into audit_user (id, version, user_type, user_name) " +
                    "select apu.audit_user_id, 0, " + AuditUser.UserType.PSS_USER.ordinal() + ", psu.username " +
                    "from audit_pss_users apu join pss_user psu on apu.user_id = psu.id" );

    sql.addExecute( "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as audit_user_id, " +
                          " id as domain_user_id into temporary table audit_domain_users " +
                          "from domain_user where id in (select domain_user_id from old_audit_log)" );
    sql.addExecute( "insert into audit_user (id, version, user_type, domain, domain_user_name) " +
                    "select adu.audit_user_id, 0, " + AuditUser.UserType.DOMAIN_USER.ordinal() + ", du.domainname, du.username " +
                    "from audit_domain_users adu join domain_user du on adu.domain_user_id = du.id" );

    // A single system user row. It serves both as the SYSTEM user and as the fallback for entries
    // whose user cannot be mapped.
    sql.addExecute( "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as audit_user_id " +
                    "into temporary table audit_system_user" );
    sql.addExecute( "insert into audit_user (id, version, user_type) " +
                    "select asu.audit_user_id, 0, " + AuditUser.UserType.SYSTEM.ordinal() + " " +
                    "from audit_system_user asu" );

    // Statistics are refreshed so the planner has row counts before the many-way join below.
    sql.addExecute("analyze old_audit_log");
    sql.addExecute("analyze audit_operators");
    sql.addExecute("analyze audit_pss_users");
    sql.addExecute("analyze audit_domain_users");
    sql.addExecute("analyze audit_system_user");

    // Rebuilds each old entry. A RECORDER_EVENT whose text starts with 'Digest: MD5:' becomes
    // RECORDER_FILE_DIGEST with an MD5 digest. That prefix is 12 characters, so "Digest: MD5:0a1b"
    // yields bytes 0a 1b. user_id maps by the old user_type and falls back to the system user for
    // unmatched or unknown types. affected_user_id holds the operator's audit user when the actor
    // was not an operator. It is null when user_type is null. Affected objects missing from their
    // tables give null signatures through the outer joins. The inner join keeps entries only
    // paired with basestation rows flagged local.
    sql.addExecute(
      "insert into audit_log ( " +
      " id, version, machine_name, basestation_id, timestamp, text, " +
      "  event_type, " +
      "  user_id, affected_user_id, " +
      "  affected_device_id, " +
      "  affected_export_job_signature, " +
      "  affected_incident_signature, affected_incident_basestation_id, " +
      "  affected_report_job_signature, " +
      "  affected_vds_video_signature, " +
      "  affected_video_file_urn, " +
      " digest_type, digest_bytes ) " +
      "select " +
      "  oal.id, oal.version, oal.machine_name, basestation.id, oal.timestamp, oal.text, " +
      "  CASE WHEN oal.event_type = " + AuditEntry.EventType.RECORDER_EVENT.ordinal() + " and text like 'Digest: MD5:%' " +
      "    THEN " + AuditEntry.EventType.RECORDER_FILE_DIGEST.ordinal() +
      "    ELSE oal.event_type END, " +
      " COALESCE( " +
      " CASE oal.user_type " +
      "    WHEN " + AuditUser.UserType.OPERATOR_RETIRED.ordinal() + " THEN audit_operators.audit_user_id " +
      "    WHEN " + AuditUser.UserType.PSS_USER.ordinal() + " THEN audit_pss_users.audit_user_id " +
      "    WHEN " + AuditUser.UserType.DOMAIN_USER.ordinal() + " THEN audit_domain_users.audit_user_id " +
      "    WHEN " + AuditUser.UserType.SYSTEM.ordinal() + " THEN audit_system_user.audit_user_id " +
      "  END, audit_system_user.audit_user_id ) as user_id, " +
      " CASE WHEN oal.user_type <> " + AuditUser.UserType.OPERATOR_RETIRED.ordinal() + " THEN audit_operators.audit_user_id END as affected_user_id, " +
      "  oal.affected_device_id, " +
      "  export_job.signature, " +
      "  incident.signature, incident.basestation_id, " +
      "  report_job.signature, " +
      "  vds_video.signature, " +
      "  video_file.urn, " +
      "  CASE WHEN oal.event_type = " + AuditEntry.EventType.RECORDER_EVENT.ordinal() + " and text like 'Digest: MD5:%' THEN " + Digest.DigestType.MD5.ordinal() + " END, " +
      "  CASE WHEN oal.event_type = " + AuditEntry.EventType.RECORDER_EVENT.ordinal() + " and text like 'Digest: MD5:%' THEN decode(substring(trim(text) from 13), 'hex') END " +
      "from " +
      "  old_audit_log oal " +
      "    inner join " +
      "  basestation on basestation.local " +
      "    cross join " + 
      "  audit_system_user " +
      "    left outer join " +
      "  audit_operators on oal.device_operator_id = audit_operators.operator_id " +
      "    left outer join " +
      "  audit_pss_users on oal.pss_user_id = audit_pss_users.user_id " +
      "    left outer join " +
      "  audit_domain_users on oal.domain_user_id = audit_domain_users.domain_user_id " +
      "    left outer join " +
      "  export_job on oal.affected_export_job_id = export_job.id " +
      "    left outer join " +
      "  incident on oal.affected_incident_id = incident.id " +  
      "    left outer join " +
      "  report_job on oal.affected_report_job_id = report_job.id " +
      "    left outer join " +
      "  vds_video on oal.affected_vds_video_id = vds_video.id " +
      "    left outer join " +
      "  video_file on oal.affected_video_file_id = video_file.id " );

    sql.addExecute("analyze audit_log");

    // Each mapping table is dumped before it is dropped, so the id mapping can be inspected
    // afterwards.
    sql.addDebugDump( "select * from audit_operators" );
    sql.addExecute( "drop table audit_operators" );

    sql.addDebugDump( "select * from audit_pss_users" );
    sql.addExecute( "drop table audit_pss_users" );

    sql.addDebugDump( "select * from audit_domain_users" );
    sql.addExecute( "drop table audit_domain_users" );

    sql.addDebugDump( "select * from audit_system_user" );
    sql.addExecute( "drop table audit_system_user" );

    sql.addDebugDump( "select * from audit_user" );

    super.doPostUpgradeOperations(sql);
  }

  @Override
  public String[] getNamesOfRepopulatedTables() {
    return namesOfRepopulatedTables( "audit_log" );
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables( "video_file", "audit_log" );
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables( "video_file", "audit_log" );
  }

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables( "video_file", "audit_log" );
  }

  @Override
  public String getNewColumnDefault(Table table, Column column) {
    // Each existing video row draws its own nextval, so the first gets
    // md5('upgradedvideofilehash1') and no two rows share a placeholder. This depends on the
    // sequence created in doPreUpgradeOperations.
    if (column.namesMatch( table, "video_file", "urn" )) {
      return "md5('upgradedvideofilehash'||cast(nextval('tmp_video_file_urn_id') as text))";
    }
    else if ( column.namesMatch( table, "audit_log", "affected_export_job_signature" ) ||
              column.namesMatch( table, "audit_log", "affected_incident_signature" ) ||
              column.namesMatch( table, "audit_log", "affected_report_job_signature" ) ||
              column.namesMatch( table, "audit_log", "affected_vds_video_signature" ) ||
              column.namesMatch( table, "audit_log", "affected_video_file_urn" ) ||
              column.namesMatch( table, "audit_log", "affected_incident_basestation_id" ) ||
              column.namesMatch( table, "audit_log", "affected_user_id" ) ||
              column.namesMatch( table, "audit_log", "old_affected_user_id" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "audit_log", "user_id" ) ||
              column.namesMatch( table, "audit_log", "basestation_id" ) ) {
      return "0";
    }
    return super.getNewColumnDefault(table, column);
  }
  
  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects( "audit_user" );
  }

  @Override
  public String getRenamedColumnName( Table table, Column column ) {
    // Returns null for any audit_log column in DROPPED_AUDIT_LOG_COLUMNS. Other columns, and
    // same-named columns in other tables, fall through to the base class.
    for ( String droppedColumn : DROPPED_AUDIT_LOG_COLUMNS ) {
      if ( column.namesMatch( table, "audit_log", droppedColumn ) ) {
        return null;
      }
    }
    return super.getRenamedColumnName(table, column);
  }
  
  
}
