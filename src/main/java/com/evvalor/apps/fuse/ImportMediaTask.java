/*
 * Copies media that other apps expose as content URIs into the app's own image or video
 * directories on a background thread, then registers each copy in the shared media store.
 * doInBackground hands one list to importUris. For each URI, importUris works out a product type
 * from the MIME type, picks the directory with FileUtils.getDir, copies the stream into a new file
 * named with a random UUID and calls insertIntoGallery. The activity supplies the content resolver
 * and the UI thread for toasts, and the listener gets the result in onPostExecute unless the task
 * was cancelled.
 */
package com.evvalor.apps.fuse;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.evvalor.utilities.MediaHelpers;
import com.evvalor.utilities.Toasts;
import com.evvalor.utilities.XLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class ImportMediaTask extends AsyncTask<ArrayList<Uri>, Void, Boolean> {
    public interface ImportMediaTaskListener {
        void onImportFinished(Boolean success);
    }

    private ImportMediaTaskListener mListener;
    private AppCompatActivity mActivity;

    public ImportMediaTask(AppCompatActivity activity, ImportMediaTaskListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(ArrayList<Uri>... arrayLists) {
        // Only the first list passed to execute is imported; any further lists are ignored.
        return importUris(arrayLists[0]);
    }

    /**
     * Each URI is handled on its own: a missing MIME type or an I/O failure is logged and the loop
     * moves on to the next URI, so the result is true even when nothing was copied.
     */
    private Boolean importUris(ArrayList<Uri> mImportUris) {
        for (Uri uri : mImportUris) {
            try {
                String mimeType = mActivity.getContentResolver().getType(uri);
                if (mimeType == null) {
                    XLog.x(this, "Skipped importing '%s'. No MIME type", uri.toString());
                    continue;
                }
                // 1 = image, 2 = video
                int productType = mimeType.startsWith("image") ? 1 : 2;

                File newDirectory = FileUtils.getDir(productType);
                if (!newDirectory.exists()) {
                    if (!newDirectory.mkdirs()) {
                        // When mkdirs fails, a long toast is posted through the activity's UI
                        // thread, and the loop still goes on to open and copy this URI.
                        Toasts.showOnUiThreadLong(mActivity, R.string.could_not_create_directory);
                    }
                }

                InputStream inStream = mActivity.getContentResolver().openInputStream(uri);

                String fileExtension = GalleryItem.getSupportedExtensionForType(mimeType);
                // The random UUID name keeps imported files from colliding with each other or with
                // earlier imports; the extension comes from the MIME type through GalleryItem.
                String newFileName = UUID.randomUUID() + fileExtension;

                if (inStream == null) {
                    // When the activity's resolver yields no stream, a read-only asset file
                    // descriptor from the application's resolver is tried instead.
                    inStream = FuseApplication.getApplication().getContentResolver().
                            openAssetFileDescriptor(uri, "r").createInputStream();
                }

                String newFilePath = newDirectory.getPath() + File.separator + newFileName;
                File newFile = new File(newFilePath);
                FileUtils.copy(inStream, new FileOutputStream(newFile));

                // Registration happens only after the copy has completed, so the existence check
                // in insertIntoGallery sees the new file.
                insertIntoGallery(newFile, productType, mimeType);
            } catch (FileNotFoundException e) {
                XLog.e(this, e, "Copy failed");
            } catch (IOException e) {
                XLog.e(this, e, "Copy failed");
            }
        }
        return true;
    }

    /**
     * Inserts the file passed to this into the gallery for viewing outside of the FUSE application
     * @param file The item to be inserted
     * @param productType The product type (video or image)
     * @param mimeType The media type the file represents
     * @return The uri where the item was inserted in the gallery
     */
    private Uri insertIntoGallery(File file, int productType, String mimeType) {
        Uri uri = null;
        String filePath = file.getPath();
        ContentValues values = new ContentValues();
        // Only product types 1 and 2 add a row; any other type, or a file that does not exist,
        // returns null.
        if (file.exists()) {
            switch (productType) {
                case 1:
                    values.put(MediaStore.MediaColumns.DATA, filePath);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    break;
                case 2:
                    values.put(MediaStore.MediaColumns.DATA, filePath);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

                    int duration = MediaHelpers.getMediaDuration(filePath);
                    XLog.x(this, "Setting Video " + filePath + " duration to " + Integer.toString(duration));
                    values.put(MediaStore.Video.VideoColumns.DURATION, duration);
                    uri = mActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    break;
            }
        } else {
            XLog.x(this, "Skipped inserting a record into the gallery for '%s'. File doesn't exist", file.getName());
        }
        return uri;
    }

    @Override
    protected void onPostExecute(Boolean aVoid) {
        if (mListener != null && !isCancelled()) {
            mListener.onImportFinished(aVoid);
        }
    }
}
