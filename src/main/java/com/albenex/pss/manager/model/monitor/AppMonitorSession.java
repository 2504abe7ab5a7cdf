package com.albenex.pss.manager.model.monitor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * The application status warnings as a desktop client sees them through its session with the
 * server: the warnings of the server's {@link AppMonitor}, and marking one as read.
 */
public interface AppMonitorSession extends Remote {

	/** The current warnings. */
	Collection<Warning> getAppStatusWarnings() throws RemoteException;

	int getAppStatusWarningCount() throws RemoteException;

	/** True if any current warning has not been read yet. */
	boolean hasAppStatusUnreadWarnings() throws RemoteException;

	/** Marks the warning as read. */
	void appStatusWarningRead(Warning warning) throws RemoteException;
}
