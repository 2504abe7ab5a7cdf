package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Query by example object for export jobs (ExportJobDao, export subscriptions).
 * states is a bit mask: 1 = pending (queued or awaiting confirmation), 2 = running, 4 = succeeded,
 * 8 = failed or cancelled (as ExportsResource.parseExportFilterStates builds it).
 */
public class ExportJobFilter {
	public static final int STATE_PENDING = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_SUCCEEDED = 4;
	public static final int STATE_FAILED = 8;
	public static final int STATE_ALL = 15;

	/** Restrict the set of jobs by the visibility of the logged-in user */
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;
	public int states = STATE_ALL;
	/** null for every type */
	public List<ExportProfileType> profileTypes;
	/** Automatic jobs are hidden once completed unless this is set */
	public boolean includeCompletedAuto;
	/** Only jobs for the DMZ export server */
	public boolean dmzOnly;
	public Long exportId;
	/** SQL LIKE patterns (wildcards already escaped by the callers) */
	public String signatureLike;
	public String descriptionLike;
	public String profileName;
	/** The owner's user name */
	public String owner;
	public Instant createStartDateTime;
	public Instant createEndDateTime;

	/**
	 * Sets the visibility from the export manage permissions: live jobs when includeLive, deleted
	 * jobs when includeOld; owned/supervised restrict to jobs of those relationships.
	 */
	public void setVisibility(boolean includeLive, boolean includeOld, boolean owned, boolean supervised, UserPermissionProvider provider) {
		int permitted = 0;
		if (provider.hasPermission(PssPermission.EXPORT_MANAGE_ALL)) permitted = OwnedItemVisibility.ALL;
		else {
			if (provider.hasPermission(PssPermission.EXPORT_MANAGE_OWN)) permitted |= OwnedItemVisibility.OWNER;
			if (provider.hasPermission(PssPermission.EXPORT_MANAGE_SUPERVISED)) permitted |= OwnedItemVisibility.SUPERVISOR;
		}
		if (owned || supervised) {
			int filter = 0;
			if (owned) filter |= OwnedItemVisibility.OWNER;
			if (supervised) filter |= OwnedItemVisibility.SUPERVISOR;
			permitted &= filter;
		}
		visibility = new OwnedItemVisibility(provider.getLoggedInUser(), includeLive ? permitted : 0, includeOld ? permitted : 0, false);
	}

	/** The state bit of the job state (0 for deleted jobs). */
	public static int stateBit(ExportJobState state) {
		if (state == null) return 0;
		return switch (state) {
			case QUEUED, AWAITING_CONFIRMATION -> STATE_PENDING;
			case UPLOADING -> STATE_RUNNING;
			case SUCCEEDED -> STATE_SUCCEEDED;
			case FAILED, CANCELLED -> STATE_FAILED;
			default -> 0;
		};
	}

	/** Export jobs have an owner but no shares. */
	private static OwnedItem ownedItem(ExportJob job) {
		return new OwnedItem() {
			@Override
			public PssUserOrGroup getOwner() {
				return job.getOwner();
			}

			@Override
			public Map<PssUserOrGroup, ShareDetails> getShares() {
				return null;
			}

			@Override
			public int getUserRelationship() {
				return 0;
			}
		};
	}

	/** The in-memory form of the query, for subscriptions. */
	public boolean matches(ExportJob job) {
		if (exportId != null && !exportId.equals(job.getId())) return false;
		if ((stateBit(job.getState()) & states) == 0) return false;
		if (!includeCompletedAuto && job.isAutomatic() && job.isFinished()) return false;
		if (dmzOnly && !job.isForDmzExportServer()) return false;
		if (profileTypes != null && !profileTypes.contains(job.getProfileType())) return false;
		if (signatureLike != null && !SqlUtil.sqlIlike(job.getSignature(), signatureLike)) return false;
		if (descriptionLike != null && !SqlUtil.sqlIlike(job.getDescription(), descriptionLike)) return false;
		if (profileName != null && (job.getProfile() == null || !profileName.equals(job.getProfile().getName()))) return false;
		if (owner != null && (job.getOwner() == null || !owner.equalsIgnoreCase(job.getOwner().getUsername()))) return false;
		if (createStartDateTime != null && (job.getJobCreationTimeStamp() == null || job.getJobCreationTimeStamp().toInstant().isBefore(createStartDateTime))) return false;
		if (createEndDateTime != null && (job.getJobCreationTimeStamp() == null || job.getJobCreationTimeStamp().toInstant().isAfter(createEndDateTime))) return false;
		if (visibility != null && !visibility.isItemVisible(ownedItem(job), job.isDeleted(), false)) return false;
		return true;
	}
}
