/*
 * Runs one media upload on a background thread: it picks the local file to send, then POSTs its
 * raw bytes to the host's send URL in chunks of at most 512 KB and publishes the fraction sent
 * after each chunk. The file may be a downscaled image or a renamed copy with a supported
 * extension, both made by resolveMediaFilePath. doInBackground returns null on success, on cancel
 * and on an interrupted scale, and returns the IOException otherwise; a malformed URL is rethrown
 * as IllegalArgumentException. The finally block removes the scaled image and mCopiedFile on every
 * exit, and each published value is cached for getCurrentProgress.
 */
package com.evvalor.apps.fuse.upload;

import android.content.Context;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Files;
import com.evvalor.utilities.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class UploadTask extends BaseTask
{
    /**
     * Cap on one read and write, 512 * 1024 = 524288 bytes.
     */
    private static final int MAX_CHUNK_SIZE = 512 * 1024;
    protected final Context mContext;
    protected final SafeBitmapFactory mBitmapFactory;
    /**
     * Set only when the media path lacked a supported extension and a copy was made; deleted in
     * doInBackground's finally block.
     */
    protected File mCopiedFile;

    /**
     * Fraction sent so far, from 0.0 up to 1.0.
     */
    private float mCurrentProgress = 0.0f;

    public UploadTask(Context context, SafeBitmapFactory bitmapFactory, Upload upload)
    {
        super(upload);
        mContext = context;
        mBitmapFactory = bitmapFactory;
    }

    @Override
    protected void onProgressUpdate(Float... values)
    {
        super.onProgressUpdate(values);
        // Only the first value is kept; this class always publishes exactly one.
        mCurrentProgress = values[0];
    }

    @Override
    public float getCurrentProgress()
    {
        return mCurrentProgress;
    }

    @Override
    protected Exception doInBackground(Object... params)
    {
        Exception error = null;
        // Created outside the try so the finally block can always call cleanUpScaledImage.
        final ImageScaler downSampler = new ImageScaler(mBitmapFactory, mUpload.media);

        try
        {
            File localFile = null;
            HttpURLConnection connection = null;
            FileInputStream fileStream = null;
            OutputStream connectionStream = null;

            try
            {
                // May block while scaling an image; an InterruptedException here goes to the
                // cancel branch below.
                localFile = resolveMediaFilePath(downSampler);

                final String url = mUpload.host.getConnectedLocation().getSendUrl();

                XLog.x(UploadService.class, "Uploading %s -> %s", localFile.getName(), url);

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", mContext.getString(R.string.user_agent));
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // The name is URL-encoded so spaces and non-ASCII characters stay valid in a
                // header, e.g. "my photo.jpg" is sent as "my+photo.jpg".
                connection.setRequestProperty("Content-Disposition", "attachment; filename=" + URLEncoder.encode(localFile.getName(), "UTF-8"));
                connection.setRequestProperty("X-QRCode-Id", mUpload.authToken.qrCodeId);
                connection.setRequestProperty("X-Request-Timestamp", mUpload.authToken.timeStamp);
                connection.setRequestProperty("Authorization", "ConnectAuth " + mUpload.authToken.getAuthHash());
                connection.setRequestProperty("Content-Length", Long.toString(localFile.length()));

                // data comes from file input stream
                fileStream = new FileInputStream(localFile);
                // The buffer is sized from the bytes available, capped at MAX_CHUNK_SIZE: a 200 KB
                // file gets a 200 KB buffer, a 2 MB file a 512 KB one.
                int bufferSize = calculateBufferSize(fileStream);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileStream.read(buffer, 0, bufferSize);

                // setFixedLengthStreamingMode takes an int, so a file over Integer.MAX_VALUE bytes
                // is rejected before the output stream is opened.
                if(localFile.length() > Integer.MAX_VALUE)
                {
                    throw new FileTooLargeException(String.format("'%s' is too large for fixed length streaming", localFile.getPath()));
                }

                int fileSize = (int) localFile.length();
                // Fixed-length mode lets HttpURLConnection stream the body instead of holding it
                // all in memory; it must be set before getOutputStream.
                connection.setFixedLengthStreamingMode(fileSize);

                // data goes to http connection output stream
                connectionStream = connection.getOutputStream();

                int totalRead = 0;

                // The loop ends once read returns 0 or -1, so an empty file sends no chunk and
                // publishes no progress.
                while(bytesRead > 0)
                {
                    connectionStream.write(buffer, 0, bytesRead);

                    totalRead += bytesRead;

                    // Example: after 524288 of 1048576 bytes, 0.5 is published.
                    publishProgress(percentComplete(totalRead, fileSize));

                    // After publishing progress, check for cancellation
                    if(isCancelled())
                    {
                        XLog.x(UploadService.class, "Canceled %s -> %s", localFile.getName(), mUpload.host.getConnectedLocation().getSendUrl());
                        closeStreamsForCanceling(fileStream, connectionStream);
                        connection.disconnect();
                        downSampler.cleanUpScaledImage();
                        return null;
                    }

                    bufferSize = calculateBufferSize(fileStream);
                    bytesRead = fileStream.read(buffer, 0, bufferSize);
                }

                // getResponseCode waits for the server's reply, so it is read before the streams
                // are closed.
                final int responseCode = connection.getResponseCode();
                connectionStream.close();
                fileStream.close();
                connection.disconnect();

                // Only 200 counts as success; a 201 or 204 is returned as an IOException.
                if(responseCode != HttpURLConnection.HTTP_OK)
                {
                    error = new IOException(String.format("Server returned bad status code: %d", responseCode));
                    return error; // Return IO error
                }

                XLog.x(UploadService.class, "Finished %s -> %s", localFile.getName(), url);
                return error; // No error
            }
            catch(MalformedURLException e)
            {
                // A bad URL is thrown out of doInBackground instead of being returned as the
                // task's result.
                throw new IllegalArgumentException("Provided an invalid URL for upload", e);
            }
            catch(IOException e)
            {
                // Each stream is closed in its own try so a failing close doesn't skip the next
                // one; the original exception is then returned.
                if(localFile != null)
                    XLog.e(UploadService.class, e, "Uploading %s failed", localFile.getName());

                try
                {
                    if(connectionStream != null)
                        connectionStream.close();
                }
                catch(IOException ignored)
                {
                }

                try
                {
                    if(fileStream != null)
                        fileStream.close();
                }
                catch(IOException ignored)
                {
                }

                if(connection != null)
                    connection.disconnect();

                error = e;
                return error;
            }
            catch(InterruptedException e)
            {
                // Nothing is assigned to error here, so the method returns null as it does for a
                // cancel.
                XLog.x(UploadService.class, "Interrupted while scaling image. Proceeding with cancel workflow");
            }
        }
        finally
        {
            downSampler.cleanUpScaledImage();

            if(mCopiedFile != null)
                mCopiedFile.delete();
        }

        return error;
    }

    /**
     * Starts from the media's own path, and for an image whose host has a nonzero
     * MaximumImageDimension it uses the downsampled file instead. If the chosen path lacks an
     * extension supported for the media's mimeType, the original file is copied beside itself
     * under a supported extension. That copy becomes the upload and is recorded in mCopiedFile for
     * deletion.
     */
    public File resolveMediaFilePath(ImageScaler downSampler) throws IOException, InterruptedException
    {
        String filePath = mUpload.media.fileLocation;

        if(mUpload.media.getType() == GalleryItem.Type.IMAGE)
            if(mUpload.host.MaximumImageDimension != 0)
                filePath = downSampler.downSampleImage(mUpload.host.MaximumImageDimension);

        if(!GalleryItem.hasSupportedFileExtension(filePath, mUpload.media.mimeType))
        {
            File oldFile = new File(mUpload.media.fileLocation);
            // The new path is the original's parent directory, then its name without extension,
            // then the supported extension for the mimeType.
            File newFile = new File(String.format("%s/%s%s",
                    oldFile.getParentFile().getPath(),
                    Files.getFileNameWithoutExtension(oldFile),
                    GalleryItem.getSupportedExtensionForType((mUpload.media.mimeType))
            ));

            XLog.x(UploadService.class, "Copying irregular file name '%s' -> '%s'", oldFile.getPath(), newFile.getPath());

            Files.copyFile(oldFile, newFile);
            filePath = newFile.getPath();
            mCopiedFile = newFile;
        }

        return new File(filePath);
    }

    /**
     * The output is closed before the input; if that first close throws, the input stays open.
     */
    private void closeStreamsForCanceling(FileInputStream fileStream, OutputStream connectionStream)
    {
        // Close the streams we open in this class; errors are ignored.

        try
        {
            connectionStream.close();
            fileStream.close();
        }
        catch(IOException ignored)
        {
        }
    }

    private float percentComplete(int totalRead, int fileSize)
    {
        // The cast gives float division, so partial progress isn't truncated to 0. A zero fileSize
        // never gets here because the loop doesn't run.
        final float percent = ((float) totalRead / fileSize);
        return percent;
    }

    private int calculateBufferSize(FileInputStream fileStream) throws IOException
    {
        // At end of file available() gives 0, so the next read asks for 0 bytes, returns 0 and
        // ends the upload loop.
        return Math.min(MAX_CHUNK_SIZE, fileStream.available());
    }
}
