package com.evvalor.utilities;

import java.nio.ByteBuffer;

/**
 * A set of utility methods for use with <code>ByteBuffer.</code>s
 */
public class ByteBuffers {
	
    /* The number of times to try to allocate a ByteBuffer. */
	private static final int MAX_ALLOCATION_ATTEMPS = 3;
	
	/**
	 * Conducts a safe allocation of a ByteBuffer.  This conducts multiple
	 * attempts to call ByteBuffer.allocate() in the event an OutOfMemoryError
	 * is thrown.     
	 * @param capacity buffer capacity requested
	 * @return the requested ByteBuffer or null if the ByteBuffer could not be created
	 */
	public static ByteBuffer safeAllocate(final int capacity) {
		ByteBuffer buffer = null;
		int attempts = 0;
		// Tries at most MAX_ALLOCATION_ATTEMPS (3) times, requesting a GC after each
		// OutOfMemoryError. Returns null if all attempts fail. A negative capacity throws
		// IllegalArgumentException, which is not retried.
		do {
			try {
				buffer = ByteBuffer.allocate(capacity);
				return buffer;
			} catch (final OutOfMemoryError e) {
				System.gc();
				attempts++;
			}
		} while (attempts < MAX_ALLOCATION_ATTEMPS);
		
		return buffer;
	}
}
