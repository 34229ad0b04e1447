package com.evvalor.utilities;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

/**
 * An Iterator and Iterable for view's from with in a given ViewGroup.
 * This iterator can be used in a for each loop.
 * 
 */
public class ChildViewIterator implements Iterator<View>,
	Iterable<View> {

	/**
	 * iterator() returns this same object, so an instance can be walked only once; a second
	 * for-each finds it exhausted. hasNext reads getChildCount on every call.
	 */
	ViewGroup mParent;
	int mIndex;

	/**
	 * Constructs a new ChildViewIterator for rowLayout
	 * @param rowLayout the ViewGroup whose children are iterated
	 */
	public ChildViewIterator(ViewGroup rowLayout) {
		mParent = rowLayout;
		mIndex = 0;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return mIndex < mParent.getChildCount();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	@Override
	public View next() {
		return mParent.getChildAt(mIndex++);
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		// Must follow next(). Stepping the index back makes the following next() return the child
		// that shifted into the removed slot.
		mParent.removeViewAt(--mIndex);
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<View> iterator() {
		return this;
	}

}
