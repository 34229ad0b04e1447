/*
 * Decodes image files while capping the total pixel count (width times height, not bytes) held at
 * once across threads. decodeFile first reads only the image bounds, then under the lock waits
 * until the new image fits the budget before decoding it and adding its pixels. release subtracts
 * those pixels, recycles the bitmap and wakes the waiting decodes. Each decoded bitmap should go
 * through release, or its pixels stay counted and later decodes can wait indefinitely.
 */
package com.evvalor.apps.fuse.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvalor.utilities.XLog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SafeBitmapFactory {
	private ReentrantLock mLock = new ReentrantLock();
	private Condition mInMemoryBounds = mLock.newCondition();
	private int mMemoryConsumed = 0;
	private long mMemoryMax = 0;
	
	public SafeBitmapFactory(long inMaxMemory)
	{
		mMemoryMax = inMaxMemory;
	}
	
	public Bitmap decodeFile(String path, BitmapFactory.Options options) throws InterruptedException {
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, giving the
		// size used for the budget check below.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		Bitmap bitmap = null;

		mLock.lock();
		try {
			// Waits while this image would bring the total to or past mMemoryMax, unless nothing else is held.
			while (mMemoryConsumed > 0 && mMemoryConsumed + (options.outWidth * options.outHeight) >= mMemoryMax) {
				XLog.x(this, "Bitmap exceeds memory budget. Waiting for memory to free up");
				// For example, with mMemoryMax 1000 and 600 held, a 500-pixel image waits because
				// 1100 >= 1000, while a 2000-pixel image decodes at once when nothing is held.
				mInMemoryBounds.await();
			}
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			// A failed decode returns null and charges nothing to the budget.
			if (bitmap != null) {
				mMemoryConsumed += (bitmap.getWidth() * bitmap.getHeight());
				XLog.x(this, "Allocating %d - Memory consumption: %d", bitmap.getWidth() * bitmap.getHeight(), mMemoryConsumed);
			}
			
		} finally {
			mLock.unlock();
		}

		return bitmap;
	}

	public long getMaxAllocationSize() {
		return mMemoryMax;
	}
	
	public void release(Bitmap bitmap) {
		mLock.lock();
		// Subtracts the same width-times-height amount that decodeFile added for this bitmap, so
		// releasing one bitmap twice would undercount.
		mMemoryConsumed -= (bitmap.getWidth() * bitmap.getHeight());
		bitmap.recycle();
		XLog.x(this, "Releasing %d - Memory consumption: %d", bitmap.getWidth() * bitmap.getHeight(), mMemoryConsumed);
		// Wakes all waiting decodes, each of which re-checks the budget itself.
		mInMemoryBounds.signalAll();
		mLock.unlock();
	}
}
