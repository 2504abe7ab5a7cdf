/*
 * Converts the permission table's permission column to an integer enum code, then expands each
 * converted row into the full set of new permissions its old value stood for. During the column
 * change, a CASE expression maps each stored value whose text contains an old permission key to
 * the dbOrdinal of that key's first new permission, and maps anything else to -1.
 * doPreUpgradeOperations records the 'Normal users' group id and a serialized principal for each
 * group with state 0, and doPostUpgradeOperations reads those fields, so those queries must have
 * run first. The post-upgrade steps drop unmapped rows, expand first permissions into the rest of
 * their lists, grant the implicit permissions to groups with state 0, and put users with state 0
 * who have no such group into 'Normal users'.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.auth.PssGroupPrincipal;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Sql.ResultsConsumer;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.MultiList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;

import static com.albenex.pss.manager.auth.PssPermission.*;
import static com.albenex.pss.util.CollectionUtil.list;
import static com.albenex.pss.util.ObjectUtil.serialize;

public class ConvertPssPermissionToEnum extends AbstractUpgrader {
	/**
	 * Maps each old permission key, as it appears in the stored value, to its new permissions. The
	 * first entry of each list is both what the column conversion writes and the marker that the
	 * post-upgrade insert expands, so reordering a list changes both. A one-entry list needs no
	 * expansion.
	 */
	private static final MultiList<String, PssPermission> MAPPED_PERMISSIONS = new MultiList<String, PssPermission>() {
		private static final long serialVersionUID = 1L;
		{
			put("UseManager",
					list(XXX_RUN_MANAGER_SERVICE));
			put("PlayFootage",
					list(VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED, VIDEO_FETCH_ALL,
							VIDEO_FETCH_OWNED, VIDEO_FETCH_SHARED, VIDEO_FETCH_SUPERVISED,
							INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED, INCIDENT_PLAY_CLIPS_ALL));
			put("PlayOwnFootage",
					list(VIDEO_PLAY_OWNED));
			put("CopyFootage",
					list(INCIDENT_EXPORT_ALL, INCIDENT_EXPORT_OWNED, INCIDENT_EXPORT_SHARED, INCIDENT_EXPORT_SUPERVISED,
							EXPORT_MANAGE_ALL, EXPORT_MANAGE_OWN, EXPORT_MANAGE_SUPERVISED));
			put("DeleteFootage",
					list(VIDEO_DELETE_ALL, VIDEO_DELETE_OWNED, VIDEO_DELETE_SHARED, VIDEO_DELETE_SUPERVISED));
			put("ManageReports",
					list(REPORTS_MANAGE));
			put("ManageIncidents",
					list(INCIDENT_CREATE_EMPTY,
							VIDEO_ADD_TO_INCIDENT_ALL, VIDEO_ADD_TO_INCIDENT_OWNED, VIDEO_ADD_TO_INCIDENT_SHARED, VIDEO_ADD_TO_INCIDENT_SUPERVISED,
							INCIDENT_DELETE_ALL, INCIDENT_DELETE_OWNED, INCIDENT_DELETE_SHARED, INCIDENT_DELETE_SUPERVISED,
							INCIDENT_EDIT_ALL, INCIDENT_EDIT_OWNED, INCIDENT_EDIT_SHARED, INCIDENT_EDIT_SUPERVISED,
							XXX_INCIDENT_EDIT_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED,
							GROUP_FIELDS_VIEW_1, GROUP_FIELDS_VIEW_2, GROUP_FIELDS_VIEW_3, GROUP_FIELDS_VIEW_4, GROUP_FIELDS_VIEW_5,
							GROUP_FIELDS_VIEW_6, GROUP_FIELDS_VIEW_7, GROUP_FIELDS_VIEW_8, GROUP_FIELDS_VIEW_9, GROUP_FIELDS_VIEW_10));
			put("ConfigureManager",
					list(SETTINGS_MANAGE, VDS_SITE_LIST));
			put("ConfigureAdvancedSettings",
					list(PssPermission.SETTINGS_MANAGE_ADVANCED));
			put("ImportVideos",
					list(VIDEO_IMPORT));
			put("ConfigureRecorder",
					list(RECORDER_CONFIGURE_CUSTOM_STATUS));
			put("ResetRecorder",
					list(PssPermission.RECORDER_RESET));
			put("RecorderUpgradeFirmware",
					list(PssPermission.DEVICE_IMAGES_EDIT));
			put("UpgradeFirmware",
					list(RECORDER_UPGRADE_FIRMWARE, DEVICE_IMAGES_EDIT));
			put("ManageDockControllers",
					list(DOCK_CONTROLLERS_MANAGE));
			put("ExportKey",
					list(ACCESSKEY_EXPORT));
			put("ViewAuditInformation",
					list(AUDIT_VIEW_ALL,
							DOWNLOAD_SYSTEM_LOG,
							INCIDENT_VIEW_AUDIT_LOG_ALL, INCIDENT_VIEW_AUDIT_LOG_OWNED, INCIDENT_VIEW_AUDIT_LOG_SHARED, INCIDENT_VIEW_AUDIT_LOG_SUPERVISED,
							VIDEO_VIEW_AUDIT_LOG_ALL, VIDEO_VIEW_AUDIT_LOG_OWNED, VIDEO_VIEW_AUDIT_LOG_SHARED, VIDEO_VIEW_AUDIT_LOG_SUPERVISED,
							EXPORT_VIEW_AUDIT_LOG_ALL, EXPORT_VIEW_AUDIT_LOG_OWNED, EXPORT_VIEW_AUDIT_LOG_SUPERVISED));
			put("VdsAccessWebsite",
					list(XXX_LOGIN_VAULT_WEBSITE));
			put("VdsCreateDeleteExports",
					list(XXX_WEBSTREAM_CREATE_DELETE));
			put("VdsManageExports",
					list(XXX_WEBSTREAM_LIST_IN_SCOPE));
			put("VdsManageUsers",
					list(XXX_USER_CONFIGURE_VAULT));
			put("ManageDeletedIncidents",
					list(INCIDENT_ACCESS_DELETED_ALL, INCIDENT_ACCESS_DELETED_OWNED, INCIDENT_ACCESS_DELETED_SHARED, INCIDENT_ACCESS_DELETED_SUPERVISED,
							INCIDENT_REINSTATE_ALL, INCIDENT_REINSTATE_OWNED, INCIDENT_REINSTATE_SHARED, INCIDENT_REINSTATE_SUPERVISED));
			put("ManageDeletedFootage",
					list(VIDEO_ACCESS_DELETED_ALL, VIDEO_ACCESS_DELETED_OWNED, VIDEO_ACCESS_DELETED_SHARED, VIDEO_ACCESS_DELETED_SUPERVISED,
							VIDEO_REINSTATE_ALL, VIDEO_REINSTATE_OWNED, VIDEO_REINSTATE_SHARED, VIDEO_REINSTATE_SUPERVISED,
							VIDEO_EXPUNGE_ALL, VIDEO_EXPUNGE_OWNED, VIDEO_EXPUNGE_SHARED, VIDEO_EXPUNGE_SUPERVISED));
			put("VdsLargeUpload",
					list(VIDEO_FETCH_LARGE_UPLOAD));
		}
	};
	/**
	 * Permissions given to every group with state 0 after the upgrade, whatever that group held
	 * before. Set iteration order is unspecified, which only changes the order of the VALUES rows.
	 */
	private static final HashSet<PssPermission> IMPLICIT_PERMISSIONS = new HashSet<PssPermission>() {
		private static final long serialVersionUID = 1L;
		{
			add(LOGIN_SWING_UI);
			add(RECORDER_VIEW_OWN);
			add(RECORDER_VIEW_SUPERVISED);
			add(RECORDER_VIEW_ALL_ASSIGNED);
			add(RECORDER_VIEW_UNASSIGNED);
			add(RECORDER_RETURN_OWN);
			add(RECORDER_RETURN_SUPERVISED);
			add(RECORDER_RETURN_ALL);
			add(RECORDER_ASSIGN_OWN);
			add(RECORDER_ASSIGN_SUPERVISED);
			add(RECORDER_ASSIGN_ALL);
			add(XXX_WEBSTREAM_UPLOAD);
			add(VIDEO_ACCESS_OWNED);
			add(VIDEO_ACCESS_SHARED);
			add(VIDEO_ACCESS_SUPERVISED);
			add(VIDEO_ACCESS_ALL);
			add(INCIDENT_ACCESS_OWNED);
			add(INCIDENT_ACCESS_SHARED);
			add(INCIDENT_ACCESS_SUPERVISED);
			add(INCIDENT_ACCESS_ALL);
		}
	};

	/**
	 * Builds the USING expression for the column conversion. Values are matched by substring, so a
	 * key must follow the package prefix directly, and CASE takes the first WHEN that matches. For
	 * example, a value containing '...auth.CopyFootage' becomes the dbOrdinal of
	 * INCIDENT_EXPORT_ALL.
	 */
	private static String createUpgradeSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CASE ");
		for (Entry<String, List<PssPermission>> entry : MAPPED_PERMISSIONS.groups()) {
			sb.append(" WHEN permission LIKE '%com.albenex.pss.manager.auth.");
			sb.append(entry.getKey());
			sb.append("%' THEN ");
			sb.append(entry.getValue().get(0).dbOrdinal);
		}
		// Values matching no key become -1, and doPostUpgradeOperations deletes those rows before
		// expanding the rest.
		sb.append(" ELSE -1 END");
		return sb.toString();
	}

	/**
	 * Stays 0 when no group is named 'Normal users', which skips the membership step. If several
	 * groups have that name, the last row read wins.
	 */
	private long normalUsersGroupId;
	/**
	 * Hex string literals of serialized PssGroupPrincipal objects, one per group with state 0,
	 * spliced into the implicit-permission insert.
	 */
	private List<String> groupPrincipals = new ArrayList<>();

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		super.doPreUpgradeOperations(sql);
		sql.addQuery("select id from pss_group where name = 'Normal users'", new ResultsConsumer() {
			@Override
			public void consumeResults(ResultSet rs) throws SQLException {
				while (rs.next()) {
					normalUsersGroupId = rs.getLong(1);
				}
			}
		});
		sql.addQuery("select id from pss_group where state = 0", new ResultsConsumer() {
			@Override
			public void consumeResults(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// The principal column holds the serialized principal object, so each group id
					// is wrapped, serialized and turned into a literal that the insert casts to
					// bytea.
					groupPrincipals.add(asBinaryLiteral(serialize(new PssGroupPrincipal(rs.getLong(1)))));
				}
			}
		});
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		//Delete all invalid rows:
		sql.addExecute("delete from permission where permission = -1");
		//Add new permissions:
		StringBuilder sb = new StringBuilder();
		sb.append("insert into permission (id, version, permission, principal) ");
		sb.append("select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, new_permission, principal ");
		sb.append("from ( ");
		// distinct collapses duplicate (new_permission, principal) pairs that several source rows
		// or pairs could produce, so each pair is inserted at most once by this statement.
		sb.append("  select distinct o.new_permission, p.principal ");
		sb.append("  from permission p ");
		sb.append("  inner join ( VALUES ");
		String sep = "";
		for (Entry<String, List<PssPermission>> entry : MAPPED_PERMISSIONS.groups()) {
			// One-entry groups are skipped because the converted column already holds their only
			// permission.
			if (entry.getValue().size() > 1) {
				List<PssPermission> permissions = entry.getValue();
				PssPermission firstPermission = permissions.get(0);
				// Each pair is (first, other), and the first is left out because rows already hold
				// it. CopyFootage has 7 entries, which gives 6 pairs, so a principal holding
				// INCIDENT_EXPORT_ALL gains up to 6 rows.
				for (PssPermission otherPermission : permissions.subList(1, permissions.size())) {
					sb.append(sep);
					sep = ",";
					sb.append(	"(");
					sb.append(	firstPermission.dbOrdinal);
					sb.append(	",");
					sb.append(	otherPermission.dbOrdinal);
					sb.append(	")");
				}
			}
		}
		// Joining on the first permission selects every principal that held the old key and pairs
		// it with each of the key's expanded permissions.
		sb.append("  ) as o ( permission, new_permission) on o.permission = p.permission ");
		sb.append(") as x ");
		//Only insert missing rows:
		sb.append(" where not exists ( select * from permission cp where cp.permission = x.new_permission and cp.principal = x.principal) ");
		sql.addExecute(sb.toString());
		//Add implicit permissions:
		sb.setLength(0);
		// Cross join of implicit permissions with active group principals. With 20 permissions and
		// 3 groups this inserts 60 rows. Existing rows are not filtered out here. An empty
		// groupPrincipals would yield "( values )", so the insert is skipped then.
		sb.append("insert into permission (id, version, permission, principal) ");
		sb.append("select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, permission, principal ");
		sb.append("from ( values ");
		sep = "";
		for (PssPermission permission : IMPLICIT_PERMISSIONS) {
			sb.append(sep);
			sep = ",";
			sb.append("(");
			sb.append(permission.dbOrdinal);
			sb.append(")");
		}
		sb.append(") as perm (permission) ");
		sb.append("  cross join ");
		sb.append("( values ");
		sep = "";
		for (String principal : groupPrincipals) {
			sb.append(sep);
			sep = ",";
			sb.append("( cast(");
			sb.append(principal);
			sb.append(" as bytea) )");
		}
		sb.append(") as princ (principal) ");
		if (!groupPrincipals.isEmpty()) {
			sql.addExecute(sb.toString());
		}
		//Add users with state 0 that are in no group with state 0 to the "normal users" group
		if (normalUsersGroupId != 0) {
			sb.setLength(0);
			sb.append("insert into pss_group_pss_user (pss_group_id, pss_user_id) ");
			sb.append("select " + normalUsersGroupId + ", id ");
			sb.append("from pss_user u ");
			sb.append("where u.state = 0 ");
			sb.append("and u.id not in (");
			sb.append("  select pss_user_id ");
			sb.append("  from pss_group_pss_user pgpu ");
			sb.append("  where pgpu.pss_group_id in (");
			sb.append("    select id ");
			sb.append("    from pss_group ");
			// Also counting membership of the 'Normal users' group itself, even when its state is
			// not 0, keeps users already in it from being inserted a second time.
			sb.append("    where state = 0 or id = " + normalUsersGroupId);
			sb.append("  )");
			sb.append(")");
			sql.addExecute(sb.toString());
		}
	}

	/**
	 * Renders bytes as a quoted '\x' hex literal, two lowercase digits per byte, high nibble
	 * first. The & 0xf masks drop sign extension: byte -1 gives (b>>4)&0xf = 15 and b&0xf = 15, so
	 * {0x0A, -1} becomes '\x0aff'.
	 */
	private static String asBinaryLiteral(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		sb.append("'\\x");
		for (byte b : bytes) {
			sb.append(Character.forDigit((b>>4)&0xf, 16));
			sb.append(Character.forDigit(b&0xf, 16));
		}
		sb.append("'");
		return sb.toString();
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		// Marks the permission table as restructured; it is the table whose column
		// getAlteredColumnType changes.
		return namesOfRestructuredTables("permission");
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		if (column.namesMatch(table, "permission", "permission")) {
			// Converts the column to int through the CASE expression, whose LIKE tests run against
			// each row's old value.
			return new AlteredColumnType.Int(table, column, "USING " + createUpgradeSql());
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}
}
