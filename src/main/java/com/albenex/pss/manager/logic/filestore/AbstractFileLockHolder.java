package com.albenex.pss.manager.logic.filestore;

/**
 * Base of the lock holders: makes close idempotent and forwards the release and upgrade to the
 * subclass.
 */
public abstract class AbstractFileLockHolder implements FileLockHolder {

	private boolean closed;

	protected abstract void onClosed();

	protected abstract void onUpgradeToExclusive() throws FileStoreLockException;

	@Override
	public synchronized void upgradeToExclusive() throws FileStoreLockException {
		if (closed) {
			throw new FileStoreLockException("Lock on " + getPath() + " has already been released");
		}
		onUpgradeToExclusive();
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized void close() {
		if (!closed) {
			closed = true;
			onClosed();
		}
	}
}
