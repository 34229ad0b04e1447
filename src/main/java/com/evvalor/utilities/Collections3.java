package com.evvalor.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An extension of the java.utils.Collections utility class that provides
 * additional collection operations.
 */
public class Collections3 {
	
	/**
	 * Returns the elements that are in A, but not in B.
	 */
	public static <T> Collection<T> difference(Collection<T> a, Collection<T> b) {
		// Keeps a's order and duplicates. Matching uses b.contains, so it depends on equals, and
		// each lookup in a list b scans the whole list.
		List<T> result = new ArrayList<T>();
		for(T el : a) {
			if (!b.contains(el)) {
				result.add(el);
			}
		}
		return result;
	}
	
	/**
	 * An extension of java.util.Collections that will return an empty list when the
	 * given Collection is null, but otherwise will simply return the given Collection.
	 * This can be used to prevent "is list null" checks when iterating over collections.
	 */
	public static <T> Collection<T> nullToEmptyList(Collection<T> c) {
	    // The returned empty list is immutable, so adding to it throws
	    // UnsupportedOperationException.
	    return c == null ? Collections.<T>emptyList() : c;
	}
}
