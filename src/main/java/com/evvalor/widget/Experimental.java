package com.evvalor.widget;

/**
 * An annotation for classes, methods, and attributes to mark them
 * as experimental.
 */
public @interface Experimental{}
