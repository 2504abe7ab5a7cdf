/*
 * Base for mapped entities that keeps an instance's identity for equals and hashCode stable across
 * its first save. Before an id exists, hashCode hands out a transient id object.
 * databaseIdAssigned then stores that object in a shared map keyed by the new id. Instances loaded
 * later with that id pick it up and compare equal to the original. Java serialization is refused
 * outright.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.hibernate.proxy.HibernateProxy;

@MappedSuperclass
public abstract class HibernateEntityBase implements IHibernateEntity {
  /**
   * Shared by every entity class and keyed by the database id alone.
   */
  private static TransientIdCacheMap transientIdCacheMap = new TransientIdCacheMap();
  protected Long id;
  protected Long version;
  protected Object transientId;
  protected boolean transientIdValid;

  protected HibernateEntityBase() {}

  /**
   * Java serialization calls this, so serializing any instance fails with an Error, as does
   * deserializing through readObject.
   */
  private void writeObject(ObjectOutputStream out) {
    throw new Error(
        "A Serializable HibernateEntity must extend SerializableHibernateEntity; "
            + getClass()
            + " does not");
  }

  private void readObject(ObjectInputStream in) {
    throw new Error(
        "A Serializable HibernateEntity must extend SerializableHibernateEntity; "
            + getClass()
            + " does not");
  }

  @Override
  @Transient
  public abstract Long getId();

  @Transient
  public abstract Long getVersion();

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  /**
   * Copies the id and the transient identity so that the two objects compare equal. The version is
   * not copied. A null source resets this object to an unsaved identity.
   */
  public void copyIdFrom(HibernateEntityBase entity) {
    if (entity != null) {
      id = entity.getId();
      transientId = entity.transientId;
      transientIdValid = entity.transientIdValid;
    } else {
      id = null;
      transientId = null;
      transientIdValid = false;
    }
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  // Identity is the transient id if one exists, otherwise the database id.
  @Override
  public final boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof HibernateEntityBase entity)) return false;
    validateTransientId();
    if (transientId != null) {
      entity.validateTransientId();
      return (entity.transientId != null) && transientId.equals(entity.transientId);
    }
    Long id = getId();
    if (id != null) return (entity.getId() != null) && id.equals(entity.getId());
    return false;
  }

  public boolean equalAndSameVersion(Object obj) {
    // The cast is reached only after equals succeeds, so obj is a HibernateEntityBase. Null
    // versions compare equal to each other.
    return equals(obj) && ObjectUtil.areEqual(version, ((HibernateEntityBase) obj).getVersion());
  }

  @Override
  public int hashCode() {
    validateTransientId();
    if (transientId != null) return transientId.hashCode();
    Long id = getId();
    if (id != null) return id.hashCode();
    // An entity with neither id nor transient id gets one now, so its hash stays fixed inside hash
    // sets even after the id is assigned.
    transientId = newTransientId();
    return transientId.hashCode();
  }

  protected Object newTransientId() {
    return new Object();
  }

  /**
   * Runs its lookup at most once per instance until makeTransient resets it. A persistent entity
   * adopts any transient id cached for its id.
   */
  private void validateTransientId() {
    if (!transientIdValid) {
      assert transientId == null;
      Long id = getId();
      if (id != null)
        // Get previously saved transient id if persistent
        transientId = transientIdCacheMap.getTransientId(id);
      transientIdValid = true;
    }
  }

  public void databaseIdAssigned(Long id) {
    assert id != null;
    // Without a transient id there is nothing to remember, and later comparisons use the database
    // id.
    if (transientId == null)
      // No transient id has been handed out yet
      transientIdValid = true;
    else {
      assert transientIdValid;
      transientIdCacheMap.setTransientId(id, transientId);
    }
  }

  @Transient
  public boolean isTransient() {
    return getId() == null;
  }

  /**
   * Clears the id, the version and the identity, so the object behaves like a new, unsaved
   * instance.
   */
  public void makeTransient() {
    id = null;
    version = null;
    transientId = null;
    transientIdValid = false;
  }

  /**
   * Removes the cached mapping. From then on, identity falls back to the database id alone.
   */
  public void dropTransientIdentity() {
    assert id != null;
    transientIdCacheMap.clearTransientId(id);
    transientId = null;
    transientIdValid = true;
  }

  /**
   * Climbs past proxy subclasses to reach the mapped entity class.
   */
  public static Class<?> getNonProxyClass(IHibernateEntity entity) {
    Class<?> ret = entity.getClass();
    while (HibernateProxy.class.isAssignableFrom(ret)) ret = ret.getSuperclass();
    return ret;
  }
}
