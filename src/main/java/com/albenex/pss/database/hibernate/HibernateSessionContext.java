/*
 * Keeps, per thread and per data source id, a stack of HibernateThreadContext objects. pushContext
 * installs a context over its parent and sets its close action to pop back to that parent, while
 * getSession and allocatedReplicatableVersionNumber delegate to whichever context is current. Each
 * data source id gets its own ThreadLocal in a shared concurrent map, so contexts for different
 * databases on one thread are independent. An optional per-thread chain of SessionTracker objects
 * mirrors every push, pop, suspend and restore, so callers can list the sessions currently open.
 * Contexts must be popped in the reverse order they were pushed, and suspensions restored
 * likewise.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.database.DataSourceIdentity;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;

/**
 * This class manages the opening/closing and tracking of Hibernate sessions
 * bound to the executing thread.
 */
public class HibernateSessionContext {

	/**
	 * Keyed by DataSourceIdentity.id(). Entries are created lazily and never removed, so each id
	 * keeps one ThreadLocal for the life of the class.
	 */
	private static final Map<String,ThreadLocal<HibernateThreadContext>> threadContext = new ConcurrentHashMap<>();
	/**
	 * Innermost tracker for the calling thread; older trackers hang off its previous field,
	 * forming a stack.
	 */
	private static final ThreadLocal<SessionTracker> threadTracker = new ThreadLocal<>();
	
	private HibernateSessionContext() {
	}
	
	/**
	 * Enable tracking of the {@link Session}s created and closed within
	 * the calling thread, to the point the tracker is closed. The tracker
	 * object should be closed at the end of the current thread's executing
	 * context.
	 * <p>
	 * Note that the context tracked is the calling thread only. 
	 * <p>
	 * Tracking can be enabled on multiple nested levels within a thread;
	 * i.e. {@link #trackCurrentThread()} can be called on the same
	 * thread multiple times. These trackers must be closed in the reverse 
	 * order from which they were created.
	 * 
	 * @return A tracking object which must be closed when the current context ends.
	 */
	public static SessionTracker trackCurrentThread() {
		// The new tracker links to the current one so its close can reinstate it. It starts empty
		// and only sees contexts pushed or restored after this call.
		SessionTracker previous = threadTracker.get();
		SessionTracker tracker = new SessionTracker(previous);
		threadTracker.set(tracker);
		return tracker;
	}
	
	private static ThreadLocal<HibernateThreadContext> getContextForIdentity(DataSourceIdentity identity) {
		// computeIfAbsent makes the lookup atomic, so two threads asking for a new id at once
		// still share one ThreadLocal.
		return threadContext.computeIfAbsent(identity.id(), (s) -> new ThreadLocal<>());
	}
	
	/**
	 * Suspends the enclosing context as if it were never opened. The context
	 * will be restored when the {@link HibernateSuspendedContext} is closed.
	 * 
	 * @param identity The database for which the context is being suspended.
	 * @return A HibernateSuspendedContext that must be closed to restore the enclosing context.
	 */
	public static HibernateSuspendedContext suspendEnclosingContext(DataSourceIdentity identity) {
		ThreadLocal<HibernateThreadContext> threadContext = getContextForIdentity(identity);
		HibernateThreadContext currentContext = threadContext.get();
		// Removing the value makes the thread look context-free for this id: getThreadContext
		// throws, and the next pushContext treats its context as outer.
		threadContext.remove();
		SessionTracker tracker = threadTracker.get();
		if(tracker != null) {
			tracker.onSuspend(identity);
		}
		// The lambda captures the context and tracker seen at suspension. Closing it reinstates
		// that context, even if it was null, overwriting whatever is current at that moment.
		return () -> {
			threadContext.set(currentContext);
			if(tracker != null) {
				tracker.onRestore(identity, currentContext);
			}
		};
	}

	public static HibernateSuspendedContext suspendEnclosingContext(HibernateThreadContext context) {
		return suspendEnclosingContext(context.getIdentity());
	}
	
	/**
	 * With no current context for the id, the new one becomes outer and owns the provider.
	 * Otherwise it joins its parent, and initNested may throw for a disallowed mode combination
	 * before anything is changed here.
	 */
	public static void pushContext(HibernateThreadContext context, HibernateSessionProvider provider) {
		ThreadLocal<HibernateThreadContext> threadContext = getContextForIdentity(context.getIdentity());
		HibernateThreadContext parentContext = threadContext.get();
		if(parentContext == null) {
			context.initOuter(provider);
		} else {
			context.initNested(parentContext);
		}
		// Closing the context runs this pop, which restores the parent captured here. The context
		// is made current only after its init succeeds.
		context.setOnCloseAction(()->popContext(context, parentContext));
		threadContext.set(context);
		SessionTracker tracker = threadTracker.get();
		if(tracker != null) {
			tracker.onPush(context);
		}
	}

	private static void popContext(HibernateThreadContext context, HibernateThreadContext parentContext) {
		ThreadLocal<HibernateThreadContext> threadContext = getContextForIdentity(context.getIdentity());
		HibernateThreadContext currentContext = threadContext.get(); 
		// Enforces stack order per id: closing an outer context while a nested one is still open
		// throws here.
		if(currentContext != context) throw new HibernateSessionException("Wrong context has been freed");
		threadContext.set(parentContext);
		SessionTracker tracker = threadTracker.get();
		if(tracker != null) {
			tracker.onPop(context, parentContext);
		}
	}

	private static HibernateThreadContext getThreadContext(DataSourceIdentity identity) {
		ThreadLocal<HibernateThreadContext> threadContext = getContextForIdentity(identity);
		final HibernateThreadContext context = threadContext.get();
		if(context == null) {
			// Thrown whenever a session or version number is requested with no context pushed for
			// this id.
			throw new HibernateSessionException("Cannot perform DB actions outside the thread context managed by "+HibernateSessionContext.class.getName());
		}
		return context;
	}

	/**
	 * The innermost context of the calling thread for the data source, or null when there is none.
	 */
	public static HibernateThreadContext getCurrentContext(DataSourceIdentity identity) {
		return getContextForIdentity(identity).get();
	}

	public static boolean isWithinHibernateContext() {
		// Scans every known data source id, so any context on this thread counts, whatever its
		// database.
		return threadContext.values().stream().anyMatch((tl)->tl.get() != null); 
	}
	
	public static boolean isWithinNonReadOnlyHibernateContext(DataSourceIdentity identity) {
		ThreadLocal<HibernateThreadContext> threadContext = getContextForIdentity(identity);
		HibernateThreadContext context = threadContext.get();
		// Read-only status is judged by the outermost context, not by the current one.
		return context != null && !context.isOuterContextReadOnly();
	}
	
	public static Session getSession(DataSourceIdentity identity, boolean requireModifiableSession) {
		// Nested contexts forward to their outer context, so every context for one id on a thread
		// shares one session.
		return getThreadContext(identity).getSession(requireModifiableSession);
	}

	public static void allocatedReplicatableVersionNumber(DataSourceIdentity identity, long number) {
		getThreadContext(identity).allocatedReplicatableVersionNumber(number);
	}

	public static final class SessionTracker implements Closeable {
		/**
		 * Maps a data source id to its innermost context, as this tracker last saw it.
		 */
		private final Map<String,HibernateThreadContext>  activeContexts = new ConcurrentHashMap<>();
		private final SessionTracker previous;
		
		private SessionTracker(SessionTracker previous) {
			this.previous = previous;
		}
		
		private void onPush(HibernateThreadContext context) {
			activeContexts.put(context.getIdentity().id(), context);
		}

		private void onPop(HibernateThreadContext context, HibernateThreadContext parentContext) {
			String id = context.getIdentity().id();
			if(parentContext == null) {
				activeContexts.remove(id);
			} else {
				// Popping a nested context makes its parent the entry again; popping an outer one
				// drops the id.
				activeContexts.put(id, parentContext);
			}
		}
		
		private void onSuspend(DataSourceIdentity identity) {
			activeContexts.remove(identity.id());
		}
		
		private void onRestore(DataSourceIdentity identity, HibernateThreadContext context) {
			// A suspension taken when no context existed restores nothing into the map.
			if(context != null) {
				activeContexts.put(identity.id(), context);
			}
		}
		
		/**
		 * Each context reports its outer context's session, so nested entries yield their outer's
		 * session. Contexts that have not opened a session yet are skipped.
		 */
		public List<Session> getActiveSessions() {
			List<Session> sessions = new ArrayList<>();
			for(HibernateThreadContext context : activeContexts.values()) {
				Session session = context.getActiveSession(); 
				if(session != null) {
					sessions.add(session);
				}
			}
			return sessions;
		}

		@Override
		public void close() {
			// Reinstates the previous tracker, or clears the thread-local if this was the first.
			// Closing an older tracker first would reinstate its predecessor while a newer one is
			// still in use.
			activeContexts.clear();
			if(previous == null) {
				threadTracker.remove();
			} else {
				threadTracker.set(previous);
			}
		}
	}
}
