/*
 * Base mapped superclass for replicatable entities. It keeps its own id sequence and maps the
 * optimistic-lock version through the ReplicatableVersionNumber type.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class SerializableReplicatableHibernateEntity extends SerializableHibernateEntityBase {

	private static final long serialVersionUID = 1L;

	@Override
	@Id
	@GeneratedValue(generator = "hibernate_generator", strategy = GenerationType.SEQUENCE)
	@SequenceGenerator(name = "hibernate_generator", sequenceName = "hibernate_sequence2", allocationSize = 20)
	public Long getId() {
		return id;
	}

	/**
	 * Version drives optimistic locking, and the custom type decides how the number is stored and
	 * compared.
	 */
	@Override
	@Version
	@NotNull
	@Type(ReplicatableVersionNumber.class)
	public Long getVersion() {
		return version;
	}

}
