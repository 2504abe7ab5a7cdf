/*
 * Keeps elements in an ArrayList and sorts them lazily with the supplied comparator. add and
 * addAll only append and clear the sorted flag, and each read that depends on position (get,
 * iterators, indexOf, lastIndexOf, subList, toArray, remove by index) calls ensureSorted first.
 * Positional inserts and set throw, so order changes only through appends followed by the next
 * sort. Membership checks and removal by object work on the backing list as it stands, because
 * their result does not depend on order.
 */
package com.albenex.pss.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** A sorted list which only allows append and remove operations, where the values are sorted when
 * acted on externally.<p> */
public class SortedList<E extends Serializable> implements List<E>, Serializable {
    /**
     * The comparator is serialized with list and sorted, so a list can be serialized only when its
     * comparator is serializable.
     */
    private static final long serialVersionUID = 1729446683748969794L;

    private Comparator<E> comparator;

    private ArrayList<E> list;
    /**
     * True when the backing list is known to be in comparator order; starts true because an empty
     * list is sorted.
     */
    private boolean sorted;

    public SortedList(Comparator<E> comparator) {
        this.comparator = comparator;
        this.list = new ArrayList<E>();
        this.sorted = true;
    }

    /**
     * Binary search is valid only after ensureSorted; a miss returns -1 instead of the negative
     * insertion point binarySearch gives, so callers cannot recover where the element would go.
     */
    public int indexOfComparable(E e) {
        ensureSorted();
        // Matches by comparator equality, not equals, so any element comparing as 0 counts as
        // found.
        int index = Collections.binarySearch(list, e, comparator);
        if (index >= 0) {
            return index;
        }

        return -1;
    }

    public boolean containsComparable(E e) {
        return indexOfComparable(e) != -1;
    }

    @Override
    public boolean add(E e) {
        list.add(e);
        // Sorting is deferred, so a run of n appends costs one sort at the next positional read
        // rather than n sorts.
        sorted = false;
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        list.addAll(c);
        sorted = false;
        return true;
    }

    @Override
    public void add(int index, E element) {
        throw new UnsupportedOperationException("Cannot insert into a sorted list - use the add method");
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException("Cannot insert into a sorted list - use the add methods");
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException("Can't use set on a sorted list - use remove and add instead");
    }

    @Override
    public ListIterator<E> listIterator() {
        ensureSorted();
        return list.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        ensureSorted();
        return list.listIterator(index);
    }

    @Override
    public void clear() {
        // Clearing leaves an empty list, which is sorted by definition, so the flag can be reset
        // without sorting.
        list.clear();
        sorted = true;
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
    public E get(int index) {
        ensureSorted();
        return list.get(index);
    }

    @Override
    public int indexOf(Object o) {
        ensureSorted();
        return list.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        ensureSorted();
        return list.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        ensureSorted();
        return list.lastIndexOf(o);
    }

    @Override
    public boolean remove(Object o) {
        // Removing an element from a sorted list keeps the rest in order, so the flag is left as
        // it was.
        return list.remove(o);
    }

    @Override
    public E remove(int index) {
        // Sorting first makes the index refer to the sorted position; without it, index 0 could
        // remove whichever element was appended first.
        ensureSorted();
        return list.remove(index);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return list.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return list.retainAll(c);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        ensureSorted();
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        ensureSorted();
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        ensureSorted();
        return list.toArray(a);
    }

    /**
     * The flag is set before sorting; Collections.sort is stable, so elements the comparator
     * treats as equal keep their insertion order.
     */
    private void ensureSorted() {
        if (!sorted) {
            sorted = true;
            Collections.sort(list, comparator);
        }
    }
}
