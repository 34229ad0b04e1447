/*
 * Runs uploads requested by intents on the IntentService worker thread. processIntent reads the
 * server, share target and URIs from the intent. It builds one canceler shared by all the URIs,
 * then starts an upload for each file that has not been canceled. Each upload runs the server
 * handshake first and then sends the file body. A per-file watcher fans progress, completion and
 * failure out to local broadcasts and a notification.
 */
package com.evvalor.android.sharelib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evvalor.android.loglib.Lg;
import com.evvalor.android.rxlib.MathFun;
import com.evvalor.android.rxlib.Wrap;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.android.sharelib.share.ServerService;
import com.evvalor.utilities.Intents;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import okhttp3.MediaType;

public class UploadService extends IntentService
{
    /**
     * Action for progress, complete and error broadcasts, each carrying EXTRA_STREAM and
     * EXTRA_SHARE_TARGET.
     */
    public static final String ACTION_BROADCAST =
            "com.evvalor.android.sharelib.action.BROADCAST";
    /**
     * Action for cancel requests. It carries the exact URI list of the group to stop.
     */
    public static final String ACTION_CANCEL =
            "com.evvalor.android.sharelib.action.CANCEL";
    public static final String EXTRA_PROGRESS =
            "com.evvalor.android.sharelib.extra.PROGRESS";
    public static final String EXTRA_COMPLETE =
            "com.evvalor.android.sharelib.extra.COMPLETE";
    public static final String EXTRA_ERROR =
            "com.evvalor.android.sharelib.extra.ERROR";
    public static final String EXTRA_SERVER =
            "com.evvalor.android.sharelib.extra.SERVER";
    public static final String EXTRA_SHARE_TARGET =
            "com.evvalor.android.sharelib.extra.SHARE_TARGET";
    public static final String EXTRA_SHARE_TARGETS =
            "com.evvalor.android.sharelib.extra.SHARE_TARGETS";




    /**
     * Builds an intent to share with an available server.
     *
     * @param server The server to share with.
     * @return The upload intent.
     */
    public static Intent getIntent(final Context context, final Server server)
    {
        // processIntent reads EXTRA_SERVER for the host, port and service, so intents built
        // elsewhere must include it too.
        return new Intent(context, UploadService.class).putExtra(EXTRA_SERVER, server);
    }

    public UploadService()
    {
        super("TechSmith Upload Service");
    }

    /**
     * IntentService delivers intents one at a time on its worker thread. A null intent is skipped.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            processIntent(this, intent);
        }
    }

    /**
     * EXTRA_STREAM takes precedence over the intent data. A Uri gives one item, and a list keeps
     * only its Uri items. An EXTRA_STREAM of any other type, or no URI at all, throws.
     */
    private static Collection<Uri> findUris(Intent intent)
    {
        // check for an extra
        if (intent.hasExtra(Intent.EXTRA_STREAM))
        {
            Object obj = intent.getExtras().get(Intent.EXTRA_STREAM);
            if (obj instanceof Uri)
            {
                return Collections.singleton((Uri) obj);
            }
            else if (obj instanceof ArrayList)
            {
                ArrayList<Uri> uris = new ArrayList<>();
                for (Object item : (ArrayList) obj)
                {
                    if (item instanceof Uri)
                    {
                        uris.add((Uri) item);
                    }
                }
                return uris;
            }
        }
        else if (intent.getData() != null)
        {
            return Collections.singleton(intent.getData());
        }
        throw new IllegalArgumentException("No Uri to share!");
    }

    private static String getFileName(Context context, Uri uri)
    {
        return Intents.findName(context, uri);
    }

    /**
     * A missing URI ends the request after logging. Nothing is broadcast in that case.
     */
    public static void processIntent(final Context context, final Intent intent)
    {
        Lg.x(UploadService.class, "Upload Intent: %s", intent);
        final Server server = (Server) intent.getSerializableExtra(EXTRA_SERVER);
        final String title = Intents.findTitle(context, intent);
        Collection<Uri> uris;
        try
        {
            uris = findUris(intent);
        }
        catch (IllegalArgumentException e)
        {
            Lg.x(UploadService.class, "Upload service launched with no uris to upload");
            return;
        }

        Lg.x(UploadService.class, "Uploading %s -> host: %s port: %s", title, server.ip, server.port);

        // Every file is sent with the same generic binary media type.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        ServerService   service    = server.getService();
        ShareTarget     target     = (ShareTarget) intent.getSerializableExtra(EXTRA_SHARE_TARGET);
        // One canceler covers all the URIs, so a single cancel broadcast stops the whole group.
        UploadCanceler  canceler   = new UploadCanceler(context, uris);

        for (Uri uri : uris) uploadUri(context, uri, getFileName(context, uri), mediaType, service, target, canceler);
    }

    /**
     * Does nothing once the group is canceled. Otherwise it wires one file's progress stream and
     * upload call to a new watcher.
     */
    private static void uploadUri(final Context context,
                                 Uri uri, final String fileName,
                                 final MediaType mediaType,
                                 final ServerService appService,
                                 final ShareTarget target,
                                 final UploadCanceler uploadCanceler)
    {
        // Don't upload (anymore) if the upload has been canceled
        if (!uploadCanceler.isCanceled)
        {
            UploadWatcher watcher = new UploadWatcher(context, uri, target);
            try
            {
                // The name is form-encoded as UTF-8 for the Content-Disposition header. For
                // example, "my file.png" becomes "my+file.png".
                final String formattedFileName = URLEncoder.encode(fileName, "UTF-8");

                // Build a request body backed by an InputStream
                UriRequestBody requestBody = new UriRequestBody(context, uri, mediaType);
                // Progress is subscribed before the upload starts, so values emitted while the
                // body is written reach the watcher. Values are dropped when the watcher falls
                // behind.
                requestBody.observeProgress().onBackpressureDrop().map(MathFun.perCent()).subscribe(Wrap.wrapOnNext(watcher));

                // Regular file upload request
                String attachment = "attachment; filename=" + formattedFileName;
                // Only the completion or error of the combined handshake-then-upload reaches the
                // watcher, which finishes this file's broadcast and notification.
                appService.upload(attachment, requestBody)
                        // NOTE: We only care about onError() and onCompleted() really.
                        .ignoreElements()
                        // Run the handshake before the upload
                        .startWith(appService.handshake().ignoreElements())
                        .doOnSubscribe(new Consumer<Disposable>()
                        {
                            @Override
                            public void accept(Disposable disposable) throws Exception
                            {
                                // Each subscription is handed to the canceler, so a cancel
                                // broadcast can dispose this file's upload.
                                uploadCanceler.onSubscribe(disposable);
                            }
                        })
                        .subscribe(watcher);
            }
            catch (IOException e)
            {
                // A body that cannot be opened is reported as this file's error, so listeners
                // still get a final event.
                watcher.onError(e);
            }
        }
    }

}
