/*
 * Groups one file's progress listeners, a broadcaster and a notification, behind a single
 * observer. Progress values, errors and completion are logged with the file URI and then passed to
 * each listener by the base list.
 */
package com.evvalor.android.sharelib.service;

import android.content.Context;
import android.net.Uri;

import com.evvalor.android.loglib.Lg;
import com.evvalor.android.rxlib.ObserverList;
import com.evvalor.android.sharelib.chooser.ShareTarget;

import io.reactivex.CompletableObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class UploadWatcher extends ObserverList<Integer> implements CompletableObserver
{

    private final Uri mUri;

    public UploadWatcher(final Context context, final Uri uri, final ShareTarget target)
    {
        mUri = uri;
        // The broadcaster is added before the notification, so it is called first for each event.
        add(new ProgressBroadcaster(context, mUri, target));
        add(new ProgressNotification(context, mUri, target));
    }

    @SuppressWarnings("CheckResult")
    @Override
    public void onSubscribe(@NonNull Disposable d)
    {
        super.onSubscribe(d);
    }

    @SuppressWarnings("CheckResult")
    @Override
    public void onNext(@NonNull Integer progress)
    {
        Lg.e(UploadWatcher.class,"Progress: %d %%", progress);
        super.onNext(progress);
    }

    @SuppressWarnings("CheckResult")
    @Override
    public void onError(@NonNull final Throwable error)
    {
        // The URI is logged before the listeners are told, so the log entry comes before any error
        // dialog triggered by the broadcast.
        Lg.e(UploadWatcher.class, "Upload Failed: %s", mUri);
        super.onError(error);
    }

    @SuppressWarnings("CheckResult")
    @Override
    public void onComplete()
    {
        // Success is logged, and then both listeners finish: the broadcast reports completion and
        // the notification is removed.
        Lg.e(UploadWatcher.class, "Upload Succeeded: %s", mUri);
        super.onComplete();
    }

}
