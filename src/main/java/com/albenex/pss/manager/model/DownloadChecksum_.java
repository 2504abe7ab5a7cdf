/*
 * JPA static metamodel for DownloadChecksum, used to build type-safe criteria queries. The
 * persistence provider fills the attribute fields at startup. The string constants name the same
 * properties and must stay equal to the entity's property names.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(DownloadChecksum.class)
public abstract class DownloadChecksum_ extends HibernateEntity_
{
	public static volatile SingularAttribute<DownloadChecksum, String> downloadId;
	public static volatile SingularAttribute<DownloadChecksum, String> checksum;
	public static volatile SingularAttribute<DownloadChecksum, Instant> createdAt;
	public static volatile SingularAttribute<DownloadChecksum, String> algorithm;

	public static final String DOWNLOAD_ID = "downloadId";
	public static final String CHECKSUM = "checksum";
	public static final String CREATED_AT = "createdAt";
	public static final String ALGORITHM= "algorithm";
}
