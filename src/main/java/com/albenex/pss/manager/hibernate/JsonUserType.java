package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.metadata.TypeAdapterUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.SqlTypes;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores an object as JSON text in a single unbounded text column. Subclasses
 * name the class of the stored object. Values are compared, copied and cached through their JSON
 * form, so the stored classes need not implement equals or Serializable.
 */
public abstract class JsonUserType<T> implements UserType<T> {

    /** The Gson that writes and reads the stored JSON. */
    public static final Gson GSON = TypeAdapterUtil.registerCommonTypeAdapters(new GsonBuilder()).create();

    private final Class<T> clazz;

    protected JsonUserType(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public int getSqlType() {
        return SqlTypes.LONG32VARCHAR;
    }

    @Override
    public Class<T> returnedClass() {
        return clazz;
    }

    private String toJson(T value) {
        return value == null ? null : GSON.toJson(value, clazz);
    }

    private T fromJson(String json) {
        return json == null ? null : GSON.fromJson(json, clazz);
    }

    @Override
    public boolean equals(T x, T y) {
        return x == y || Objects.equals(toJson(x), toJson(y));
    }

    @Override
    public int hashCode(T x) {
        return Objects.hashCode(toJson(x));
    }

    @Override
    public T nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
        return fromJson(rs.getString(position));
    }

    @Override
    public void nullSafeSet(PreparedStatement st, T value, int index, SharedSessionContractImplementor session) throws SQLException {
        if (value == null)
            st.setNull(index, Types.VARCHAR);
        else
            st.setString(index, toJson(value));
    }

    @Override
    public T deepCopy(T value) {
        return cloneObject(value);
    }

    /** Copies a value; by default through a JSON round trip. Subclasses with a cheaper copy override this. */
    protected T cloneObject(T value) {
        return fromJson(toJson(value));
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(T value) {
        return toJson(value);
    }

    @Override
    public T assemble(Serializable cached, Object owner) {
        return fromJson((String) cached);
    }

    @Override
    public T replace(T detached, T managed, Object owner) {
        return deepCopy(detached);
    }
}
