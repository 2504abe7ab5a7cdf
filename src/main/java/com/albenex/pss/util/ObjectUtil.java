package com.albenex.pss.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe object helpers: equality, comparison and hash codes over several fields, Boolean
 * tests, and copying or (de)serialising objects through Java serialisation.
 */
public class ObjectUtil {

    /** Equal by equals(); two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Compares two values; null sorts first. */
    public static <T extends Comparable<? super T>> int compare(T a, T b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    /** A hash code over the given values, null allowed. */
    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    /** The value, or the default if it is null. */
    public static <T> T orElse(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** True only for Boolean.TRUE; null counts as false. */
    public static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    /** Boolean.TRUE for true, null for false (so that false is left out of JSON). */
    public static Boolean trueOrNull(boolean b) {
        return b ? Boolean.TRUE : null;
    }

    /** A deep copy made by serialising and deserialising the object; null gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T serialisedCopy(T o) {
        if (o == null) {
            return null;
        }
        try {
            return (T) deserialize(serialize(o));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Can't copy " + o.getClass().getName(), e);
        }
    }

    /** The Java serialised form of the object. */
    public static byte[] serialize(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads an object back from its Java serialised form. */
    public static Object deserialize(byte[] data) throws ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
