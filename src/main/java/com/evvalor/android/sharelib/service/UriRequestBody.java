package com.evvalor.android.sharelib.service;

import android.content.Context;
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
    private final InputStream mInputStream;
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
        // The stream is opened once here and closed at the end of writeTo, so the body can be
        // written only once.
        mInputStream = context.getContentResolver().openInputStream(uri);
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
        return mInputStream.available();
    }

    @Override
    public void writeTo(final BufferedSink bufferedSink) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Fraction = totalRead / totalLength, e.g. 3 MiB of 4 MiB gives 0.75. If available()
        // reports 0, the float division gives Infinity or NaN instead of throwing.
        int totalLength = mInputStream.available();
        int totalRead = 0;
        while (true)
        {
            int read = mInputStream.read(buffer, 0, BUFFER_SIZE);
            // read() returns -1 at end of stream.
            if (read < 0)
            {
                break;
            }
            bufferedSink.write(buffer, 0, read);
            totalRead += read;
            mProgressSubject.onNext((float) totalRead / totalLength);
            // The delay applies only in debug runs with a positive delay. An interrupt just ends
            // that sleep early.
            if (RunConfig.isDebug() && mDebugDelay > 0)
            {
                try
                {
                    Thread.sleep(mDebugDelay);
                }
                catch (InterruptedException ignored) {}
            }
        }
        // Completion is signalled only after all bytes are flushed. An IOException while reading
        // or writing skips the close and the onComplete.
        bufferedSink.flush();
        mInputStream.close();
        mProgressSubject.onComplete();
    }

    public Flowable<Float> observeProgress()
    {
        return mProgressSubject;
    }

}
