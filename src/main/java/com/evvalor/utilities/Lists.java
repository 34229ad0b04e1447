package com.evvalor.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Lists {

    /**
     * @return a new, mutable list of the items.
     */
    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(T... items) {
        ArrayList<T> list = new ArrayList<>(items.length);
        Collections.addAll(list, items);
        return list;
    }

    /**
     * @return the first element, or null for a null or empty list.
     */
    public static <T> T safeFirst(List<T> list) {
        return isNullOrEmpty(list) ? null : list.get(0);
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
