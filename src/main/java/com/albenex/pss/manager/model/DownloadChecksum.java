/*
 * Persists one checksum and its algorithm name for each download id, together with a creation
 * time. The unique constraint allows at most one row per download id, and the two indexes support
 * lookups by download id and by creation time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints=@UniqueConstraint(columnNames={
		"download_id"}), indexes = {
		@Index(name="download_checksum_download_id_idx", columnList = "download_id"),
		@Index(name="download_checksum_created_at_idx", columnList = "created_at")
})
public class DownloadChecksum extends HibernateEntity
{
	private String	downloadId;
	private String	algorithm;
	private String	checksum;
	private Instant createdAt;

	// Limited to 32 characters.
	@Column(length = 32)
	@NotNull
	public String getDownloadId()
	{
		return downloadId;
	}

	public void setDownloadId(String downloadId)
	{
		this.downloadId = downloadId;
	}

	// Stored as a large-object column, so its length is not capped by this mapping.
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}
	
	@NotNull 
	public Instant getCreatedAt() 
	{
		return createdAt;
	}

	public void setCreatedAt(final Instant createdAt) 
	{
		this.createdAt = createdAt;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	// Leaves createdAt null; it is marked not null, so it must be set before saving.
	public DownloadChecksum()
	{
	}
	
	// Arguments come in the order id, checksum, algorithm, which differs from the field order;
	// createdAt is stamped with the current instant.
	public DownloadChecksum(String downloadId, String checksum, String algorithm)
	{
		this.downloadId = downloadId;
		this.checksum = checksum;
		this.algorithm = algorithm;
		this.createdAt = Instant.now();
	}
}
