/*
 * Loads user accounts (users, not groups) and builds reports about them. Name lookups and find
 * hand off to a PssUserOrGroupDao built over the same data source. Criteria queries combine the
 * shared filter from addFindCriteria with predicates of their own, and two bulk updates move
 * shares and export jobs from one user to another. Each report runs native SQL and reads its rows
 * through a forward-only scroll, handing each row to a caller-supplied QueryResultProcessor as it
 * is read. The export report first merges the several joined rows each user produces into one row.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.webserver.api.PssUserReassignResource;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.criteria.JoinType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class PssUserDao extends PssUserOrGroupBaseDao {
	/**
	 * Created in the constructor over the same identity; the three name lookups and find go
	 * through it.
	 */
	private final PssUserOrGroupDao ugDao;

	public PssUserDao(DataSourceIdentity identity) {
		super(identity);
		ugDao = new PssUserOrGroupDao(identity);
	}

	/**
	 * Each of the three name lookups passes USER as the type, so only user rows are asked for;
	 * includeDeleted goes through unchanged.
	 */
	public PssUserOrGroup findUserByNameInitialized(final String username, boolean includeDeleted) {
		return ugDao.findByNameInitialized(username, PssUserOrGroup.PssUserType.USER, includeDeleted);
	}

	public PssUserOrGroup findUserByName(final String username, boolean includeDeleted) {
		return ugDao.findByName(username, PssUserOrGroup.PssUserType.USER, includeDeleted);
	}

	public PssUserOrGroup findUserByNameLocked(final String username, boolean includeDeleted) {
		return ugDao.findByNameLocked(username, PssUserOrGroup.PssUserType.USER, includeDeleted);
	}

	/**
	 * Builds the recipient list from three optional role lists, one per scope: the user
	 * themselves, users who supervise the user, and everyone holding the roles.
	 */
	public List<PssUserOrGroup> findAllUsersForNotifications(List<List<Long>> notifySelfRoles, List<List<Long>> notifySupervisedRoles, List<List<Long>> notifyAllRoles, PssUserOrGroup user) {
		// a user may match more than one of the role lists, so dedupe when combining.
		LinkedHashSet<PssUserOrGroup> users = new LinkedHashSet<>();
		// A null list skips that scope. user is only read in the first two branches, so it may be
		// null when only notifyAllRoles is given.
		if (notifySelfRoles != null) {
			// Passing the user's own name narrows the match to that user, so a role in this list
			// only notifies the user about themselves.
			users.addAll(findUsersByRoleForNotifications(notifySelfRoles, user.getUsername(), null));
		}
		if (notifySupervisedRoles != null) {
			// Passing the user's id as the supervised id limits matches to supervisors of that
			// user.
			users.addAll(findUsersByRoleForNotifications(notifySupervisedRoles, null, user.getId()));
		}
		if (notifyAllRoles != null) {
			users.addAll(findUsersByRoleForNotifications(notifyAllRoles, null, null));
		}
		// The LinkedHashSet keeps first-seen order, so self matches come first, then supervisors,
		// then everyone else.
		return new ArrayList<>(users);
	}

	/**
	 * Runs one role-filtered criteria query. username and supervisesUserId are optional narrowing
	 * values, and null leaves that criterion open.
	 */
	private List<PssUserOrGroup> findUsersByRoleForNotifications(final List<List<Long>> roleIds, final String username, final Long supervisesUserId ) {
		// Deleted and disabled users are always left out here, whatever the caller wants, because
		// only active accounts should be notified.
		final PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter().type(PssUserOrGroup.PssUserType.USER).includeDeleted(false).includeDisabled(false).username(username).roleIds(roleIds).supervises(supervisesUserId);
		JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			// The left fetch join loads roles with the users and keeps users that have no roles.
			root.fetch(PssUserOrGroup_.roles, JoinType.LEFT);

			addFindCriteria(builder, criteriaQuery, root, predicates, filter);

			applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);

			// only return notifyees who will be notified by some mechanism.
			predicates.add(
					builder.or(
							builder.and(
									builder.isTrue(root.get(PssUserOrGroup_.emailNotification)),
									builder.notEqual(root.get(PssUserOrGroup_.email), "")
							),
							builder.and(
									builder.isTrue(root.get(PssUserOrGroup_.mobileNotification)),
									builder.notEqual(root.get(PssUserOrGroup_.mobile), "")
							)
					)
			);
		});
		// The channel predicate below is added to the same list as the filter predicates, so a
		// user must pass both. A null email or mobile makes the SQL comparison unknown, so that
		// channel does not match.
		return findByCriteria(query);
	}

	/**
	 * Returns one user matching every given criterion, or null when none match.
	 */
	public PssUserOrGroup find(String username, List<List<Long>> roleIds, String rfidId, boolean includeDeleted, boolean includeDisabled) {
		PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter().type(PssUserOrGroup.PssUserType.USER).username(username).includeDeleted(includeDeleted).includeDisabled(includeDisabled).rfid(rfidId).roleIds(roleIds);

		List<PssUserOrGroup> users = ugDao.findAllWithJoins(filter);

		if (!users.isEmpty()) {
			// If several users match, the first in the order findAllWithJoins returns is taken and
			// the rest are dropped.
			return users.getFirst();
		} else {
			return null;
		}
	}

	/**
	 * Moves what from owns to to, and counts the rows touched for each kind in the result. MOVE
	 * copies shares across and then removes from's leftovers. DELETE only removes from's shares.
	 * Any other option leaves shares alone. Export jobs move in every case.
	 */
	public PssUserReassignResource.UserResourceReassignResultAdto reassignResources(PssUserOrGroup from, PssUserOrGroup to, PssUserReassignResource.UserResourceReassignAdto.ShareOption shareOption) {
		PssUserReassignResource.UserResourceReassignResultAdto result = new PssUserReassignResource.UserResourceReassignResultAdto();

		if (shareOption == PssUserReassignResource.UserResourceReassignAdto.ShareOption.MOVE) {
			// Example: from shares videos 1 and 2 and to already shares video 2. The row for video
			// 1 moves, the row for video 2 stays with from and is removed by the delete below, so
			// videoSharesAffected ends at 2.
			result.videoSharesAffected += reassignResource("video_file_share", "user_id", "video_file_id", from.getId(), to.getId());
			result.incidentSharesAffected += reassignResource("incident_share", "user_id", "incident_id", from.getId(), to.getId());
		}

		// The delete has to run after the reassign for MOVE. Otherwise it would remove rows before
		// they could move, and any duplicate left over would keep from's access.
		if (shareOption == PssUserReassignResource.UserResourceReassignAdto.ShareOption.MOVE || shareOption == PssUserReassignResource.UserResourceReassignAdto.ShareOption.DELETE) {
			result.videoSharesAffected += createSQLQuery("delete from video_file_share where user_id = :uid")
					.setParameter("uid", from.getId(), StandardBasicTypes.LONG).executeUpdate();
			result.incidentSharesAffected += createSQLQuery("delete from incident_share where user_id = :uid")
					.setParameter("uid", from.getId(), StandardBasicTypes.LONG).executeUpdate();
		}

		// Only jobs with no deletion timestamp change owner; deleted jobs keep from as owner.
		result.exportJobsAffected += createSQLQuery("update export_job set owner_id = :touid where owner_id = :fromuid and job_deletion_time_stamp is null")
				.setParameter("touid", to.getId(), StandardBasicTypes.LONG)
				.setParameter("fromuid", from.getId(), StandardBasicTypes.LONG)
				.executeUpdate();
		return result;
	}

	/**
	 * Moves each row of tableName from fromId to toId unless toId already has a row for the same
	 * entity, so the target never gets two rows for one entity. Returns how many rows moved.
	 */
	private int reassignResource(String tableName, String idColumnName, String entityColumnName, Long fromId, Long toId) {
		// The table and column names are joined straight into the SQL, while the two ids are bound
		// as LONG parameters.
		return createSQLQuery(
				"update " + tableName + " set " + idColumnName + " = :touid where " + idColumnName + " = :fromuid"
						+ " and not exists ("
						+ "  select * from " + tableName + " x where " + idColumnName + " = :touid and x." + entityColumnName + " = " + tableName + "." + entityColumnName
						+ ")")
				.setParameter("touid", toId, StandardBasicTypes.LONG)
				.setParameter("fromuid", fromId, StandardBasicTypes.LONG)
				.executeUpdate();

	}

	/**
	 * One row of the user monitor overview: a user, the user's lowest RFID id, and counts of
	 * device assignments and recorder starts in the period.
	 */
	public static class ScotRailOverviewUserMonitorRow {
		public final String username;
		public final String displayName;
		public final String rfidSerial;
		public final int cameraAssignment;
		public final int cameraRecord;

		public ScotRailOverviewUserMonitorRow(String username, String displayName, String rfidSerial, Number cameraAssignment, Number cameraRecord) {
			this.username = username;
			this.displayName = displayName;
			this.rfidSerial = rfidSerial;
			// Outer joins give null where a user has no events, and those nulls become 0 here.
			this.cameraAssignment = cameraAssignment == null ? 0 : cameraAssignment.intValue();
			this.cameraRecord = cameraRecord == null ? 0 : cameraRecord.intValue();
		}
	}

	/**
	 * Both bounds are inclusive timestamps.
	 */
	public void overviewUserMonitorReport(Date startDate, Date endDate, QueryResultProcessor<ScotRailOverviewUserMonitorRow> consumer) {
		// The right join keeps every audit user name that has device-assign events in the range,
		// even one with no matching pss_user row, so username and display name can be null. Users
		// with no assignments are dropped. Recordings are credited through video file ownership.
		// min(rfid_id) picks one id, and coalesce gives an empty string when there is none.
		String sql =
				  "select usr.username, usr.display_name, coalesce( (select min(rfid_id) from pss_user_rfid_id pur where pur.pss_user_id = usr.id), '') as rfid_id, camera_assign.assign_count, camera_record.video_count "
						+ "from pss_user usr "
						+ "right join ( select count(*) as assign_count, au.user_name as username from audit_log al left join audit_user au on au.id = al.affected_user_id where event_type = :device_assign and al.timestamp >= :startTime and al.timestamp <= :endTime group by au.user_name) camera_assign "
						+ "on usr.username = camera_assign.username "
						+ "left join ( "
						+ "select count(*) as video_count, usr.id as user_id from audit_log alt left join video_file vf on vf.urn = alt.affected_video_file_urn left join pss_user usr on vf.owner_id = usr.id "
						+ "where event_type = :recorder_start "
						+ "and alt.timestamp >= :startTime "
						+ "and alt.timestamp <= :endTime "
						+ "group by usr.id "
						+ ") camera_record on usr.id = camera_record.user_id "
						+ "order by usr.username ";

		SQLQuery<ScotRailOverviewUserMonitorRow> query = createSQLQuery(sql, ScotRailOverviewUserMonitorRow.class);
		query.setParameter("startTime", startDate, StandardBasicTypes.TIMESTAMP);
		query.setParameter("endTime", endDate, StandardBasicTypes.TIMESTAMP);
		// event_type is compared with enum ordinals, so these values follow the declaration order
		// of AuditEntry.EventType.
		query.setParameter("device_assign", AuditEntry.EventType.DEVICE_ASSIGN.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("recorder_start", AuditEntry.EventType.RECORDER_USER_START.ordinal(), StandardBasicTypes.INTEGER);
		// The try-with-resources closes the scroll even when the consumer throws.
		try (ScrollableResults<ScotRailOverviewUserMonitorRow> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
			while (results.next()) {
				consumer.process(results.get());
			}
		}
	}

	/**
	 * Matches email case-insensitively with ilike, so % or _ in the address act as SQL wildcards.
	 * A null address returns an empty list without querying.
	 */
	public List<PssUserOrGroup> findUsersByEmail(String emailAddress, boolean includeDeleted, boolean includeDisabled) {
		if (emailAddress == null) {
			return Collections.emptyList();
		}
		final PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter().type(PssUserOrGroup.PssUserType.USER).includeDeleted(includeDeleted).includeDisabled(includeDisabled);
		JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			addFindCriteria(builder, criteriaQuery, root, predicates, filter);
			applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);

			predicates.add(builder.ilike(root.get(PssUserOrGroup_.email), emailAddress));
		});
		return findByCriteria(query);
	}

	/**
	 * Matches case-insensitively by authentication id. A null id returns null without touching the
	 * database.
	 */
	public PssUserOrGroup findUserByAuthenticationId(String authenticationId, boolean includeDeleted, boolean includeDisabled) {
		if (authenticationId == null) {
			return null;
		}
		final PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter().type(PssUserOrGroup.PssUserType.USER).includeDeleted(includeDeleted).includeDisabled(includeDisabled);
		JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			addFindCriteria(builder, criteriaQuery, root, predicates, filter);
			applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);

			predicates.add(builder.equal(builder.lower(root.get(PssUserOrGroup_.authenticationId)), authenticationId.toLowerCase(Locale.ROOT)));
		});
		// A single result is expected, so two accounts that match case-insensitively go to
		// findUniqueByCriteria together.
		return findUniqueByCriteria(query);
	}

	/**
	 * Returns the users that have at least one RFID id, optionally limited by role.
	 */
	public List<PssUserOrGroup> findUsersWithRfid(boolean includeDeleted, boolean includeDisabled, List<List<Long>> restrictByRole) {
		final PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter().type(PssUserOrGroup.PssUserType.USER).includeDeleted(includeDeleted).includeDisabled(includeDisabled);
		if (restrictByRole != null) {
			// A null restrictByRole leaves the filter's roleIds as the UserFilter constructor set
			// them.
			filter.roleIds = restrictByRole;
		}
		JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch(PssUserOrGroup_.roles, JoinType.LEFT);

			addFindCriteria(builder, criteriaQuery, root, predicates, filter);

			// The correlated EXISTS subquery inner-joins the same user's rfidIds, so it finds a
			// row only when that set is not empty. Filtering this way keeps the root query free of
			// an RFID join that would repeat users.
			JpaSubQuery<String> subquery = criteriaQuery.subquery(String.class);
			JpaRoot<PssUserOrGroup> rfidUser = subquery.from(PssUserOrGroup.class);
			JpaSetJoin<PssUserOrGroup, String> rfid = rfidUser.join(PssUserOrGroup_.rfidIds, JoinType.INNER);
			subquery.select(rfid).where(builder.equal(rfidUser.get(PssUserOrGroup_.id), root.get(PssUserOrGroup_.id)));
			predicates.add(builder.exists(subquery));
		});
		// The fetch-join variant is used because roles were fetched on the root above.
		return findByCriteriaWithFetchJoins(query);
	}

	/**
	 * Per-user counts of distinct days in the report period, each day classed by that day's audit
	 * events.
	 */
	public static class UserSummaryReportRow {
		public final long userId;
		public final String username;
		public final String displayName;
		public final String state;
		public final int daysAssignedWithoutRecording;
		public final int daysAssignedWithRecording;
		public final int daysWithLogin;

		public UserSummaryReportRow(Number id, String username, String displayName, Number state, Number daysAssignedWithoutRecording, Number daysAssignedWithRecording, Number daysWithLogin) {
			this.userId = id.longValue();
			this.username = username;
			this.displayName = displayName;
			// state holds a PssUserState ordinal, so a value outside the enum throws
			// ArrayIndexOutOfBoundsException and a null id or state throws NullPointerException.
			this.state = PssUserOrGroup.PssUserState.values()[state.intValue()].toString();
			this.daysAssignedWithoutRecording = daysAssignedWithoutRecording == null ? 0 : daysAssignedWithoutRecording.intValue();
			this.daysAssignedWithRecording = daysAssignedWithRecording == null ? 0 : daysAssignedWithRecording.intValue();
			this.daysWithLogin = daysWithLogin == null ? 0 : daysWithLogin.intValue();
		}
	}

	/**
	 * The report covers whole days from startDate through endDate. username, when given, limits
	 * the report to that one user.
	 */
	public void userSummaryReport(LocalDate startDate, LocalDate endDate, String username, QueryResultProcessor<UserSummaryReportRow> consumer) {

		// The inner query counts each audit user's events per day. It credits an event to
		// affected_user_id when present, otherwise to user_id. The middle query counts days by
		// kind. Example: day one has an assign and a recording, day two an assign only, day three
		// a login only, giving with=1, without=1, login=1. Deleted users are kept only if they
		// have at least one assigned day. A user with no audit rows has null totals, so a deleted
		// user like that is dropped as well.
		final String sql =
				  "select usr.id, usr.username, usr.display_name, usr.state, totals.days_assigned_without_recording, totals.days_assigned_with_recording, totals.days_with_login "
						+ "from pss_user usr "
						+ "left join ("
						+ "select daily_log.audit_user_name, "
						+ "count (case when daily_log.in_field_count > 0 and daily_log.recording_count = 0 then 1 else null end) as days_assigned_without_recording, "
						+ "count (case when daily_log.in_field_count > 0 and daily_log.recording_count > 0 then 1 else null end) as days_assigned_with_recording, "
						+ "count (case when daily_log.login_count > 0 then 1 else null end) as days_with_login from "
						+ "(select audit_usr.user_name as audit_user_name, " + D.adjustedDateCast("timestamp", startDate, endDate) + " as dt, "
						+ "count (case when event_type = :recorderStart then 1 else null end) as recording_count, "
						+ "count (case when event_type = :deviceAssign or event_type = :inField then 1 else null end) as in_field_count, "
						+ "count (case when event_type = :userLogin then 1 else null end) as login_count "
						+ "from audit_log "
						+ "inner join (select id, user_name from audit_user where user_type in (:userTypes) "
						+ (username == null ? "" : "and user_name = :username ")
						+ ") audit_usr on audit_usr.id = case when affected_user_id is not null then affected_user_id else user_id end "
						+ "where event_type in (:recorderStart, :userLogin, :deviceAssign, :inField) "
						+ "and timestamp >= :startTime and timestamp < :endTime "
						+ "group by audit_usr.user_name, " + D.adjustedDateCast("timestamp", startDate, endDate)
						+ ") daily_log "
						+ "group by audit_user_name "
						+ ") totals on (totals.audit_user_name = usr.username) "
						+ "where not ( usr.state = :user_deleted and (totals.days_assigned_without_recording + totals.days_assigned_with_recording) = 0 ) "
						+ "and usr.type = :userType "  // exclude groups
						+ (username == null ? "" : " and usr.username = :username ")
						+ "order by usr.username ";
		SQLQuery<UserSummaryReportRow> query = createSQLQuery(sql, UserSummaryReportRow.class);
		// The username filter is added to the SQL in two places under the same null check, so this
		// binding must stay in step with both.
		if (username != null) {
			query.setParameter("username", username, StandardBasicTypes.STRING);
		}

		// startTime is inclusive and endTime is the start of the day after endDate with a strict
		// <, so the whole of endDate is included.
		query.setParameter("startTime", DateUtil.fromServerLocalDate(startDate), StandardBasicTypes.TIMESTAMP);
		query.setParameter("endTime", DateUtil.fromServerLocalDate(endDate.plusDays(1)), StandardBasicTypes.TIMESTAMP);
		// Only audit users of these two user types are counted; other audit user types are
		// ignored.
		query.setParameterList("userTypes", CollectionUtil.list(AuditUser.UserType.PSS_USER.ordinal(), AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH.ordinal()), StandardBasicTypes.INTEGER);
		query.setParameter("recorderStart", AuditEntry.EventType.RECORDER_USER_START.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("userLogin", AuditEntry.EventType.LOGIN.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("deviceAssign", AuditEntry.EventType.DEVICE_ASSIGN.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("inField", AuditEntry.EventType.RECORDER_IN_FIELD.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("user_deleted", PssUserOrGroup.PssUserState.DELETED.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("userType", PssUserOrGroup.PssUserType.USER.ordinal(), StandardBasicTypes.INTEGER);
		try (ScrollableResults<UserSummaryReportRow> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
			while (results.next()) {
				consumer.process(results.get());
			}
		}
	}

	/**
	 * One export line per user, with the user's distinct role names and RFID ids gathered into
	 * lists in query order.
	 */
	public static class UserExportReportRow {
		public String username;
		public String displayName;
		public PssUserOrGroup.PssUserState state;
		public List<String> rfidIds;
		public List<String> rolenames;
		public String hostMacAddress;

		public UserExportReportRow(String username, String displayName, int state, String hostMacAddress) {
			this.username = username;
			this.displayName = displayName;
			// state is a PssUserState ordinal; a value outside the enum throws.
			this.state = PssUserOrGroup.PssUserState.values()[state];
			this.hostMacAddress = hostMacAddress;
			this.rolenames = new ArrayList<>();
			this.rfidIds = new ArrayList<>();
		}
	}

	/**
	 * One raw joined row: a single role and a single RFID id, either possibly null, for one user.
	 */
	static class ReportRow {
		String username;
		String displayName;
		int state;
		String rfidId;
		String rolename;
		String hostMacAddress;

		public ReportRow(String username, String displayName, int state, String rfidId, String rolename, String hostMacAddress) {
			this.username = username;
			this.displayName = displayName;
			this.state = state;
			this.rfidId = rfidId;
			this.rolename = rolename;
			this.hostMacAddress = hostMacAddress;
		}
	}

	/**
	 * Merges consecutive ReportRows for one user into one UserExportReportRow. This only works
	 * because the query sorts by user name.
	 */
	private static class UserExportRowProcessor {
		QueryResultProcessor<UserExportReportRow> consumer;
		UserExportReportRow currentRow = null;

		public UserExportRowProcessor(QueryResultProcessor<UserExportReportRow> consumer) {
			this.consumer = consumer;
		}

		public void update(ReportRow row) {
			// A new name means the previous user is finished, so that user is emitted before a new
			// row is started. Display name, state and MAC address come from the user's first raw
			// row.
			if (currentRow == null || !row.username.equals(currentRow.username)) {
				flush();
				currentRow = new UserExportReportRow(row.username, row.displayName, row.state, row.hostMacAddress);
			}
			// The role × RFID join repeats each value. Example: roles A,B and RFIDs r1,r2 give
			// four rows but lists [A,B] and [r1,r2].
			if (row.rolename != null && !currentRow.rolenames.contains(row.rolename)) {
				currentRow.rolenames.add(row.rolename);
			}
			if (row.rfidId != null && !currentRow.rfidIds.contains(row.rfidId)) {
				currentRow.rfidIds.add(row.rfidId);
			}
		}

		/**
		 * Emits the row in progress. It is called when each new user starts and once more at the
		 * end.
		 */
		public void flush() {
			if (currentRow != null) {
				consumer.process(currentRow);
			}
		}
	}

	public void userExportReport(QueryResultProcessor<UserExportReportRow> consumer) {
		// Users come out under username_lower, not username. The left joins produce a role-by-RFID
		// cross product per user, and only a BLE pairing profile is joined, with an empty string
		// when there is none.
		final String sql = "select pss_user.username_lower, pss_user.display_name, pss_user.state, pss_user_rfid_id.rfid_id, pss_role.name, coalesce( ubp.host_mac_address, '' ) "
				+ "from pss_user "
				+ "left join pss_user_roles on pss_user.id = pss_user_roles.pss_user_id "
				+ "left join pss_role on pss_user_roles.pss_role_id = pss_role.id "
				+ "left join pss_user_rfid_id on pss_user.id = pss_user_rfid_id.pss_user_id "
				+ "left join user_ble_profile ubp on pss_user.id = ubp.pss_user_id and ubp.type = :pairingType "
				+ "where pss_user.type = :userType "
				+ "order by pss_user.username_lower, pss_role.name, pss_user_rfid_id.rfid_id";
		SQLQuery<ReportRow> query = createSQLQuery(sql, ReportRow.class);

		query.setParameter("userType", PssUserOrGroup.PssUserType.USER.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("pairingType", UserPairingType.BLE.ordinal(), StandardBasicTypes.INTEGER);

		UserExportRowProcessor rowProc = new UserExportRowProcessor(consumer);
		// The finally block makes sure the last user still gets emitted, even when scrolling stops
		// with an exception.
		try (ScrollableResults<ReportRow> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
			while (results.next()) {
				rowProc.update(results.get());
			}
		} finally {
			rowProc.flush();
		}
	}

	/**
	 * Per-operator counts of recordings by length band, split by whether any clip of the recording
	 * belongs to an incident with no deletion timestamp, plus the total duration and the number of
	 * undock events.
	 */
	public static class OperatorActivityReportRow {
		public final String username;
		public final int nonEvidential30sTo5;
		public final int nonEvidential5To15;
		public final int nonEvidential15To30;
		public final int nonEvidential30To40;
		public final int nonEvidential40Plus;
		public final int evidential30sTo5;
		public final int evidential5To15;
		public final int evidential15To30;
		public final int evidential30To40;
		public final int evidential40Plus;
		public final long totalDuration;
		public final int bookedCount;

		public OperatorActivityReportRow(String username, Number nonEvidential30sTo5, Number nonEvidential5To15, Number nonEvidential15To30, Number nonEvidential30To40,
				Number nonEvidential40Plus, Number evidential30sTo5, Number evidential5To15, Number evidential15To30, Number evidential30To40, Number evidential40Plus,
				Number totalDuration, Number bookedCount) {
			this.username = (username == null) ? "" : username;
			this.nonEvidential30sTo5 = (nonEvidential30sTo5 == null) ? 0 : nonEvidential30sTo5.intValue();
			this.nonEvidential5To15 = (nonEvidential5To15 == null) ? 0 : nonEvidential5To15.intValue();
			this.nonEvidential15To30 = (nonEvidential15To30 == null) ? 0 : nonEvidential15To30.intValue();
			this.nonEvidential30To40 = (nonEvidential30To40 == null) ? 0 : nonEvidential30To40.intValue();
			this.nonEvidential40Plus = (nonEvidential40Plus == null) ? 0 : nonEvidential40Plus.intValue();
			this.evidential30sTo5 = (evidential30sTo5 == null) ? 0 : evidential30sTo5.intValue();
			this.evidential5To15 = (evidential5To15 == null) ? 0 : evidential5To15.intValue();
			this.evidential15To30 = (evidential15To30 == null) ? 0 : evidential15To30.intValue();
			this.evidential30To40 = (evidential30To40 == null) ? 0 : evidential30To40.intValue();
			this.evidential40Plus = (evidential40Plus == null) ? 0 : evidential40Plus.intValue();
			// Durations are in units where 30*90000 is labelled 30 seconds in the query's aliases,
			// so dividing by 90000 turns the total into seconds on that scale.
			this.totalDuration = (totalDuration == null) ? 0 : totalDuration.longValue() / 90000;
			this.bookedCount = (bookedCount == null) ? 0 : bookedCount.intValue();
		}
	}

	/**
	 * Returns one row for each user who had at least one undock event or qualifying recording in
	 * the period.
	 */
	public void operatorAssignmentReport(LocalDate startDate, LocalDate endDate, QueryResultProcessor<OperatorActivityReportRow> consumer) {
		// The innermost query merges video files into recordings by operator, device, recording
		// identifier and start time. It sums duration minus prerecord_transition and counts
		// incident-linked files as the evidential flag. Files shorter than 30*90000 are skipped
		// before merging, and merged recordings shorter than that are dropped again. The latest
		// start time of each recording is tested against the range. The undock event ordinals are
		// written straight into the SQL text.
		final String sql =
				  "select u.username, "
						+ "recordings.non_evidential_between_30s_and_5_mins, "
						+ "recordings.non_evidential_between_5_and_15_mins, "
						+ "recordings.non_evidential_between_15_and_30_mins, "
						+ "recordings.non_evidential_between_30_and_40_mins, "
						+ "recordings.non_evidential_over_40_mins, "
						+ "recordings.evidential_between_30s_and_5_mins, "
						+ "recordings.evidential_between_5_and_15_mins, "
						+ "recordings.evidential_between_15_and_30_mins, "
						+ "recordings.evidential_between_30_and_40_mins, "
						+ "recordings.evidential_over_40_mins, "
						+ "recordings.total_duration, "
						+ "audit.bookout_count "
						+ "from pss_user u "
						+ "left outer join ( "
						+ "select operator_id, "
						+ "COALESCE( SUM( case when duration >= 30*90000 and duration < 5*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_30s_and_5_mins, "
						+ "COALESCE( SUM( case when duration >= 5*60*90000 and duration < 15*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_5_and_15_mins, "
						+ "COALESCE( SUM( case when duration >= 15*60*90000 and duration < 30*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_15_and_30_mins, "
						+ "COALESCE( SUM( case when duration >= 30*60*90000 and duration < 40*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_between_30_and_40_mins, "
						+ "COALESCE( SUM( case when duration >= 40*60*90000 and evidential = 0 then 1 else 0 end ), 0 ) as non_evidential_over_40_mins, "
						+ "COALESCE( SUM( case when duration >= 30*90000 and duration < 5*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_30s_and_5_mins, "
						+ "COALESCE( SUM( case when duration >= 5*60*90000 and duration < 15*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_5_and_15_mins, "
						+ "COALESCE( SUM( case when duration >= 15*60*90000 and duration < 30*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_15_and_30_mins, "
						+ "COALESCE( SUM( case when duration >= 30*60*90000 and duration < 40*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_between_30_and_40_mins, "
						+ "COALESCE( SUM( case when duration >= 40*60*90000 and evidential > 0 then 1 else 0 end ), 0 ) as evidential_over_40_mins, "
						+ "SUM( duration ) as total_duration "
						+ "from "
						+ "( "
						+ "select vf.operator_id as operator_id, MAX(vf.start_time_stamp) as start_time, SUM(cast((vf.duration - vf.prerecord_transition) as " + D.bigInt() + ")) duration, count( inci.video_file_id ) as evidential "
						+ "from video_file vf "
						+ "left outer join "
						+ "( "
						+ "select distinct ivcf.video_file_id, ivc.device_id from incident_video_clip_file ivcf join incident_video_clip ivc "
						+ " on ivc.id = ivcf.incident_video_clip_id join incident i "
						+ " on i.id = ivc.incident_id "
						+ "where i.deletion_time_stamp is null "
						+ ") as inci on vf.id = inci.video_file_id "
						+ "where duration >= 30*90000 "
						+ "group by vf.operator_id, vf.device_id, recording_identifier, recording_start_time_stamp "
						+ ") as recordings "
						+ "where recordings.start_time >= :startDate and recordings.start_time < :endDate and recordings.duration >= 30*90000 "
						+ "GROUP BY recordings.operator_id "
						+ ") as recordings on u.id = recordings.operator_id "
						+ "left outer join "
						+ "( "
						+ "select au.user_name, count(*) as bookout_count from audit_log "
						+ "left join audit_user au on au.id = audit_log.affected_user_id "
						+ "where timestamp >= :startDate and timestamp < :endDate and event_type IN ( "
						+ AuditEntry.EventType.DEVICE_UNDOCK_MANUAL.ordinal() + ", "
						+ AuditEntry.EventType.DEVICE_UNDOCK_POOL.ordinal() + ", "
						+ AuditEntry.EventType.DEVICE_UNDOCK_MASS.ordinal() + ", "
						+ AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED.ordinal() + ", "
						+ AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT.ordinal() + " "
						+ ") group by au.user_name "
						+ ") audit on u.username = audit.user_name "
						+ "where audit.bookout_count > 0 or recordings.operator_id is not null ";
		SQLQuery<OperatorActivityReportRow> query = createSQLQuery(sql, OperatorActivityReportRow.class);

		// endDate is the start of the day after the requested end date, and both date filters use
		// a strict <, so the whole of the requested end date is included.
		query.setParameter("startDate", DateUtil.fromServerLocalDate(startDate), StandardBasicTypes.TIMESTAMP);
		query.setParameter("endDate", DateUtil.fromServerLocalDate(endDate.plusDays(1)), StandardBasicTypes.TIMESTAMP);

		try (ScrollableResults<OperatorActivityReportRow> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
			while (results.next()) {
				consumer.process(results.get());
			}
		}
	}

}
