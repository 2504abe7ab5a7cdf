/*
 * Persists a storage location for files: its kind, a free-text property string and a deletion
 * timestamp, plus the endpoint, HTTPS flag, bucket, credentials and checksum type that
 * object-store kinds use. getDescriptionPrefix builds a short display prefix from the kind and
 * bucket, and compareTo orders containers field by field.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class FileContainer extends SerializableHibernateEntity implements Comparable<FileContainer> {

	private static final long serialVersionUID = 2545714494392811134L;

	public enum FileContainerType {
		STANDARD_FILE_SYSTEM,
		OBJECT_STORE_S3,
		NULL_CONTAINER,
		EMPTY_CONTAINER,
		GRID,
		BLOB_STORE_AZURE,
		OBJECT_STORE_GCP;

		/**
		 * True only for the S3, Azure and GCP kinds.
		 */
		public boolean requiresObjectStoreLicence() {
			return this == OBJECT_STORE_S3 || this == BLOB_STORE_AZURE || this == OBJECT_STORE_GCP;
		}
	}

	public enum ObjectStorageChecksumType {
		CRC32,
		SHA256
	}

	private String name;
	private FileContainerType type;
	private String properties;
	private Date deletionTimeStamp;

	private String endpoint;
	private boolean https;
	private String bucketName;
	private String key;
	private String secret;
	private ObjectStorageChecksumType checksumType;


	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@NotNull
	public FileContainerType getType() {
		return type;
	}

	public void setType(FileContainerType type) {
		this.type = type;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public boolean isHttps() {
		return https;
	}

	public void setHttps(boolean https) {
		this.https = https;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	/**
	 * Stored in column auth_key instead of the default column name for this property.
	 */
	@JdbcTypeCode(Types.CLOB)
	@Column(name = "auth_key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	public ObjectStorageChecksumType getChecksumType() {
		return checksumType;
	}

	public void setChecksumType(ObjectStorageChecksumType checksumType) {
		this.checksumType = checksumType;
	}

	/**
	 * Not persisted. For example, an S3 container with bucket media gives "S3 media/", while GRID
	 * has no case and gives "?GRID?".
	 */
	@Transient
	public String getDescriptionPrefix() {
		switch (type) {
			case STANDARD_FILE_SYSTEM : {
				return "";
			}
			case OBJECT_STORE_S3 : {
				return "S3 " + bucketName + "/";
			}
			case NULL_CONTAINER : {
				return "null ";
			}
			case EMPTY_CONTAINER : {
				return "empty ";
			}
			case BLOB_STORE_AZURE : {
				return "Azure " + bucketName + "/";
			}
			case OBJECT_STORE_GCP : {
				return "GCP " + bucketName + "/";
			}
		}
		return "?" + type + "?";
	}

	@Override
	public int compareTo(FileContainer o) {
		if (o == null) {
			// Any container sorts before null.
			return -1;
		}

		// Fields are compared in a fixed order: name, type, properties, deletion time, endpoint,
		// HTTPS, bucket, key, secret and checksum type. The entity id is never compared, so two
		// rows with identical settings rank as equal.
		int rank = ObjectUtil.compare(name, o.name);

		if (rank == 0) {
			rank = ObjectUtil.compare(type, o.type);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(properties, o.properties);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(deletionTimeStamp, o.deletionTimeStamp);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(endpoint, o.endpoint);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(https, o.https);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(bucketName, o.bucketName);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(key, o.key);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(secret, o.secret);
		}

		if (rank == 0) {
			rank = ObjectUtil.compare(checksumType, o.checksumType);
		}

		return rank;
	}
}
