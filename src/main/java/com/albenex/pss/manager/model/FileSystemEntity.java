package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateJoinEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * One row of object_id_list: an object id put into a numbered batch (ObjectListDao inserts the rows with plain SQL),
 * so that queries can match ids against the batch in a subquery instead of a long in-list.
 */
@Entity
@Table(name = "object_id_list")
@IdClass(FileSystemEntity.Key.class)
public class FileSystemEntity implements HibernateJoinEntity {
	private Integer batchId;
	private Long objectId;

	protected FileSystemEntity() {
	}

	@Id
	public Integer getBatchId() {
		return batchId;
	}

	public void setBatchId(Integer batchId) {
		this.batchId = batchId;
	}

	@Id
	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		private Integer batchId;
		private Long objectId;

		public Integer getBatchId() {
			return batchId;
		}

		public void setBatchId(Integer batchId) {
			this.batchId = batchId;
		}

		public Long getObjectId() {
			return objectId;
		}

		public void setObjectId(Long objectId) {
			this.objectId = objectId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key k && Objects.equals(batchId, k.batchId) && Objects.equals(objectId, k.objectId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(batchId, objectId);
		}
	}
}
