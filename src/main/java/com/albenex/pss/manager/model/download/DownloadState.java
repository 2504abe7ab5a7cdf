package com.albenex.pss.manager.model.download;

/**
 * Indicates the current state of a DownloadTask
 */
public enum DownloadState
{
	// active comms from device
	sDownloading,
	sPausing, // pause requested, still waiting for result
	sAbandoning, // abandon requested, still waiting for result
	sMothballing,
	sCancelling, // comms from device cancelled: still waiting for result
	sWaiting, // download task is not doing anything right now: still active
	sWaitingMothballed, // mothballed task doing nothing
	sPaused, // not active
	// TERMINAL states
	sDone,
	sCancelled,
	sAbandoned,
	sMothballed,
	sDeletedDuplicate,
	sReservingSpace,
	sDeletingDuplicate,
	sDeleting;

	@Override
	public String toString()
	{
		// Enum constants all carry a one-letter "s" prefix, so dropping the first character gives
		// the display name, e.g. sDone prints as "Done".
		return name().substring(1); //strip off the "s"
	}
	
	/**
	 * Only these five states count as terminal; the in-progress ones listed after them (reserving
	 * space, deleting) are not.
	 */
	public boolean isTerminal()
	{
		switch (this)
		{
			case sDone:
			case sCancelled:
			case sAbandoned:
			case sMothballed:
			case sDeletedDuplicate:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isSuspended()
	{
		switch (this)
		{
		case sPaused:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * True only for idle or paused states, which need bandwidth granted before they can run again;
	 * active and terminal states return false.
	 */
	public boolean getRequiresBandwidthToRun()
	{
		switch (this)
		{
		case sWaiting:
		case sWaitingMothballed:
		case sPaused:
			return true;
		}
		return false;
	};
	
	
}
