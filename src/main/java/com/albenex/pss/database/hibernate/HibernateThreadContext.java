/*
 * Represents one level of a thread's transactional scope for a data source. Contexts nest: the
 * outermost owns the session provider, the lazily opened session and transaction, the commit
 * callbacks and the replicatable version number, and every nested context forwards to it through
 * its outer field. Mode decides which nestings are allowed, which contexts may commit or roll
 * back, and what close does with a transaction that is still open. A static set records contexts
 * holding an allocated version number, so the lowest unsaved number can be queried across threads.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.util.ExceptionUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class HibernateThreadContext implements Closeable {

	public enum ThreadContextMode {
		/**
		 * Outer-style context that also lets OUTER or OUTER_JOINABLE contexts nest under it.
		 */
		OUTER_JOINABLE,
		OUTER,
		REGULAR,
		READ_ONLY
	}
	
	/**
	 * Shared across threads, so every access locks the set itself. A context is present only while
	 * its replicatableVersionNumber is non-zero.
	 */
	private static HashSet<HibernateThreadContext> ctxtsWithReplicatableVersionNumber = new HashSet<>();
	
	private HibernateSessionProvider provider;
	private final ThreadContextMode mode;
	private final boolean allowStaticAccess;
	private final DataSourceIdentity identity;
	/**
	 * Points to itself for an outermost context and to the outermost ancestor for a nested one. It
	 * stays null until the context is pushed.
	 */
	private volatile HibernateThreadContext outer;
	private Runnable onCloseAction = ()->{};
	private volatile Session session;
	private Transaction transaction;
	private boolean committed;
	/**
	 * Zero means none is allocated; otherwise it holds the lowest number allocated during the
	 * current transaction.
	 */
	private long replicatableVersionNumber;
	private List<Runnable> onCommitActions = new LinkedList<>();
	
	public HibernateThreadContext(ThreadContextMode mode, DataSourceIdentity identity, boolean allowStaticAccess) {
		this.mode = mode;
		this.identity = identity;
		this.allowStaticAccess = allowStaticAccess;
	}
	
	DataSourceIdentity getIdentity() {
		return identity;
	}
	
	void initOuter(HibernateSessionProvider provider) {
		this.provider = provider;
		this.outer = this;
	}
	
	void setOnCloseAction(Runnable onCloseAction) {
		this.onCloseAction = onCloseAction; 
	}
	
	void initNested(HibernateThreadContext parent) {
		switch(mode) {
		  case OUTER_JOINABLE:
		  case OUTER:
			// OUTER modes may only nest under an OUTER_JOINABLE parent. REGULAR may nest anywhere
			// except under READ_ONLY, and READ_ONLY may nest anywhere.
			if(parent.mode != ThreadContextMode.OUTER_JOINABLE) {
				throw new Error("Attempt to create OUTER HibernateThreadContext on thread with an existing context");
			}
			break;
			
		case REGULAR:
			if(parent.mode == ThreadContextMode.READ_ONLY) {
				throw new Error("Attempt to create REGULAR HibernateThreadContext on thread with an existing READ_ONLY");
			}
			break;
			
		default:
			break;
		}
		// Copying the parent's outer keeps the chain one hop deep, however deep the nesting.
		this.outer = parent.outer;
	}
	
	@Override
	public void close() {
		// A context that was never pushed has nothing to close, and its onCloseAction does not
		// run.
		if(outer == null) return;
		try {
			if(this.outer != this) {
				// A nested context only checks its committed flag; the shared transaction is left
				// for the outer context to finish.
				if(this.mode != ThreadContextMode.READ_ONLY && !committed) {
					throw new Error("Uncommitted nested context");
				}
			} else {
				switch (mode) {
				case OUTER_JOINABLE:
				case OUTER:
					if(transaction != null) {
						// An OUTER context is expected to commit through commit(). A transaction
						// still open here is rolled back and reported as an error.
						doRollback();
						throw new Error("Rolling back uncommitted transaction");
					}
					break;
					
				case REGULAR:
					// A REGULAR outer context defers the real commit until close, so nested
					// REGULAR work commits together.
					if(committed) {
						doCommit();
					} else {
						if(transaction != null) {
							doRollback();
						}
						throw new Error("Rolling back uncommitted context");
					}
					break;
					
				case READ_ONLY:
					// A READ_ONLY outer context commits at close, which also runs any onCommit
					// actions.
					doCommit();
					break;
				}
			}
		} finally {
			// Runs even when the checks above throw, so the session is closed and the pop is
			// attempted.
			closeSession();
			onCloseAction.run();
		}
	}
	
	public boolean allowStaticAccess() {
		return allowStaticAccess;
	}
	
	public Session getActiveSession() {
		HibernateThreadContext outerContext = outer;
		// Reads the volatile outer field once into a local, so the null check and the dereference
		// use the same value.
		return outerContext != null ? outerContext.session : null;
	}
	
	public Session getSession(boolean requireModifyableSession) {
		// Checks this context's own mode, not the outer's.
		if(requireModifyableSession && this.mode == ThreadContextMode.READ_ONLY) {
			throw new Error("Illegal operation on read-only thread context");
		}
		if(this.outer != this) {
			return outer.getSession(requireModifyableSession);
		}
		try {
			if(session == null) {
				// Opened lazily on first request. For a READ_ONLY outer context, entities default
				// to read-only.
				session = provider.openSession();
				if(outer.mode == ThreadContextMode.READ_ONLY) {
					session.setDefaultReadOnly(true);
				}
				assert transaction == null;
			}
			// A new transaction starts whenever the previous one was committed or rolled back, so
			// one session can span several transactions.
			if(transaction == null) {
				transaction = session.beginTransaction();
			}
			return session;
		} catch (Throwable e) {
			// On any failure the transaction and session are discarded, so the next call starts
			// fresh.
			doRollback();
			closeSession();
			throw new Error(e);
		}
	}
	
	public void commit() {
		if(mode == ThreadContextMode.READ_ONLY) {
			throw new Error("READ_ONLY thread contexts should not be committed");
		}
		this.committed = true;
		// Only OUTER modes commit immediately, through the outermost context. REGULAR only sets
		// the flag and leaves the commit to its outer close.
		if(mode == ThreadContextMode.OUTER || mode == ThreadContextMode.OUTER_JOINABLE) {
			outer.doCommit();
		} 
	}
	
	public boolean isOutermostContext() {
		return outer == this;
	}
	
	protected void doCommit() {
		if(transaction != null) {
			try {
				transaction.commit();
				transaction = null;
				releaseReplicatableVersionNumber();
			} catch (Throwable e) {
				// Only OUTER mode discards the transaction and session after a failed commit;
				// other modes rethrow and leave cleanup to close.
				if(mode == ThreadContextMode.OUTER) {
					rollback();
					closeSession();
				}
				if(e instanceof Error) {
					throw (Error)e;
				} else if(e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new Error(e);
			}
		}
		if(!onCommitActions.isEmpty()) {
			// Actions are copied and cleared first, so an action that registers another does not
			// change the list being run. Suspending the context means actions find no enclosing
			// context for this id.
			List<Runnable> actions = new ArrayList<>(onCommitActions);
			onCommitActions.clear();
			try(HibernateSuspendedContext context = HibernateSessionContext.suspendEnclosingContext(identity)) {
				actions.forEach(Runnable::run);
			}
		}
	}
	
	public void rollback() {
		if(mode != ThreadContextMode.OUTER && mode != ThreadContextMode.OUTER_JOINABLE) throw new Error("Cannot rollback a " + mode + " thread context");
		outer.doRollback();
	}
	
	protected void doRollback() {
		if(transaction == null) {
			return;
		}
		try {
			transaction.rollback();
		} catch(Throwable e) {
			// Rollback failures are only logged, and the transaction is still cleared in the
			// finally block.
			ExceptionUtil.sanitiseAndPrintStackTrace(e);
		} finally {
			transaction = null;
			releaseReplicatableVersionNumber();
		}
	}
	
	private void releaseReplicatableVersionNumber() {
		// Skips the lock when no number was allocated.
		if(replicatableVersionNumber != 0) {
			synchronized(ctxtsWithReplicatableVersionNumber) {
				ctxtsWithReplicatableVersionNumber.remove(this);
				replicatableVersionNumber = 0L;
			}
		}
	}
	
	private void closeSession() {
		if(session == null) {
			return;
		}
		try {
			session.close();
		} catch (Throwable e) {
			ExceptionUtil.sanitiseAndPrintStackTrace(e);
		} finally {
			session = null;
		}
	}
	
	void allocatedReplicatableVersionNumber(long number) {
		// Numbers are recorded on the outer context, which keeps the lowest: allocating 7 and then
		// 3 leaves 3. The context joins the static set on its first allocation.
		if(outer.replicatableVersionNumber == 0) {
			outer.replicatableVersionNumber = number;
			synchronized(ctxtsWithReplicatableVersionNumber) {
				ctxtsWithReplicatableVersionNumber.add(outer);
			}
		} else {
			synchronized(ctxtsWithReplicatableVersionNumber) {
				outer.replicatableVersionNumber = Math.min(outer.replicatableVersionNumber, number);
			}
		}
	}

	static long getLowestUnsavedReplicatableVersionNumber() {
		// Returns Long.MAX_VALUE when no context holds a number.
		long result = Long.MAX_VALUE;
		synchronized(ctxtsWithReplicatableVersionNumber) {
			for(HibernateThreadContext ctxt : ctxtsWithReplicatableVersionNumber) {
				result = Math.min(result, ctxt.replicatableVersionNumber);
			}
		}
		return result;
	}
	
	public void onCommit(Runnable action) {
		// Callbacks always attach to the outermost context and run on its next doCommit. A
		// rollback does not clear them.
		outer.onCommitActions.add(action);
	}
	
	public boolean isOuterContextReadOnly() {
		return outer.mode == ThreadContextMode.READ_ONLY;
	}
}
