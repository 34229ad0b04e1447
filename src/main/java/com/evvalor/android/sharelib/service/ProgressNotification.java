/*
 * Shows one file's upload progress as a system notification. The notification is titled with the
 * file's name and uses the target's icon when it can be decoded. Subscription and each progress
 * value repost it with a 0 to 100 bar, and error or completion removes it.
 */
package com.evvalor.android.sharelib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.utilities.Intents;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

public class ProgressNotification implements Observer<Integer>
{

    /**
     * A fresh process-unique id per instance keeps concurrent uploads in separate notifications.
     */
    @SuppressWarnings("ConstantConditions")
    private final int mNoteId = View.generateViewId();
    private final NotificationManager mNoteManager;

    @SuppressWarnings("deprecation")
    private Notification.Builder mNoteBuilder;

    @SuppressWarnings("deprecation")
    public ProgressNotification(final Context context, final Uri uri, final ShareTarget target)
    {
        mNoteManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //noinspection ConstantConditions, deprecation
        mNoteBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_send_white_24dp)
                .setContentTitle(context.getString(R.string.sending, Intents.findName(context, uri)))
                .setProgress(100, 0, false);
        // A null target, or a drawable that BitmapFactory cannot decode, leaves the notification
        // without a large icon.
        if (target != null)
        {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), target.drawableId);
            if (icon != null)
            {
                mNoteBuilder.setLargeIcon(icon);
            }
        }
    }

    /**
     * The maximum is fixed at 100, so progress values are expected as percents. Each call rebuilds
     * and reposts the notification under the same id.
     */
    private void setProgress(final int progress)
    {
        mNoteBuilder.setProgress(100, progress, false);
        mNoteManager.notify(mNoteId, mNoteBuilder.build());
    }

    @Override
    public void onSubscribe(@NonNull final Disposable d)
    {
        setProgress(0);
    }

    @Override
    public void onNext(@NonNull final Integer progress)
    {
        setProgress(progress);
    }

    @Override
    public void onError(@NonNull final Throwable e)
    {
        // Failure just removes the notification. Errors are reported through the broadcast path
        // instead.
        mNoteManager.cancel(mNoteId);
    }

    @Override
    public void onComplete()
    {
        mNoteManager.cancel(mNoteId);
    }

}
