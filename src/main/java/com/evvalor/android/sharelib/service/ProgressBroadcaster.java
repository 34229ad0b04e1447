/*
 * Relays one file's upload events as local broadcasts on ACTION_BROADCAST, each tagged with the
 * file's URI and share target. Subscription sends progress 0, each value sends that progress, and
 * error or completion sends a final broadcast carrying EXTRA_ERROR or EXTRA_COMPLETE.
 */
package com.evvalor.android.sharelib.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvalor.android.sharelib.chooser.ShareTarget;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class ProgressBroadcaster implements Observer<Integer>
{

    private final Intent mBroadcastIntent;
    private final LocalBroadcastManager mBroadcastManager;

    public ProgressBroadcaster(final Context context, final Uri uri, final ShareTarget target)
    {
        // Extras carry over from one send to the next; each send is a copy of the intent as it is
        // then, since receivers get it later.
        mBroadcastIntent = new Intent(UploadService.ACTION_BROADCAST)
                                   .putExtra(Intent.EXTRA_STREAM, uri)
                                   .putExtra(UploadService.EXTRA_SHARE_TARGET, target);
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * The progress extra is overwritten on the shared intent, and a copy is sent, so earlier
     * broadcasts keep their own value.
     */
    private void sendProgress(final int progress)
    {
        mBroadcastIntent.putExtra(UploadService.EXTRA_PROGRESS, progress);
        mBroadcastManager.sendBroadcast(new Intent(mBroadcastIntent));
    }

    @Override
    public void onSubscribe(@NonNull final Disposable d)
    {
        // Sending 0 on subscribe lets listeners show an empty bar before any data is written.
        sendProgress(0);
    }

    @Override
    public void onNext(@NonNull final Integer progress)
    {
        sendProgress(progress);
    }

    @Override
    public void onError(@NonNull final Throwable e)
    {
        // Removing the progress extra keeps the error broadcast from also carrying the last
        // progress value.
        mBroadcastIntent.removeExtra(UploadService.EXTRA_PROGRESS);
        mBroadcastIntent.putExtra(UploadService.EXTRA_ERROR, e);
        mBroadcastManager.sendBroadcast(new Intent(mBroadcastIntent));
    }

    @Override
    public void onComplete()
    {
        // Completion drops progress in the same way and adds COMPLETE=true, which receivers check
        // first.
        mBroadcastIntent.removeExtra(UploadService.EXTRA_PROGRESS);
        mBroadcastIntent.putExtra(UploadService.EXTRA_COMPLETE, true);
        mBroadcastManager.sendBroadcast(new Intent(mBroadcastIntent));
    }

}
