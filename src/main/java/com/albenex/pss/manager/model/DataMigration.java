/*
 * Persists, for each job name, the status of one background data migration and how far it has come
 * through ids, up to a final id fixed when the row is created. The lifecycle callbacks keep
 * createdAt and updatedAt current without the caller setting them.
 */
package com.albenex.pss.manager.model;

import java.util.Date;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The state of one background data migration job, by job name: its status, how far through the rows (by id)
 * it has come and the last id it has to process, and when it was created and last updated.
 */
@Entity
public class DataMigration extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String jobName;
	private DataMigrationStatus jobStatus;
	/**
	 * Null until the job records the first id it has processed.
	 */
	private Long lastProcessedId;
	private Long finalIdToProcess;
	private Date createdAt;
	private Date updatedAt;

	protected DataMigration() {
	}

	/**
	 * The caller fixes the final id here. The status starts at NOT_STARTED and lastProcessedId
	 * stays null.
	 */
	public DataMigration(String jobName, Long finalIdToProcess) {
		this.jobName = jobName;
		this.finalIdToProcess = finalIdToProcess;
		this.jobStatus = DataMigrationStatus.NOT_STARTED;
	}

	/**
	 * Unique, so each job name has at most one row.
	 */
	@Column(nullable = false, unique = true)
	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Column(nullable = false)
	public DataMigrationStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(DataMigrationStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public Long getLastProcessedId() {
		return lastProcessedId;
	}

	public void setLastProcessedId(Long lastProcessedId) {
		this.lastProcessedId = lastProcessedId;
	}

	public Long getFinalIdToProcess() {
		return finalIdToProcess;
	}

	public void setFinalIdToProcess(Long finalIdToProcess) {
		this.finalIdToProcess = finalIdToProcess;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Runs before the insert. Both times get the same instant, so a row that has never been
	 * updated has updatedAt equal to createdAt.
	 */
	@PrePersist
	protected void onCreate() {
		createdAt = new Date();
		updatedAt = createdAt;
	}

	/**
	 * Runs before each update is written and leaves createdAt unchanged.
	 */
	@PreUpdate
	protected void onUpdate() {
		updatedAt = new Date();
	}
}
