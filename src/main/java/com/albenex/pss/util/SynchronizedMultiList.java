package com.albenex.pss.util;

/**
 * A {@link MultiList} whose operations are synchronized, in which each key and value pair is held
 * once.
 */
public class SynchronizedMultiList<K, V> {

    private final MultiList<K, V> list;

    public SynchronizedMultiList() {
        this(new MultiList<>());
    }

    private SynchronizedMultiList(MultiList<K, V> list) {
        this.list = list;
    }

    /** A synchronized view of the list (which should not be used directly afterwards). */
    public static <K, V> SynchronizedMultiList<K, V> synch(MultiList<K, V> list) {
        return new SynchronizedMultiList<>(list == null ? new MultiList<>() : list);
    }

    /** Adds the pair; gives false if it was already there. */
    public synchronized boolean add(K key, V value) {
        if (list.contains(key, value)) {
            return false;
        }
        return list.add(key, value);
    }

    public synchronized boolean remove(K key, V value) {
        return list.remove(key, value);
    }

    /** Removes the key with all its values. */
    public synchronized void remove(K key) {
        list.remove(key);
    }

    public synchronized boolean contains(K key, V value) {
        return list.contains(key, value);
    }

    public synchronized boolean containsKey(K key) {
        return list.containsKey(key);
    }

    public synchronized void clear() {
        list.clear();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    /** The number of values under all keys. */
    public synchronized int valuesSize() {
        return list.valuesSize();
    }

    /** True while it holds fewer than max values. */
    public synchronized boolean canBeAddedTo(int max) {
        return list.valuesSize() < max;
    }
}
