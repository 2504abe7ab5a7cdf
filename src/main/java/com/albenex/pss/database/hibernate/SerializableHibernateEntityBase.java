/*
 * Base of the entities that may be serialized (sent over RMI or stored as bytes). HibernateEntityBase
 * refuses serialization, so this class writes the id and version itself; an object read back has no
 * transient identity and takes one from its id when first compared.
 */
package com.albenex.pss.database.hibernate;

import jakarta.persistence.MappedSuperclass;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@MappedSuperclass
public abstract class SerializableHibernateEntityBase extends HibernateEntityBase implements Serializable {
  private static final long serialVersionUID = 1L;

  protected SerializableHibernateEntityBase() {}

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeObject(id);
    out.writeObject(version);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    id = (Long) in.readObject();
    version = (Long) in.readObject();
    transientId = null;
    transientIdValid = false;
  }
}
