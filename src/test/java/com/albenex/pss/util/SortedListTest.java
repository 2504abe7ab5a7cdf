/*
 * Serializes a reverse-ordered SortedList to bytes, reads it back and adds to the copy, to show
 * the comparator travels with the list.
 */
package com.albenex.pss.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SortedListTest {

    /** A list read back from its serialized form keeps sorting by its own comparator. */
    @Test
    @SuppressWarnings("unchecked")
    void keepsItsOrderAfterSerialization() throws Exception {
        // Comparator.reverseOrder() is serializable, so it can be written out along with the list.
        SortedList<String> list = new SortedList<>(Comparator.<String>reverseOrder());
        list.add("a");
        list.add("b");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(list);
        }
        SortedList<String> copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (SortedList<String>) in.readObject();
        }
        copy.add("c");
        // With "b" and "a" read back in reverse order, "c" must go first; natural order would give
        // a, b, c.
        assertEquals(List.of("c", "b", "a"), List.copyOf(copy));
    }
}
