/*
 * Lets callers reach a view's ViewBounder without knowing its concrete class.
 */
package com.evvalor.widget;

public interface Boundable {
    public ViewBounder getViewBounder();
}
