/*
 * Applies the visibility given at construction to one view each time it runs, so the change can be
 * queued as a Runnable.
 */
package com.evvalor.utilities;

import android.view.View;

public class ViewVisibilityChanger implements Runnable
{
    private final View mView;
    private final int mVisibility;

    public ViewVisibilityChanger(View view, int visibility)
    {
        mView = view;
        mVisibility = visibility;
    }

    @Override
    public void run()
    {
        mView.setVisibility(mVisibility);
    }
}
