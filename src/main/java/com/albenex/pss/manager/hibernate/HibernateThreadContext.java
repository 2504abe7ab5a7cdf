package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.util.ExceptionUtil;

import java.io.Closeable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * A nested per-thread unit of work. Only the outermost context holds the session and transaction,
 * and nested contexts delegate to it.
 */
public class HibernateThreadContext implements Closeable {
  public enum ThreadContextMode {
    // Like OUTER, but OUTER and OUTER_JOINABLE contexts may be created within it.
    OUTER_JOINABLE,

    // A top-level thread context, committed explicitly via commit().  If an uncommitted
    // transaction remains when it is closed, it is rolled back and an Error is thrown.
    OUTER,

    // Committed when the outermost context is closed if commit() was called; otherwise the
    // transaction is rolled back and an Error is thrown.
    REGULAR,

    // Cannot write data.
    READ_ONLY,
  }

  // The set of HibernateThreadContexts that have allocated replicatable version numbers whose
  // transactions have not yet completed.
  private static HashSet<HibernateThreadContext> ctxtsWithReplicatableVersionNumber = new HashSet<>();

  private SessionFactory sessionFactory;
  private final ThreadContextMode mode;
  private final boolean allowStaticAccess;
  private HibernateThreadContext parent;
  private HibernateThreadContext outer;

  // Set iff commit() was called on this context. For mode == REGULAR, this forces
  // the transaction to be committed when the context is closed; otherwise an uncommitted
  // transaction is rolled back.
  private boolean committed;

  private Session session;
  private Transaction transaction;

  private long replicatableVersionNumber;       // 0 if none allocated

  // Actions that are performed after the transaction commits, posted via onCommit().
  // This list is only ever non-empty if this is the outermost context.
  private List<Runnable> onCommitActions = new LinkedList<>();

  public HibernateThreadContext(ThreadContextMode mode, boolean allowStaticAccess) {
    this.mode = mode;
    this.allowStaticAccess = allowStaticAccess;
  }

  /**
   * Called on creation if this is the outermost thread context.
   */
  void initOuter(SessionFactory sessionFactory, Connection connection) {
    assert (sessionFactory != null);
    this.sessionFactory = sessionFactory;
    parent = null;
    outer = this;
  }

  /**
   * Called on creation if we already have a Hibernate thread context.
   */
  void initNested(HibernateThreadContext parent) {
    // Only an OUTER_JOINABLE parent accepts a nested OUTER context. A REGULAR context cannot nest
    // inside a READ_ONLY one. A READ_ONLY context can nest anywhere.
    switch (mode) {
      case OUTER:
      case OUTER_JOINABLE:
        if (parent.mode != ThreadContextMode.OUTER_JOINABLE) {
          throw new Error("Attempt to create OUTER HibernateThreadContext on thread with an existing context");
        }
        break;
      case REGULAR:
        if (parent.mode == ThreadContextMode.READ_ONLY) {
          throw new Error("Attempt to create REGULAR HibernateThreadContext on thread with an existing READ_ONLY");
        }
        break;
    }

    this.parent = parent;
    outer = parent.outer;
  }

  @Override
  public void close() {
    if (outer == null) {
      // Never initialised
      return;
    }

    try {
      if (outer != this) {
        // A nested context must be read-only or committed. Its work is committed only when the
        // outermost context closes.
        if (!(mode == ThreadContextMode.READ_ONLY || committed)) {
          throw new Error("Uncommitted nested context");
        }
      } else {
        switch (mode) {
          case OUTER, OUTER_JOINABLE -> {
            if (transaction != null) {
              // Report that the transaction was left uncommitted, but roll it back to avoid
              // the commit happening as part of the connection being returned to the pool.
              doRollback();
              throw new Error("Rolling back uncommitted transaction");
            }
          }

          case REGULAR -> {
            if (committed) {
              doCommit();
            } else {
              // Roll back, then throw since the client has failed to commit the transaction.
              if (transaction != null) {
                doRollback();
              }
              throw new Error("Rolling back uncommitted context");
            }
          }

          case READ_ONLY -> doCommit();
        }
      }
    }
    finally {
      // The session is closed and the context popped even when an Error is thrown above.
      closeSession();
      HibernateContext.popContext(this, parent);
    }
  }

  public boolean allowStaticAccess() {
    return allowStaticAccess;
  }

  public Session getSession(boolean requireModifyableSession) {
    if(requireModifyableSession && mode == ThreadContextMode.READ_ONLY) {
      throw new Error("Illegal operation on read-only thread context");
    } else if(outer != this) {
      // Nested contexts share the outermost session. The read-only check above still applies to
      // the nested mode.
      return outer.getSession(requireModifyableSession);
    } else {
      try {
        if(session == null) {
          session = sessionFactory.openSession();

          if(outer.mode == ThreadContextMode.READ_ONLY) {
            // Read-only contexts get a read-only session
            session.setDefaultReadOnly(true);
          }

          // you should not be able to open a session for the outer if one is already open
          assert transaction == null;
        }

        if (transaction == null) {
          // A new transaction begins lazily after every commit or rollback, so one session can
          // span several transactions.
          transaction = session.beginTransaction();
        }

        return session;
      } catch (Throwable e) {
        // Clean up the transaction and session before reporting the failure.
        doRollback();
        closeSession();

        throw new Error(e);
      }
    }
  }

  public void commit() {
    if(mode == ThreadContextMode.READ_ONLY) {
      throw new Error("READ_ONLY thread contexts should not be committed");
    }

    committed = true;

    // Only OUTER and OUTER_JOINABLE commit immediately. REGULAR commits are deferred until close.
    if(mode == ThreadContextMode.OUTER || mode == ThreadContextMode.OUTER_JOINABLE) {
      outer.doCommit();
    }
  }

  public boolean isOutermostContext() {
    return outer == this;
  }

  protected void doCommit() {
    if (transaction != null) {
      try {
        transaction.commit();
        transaction = null;
        releaseReplicatableVersionNumber();
      } catch (Throwable e) {
        if (mode == ThreadContextMode.OUTER) {
          // If we can't commit an OUTER context, we roll it back and close its session ourselves.
          rollback();
          closeSession();
        }

        // Errors and RuntimeExceptions are rethrown as they are; anything else is wrapped in an Error.
        if(e instanceof Error) {
          throw (Error)e;
        } else if(e instanceof RuntimeException) {
          throw ((RuntimeException)e);
        } else {
          throw new Error(e);
        }
      }
    }

    // Run the queued onCommitActions outside of this context.
    if (!onCommitActions.isEmpty()) {
      // The actions are copied and the list cleared before running them, so an action that posts
      // onCommit again does not change the list being iterated.
      List<Runnable> actions = new ArrayList<>(onCommitActions);
      onCommitActions.clear();

      // The actions run with the enclosing context suspended, so any Hibernate work they do uses a
      // fresh context, not this finished transaction.
      try (HibernateContext.SuspendedHibernateContext context = HibernateContext.suspendEnclosingContext()) {
        actions.forEach(Runnable::run);
      }
    }
  }

  public void rollback() {
    if (mode == ThreadContextMode.OUTER || mode == ThreadContextMode.OUTER_JOINABLE) {
      outer.doRollback();
    } else {
      throw new Error("Cannot rollback a " + mode + " thread context");
    }
  }

  protected void doRollback() {
    // A missing transaction is a no-op, so this is safe to call from any error path.
    if (transaction == null) {
      return;
    }

    try {
      transaction.rollback();
    } catch (Throwable e) {
      // This swallows any exceptions, so that the Error we might be throwing remains.
      ExceptionUtil.sanitiseAndPrintStackTrace(e);
    } finally {
      transaction = null;
      releaseReplicatableVersionNumber();
    }
  }

  private void releaseReplicatableVersionNumber() {
    if (replicatableVersionNumber != 0) {
      synchronized (ctxtsWithReplicatableVersionNumber) {
        ctxtsWithReplicatableVersionNumber.remove(this);
        replicatableVersionNumber = 0;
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
      // This swallows any exceptions to avoid obscuring the Error we might be throwing.
      ExceptionUtil.sanitiseAndPrintStackTrace(e);
    } finally {
      session = null;
    }
  }

  /**
   * Records a replicatable version number allocated within this context.  The outermost
   * context keeps the lowest such number until its transaction completes.
   */
  void allocatedReplicatableVersionNumber(long number) {
    // Holds the minimum number seen. For example, allocations of 7 then 5 leave 5. The number 0
    // means none.
    if (outer.replicatableVersionNumber == 0) {
      outer.replicatableVersionNumber = number;
      synchronized (ctxtsWithReplicatableVersionNumber) {
        ctxtsWithReplicatableVersionNumber.add(outer);
      }
    } else {
      synchronized (ctxtsWithReplicatableVersionNumber) {
        outer.replicatableVersionNumber = Math.min(outer.replicatableVersionNumber, number);
      }
    }
  }

  /**
   * Returns the lowest replicatable version number held by a context whose transaction has
   * not yet completed, or Long.MAX_VALUE if there is none.
   */
  static long getLowestUnsavedReplicatableVersionNumber() {
    // With no open contexts the result is Long.MAX_VALUE, so a comparison against it treats every
    // version as saved.
    long result = Long.MAX_VALUE;
    synchronized (ctxtsWithReplicatableVersionNumber) {
      for (HibernateThreadContext ctxt : ctxtsWithReplicatableVersionNumber) {
        result = Math.min(result, ctxt.replicatableVersionNumber);
      }
    }
    return result;
  }

  public void onCommit(Runnable action) {
    // Actions always queue on the outermost context, because only its commit ends the transaction.
    outer.onCommitActions.add(action);
  }

  public boolean isOuterContextReadOnly() {
    return outer.mode == ThreadContextMode.READ_ONLY;
  }
}
