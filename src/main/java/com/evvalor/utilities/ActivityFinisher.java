/*
 * Runnable that finishes the given activity when run, so finishing can be scheduled.
 */
package com.evvalor.utilities;

import android.app.Activity;

public class ActivityFinisher implements Runnable
{
    Activity mActivity;

    public ActivityFinisher(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public void run()
    {
        mActivity.finish();
    }
}
