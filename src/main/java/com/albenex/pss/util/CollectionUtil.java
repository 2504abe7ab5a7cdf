package com.albenex.pss.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Null-safe collection helpers: emptiness tests, building lists and sets, filtering and mapping,
 * set differences and comparisons.
 */
public class CollectionUtil {

    /** Keeps or replaces an item: gives the item to keep, or null to drop it. */
    public interface Filter<T> {
        T filter(T item);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /** A new modifiable list of the items. */
    @SafeVarargs
    public static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** A new modifiable set of the items, in their order. */
    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /** A list holding the item, or an empty list if it is null. */
    public static <T> List<T> singletonListOrEmpty(T item) {
        return item == null ? Collections.emptyList() : Collections.singletonList(item);
    }

    /** A list holding the item, or null if it is null. */
    public static <T> List<T> singletonListOrNull(T item) {
        return item == null ? null : Collections.singletonList(item);
    }

    /** The results of the function for each item, leaving out null results. */
    public static <S, T> List<T> filter(Collection<? extends S> items, Function<? super S, ? extends T> filter) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (S item : items) {
                T t = filter.apply(item);
                if (t != null) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /** The results of the filter for each item, leaving out null results. */
    public static <T> List<T> filter(Filter<T> filter, Collection<? extends T> items) {
        return filter(items, filter::filter);
    }

    /** The map entries that the filter keeps. */
    public static <K, V> Map<K, V> filterMap(Map<K, V> map, Filter<Map.Entry<K, V>> filter) {
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> e : map.entrySet()) {
            Map.Entry<K, V> kept = filter.filter(e);
            if (kept != null) {
                result.put(kept.getKey(), kept.getValue());
            }
        }
        return result;
    }

    /** The items that are instances of the class. */
    public static <T> List<T> ofType(Collection<?> items, Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (Object o : items) {
            if (cls.isInstance(o)) {
                result.add(cls.cast(o));
            }
        }
        return result;
    }

    /** The greatest item by the comparator (the first of equal greatest ones), or null if there are none. */
    public static <T> T last(Collection<? extends T> items, Comparator<? super T> comparator) {
        T best = null;
        boolean found = false;
        for (T item : items) {
            if (!found || comparator.compare(item, best) > 0) {
                best = item;
                found = true;
            }
        }
        return best;
    }

    /** The items of a that are not in b. */
    public static <T> Set<T> subtract(Collection<? extends T> a, Collection<?> b) {
        Set<T> result = new LinkedHashSet<>();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    /** The items of a that are also in b. */
    public static <T> Set<T> intersection(Collection<? extends T> a, Collection<?> b) {
        Set<T> result = new LinkedHashSet<>();
        if (a != null && b != null) {
            for (T item : a) {
                if (b.contains(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** A new list of the items of a followed by those of b. */
    public static <T> List<T> concat(Collection<? extends T> a, Collection<? extends T> b) {
        List<T> result = new ArrayList<>();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.addAll(b);
        }
        return result;
    }

    /** True if both hold the same items, in any order; null counts as empty. */
    public static boolean matches(Collection<?> a, Collection<?> b) {
        Map<Object, Integer> counts = new HashMap<>();
        if (a != null) {
            for (Object o : a) {
                counts.merge(o, 1, Integer::sum);
            }
        }
        if (b != null) {
            for (Object o : b) {
                Integer n = counts.get(o);
                if (n == null) {
                    return false;
                }
                if (n == 1) {
                    counts.remove(o);
                } else {
                    counts.put(o, n - 1);
                }
            }
        }
        return counts.isEmpty();
    }

    /**
     * True if both have the same size and each item of a has a distinct item of b that the test
     * finds equal, in any order; two nulls are equal.
     */
    public static <A, B> boolean areEqual(Collection<? extends A> a, Collection<? extends B> b, BiPredicate<? super A, ? super B> equal) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        List<B> remaining = new ArrayList<>(b);
        for (A itemA : a) {
            boolean found = false;
            for (int i = 0; i < remaining.size(); i++) {
                if (equal.test(itemA, remaining.get(i))) {
                    remaining.remove(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The items as an array of the class. */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Class<T> cls, Collection<? extends T> items) {
        return items.toArray((T[]) Array.newInstance(cls, items.size()));
    }
}
