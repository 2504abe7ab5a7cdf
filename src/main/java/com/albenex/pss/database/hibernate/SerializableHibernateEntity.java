/*
 * Mapped superclass for serializable entities with a generated id and an optimistic-lock version,
 * mapped like HibernateEntity (ids from hibernate_sequence2).
 */
package com.albenex.pss.database.hibernate;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

@MappedSuperclass
public abstract class SerializableHibernateEntity extends SerializableHibernateEntityBase {
  private static final long serialVersionUID = 1L;

  /**
   * Ids come from the hibernate_sequence2 sequence through the generator named
   * hibernate_generator; allocationSize lets Hibernate hand out that many ids per sequence call.
   */
  @Override
  @Id
  @GeneratedValue(generator = "hibernate_generator", strategy = GenerationType.SEQUENCE)
  @SequenceGenerator(
      name = "hibernate_generator",
      sequenceName = "hibernate_sequence2",
      allocationSize = HibernateEntity.ALLOCATION_SIZE)
  public Long getId() {
    return id;
  }

  @Override
  @Version
  @NotNull
  public Long getVersion() {
    return version;
  }
}
