package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

/**
 * Helper used by VdsClientSession to determine when footage and metadata
 * replication at VDS site is complete, to enable sending replicationIdle
 * notification to ccentre.
 * 
 * ccentre notifies VDS site when an update to configuration needs to be
 * synchronized. When this is done, ccentre increments an internal sequence
 * number. It then sends a message containing the number to VDS site.
 * 
 * VDS site processes the messages and when asked to replicate footage, a
 * database entry is created to track the asynchronous status of each exported
 * clips. This object is then used by record tracking which exports have fully
 * completed. Once all specified exports have complete, VDS site syncs to the
 * seq number asked for by ccentre.
 */
public class VdsReplicationIdleTracker {
	private VdsClientSession session;
	private boolean synchronizedExports;
	private Long pendingMetadataJob;
	private Long lastNewFootageUploadJob;
	private Integer idleNotificationDesired;
	
	public VdsReplicationIdleTracker(VdsClientSession session, Integer idleNotificationDesired) {
		this.session = session;
		this.idleNotificationDesired = idleNotificationDesired;
	}
	
	/**
	 * Idle can be sent only after this has run once, even when the list is empty.
	 */
	public synchronized void synchronizingExports(List<VdsSiteExport> localExportStates) {
		for (VdsSiteExport e : localExportStates) 
			createdJob(e);
		synchronizedExports = true;
		maybeSendIdle();
	}
	
	/**
	 * Records the sequence to report; a later seq overwrites an unsent earlier one, so only the
	 * latest is sent.
	 */
	public synchronized void handleMetadataChangeProcessed(Integer seq) {
		idleNotificationDesired = seq;
		maybeSendIdle();
	}
	
	/**
	 * Only the most recent NEW or RETRYING footage upload is tracked, so earlier footage jobs no
	 * longer hold back idle.
	 */
	public synchronized void createdJob(VdsSiteExport export) {
		switch (export.getExportProfileType()) {
			case FOOTAGE_UPLOAD:
				if (export.getState() == VdsSiteExport.VdsSiteExportState.NEW || export.getState() == VdsSiteExport.VdsSiteExportState.RETRYING)
					lastNewFootageUploadJob = export.getId();
				break;
			case META_DATA_UPLOAD:
				if (export.getState().isInterestingState()) 
					pendingMetadataJob = export.getId();
				break;
		}
	}
	
	/**
	 * Footage is treated as done once the tracked job has started at the site, without waiting for
	 * completion.
	 */
	public synchronized void initiatedAtSite(VdsSiteExport export) {
		if (ObjectUtil.areEqual(export.getId(), lastNewFootageUploadJob)) {
			lastNewFootageUploadJob = null;
			maybeSendIdle();
		}
	}

	public synchronized void completedJob(VdsSiteExport export) {
		if ( (pendingMetadataJob != null) && ObjectUtil.areEqual(export.getId(), pendingMetadataJob)) {
			pendingMetadataJob = null;
			maybeSendIdle();
		}
	}

	/**
	 * The state is checked and cleared under the lock but sent outside it, so a session call can
	 * never run while this monitor is held. Clearing idleNotificationDesired makes each seq go out
	 * at most once.
	 */
	private void maybeSendIdle() {
		Integer sendSeq = null;
		synchronized(this) {
			if ( (idleNotificationDesired != null) && synchronizedExports) {
				if ((lastNewFootageUploadJob == null) &&
					(pendingMetadataJob == null)) {
					sendSeq = idleNotificationDesired;
					idleNotificationDesired = null;
				}
			}
		}
		if (sendSeq != null)
			session.sendMetadataAndFootageReplicationIdle(sendSeq);
	}
	
}
