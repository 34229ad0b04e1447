package com.evvalor.android.sharelib.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.evvalor.android.loglib.RunConfig;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Streams a content Uri as a request body and publishes progress as a fraction of the length read
 * at start.
 */
public class UriRequestBody extends RequestBody
{
    /**
     * 0x100000 bytes = 1 MiB read per chunk. Each chunk emits one progress value.
     */
    private static final int BUFFER_SIZE = 0x100000;
    /**
     * PublishProcessor does not replay, so values emitted before observeProgress() is subscribed
     * are lost.
     */
    private final PublishProcessor<Float> mProgressSubject = PublishProcessor.create();

    private final MediaType mMediaType;
    private final ContentResolver mContentResolver;
    private final Uri mUri;
    private final long mContentLength;
    private final long mDebugDelay;

    /**
     * Constructs a new {@link RequestBody} from the given {@link Uri}.
     *
     * @param context the context.
     * @param uri the {@link Uri} of the file that will be uploaded.
     * @param mediaType the {@link MediaType} of the uploaded file.
     * @throws IOException if {@code uri} refers to a file that cannot be opened for having its
     * content read.
     */
    public UriRequestBody(final Context context,
                          final Uri uri,
                          final MediaType mediaType) throws IOException
    {
        this(context, uri, mediaType, 0L);
    }

    /**
     * Constructs a new {@link RequestBody} from the given {@link Uri}.
     *
     * @param context the context.
     * @param uri the {@link Uri} of the file that will be uploaded.
     * @param mediaType the {@link MediaType} of the uploaded file.
     * @param debugDelay long used for debugging time between uploading packets
     * @throws IOException if {@code uri} refers to a file that cannot be opened for having its
     * content read.
     */
    public UriRequestBody(final Context context,
                          final Uri uri,
                          final MediaType mediaType,
                          final long debugDelay)
            throws IOException
    {
        mMediaType = mediaType;
        // Only the length is read here. The stream is opened and closed in writeTo, so a body that
        // is never written (failed handshake, cancel) holds no open stream.
        AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        mContentLength = descriptor.getLength();
        descriptor.close();
        mContentResolver = context.getContentResolver();
        mUri = uri;
        mDebugDelay = debugDelay;
    }

    @Override
    public MediaType contentType()
    {
        return mMediaType;
    }

    @Override
    public long contentLength() throws IOException
    {
        return mContentLength;
    }

    @Override
    public void writeTo(final BufferedSink bufferedSink) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream inputStream = mContentResolver.openInputStream(mUri);
        // Fraction = totalRead / totalLength, e.g. 3 MiB of 4 MiB gives 0.75. No progress is
        // emitted when no length is known, and the fraction never exceeds 1.
        long totalLength = mContentLength > 0 ? mContentLength : inputStream.available();
        long totalRead = 0;
        try
        {
            while (true)
            {
                int read = inputStream.read(buffer, 0, BUFFER_SIZE);
                // read() returns -1 at end of stream.
                if (read < 0)
                {
                    break;
                }
                bufferedSink.write(buffer, 0, read);
                totalRead += read;
                if (totalLength > 0)
                {
                    mProgressSubject.onNext(Math.min(1f, (float) totalRead / totalLength));
                }
                // The delay applies only in debug runs with a positive delay. An interrupt just
                // ends that sleep early.
                if (RunConfig.isDebug() && mDebugDelay > 0)
                {
                    try
                    {
                        Thread.sleep(mDebugDelay);
                    }
                    catch (InterruptedException ignored) {}
                }
            }
            // Completion is signalled only after all bytes are flushed. An IOException while
            // reading or writing skips the onComplete; the stream is closed either way.
            bufferedSink.flush();
        }
        finally
        {
            inputStream.close();
        }
        mProgressSubject.onComplete();
    }

    public Flowable<Float> observeProgress()
    {
        return mProgressSubject;
    }

}
