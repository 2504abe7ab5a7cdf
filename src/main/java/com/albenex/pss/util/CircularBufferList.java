package com.albenex.pss.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A list that is added to at the end and taken from at the start, like a queue, while every
 * element can still be read by index (so it can be binary searched). It grows as needed.
 */
public class CircularBufferList<E> extends AbstractList<E> implements RandomAccess {

    private Object[] elements = new Object[16];
    private int head;
    private int size;

    @Override
    public boolean add(E e) {
        if (size == elements.length) {
            Object[] bigger = new Object[elements.length * 2];
            for (int i = 0; i < size; i++) {
                bigger[i] = elements[(head + i) % elements.length];
            }
            elements = bigger;
            head = 0;
        }
        elements[(head + size) % elements.length] = e;
        size++;
        modCount++;
        return true;
    }

    /** Removes and gives the first element, or null if empty. */
    public E poll() {
        if (size == 0) {
            return null;
        }
        @SuppressWarnings("unchecked")
        E e = (E) elements[head];
        elements[head] = null;
        head = (head + 1) % elements.length;
        size--;
        modCount++;
        return e;
    }

    /** The first element, or null if empty. */
    @SuppressWarnings("unchecked")
    public E peek() {
        return size == 0 ? null : (E) elements[head];
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return (E) elements[(head + index) % elements.length];
    }

    @Override
    public int size() {
        return size;
    }
}
