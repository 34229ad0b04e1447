/*
 * Links a group of uploads to cancel requests. Each upload's subscription is collected, and a
 * local receiver listens for ACTION_CANCEL while uploads run. A cancel broadcast whose URI list
 * equals this group's list disposes every collected subscription, sets isCanceled, and removes the
 * receiver. The service checks isCanceled before starting each later file.
 */
package com.evvalor.android.sharelib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.android.loglib.Lg;

import io.reactivex.CompletableObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collection;

public class UploadCanceler extends BroadcastReceiver implements CompletableObserver
{

    /**
     * Once this is disposed, any subscription added later is disposed immediately.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private final ArrayList<Uri> mUris = new ArrayList<>();
    private final LocalBroadcastManager mBroadcastManger;

    /**
     * The service reads this before each file, so a cancel also skips files that have not started.
     */
    public Boolean isCanceled = false;

    public UploadCanceler(final Context context, final Collection<Uri> uris)
    {
        // The URIs are copied, so later changes to the caller's collection do not affect cancel
        // matching.
        mUris.addAll(uris);
        mBroadcastManger = LocalBroadcastManager.getInstance(context);
    }

    private void register()
    {
        mBroadcastManger.registerReceiver(this, new IntentFilter(UploadService.ACTION_CANCEL));
    }

    private void unregister()
    {
        Lg.x(this, "Removing ACTION_CANCEL receiver");
        mBroadcastManger.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent)
    {
        ArrayList<Uri> uris = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Matching is by list equality. A missing extra (null) or a list in a different order does
        // not cancel.
        if (mUris.equals(uris))
        {
            Lg.w(this, "Canceling Upload: %s", mUris);
            isCanceled = true;
            mDisposables.dispose();
            unregister();
        }
    }

    @Override
    public void onSubscribe(@NonNull final Disposable d)
    {
        // Keep the subscription so a cancel broadcast can dispose it; the receiver is
        // removed again in onError and onComplete.
        mDisposables.add(d);
        register();
    }

    @Override
    public void onComplete()
    {
        // Completion and error only remove the receiver. Subscriptions are left in the composite.
        unregister();
    }

    @Override
    public void onError(@NonNull final Throwable e)
    {
        unregister();
    }
}
