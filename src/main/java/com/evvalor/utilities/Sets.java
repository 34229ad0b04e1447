/*
 * Returns true as soon as any needle is in haystack, and false for no needles.
 */
package com.evvalor.utilities;

import java.util.Collection;
import java.util.Set;

public class Sets
{
    public static <T> boolean containsAny(Set<T> haystack, Collection<T> needles)
    {
        for(T needle : needles)
            if(haystack.contains(needle))
                return true;

        return false;
    }
}
