package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.IHibernateEntity;
import com.albenex.pss.database.hibernate.TransientIdCacheMap;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.hibernate.proxy.HibernateProxy;

/**
 * Base class for mapped entities. Equality uses a transient identity if one exists, otherwise the
 * database id.
 */
@MappedSuperclass
/**
 * Serializable subclasses must extend SerializableHibernateEntityBase instead.
 */
public abstract class HibernateEntityBase implements IHibernateEntity {
  /**
   * Static and shared by all entities, so that an object and a later reload with the same database
   * id get the same transientId.
   */
  private static TransientIdCacheMap transientIdCacheMap = new TransientIdCacheMap();    // Never persisted

  // This is the database field.
  protected Long id;

  // This is the database "version" field
  protected Long version = null;

  // This is the per-instance identifier
  protected Object transientId;

  // true, if 'transientId' holds its resolved value (possibly null)
  protected boolean transientIdValid;

  protected HibernateEntityBase() {}

  /**
   * Checks whether the class is a subclass of SerializableHibernateEntityBase when the object is about to be
   * serialized. Throws an exception if this is not the case.
   */
  @SuppressWarnings("unused")
  private void writeObject(ObjectOutputStream out) {
    // Always throws, which blocks Java serialization of any subclass that does not override it.
    throw new Error("A Serializable HibernateEntity must extend SerializableHibernateEntity; " + getClass() + " does not");
  }

  /**
   * Checks whether the class is a subclass of SerializableHibernateEntityBase when the object is deserialized. Throws
   * an exception if this is not the case.
   */
  @SuppressWarnings("unused")
  private void readObject(ObjectInputStream in) {
    throw new Error("A Serializable HibernateEntity must extend SerializableHibernateEntity; " + getClass() + " does not");
  }

  @Transient
  abstract public Long getId();

  @Transient
  abstract public Long getVersion();

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  public void copyIdFrom(HibernateEntityBase thisEntity) {
    if (thisEntity != null) {
      id = thisEntity.getId();
      transientId = thisEntity.transientId;
      transientIdValid = thisEntity.transientIdValid;
    } else {
      id = null;
      transientId = null;
      transientIdValid = false;
    }
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof HibernateEntityBase that)) {
      return false;
    } else {
      validateTransientId();
      if (transientId != null) {
        that.validateTransientId();
        return (that.transientId != null) && transientId.equals(that.transientId);
      } else {
        Long thisId = getId();
        if(thisId != null) {
          return ((that.getId() != null) && thisId.equals(that.getId()));
        } else {
          return false;
        }
      }
    }
  }

  public boolean equalAndSameVersion(Object obj) {
    // The cast is reached only when equals is true, which proves obj is a HibernateEntityBase.
    return equals(obj) &&
        ObjectUtil.areEqual(version, ((HibernateEntityBase) obj).getVersion());
  }

  @Override
  public int hashCode() {
    validateTransientId();

    // If we have a transient identity, return it in preference to the database ID.
    if (transientId != null) {
      return transientId.hashCode();
    }

    // Otherwise if we have a database ID, return it as the hash code.
    Long thisId = getId();
    if (thisId != null) {
      return thisId.hashCode();
    }

    // Neither a transientId nor a database ID, so allocate a transientId
    // and return a hash code based on that.
    transientId = newTransientId();
    return transientId.hashCode();
  }

  protected Object newTransientId() {
    return new Object();
  }

  // Initialises 'transientId' if necessary.
  //
  // All places where we read 'transientId' and expect either a valid value or null must first
  // check 'transientIdValid' and, if false, call this method.
  private void validateTransientId() {
    if (!transientIdValid) {
      assert (transientId == null);
      Long thisId = getId();
      if (thisId != null) {
        transientId = transientIdCacheMap.getTransientId(thisId);
      }
      transientIdValid = true;
    }
  }

  /**
   * Records an existing transientId against the new id, so that copies loaded later hash and
   * compare the same.
   */
  public void databaseIdAssigned(Long newId) {
    assert (newId != null);
    if (transientId == null) {
      transientIdValid = true;
    } else {
      assert (transientIdValid);
      transientIdCacheMap.setTransientId(newId, transientId);
    }
  }

  @Transient
  public boolean isTransient() {
    return getId() == null;
  }

  public void makeTransient() {
    id = null;
    version = null;
    transientId = null;
    transientIdValid = false;
  }

  // After this call this object is valid, but it has *no* stable identity, beyond its object
  // address.
  public void dropTransientIdentity() {
    assert id != null;
    transientIdCacheMap.clearTransientId(id);
    transientId = null;
    transientIdValid = true;        // transientIdValid is true because it's consistent!
  }

  public static Class<?> getNonProxyClass(IHibernateEntity thisEntity) {
    Class<?> ret = thisEntity.getClass();
    // Hibernate proxies subclass the entity, so this walks up to the real mapped class.
    while (HibernateProxy.class.isAssignableFrom(ret))
      ret = ret.getSuperclass();
    return ret;
  }
}
