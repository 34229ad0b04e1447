package com.evvalor.utilities;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Static helper methods for {@link Array} related functions, such as casting from arrays of one class to another.
 */
public class ArrayHelpers {
    /**
     * Like list.contains(value) but with a primitive array.
     *
     * @param haystack the values to search.
     * @param needle   the value to look for.
     * @return is the needle in the haystack.
     */
    public static boolean arrayContains(int[] haystack, int needle) {
        // An empty array gives false; a null array throws NullPointerException in the loop.
        for (int value : haystack) {
            if (value == needle) {
                return true;
            }
        }

        return false;
    }

    /**
     * Like list.contains(value) but with a primitive array.
     *
     * @param haystack the values to search.
     * @param needle   the value to look for.
     * @return is the needle in the haystack.
     */
    public static boolean arrayContains(long[] haystack, long needle) {
        for (long value : haystack) {
            if (value == needle) {
                return true;
            }
        }

        return false;
    }

    /**
     * Like list.contains(value) but with an object array.
     *
     * @param haystack the values to search.
     * @param needle   the value to look for.
     * @return is the needle in the haystack.
     */
    public static <T> boolean arrayContains(T[] haystack, T needle) {
        // A null element matches only a null needle. A non-null element uses equals, which by
        // contract is false against a null needle.
        for (T value : haystack) {
            if(value == null){
                //If the value is null, we have to use identity equals
                //instead of value equals.
                if(needle == null){
                    return true;
                }
            }
            else if (value.equals(needle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts an array of a base type into an array of a subtype.
     *
     * @param src array of source type
     * @return array of destination type.
     */
    public static <S, T extends S> T[] cast(Class<T> clazz, S[] src) {
        // Array.newInstance gives a runtime component type of clazz, so the result really is a
        // T[]. arraycopy throws ArrayStoreException if any element is not a T.
        T[] dest = (T[]) Array.newInstance(clazz, src.length);
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    /**
     * Get a random item from an array.
     *
     * @param r   Random number generator to use
     * @param src Array from which to pick a random item.
     * @return Random item selected from the array.
     */
    public static <T> T getRandom(Random r, T[] src) {
        Asserts.assertNotNull(src, "Array cannot be null");
        // An empty array makes nextInt(0) throw IllegalArgumentException.
        return src[r.nextInt(src.length)];
    }

    /**
     * Get a random item from a list.
     *
     * @param r   Random number generator to use
     * @param src List from which to pick a random item.
     * @return Random item selected from the list, or null if the list is empty.
     */
    public static <T> T getRandom(Random r, List<T> src) {
        Asserts.assertNotNull(src, "Array cannot be null");
        // An empty list yields null, so null is also indistinguishable from a stored null element.
        if(src.size() > 0) {
            return src.get(r.nextInt(src.size()));
        }
        else{
            return null;
        }
    }

    /**
     * Arrays.copyOf keeps a's runtime component type and length, and the bs are appended in order.
     * For example, [1,2] + [3] + [] gives [1,2,3]. With no bs the result is a copy of a.
     */
    public static <T> T[] concat(T[] a, T[]... bs) {
        int resultSize = a.length;
        for (T[] b : bs) {
            resultSize += b.length;
        }
        T[] result = Arrays.copyOf(a, resultSize);
        int j = a.length;
        for (int i = 0; i < bs.length; i++) {
            for (int k = 0; k < bs[i].length; k++) {
                result[j] = bs[i][k];
                j++;
            }
        }
        return result;
    }

    /**
     * Same as the object version: [1,2] + [3] gives [1,2,3].
     */
    public static int[] concat(int[] a, int[]... bs) {
        int resultSize = a.length;
        for (int[] b : bs) {
            resultSize += b.length;
        }

        int[] result = Arrays.copyOf(a, resultSize);
        int j = a.length;
        for (int i = 0; i < bs.length; i++) {
            for (int k = 0; k < bs[i].length; k++) {
                result[j] = bs[i][k];
                j++;
            }
        }
        return result;
    }
}
