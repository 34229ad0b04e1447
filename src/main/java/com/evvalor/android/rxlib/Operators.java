/*
 * Declares an empty class with no fields or methods.
 */
package com.evvalor.android.rxlib;

public class Operators {
}
