/*
 * Two-method contract for reading and writing one stored value.
 */
package com.evvalor.utilities.persist;

public interface Persisted<T>
    {
    void set(T val);
    T get();
    }
