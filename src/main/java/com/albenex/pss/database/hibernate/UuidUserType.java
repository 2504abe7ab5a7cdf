/*
 * Hibernate user type that maps java.util.UUID values to a column type identified by the TYPE_UUID
 * constant. UUID is immutable and Serializable, so the copy, merge and cache hooks all pass the
 * same instance through unchanged. On read it accepts either a UUID or a String from the driver.
 * On write it passes the UUID to the driver's setObject.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Basic Hibernate user type for mapping {@link UUID}s to UUID columns in the database.
 */
public class UuidUserType implements UserType<UUID>
{
  /**
   * Custom SQL type code reported by getSqlType; Hibernate uses it for this type's column.
   */
  public static final int TYPE_UUID = 84938943;

  @Override
  public int getSqlType()
  {
    return TYPE_UUID;
  }

  @Override
  public Class<UUID> returnedClass()
  {
    return UUID.class;
  }

  @Override
  public boolean isMutable()
  {
    // False lets Hibernate skip snapshot copies for dirty checking, which is why deepCopy can
    // return its argument.
    return false;
  }

  @Override
  public boolean equals(final UUID x, final UUID y) throws HibernateException
  {
    return ObjectUtil.areEqual(x, y);
  }

  @Override
  public int hashCode(final UUID uuid) throws HibernateException
  {
    return uuid.hashCode();
  }

  @Override
  public UUID nullSafeGet(final ResultSet resultSet,
                          final int position,
                          final SharedSessionContractImplementor session,
                          final Object owner) throws SQLException
  {
    final Object object = resultSet.getObject(position);
    // The driver may return a native UUID object.
    if (object instanceof UUID)
    {
      return (UUID)object;
    }

    // Otherwise a textual form such as "123e4567-e89b-12d3-a456-426614174000" is parsed; malformed
    // text makes UUID.fromString throw IllegalArgumentException.
    if (object instanceof String)
    {
      return UUID.fromString((String)resultSet.getObject(position));
    }

    // SQL NULL, or any other object type, is read as null.
    return null;
  }

  @Override
  public UUID deepCopy(final UUID uuid) throws HibernateException
  {
    return uuid;
  }

  @Override
  public UUID replace(final UUID original, final UUID target, final Object owner) throws HibernateException
  {
    return original;
  }

  @Override
  public UUID assemble(final Serializable cached, final Object owner) throws HibernateException
  {
    return (UUID)cached;
  }

  @Override
  public Serializable disassemble(final UUID value) throws HibernateException
  {
    return value;
  }

  @Override
  public void nullSafeSet(final PreparedStatement statement,
                          final UUID uuid,
                          final int position,
                          final SharedSessionContractImplementor session) throws HibernateException, SQLException
  {
    statement.setObject(position, uuid);
  }
}
