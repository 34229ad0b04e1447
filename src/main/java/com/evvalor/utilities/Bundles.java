package com.evvalor.utilities;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Utility for making it easier to work with Android Bundles.
 * 
 */
public class Bundles {
	
	/**
	 * Constructs a Bundle from the given parameters. The list of parameters
	 * must contain an even number of arguments where the arguments are arranged
	 * as key value pairs. Keys must be Strings, and Values must be one of: Integer,
	 * Long, String, Serizliable, Parcelabe.
	 */
	public static Bundle create(Object... params) {
		Bundle bundle = new Bundle();
		// An odd count means some key has no value. The whole call is rejected before any pair is
		// stored. No arguments gives an empty Bundle.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException();
		}
		
		for(int i = 0; i < params.length; i += 2) {
			Object keyObj = params[i];
			Object value = params[i + 1];
			// A null key fails instanceof and is rejected here. A null value fails every type test
			// below and ends in "Type not Supported".
			if (!(keyObj instanceof String)) {
				throw new IllegalArgumentException("Expecting String Bundle Key");
			}
			String key = (String)keyObj;
			
			// Order matters: Integer, Long and String are also Serializable, so they must be
			// tested before the Serializable branch. A value that is both Serializable and
			// Parcelable is stored with putSerializable. Other boxed types such as Boolean or
			// Short are stored as Serializable, not as primitives.
			if (value instanceof Integer) {
				bundle.putInt(key, (Integer)value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long)value);
			} else if (value instanceof String) {
				bundle.putString(key, (String)value);
			} else if (value instanceof Serializable) {
				bundle.putSerializable(key, (Serializable)value);
			} else if (value instanceof Parcelable) {
				bundle.putParcelable(key, (Parcelable)value);
			} else {
				throw new IllegalArgumentException("Type not Supported");
			}
		}
		return bundle;
	}
		
	/**
	 * Extracts a Parcelable from the given bundle, using a default (fallback)
	 * value if the parcelable is not found.
	 * 
	 * @param bundle The Bundle to extract from (may be null)
	 * @param key The key whose value is being referenced
	 * @param fallback The fallback value to use for when the given key does not exist
	 * @return The extract value or fallback if no value exists
	 */
	public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, T fallback) {
		// A key that is present but mapped to null returns null, not the fallback.
		if(bundle != null && bundle.containsKey(key)) {
			return bundle.getParcelable(key);
		} else {
			return fallback;
		}
	}
	
	/**
	 * Extracts an ArrayList<T extends Parcelable> value stored at the specified
	 * key, or a fallback value if the given key is not set.
	 */
	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle bundle, String key, ArrayList<T> fallback) {
		// Unlike getParcelable, this tests the stored value rather than containsKey, so a key
		// mapped to null also returns the fallback.
		if(bundle != null && bundle.get(key) != null) {
			return bundle.getParcelableArrayList(key);
		} else {
			return fallback;
		}			
	}

	/**
	 * Extracts a long array value stored at the specified key, or throws a
	 * KeyNotFoundException if the given key is not set.
	 */
	public static long[] getLongArrayOrThrow(Bundle bundle, String key) {
		// The bundle must not be null here. A missing key and a key mapped to null both end in
		// KeyNotFoundException.
		long[] longs = bundle.getLongArray(key);
		if (longs == null) {
			throw new KeyNotFoundException(String.format("Invalid Bundle Key: %s", key));
		}
		return longs;
	}
	
	/**
	 * Extracts a long array value stored at the specified key, or an empty array
	 * if the given key is not set.
	 */
	public static long[] getLongArray(Bundle bundle, String key) {
		// Never returns null: a null bundle, a missing key or a null value all give an empty
		// array.
		long[] ids = new long[0];
		if(bundle != null && bundle.containsKey(key)) {
			long[] tmp = bundle.getLongArray(key);
			if(tmp != null) {
				ids = tmp;
			}
		}
		return ids;
	}
		
	/**
	 * Same functionality as Bundle.getString, except it protects against errors
	 * when Bundle is null.  Strings are a very common value to extract from Intents or
	 * Bundles, and this method is used to save several lines of boiler plate code that
	 * would normally be needed. 
	 */
	public static String safeGetString(Bundle bundle, String key) {
		return safeGetString(bundle, key, null);				
	}
	
	/**
	 * Same functionality as Bundle.getString, except it protects against errors
	 * when Bundle is null.  Strings are a very common value to extract from Intents or
	 * Bundles, and this method is used to save several lines of boiler plate code that
	 * would normally be needed. 
	 */
	public static String safeGetString(Bundle bundle, String key, String defaultValue) {
		if (bundle != null) {
			// Bundle.getString(key, default) also returns the default when the key is mapped to
			// null, not only when it is absent.
			return bundle.getString(key, defaultValue);
		} else {
			return defaultValue;
		}
	}
	

	/**
	 * Same functionality as Bundle.getLong, except it protects against errors
	 * when Bundle is null.
	 */
	public static long safeGetLong(Bundle bundle, String key, long defaultValue) {
		if (bundle != null) {
			return bundle.getLong(key, defaultValue);
		} else {
			return defaultValue;
		}				
	}
	
	/**
	 * Same functionality as Bundle.getStringArray, except it protects against errors
	 * when Bundle is null.
	 */
	public static String[] getStringArray(Bundle bundle, String key) {
		// Returns null both for a null bundle and for a missing key, so callers must check.
		if (bundle != null) {
			return bundle.getStringArray(key);
		} else {
			return null;
		}				
	}
		
	/**
	 * Same functionality as Bundle.getInt, except one primary different.  If the
	 * key has no value, then the default value will be returned.  This really
	 * only affects numeric types like getInt(), which by default will return a
	 * zero value.
	 * 
	 * Having a default value is a more useful abstraction, since whenever using
	 * numbers, usually the default value is not zero, and you only want to 
	 * return zero if the bundle intentionally set a zero value.
	 */
	public static int safeGetInt(Bundle bundle, String key, int defaultValue) {
		if (bundle != null) {
			return bundle.getInt(key, defaultValue);
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * A utility for  safely extracting an Integer value from the given Bundle.
	 * @param bundle the Bundle (may be null)
	 * @param key the name of the key being referenced
	 * @param fallback a value to use if the key is unset, or the Bundle is null
	 * @return The found or default values
	 */
	public static Integer getInteger(Bundle bundle, String key, Integer fallback) {
		// The containsKey check lets an absent key yield the fallback, which may be null, instead
		// of getInt's 0.
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getInt(key);
		} else {
			return fallback;
		}
	}
	
	/**
	 * A utility for  safely extracting an Float value from the given Bundle.
	 * @param bundle the Bundle (may be null)
	 * @param key the name of the key being referenced
	 * @param fallback a value to use if the key is unset, or the Bundle is null
	 * @return The found or default values
	 */
	public static float getFloat(Bundle bundle, String key, float fallback) {
		// As in getInteger: an absent key yields the fallback rather than getFloat's 0.
		if (bundle != null && bundle.containsKey(key)) {
			return bundle.getFloat(key);
		} else {
			return fallback;
		}
	}
	
	/**
	 * A utility for  safely extracting an Boolean value from the given Bundle.
	 * @param bundle the Bundle (may be null)
	 * @param key the name of the key being referenced
	 * @param fallback a value to use if the key is unset, or the Bundle is null
	 * @return The found or default values
	 */
	public static Boolean getBoolean(Bundle bundle, String key, Boolean fallback) {
		if (bundle != null) {
			// The fallback is unboxed for getBoolean(String, boolean), so a null fallback with a
			// non-null bundle throws NullPointerException. With a null bundle, a null fallback is
			// returned as is.
			return bundle.getBoolean(key, fallback);
		} else {
			return fallback;
		}				
	}
	
	/**
	 * Extract a Serializable from the given Bundle
	 * @param bundle the Bundle to query
	 * @param key the name of the key to query
	 * @return The found value, or null if the key was not set or the Bundle was null
	 */
	public static Serializable getSerializable(Bundle bundle, String key) {
		if (bundle != null) {
			return bundle.getSerializable(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Removes an item from this bundle is the Bundle instance exists, otherwise it silently fails.
	 * @param bundle The Bundle to remove items from
	 * @param keys The key to remove
	 */
	public static void safeRemove(Bundle bundle, String... keys) {
		if (bundle != null) {
			for(final String key : keys) {
				bundle.remove(key);
			}
		} 
	}
	
	/**
	 * A null safe <code>containsKey</code> implementation that extracts a boolean flag
	 * for the presence of the given key.
	 * @param bundle optional bundle to query
	 * @param key the name of the key
	 * @return true if the given key is set, false otherwise
	 */
	public static boolean containsKey(Bundle bundle, String key) {
		return bundle != null && bundle.containsKey(key);
	}
	
	/**
	 * create() returns the same Bundle instance each time, and mBundle is public, so puts made
	 * after create() still change a Bundle already handed out. Overloads are chosen at compile
	 * time: a boxed Integer or Long matches put(String, Serializable) before unboxing is
	 * considered. An ArrayList whose element type is not Parcelable also goes to the Serializable
	 * overload.
	 */
	public static class Builder {
		
		public final Bundle mBundle;
		
		public Builder() {
			this.mBundle = new Bundle();
		}
		
		public Bundle create() {
			return mBundle;
		}
		
		public Builder put(String key, int value) {
			mBundle.putInt(key, value);
			return this;
		}
		
		public Builder put(String key, long value) {
			mBundle.putLong(key, value);
			return this;
		}
		
		public Builder put(String key, Parcelable value) {
			mBundle.putParcelable(key, value);
			return this;
		}
		
		public Builder put(String key, long[] value) {
			mBundle.putLongArray(key, value);
			return this;
		}
		
		public Builder put(String key, int[] value) {
			mBundle.putIntArray(key, value);
			return this;
		}
		
		public Builder put(String key, ArrayList<? extends Parcelable> value) {
			mBundle.putParcelableArrayList(key, value);
			return this;
		}
		
		public Builder put(String key, boolean value) {
			mBundle.putBoolean(key, value);
			return this;
		}
		
		public Builder put(String key, String value) {
			mBundle.putString(key, value);
			return this;
		}		
		
		public Builder put(String key, Serializable value) {
			mBundle.putSerializable(key, value);
			return this;
		}
		
		public Builder put(String key, String[] value) {
            mBundle.putStringArray(key, value);
            return this;
		}
	}
	
	/**
	 * Unchecked, so getLongArrayOrThrow callers need not declare it.
	 */
	public static class KeyNotFoundException extends RuntimeException {
				
        private static final long serialVersionUID = -4272160723310959192L;

        public KeyNotFoundException(String string) {
		  super(string);  
		}
	}

}
