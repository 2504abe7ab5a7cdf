/*
 * Reads and updates per-user PssUserStats rows and runs native SQL to find objects that have
 * changed since the user last acknowledged each kind of notification. A stats row is looked up by
 * an id equal to the user's id. getOrCreate locks the row and inserts it if it is missing, and the
 * reset methods change counters on that locked row before saving it. getUserNotificationData takes
 * an acknowledgement timestamp from the stats and returns matching object and user id pairs.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.PssUserStats_;
import com.albenex.pss.util.MultiList;

import jakarta.persistence.LockModeType;

import java.util.Date;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class PssUserStatsDao extends DAO<PssUserStats> {

	public PssUserStatsDao(DataSourceIdentity identity) {
		super(PssUserStats.class, identity);
	}

	/**
	 * Never returns null: when no row exists it returns a new PssUserStats linked to the user but
	 * not saved, so changes to it persist only if the caller passes it to saveStats.
	 */
	public PssUserStats get(PssUserOrGroup user) {
		final JpaCriteriaQuery<PssUserStats> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
			predicates.add(root.get(PssUserStats_.id).equalTo(user.getId()));
		});
		PssUserStats stats = findUniqueByCriteria(query);
		if (stats == null) {
			stats = new PssUserStats();
			stats.setUser(user);
		}
		return stats;
	}

	public PssUserStats getOrCreate(PssUserOrGroup user) {
		final JpaCriteriaQuery<PssUserStats> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
			predicates.add(root.get(PssUserStats_.id).equalTo(user.getId()));
		});
		// The PESSIMISTIC_WRITE lock holds the row while the caller changes it, so two concurrent
		// updates to the same user's counters cannot interleave.
		PssUserStats stats = findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
		if (stats == null) {
			stats = new PssUserStats();
			stats.setUser(user);
			// A missing row is saved at once, so callers always get back a persisted object.
			saveStats(stats);
		}
		return stats;
	}

	public void resetSequentialFailedLogin(PssUserOrGroup user, boolean clearLockState) {
		resetFailures(user, clearLockState, false);
	}

	public void resetSequentialFailedLoginAndTfa(PssUserOrGroup user, boolean clearLockState) {
		resetFailures(user, clearLockState, true);
	}

	/**
	 * Calls getOrCreate first so the row exists and is locked before its counters change; the TFA
	 * reset and the lock clearing are each optional.
	 */
	private void resetFailures(PssUserOrGroup user, boolean clearLockState, boolean resetTfaFailures) {
		final var stats = getOrCreate(user);
		stats.resetSequentialFailedLogin();
		if (resetTfaFailures) {
			stats.resetTfaFailures();
		}
		if (clearLockState) {
			// Passing null to lockUntil is how the lock state is cleared when clearLockState is
			// set.
			stats.lockUntil(null);
		}
		saveStats(stats);
	}

	public void saveStats(PssUserStats stats) {
		// Transient objects, such as the one get() builds, are inserted; all others are updated.
		if (stats.isTransient()) {
			save(stats);
		} else {
			update(stats);
		}
	}

	public void clearUserStats(PssUserOrGroup user) {
		final JpaCriteriaQuery<PssUserStats> query = buildCriteriaQuery((builder, criteria, root, predicates) -> {
			predicates.add(root.get(PssUserStats_.id).equalTo(user.getId()));
		});
		// Locks the row before clearing it, and does nothing when the user has no stats row.
		final PssUserStats stats = findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
		if (stats != null) {
			stats.clear();
		}
	}

	public MultiList<Long, Long> getUserNotificationData(final PssUserStats stats, final NotificationType type,
			final int maxResults) {
		String queryString;
		final Date lastAckTime;
		// Each case picks a SQL query and the acknowledgement time that matches it, and every
		// query returns an object id and a user id in that order, as VideoShareRow expects.
		switch (type) {
			case SHARED_VIDEO: {
				// require current videos
				queryString = "SELECT vfs.video_file_id, vfs.user_id FROM video_file_share vfs "
						+ "INNER JOIN video_file vf ON vfs.video_file_id = vf.id AND vf.deletion_time_stamp IS NULL "
						+ "AND vf.deletion_request_time_stamp IS NULL "
						+ " WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "vfs.user_id")
						+ " AND vfs.creation_time >= :lastAckTime";
				lastAckTime = stats.getLastVideoShareAckTime();
				break;
			}
			case OWNER_VIDEO_CHANGED: {
				queryString = "SELECT id, owner_id FROM video_file " +
						"WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "owner_id") +
						" AND last_owner_change_time >= :lastAckTime" +
						" AND deletion_time_stamp IS NULL " +
						"AND deletion_request_time_stamp IS NULL";
				lastAckTime = stats.getLastVideoOwnerChangeTime();
				break;
			}
			case SHARED_INCIDENT: {
				queryString = "SELECT ishare.incident_id, ishare.user_id FROM incident_share ishare "
						+ "INNER JOIN incident i ON ishare.incident_id = i.id AND i.deletion_time_stamp IS NULL"
						+ " WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "ishare.user_id")
						+ " AND ishare.creation_time >= :lastAckTime";
				lastAckTime = stats.getLastIncidentShareAckTime();
				break;
			}
			case OWNER_INCIDENT_CHANGED: {
				queryString = "SELECT id, owner_id FROM incident " +
						"WHERE " + DaoUtil.userOwnsObjectPredicate(":uid", "owner_id") +
						" AND last_owner_change_time >= :lastAckTime" +
						" AND deletion_time_stamp IS NULL";
				lastAckTime = stats.getLastIncidentOwnerChangeTime();
				break;
			}
			case RECORDED_VIDEO_DOWNLOADED: {
				// Only videos the user both owns and recorded count here; SOURCE devices and
				// videos whose owner has ever changed are left out.
				queryString = "SELECT vf.id, vf.owner_id FROM video_file vf "
						+ "INNER JOIN device d ON vf.device_id = d.id AND d.device_type <> "
						+ AuditDeviceType.SOURCE.ordinal()
						+ " WHERE " + "vf.owner_id = :uid AND vf.operator_id = :uid AND vf.download_time_stamp >= :lastAckTime"
						+ " AND vf.last_owner_change_time IS NULL AND vf.content_okay "
						+ D.isTrue() + " AND vf.deletion_time_stamp IS NULL AND vf.deletion_request_time_stamp IS NULL";
				lastAckTime = stats.getLastVideoDownloadedAckTime();
				break;
			}
			case COMPLETED_EXPORTS: {
				queryString = "SELECT id, owner_id FROM export_job WHERE owner_id = :uid"
						+ " AND job_completion_time_stamp >= :lastAckTime AND job_deletion_time_stamp IS NULL"
						+ " AND state = " + ExportJob.ExportJobState.SUCCEEDED.ordinal();
				lastAckTime = stats.getLastExportAckTime();
				break;
			}
			case FAILED_EXPORTS: {
				queryString = "SELECT id, owner_id FROM export_job WHERE owner_id = :uid"
						+ " AND job_completion_time_stamp >= :lastAckTime AND job_deletion_time_stamp IS NULL"
						+ " AND state = " + ExportJob.ExportJobState.FAILED.ordinal();
				lastAckTime = stats.getLastExportErrorAckTime();
				break;
			}
			case COMPLETED_IMPORTS: {
				queryString = "SELECT id, owner_id FROM import_job WHERE owner_id = :uid"
						+ " AND job_completion_time_stamp >= :lastAckTime AND job_deletion_time_stamp IS NULL";
				lastAckTime = stats.getLastImportAckTime();
				break;
			}
			case REDACT_READY: {
				queryString = "SELECT id, owner_id FROM redaction_project WHERE owner_id = :uid"
						+ " AND created_timestamp >= :lastAckTime AND deleted_timestamp IS NULL"
						+ " AND redacted_timestamp IS NULL AND project_status NOT IN ("
						+ ProjectStatus.ANALYSIS_ERROR.ordinal() + ", " + ProjectStatus.EXPORT_ERROR.ordinal() + ")";
				lastAckTime = stats.getLastRedactionAckTime();
				break;
			}
			case COMPLETED_REDACTION: {
				queryString = "SELECT id, owner_id FROM redaction_project WHERE owner_id = :uid"
						+ " AND redacted_timestamp >= :lastAckTime AND deleted_timestamp IS NULL"
						+ " AND project_status NOT IN ("
						+ ProjectStatus.ANALYSIS_ERROR.ordinal() + ", " + ProjectStatus.EXPORT_ERROR.ordinal() + ")";
				lastAckTime = stats.getLastRedactionChangeTime();
				break;
			}
			case ERROR_REDACTION: {
				// An error project counts if it was either created or redacted after the
				// acknowledgement time.
				queryString = "SELECT id, owner_id FROM redaction_project WHERE owner_id = :uid"
						+ " AND (created_timestamp >= :lastAckTime OR redacted_timestamp >= :lastAckTime) "
						+ "AND deleted_timestamp IS NULL"
						+ " AND project_status IN ("
						+ ProjectStatus.ANALYSIS_ERROR.ordinal() + ", " + ProjectStatus.EXPORT_ERROR.ordinal() + ")";
				lastAckTime = stats.getLastRedactionErrorAckTime();
				break;
			}
			default:
				// An Error is thrown rather than an Exception, so handlers that catch Exception
				// will not stop an unknown notification type.
				throw new Error("Unknown notification type: " + type);
		}
		// Both parameters are bound with explicit types; if lastAckTime is null, the SQL >=
		// comparison is never true and no rows are returned.
		final var query = createSQLQuery(queryString, VideoShareRow.class)
				.setParameter("uid", stats.getUser().getId(), StandardBasicTypes.LONG)
				.setParameter("lastAckTime", lastAckTime, StandardBasicTypes.TIMESTAMP);
		// Declares the tables these native queries read, so Hibernate can limit its auto-flush
		// to those tables instead of flushing the whole session.
		query.addSynchronizedQuerySpace("video_file_share").addSynchronizedQuerySpace("video_file")
				.addSynchronizedQuerySpace("incident_share").addSynchronizedQuerySpace("incident")
				.addSynchronizedQuerySpace("device").addSynchronizedQuerySpace("export_job")
				.addSynchronizedQuerySpace("import_job").addSynchronizedQuerySpace("redaction_project");
		// maxResults caps the number of rows and therefore the number of pairs returned.
		query.setMaxResults(maxResults);
		final var results = query.list();

		final MultiList<Long, Long> videosSharedWithUser = new MultiList<>();
		for (VideoShareRow result : results) {
			videosSharedWithUser.add(result.objectId.longValue(), result.userId.longValue());
		}
		return videosSharedWithUser;
	}

	/**
	 * A row holder used for every notification type, not only video shares; the values are typed
	 * as Number and converted with longValue() when they are copied into the MultiList.
	 */
	static class VideoShareRow {
		public Number objectId;
		public Number userId;

		public VideoShareRow(Number objectId, Number userId) {
			super();
			this.objectId = objectId;
			this.userId = userId;
		}

	}
}
