package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateContext;
import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.hibernate.engine.jdbc.connections.spi.JdbcConnectionAccess;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserVersionType;

/**
 * Hibernate version type of the replicatable entities. Every new version is a number from one
 * sequence shared by all tables, so a replica can ask for everything changed above the last number
 * it saw. The numbers are handed out in blocks from the single row of the table
 * replicate_version_allocation, whose highest_allocated_number is the top of the last block taken.
 * <p>
 * The core takes blocks of its own, and a block for a grid worker at each keep alive; a worker
 * uses the block the core sent it and reports back the lowest number it may still save. A process
 * in worker mode (a tool working on the database) takes every number straight from the table.
 */
public class ReplicatableVersionNumber implements UserVersionType<Long> {

	private static final Log LOG = Log.makeLog();

	/** Creates and drops the allocation table with the schema. */
	public static final DialectAwareSimpleAuxiliaryDatabaseObject DATABASE_OBJECT = new DialectAwareSimpleAuxiliaryDatabaseObject(
			"create table replicate_version_allocation (highest_allocated_number bigint not null)",
			"drop table replicate_version_allocation");

	/** Numbers the core takes from the table at a time for itself. */
	private static final long CORE_BLOCK_SIZE = 100;
	/** Numbers the core takes from the table at a time for a worker. */
	private static final long WORKER_BLOCK_SIZE = 1000;
	/** Allocation facts of a worker older than this no longer hold back the replication bound. */
	private static final long WORKER_INFO_TIMEOUT_MILLIS = 2 * 60 * 1000L;

	private enum Mode {
		/** Takes blocks from the table for itself. */
		CORE,
		/** Uses the blocks the core sends; takes single numbers from the table when it has none. */
		GRID_WORKER,
		/** Takes single numbers from the table. */
		WORKER
	}

	/** Gives a fresh context of the core database, in which a block is taken from the table. */
	public interface ContextFactory {
		HibernateThreadContext createReplicatableVersionNumberContext();
	}

	/**
	 * What a grid worker reports to the core at each keep alive: the base of the block it uses and
	 * the lowest number it may still save.
	 */
	public static class AllocationInfo {
		public long base;
		public long lowestUnsaved;
	}

	private static final Object LOCK = new Object();
	private static Mode mode = Mode.CORE;
	/** The next number of the block held, and the last one; no block is held when next > last. */
	private static long nextNumber = 1;
	private static long lastNumber = 0;
	/** The base of the block the core last sent to this grid worker. */
	private static long workerBase;
	/** On the core: the last report of each worker, and when it came. */
	private static final Map<Object, AllocationInfo> workerInfos = new WeakHashMap<>();
	private static final Map<Object, Long> workerInfoTimes = new WeakHashMap<>();
	/** On the core: bases sent to workers and not yet reported back, with the time they were sent. */
	private static final Map<Long, Long> pendingWorkerBases = new HashMap<>();

	/**
	 * SQL for a number above every number handed out so far, for upgrade steps that run while no
	 * server takes numbers.
	 */
	public static String NEXT_VALUE_SQL() {
		return "(select highest_allocated_number + 1 from replicate_version_allocation)";
	}

	/** Makes this process take every number straight from the table. */
	public static void setWorkerMode() {
		synchronized (LOCK) {
			mode = Mode.WORKER;
			nextNumber = 1;
			lastNumber = 0;
		}
	}

	/** On a grid worker: uses the block the core sent from now on. A base of 0 means none. */
	public static void setAllocationBaseFromCore(long base) {
		if (base <= 0) {
			return;
		}
		synchronized (LOCK) {
			mode = Mode.GRID_WORKER;
			if (base != workerBase) {
				workerBase = base;
				nextNumber = base;
				lastNumber = base + WORKER_BLOCK_SIZE - 1;
			}
		}
	}

	/** On a grid worker: the allocation facts for the next keep alive to the core. */
	public static AllocationInfo currentAllocationInfo() {
		synchronized (LOCK) {
			if (mode != Mode.GRID_WORKER) {
				return null;
			}
			AllocationInfo info = new AllocationInfo();
			info.base = workerBase;
			long lowest = HibernateContext.getLowestUnsavedReplicatableVersionNumber();
			if (nextNumber <= lastNumber) {
				lowest = Math.min(lowest, nextNumber);
			}
			info.lowestUnsaved = lowest;
			return info;
		}
	}

	/** On the core: records what a worker reported in its keep alive. */
	public static void updateWorkerAllocationInfo(Object worker, AllocationInfo info, ContextFactory contextFactory) {
		synchronized (LOCK) {
			workerInfos.put(worker, info);
			workerInfoTimes.put(worker, System.currentTimeMillis());
			pendingWorkerBases.remove(info.base);
		}
	}

	/** On the core: takes a new block for a worker and gives its base. */
	public static long getAllocateBaseForWorkers(ContextFactory contextFactory) {
		long highest = allocateInContext(contextFactory, WORKER_BLOCK_SIZE);
		long base = highest - WORKER_BLOCK_SIZE + 1;
		synchronized (LOCK) {
			pendingWorkerBases.put(base, System.currentTimeMillis());
		}
		return base;
	}

	/**
	 * On the core: called before replicas read, so that the bound of the read can be worked out
	 * from a block held here rather than from the table.
	 */
	public static void replicationWillHappenSoon(ContextFactory contextFactory) {
		synchronized (LOCK) {
			if (mode != Mode.CORE || nextNumber <= lastNumber) {
				return;
			}
		}
		long highest = allocateInContext(contextFactory, CORE_BLOCK_SIZE);
		synchronized (LOCK) {
			if (nextNumber > lastNumber) {
				nextNumber = highest - CORE_BLOCK_SIZE + 1;
				lastNumber = highest;
			}
		}
	}

	/**
	 * A number below every version number still to be saved, here or on a worker: replicas can
	 * read everything up to it. Runs in the thread's core database context.
	 */
	public static long getVersionNumberLessThanAllFutureVersionNumbers() {
		synchronized (LOCK) {
			long lowest = HibernateContext.getLowestUnsavedReplicatableVersionNumber();
			if (nextNumber <= lastNumber) {
				lowest = Math.min(lowest, nextNumber);
			} else {
				long highest = HibernateSessionContext.getSession(PssDatabase.CORE_DATABASE_IDENTITY, false)
						.doReturningWork(ReplicatableVersionNumber::readHighest);
				lowest = Math.min(lowest, highest + 1);
			}
			long now = System.currentTimeMillis();
			for (Iterator<Map.Entry<Long, Long>> it = pendingWorkerBases.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Long, Long> e = it.next();
				if (now - e.getValue() > WORKER_INFO_TIMEOUT_MILLIS) {
					it.remove();
				} else {
					lowest = Math.min(lowest, e.getKey());
				}
			}
			for (Map.Entry<Object, AllocationInfo> e : workerInfos.entrySet()) {
				Long time = workerInfoTimes.get(e.getKey());
				if (time != null && now - time <= WORKER_INFO_TIMEOUT_MILLIS) {
					lowest = Math.min(lowest, e.getValue().lowestUnsaved);
				}
			}
			return lowest - 1;
		}
	}

	/** Takes the next number for a new version, and records it as unsaved in the thread's context. */
	private static long allocate(SharedSessionContractImplementor session) {
		synchronized (LOCK) {
			if (nextNumber > lastNumber) {
				if (mode == Mode.CORE) {
					long highest = allocateOnOwnConnection(session, CORE_BLOCK_SIZE);
					nextNumber = highest - CORE_BLOCK_SIZE + 1;
					lastNumber = highest;
				} else {
					long number = allocateOnOwnConnection(session, 1);
					recordAllocated(number);
					return number;
				}
			}
			long number = nextNumber++;
			recordAllocated(number);
			return number;
		}
	}

	private static void recordAllocated(long number) {
		if (HibernateSessionContext.getCurrentContext(PssDatabase.CORE_DATABASE_IDENTITY) != null) {
			HibernateSessionContext.allocatedReplicatableVersionNumber(PssDatabase.CORE_DATABASE_IDENTITY, number);
		}
	}

	/**
	 * Takes a block on a connection of its own, committed at once, so that no later rollback of the
	 * session's transaction hands the block out again.
	 */
	private static long allocateOnOwnConnection(SharedSessionContractImplementor session, long size) {
		JdbcConnectionAccess access = session.getJdbcConnectionAccess();
		try {
			Connection c = access.obtainConnection();
			try {
				boolean autoCommit = c.getAutoCommit();
				c.setAutoCommit(false);
				try {
					long highest = allocateBlock(c, size);
					c.commit();
					return highest;
				} catch (SQLException | RuntimeException e) {
					c.rollback();
					throw e;
				} finally {
					c.setAutoCommit(autoCommit);
				}
			} finally {
				access.releaseConnection(c);
			}
		} catch (SQLException e) {
			throw new Error("Cannot allocate replicatable version numbers", e);
		}
	}

	/** Takes a block in a fresh context of the factory, committed before this returns. */
	private static long allocateInContext(ContextFactory contextFactory, long size) {
		try (com.albenex.pss.manager.hibernate.HibernateContext.SuspendedHibernateContext suspended =
				com.albenex.pss.manager.hibernate.HibernateContext.suspendEnclosingContext();
				HibernateThreadContext ctxt = contextFactory.createReplicatableVersionNumberContext()) {
			long highest = ctxt.getSession(true).doReturningWork(c -> allocateBlock(c, size));
			ctxt.commit();
			return highest;
		}
	}

	/** Raises the highest allocated number by size and gives the new highest. */
	private static long allocateBlock(Connection c, long size) throws SQLException {
		int updated;
		try (PreparedStatement ps = c.prepareStatement(
				"update replicate_version_allocation set highest_allocated_number = highest_allocated_number + ?")) {
			ps.setLong(1, size);
			updated = ps.executeUpdate();
		}
		if (updated == 0) {
			LOG.info("Starting replicatable version number allocation");
			try (PreparedStatement ps = c.prepareStatement(
					"insert into replicate_version_allocation (highest_allocated_number) values (?)")) {
				ps.setLong(1, size);
				ps.executeUpdate();
			}
			return size;
		}
		return readHighest(c);
	}

	private static long readHighest(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("select highest_allocated_number from replicate_version_allocation");
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	// =========================================================================
	// UserVersionType

	@Override
	public Long seed(SharedSessionContractImplementor session) {
		return allocate(session);
	}

	@Override
	public Long next(Long current, SharedSessionContractImplementor session) {
		return allocate(session);
	}

	@Override
	public int compare(Long a, Long b) {
		return Long.compare(a, b);
	}

	@Override
	public int getSqlType() {
		return Types.BIGINT;
	}

	@Override
	public Class<Long> returnedClass() {
		return Long.class;
	}

	@Override
	public boolean equals(Long x, Long y) {
		return Objects.equals(x, y);
	}

	@Override
	public int hashCode(Long x) {
		return Objects.hashCode(x);
	}

	@Override
	public Long nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
		long value = rs.getLong(position);
		return rs.wasNull() ? null : value;
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Long value, int index, SharedSessionContractImplementor session) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.BIGINT);
		} else {
			st.setLong(index, value);
		}
	}

	@Override
	public Long deepCopy(Long value) {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Long value) {
		return value;
	}

	@Override
	public Long assemble(Serializable cached, Object owner) {
		return (Long) cached;
	}
}
