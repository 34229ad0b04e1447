/*
 * Holds weak references to items, so the list never keeps its items alive by itself; cleared
 * references stay in the list until removed, and liveCount skips them.
 */
package com.evvalor.utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * An array of weak references
 */
public class WeakArrayList<T> extends ArrayList<WeakReference<T>> {

	private static final long serialVersionUID = -5962445338926584940L;

	public int liveCount() {
		int count = 0;
		for (WeakReference<T> weakReference : this) {
			if (weakReference.get() != null) {
				count++;
			}
		}
		return count;
	}

	public void addItem(T item) {
		super.add(new WeakReference<T>(item));
	}

	public boolean removeItem(T item) {
		return remove(item);
	}

	@Override
	public boolean remove(Object item) {
		boolean removed = false;
		Iterator<WeakReference<T>> iterator = iterator();
		while (iterator.hasNext()) {
			WeakReference<T> weakReference = iterator.next();
			// Compares by identity against either the reference itself or its referent, and
			// removes every match rather than only the first; passing null removes all cleared
			// references.
			if (weakReference == item || weakReference.get() == item) {
				iterator.remove();
				removed = true;
			}
		}
		return removed;
	}

	public boolean containsItem(T item) {
		for (WeakReference<T> weakReference : this) {
			if (weakReference.get() == item) {
				return true;
			}
		}
		return false;
	}
}
