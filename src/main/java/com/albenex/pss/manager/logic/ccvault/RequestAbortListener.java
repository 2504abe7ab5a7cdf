package com.albenex.pss.manager.logic.ccvault;

/**
 * A chunk upload in flight that the chunk upload scheduler can abort when its export job's
 * upload is abandoned.
 */
public interface RequestAbortListener
{
	/** The id of the export job the upload belongs to. */
	long getJobId();

	/** Identifies the upload, for logs. */
	String getId();

	/** Aborts the upload in flight with the given cause. */
	void abort(Throwable cause);
}
