package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.IdentifiableType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

/**
 * Data access for the file spaces, and for the bytes allocated in them: every stored object that
 * lives in a file space records its file space and its allocated size, and a file space's
 * allocation is the sum of those sizes.
 */
public class FileSpaceDao extends DAO<FileSpace> {

	/**
	 * One row per file space that has had a reservation, holding the time of the last one.
	 * Reservations in a file space update its row first, so the row lock makes them take turns.
	 */
	public static final DialectAwareSimpleAuxiliaryDatabaseObject ALLOCATION_TABLE = new DialectAwareSimpleAuxiliaryDatabaseObject(
			"create table file_space_allocation (file_space_id bigint not null, last_reserve_date datetime2(3), primary key (file_space_id))",
			"drop table file_space_allocation") {
		private static final long serialVersionUID = 1L;

		@Override
		public String[] sqlCreateStrings(SqlStringGenerationContext context) {
			String[] creates = super.sqlCreateStrings(context);
			if (!(context.getDialect() instanceof SQLServerDialect)) {
				for (int i = 0; i < creates.length; i++)
					creates[i] = creates[i].replace("datetime2(3)", "timestamp");
			}
			return creates;
		}
	};

	public FileSpaceDao() {
		super(FileSpace.class);
	}

	/**
	 * The file space loaded again in the current session.
	 */
	public FileSpace getEntity(FileSpace fileSpace) {
		return get(fileSpace);
	}

	/**
	 * The stored object loaded again in the current session, by its entity class and id.
	 */
	@SuppressWarnings("unchecked")
	public <T extends FileSpaceObject> T getEntity(T object) {
		return (T) getSession(false).get(Hibernate.getClass(object), object.getId());
	}

	/**
	 * The bytes allocated in the file space to all the objects stored there.
	 */
	public long getAllocatedBytes(FileSpace fileSpace) {
		long allocated = 0;
		for (Class<?> entityClass : getFileSpaceObjectEntityClasses()) {
			allocated += sumSizes(entityClass, fileSpace);
		}
		return allocated;
	}

	/**
	 * Reserves the growth of an object in the file space from oldSize to newSize bytes. The file
	 * space's allocation row stays locked until the transaction ends, so reservations in one file
	 * space are made one at a time. False, and nothing reserved, when the allocation would then
	 * exceed the file space's maximum.
	 */
	public boolean increaseFilespaceReservation(FileSpace fileSpace, long oldSize, long newSize) {
		Session session = getSession(true);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int updated = session.createNativeMutationQuery("update file_space_allocation set last_reserve_date = :now where file_space_id = :id")
				.setParameter("now", now)
				.setParameter("id", fileSpace.getId())
				.executeUpdate();
		if (updated == 0) {
			session.doWork(connection -> {
				Savepoint savepoint = connection.setSavepoint();
				try (PreparedStatement insert = connection.prepareStatement("insert into file_space_allocation (file_space_id, last_reserve_date) values (?, ?)")) {
					insert.setObject(1, fileSpace.getId());
					insert.setTimestamp(2, now);
					insert.executeUpdate();
				} catch (SQLException e) {
					// another transaction made the row first; lock that one instead
					connection.rollback(savepoint);
					try (PreparedStatement update = connection.prepareStatement("update file_space_allocation set last_reserve_date = ? where file_space_id = ?")) {
						update.setTimestamp(1, now);
						update.setObject(2, fileSpace.getId());
						if (update.executeUpdate() == 0) {
							throw e;
						}
					}
				}
			});
		}
		FileSpace current = get(fileSpace);
		if (current == null) {
			return false;
		}
		return getAllocatedBytes(current) - oldSize + newSize <= current.getMaxBytes();
	}

	/**
	 * True when an active, writable file space of the category has room for size more bytes.
	 */
	public boolean isSpaceAvailable(FileSpaceCategory category, long size) {
		for (FileSpace fs : findAll()) {
			if (fs.getCategory() == category && fs.isActive() && !fs.isDeleted() && !fs.isReadOnly()
					&& fs.getMaxBytes() - getAllocatedBytes(fs) >= size) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One file space with its limit and the bytes each kind of stored object takes in it; the
	 * evidence figures are the video files, and their original files, that belong to an incident
	 * that is not deleted.
	 */
	public static class FileSpaceSummaryRow {
		public Long fileSpaceId;
		public String name;
		public String path;
		public FileSpaceCategory category;
		public boolean active;
		public boolean readOnly;
		public boolean evacuate;
		/** The most bytes the file space may hold. */
		public long allocated;
		public String containerName;
		public FileContainer.FileContainerType containerType;
		public long videoFileUse;
		public long originalFileUse;
		public long evidenceUse;
		public long evidenceOriginalFileUse;
		public long attachedFileUse;
		public long reportJobUse;
		public long exportJobUse;
		public long backupUse;
		public long deviceAuxFileUse;
	}

	private static final String IN_LIVE_INCIDENT = " exists (select 1 from incident_video_clip_file ivcf"
			+ " inner join incident_video_clip ivc on ivc.id = ivcf.incident_video_clip_id"
			+ " inner join incident i on i.id = ivc.incident_id"
			+ " where ivcf.video_file_id = %s and i.deletion_time_stamp is null)";

	/**
	 * A summary of every file space that is not deleted.
	 */
	public List<FileSpaceSummaryRow> fetchFileSpaceSummaries() {
		Map<Long, Long> videoFileUse = sumByFileSpace("select file_space_id, sum(size) from video_file where file_space_id is not null group by file_space_id");
		Map<Long, Long> originalFileUse = sumByFileSpace("select file_space_id, sum(size) from original_file where file_space_id is not null group by file_space_id");
		Map<Long, Long> evidenceUse = sumByFileSpace("select v.file_space_id, sum(v.size) from video_file v where v.file_space_id is not null and"
				+ String.format(IN_LIVE_INCIDENT, "v.id") + " group by v.file_space_id");
		Map<Long, Long> evidenceOriginalFileUse = sumByFileSpace("select o.file_space_id, sum(o.size) from original_file o where o.file_space_id is not null and"
				+ String.format(IN_LIVE_INCIDENT, "o.video_file_id") + " group by o.file_space_id");
		Map<Long, Long> attachedFileUse = sumByFileSpace("select file_space_id, sum(size) from attached_file where file_space_id is not null group by file_space_id");
		Map<Long, Long> reportJobUse = sumByFileSpace("select file_space_id, sum(size) from report_job where file_space_id is not null group by file_space_id");
		Map<Long, Long> exportJobUse = sumByFileSpace("select file_space_id, sum(size) from export_job where file_space_id is not null group by file_space_id");
		Map<Long, Long> backupUse = sumByFileSpace("select file_space_id, sum(size) from backup_file where file_space_id is not null group by file_space_id");
		Map<Long, Long> deviceAuxFileUse = sumByFileSpace("select file_space_id, sum(size) from device_aux_file where file_space_id is not null group by file_space_id");

		List<FileSpaceSummaryRow> rows = new ArrayList<>();
		for (FileSpace fs : findAll()) {
			if (fs.isDeleted()) {
				continue;
			}
			FileSpaceSummaryRow row = new FileSpaceSummaryRow();
			row.fileSpaceId = fs.getId();
			row.name = fs.getName();
			row.path = fs.getPath();
			row.category = fs.getCategory();
			row.active = fs.isActive();
			row.readOnly = fs.isReadOnly();
			row.evacuate = fs.isEvacuate();
			row.allocated = fs.getMaxBytes();
			if (fs.getFileContainer() != null) {
				row.containerName = fs.getFileContainer().getName();
				row.containerType = fs.getFileContainer().getType();
			}
			row.videoFileUse = videoFileUse.getOrDefault(fs.getId(), 0L);
			row.originalFileUse = originalFileUse.getOrDefault(fs.getId(), 0L);
			row.evidenceUse = evidenceUse.getOrDefault(fs.getId(), 0L);
			row.evidenceOriginalFileUse = evidenceOriginalFileUse.getOrDefault(fs.getId(), 0L);
			row.attachedFileUse = attachedFileUse.getOrDefault(fs.getId(), 0L);
			row.reportJobUse = reportJobUse.getOrDefault(fs.getId(), 0L);
			row.exportJobUse = exportJobUse.getOrDefault(fs.getId(), 0L);
			row.backupUse = backupUse.getOrDefault(fs.getId(), 0L);
			row.deviceAuxFileUse = deviceAuxFileUse.getOrDefault(fs.getId(), 0L);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Runs a query giving (file space id, byte sum) rows.
	 */
	private Map<Long, Long> sumByFileSpace(String sql) {
		Map<Long, Long> sums = new HashMap<>();
		for (Object[] row : getSession(false).createNativeQuery(sql, Object[].class).getResultList()) {
			if (row[0] != null && row[1] != null) {
				sums.put(((Number) row[0]).longValue(), ((Number) row[1]).longValue());
			}
		}
		return sums;
	}

	/**
	 * The mapped entity classes whose objects live in file spaces; a subclass is left out when
	 * its mapped superclass entity already counts its rows.
	 */
	private List<Class<?>> getFileSpaceObjectEntityClasses() {
		List<Class<?>> classes = new ArrayList<>();
		for (EntityType<?> type : getSession(false).getMetamodel().getEntities()) {
			if (FileSpaceObject.class.isAssignableFrom(type.getJavaType()) && !hasFileSpaceObjectEntitySupertype(type)) {
				classes.add(type.getJavaType());
			}
		}
		return classes;
	}

	private static boolean hasFileSpaceObjectEntitySupertype(EntityType<?> type) {
		for (IdentifiableType<?> st = type.getSupertype(); st != null; st = st.getSupertype()) {
			if (st instanceof EntityType<?> && FileSpaceObject.class.isAssignableFrom(st.getJavaType())) {
				return true;
			}
		}
		return false;
	}

	private <X> long sumSizes(Class<X> entityClass, FileSpace fileSpace) {
		HibernateCriteriaBuilder builder = getCriteriaBuilder();
		JpaCriteriaQuery<Long> query = builder.createQuery(Long.class);
		JpaRoot<X> root = query.from(entityClass);
		query.select(builder.coalesce(builder.sum(root.<Long>get("size")), 0L));
		query.where(builder.equal(root.get("fileSpace"), fileSpace));
		Long sum = createQuery(query).getSingleResult();
		return sum == null ? 0 : sum;
	}
}
