package com.evvalor.apps.fuse;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evvalor.apps.fuse.Annotation.AnnotationActivity;
import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.utilities.Lists;
import com.evvalor.utilities.Toasts;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

import java.util.List;

/**
 * A class responsible for listening for share intents of files to copy
 * into fuse.
 */
public class AcceptSharesActivity extends Activity {

    private static final String DOWNLOADS_HOST = "downloads";
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launch();
    }

    private void launch() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Uri resourceUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (resourceUri == null) {
            return;
        }

        XLog.x(this, "Received send intent with URI '%s'", resourceUri);
        if (SCHEME_CONTENT.equals(resourceUri.getScheme())) {
            Cursor cursor = getContentResolver().query(resourceUri, null, null, null, null);
            if (DOWNLOADS_HOST.equals(resourceUri.getHost())) {
                cursor = getMediaCursorFromDownloadsCursor(cursor);
            }

            launchFromCursor(cursor);
            if (cursor != null) {
                cursor.close();
            }
        } else if (SCHEME_FILE.equals(resourceUri.getScheme())) {
            Cursor cursor = queryForFileUri(resourceUri);
            if (cursor.getCount() > 0) {
                launchFromCursor(cursor);
            } else {
                // not inserted in to the media store yet
                XLog.x(this, "Couldn't find a record for file path '%s'. Creating one.", resourceUri.toString());
                createMediaRecordForRawFile(resourceUri);
            }
            cursor.close();
        }

        finish();
    }

    /**
     * @param fileUri The URI of a file. Assumption is that it is a local file path.
     * @return A cursor that can be used to create a gallery item for the given file, or
     * null non-existent.
     */
    private Cursor queryForFileUri(Uri fileUri) {
        String[] projection = null;
        String criteria = MediaStore.Images.Media.DATA + "=?";
        String[] paramVals = {fileUri.getPath()};
        String sortOrder = null;

        return getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                criteria,
                paramVals,
                sortOrder);
    }

    /**
     * Inserts the file into the gallery via the {@link MediaScannerConnection#scanFile(Context, String[], String[], MediaScannerConnection.OnScanCompletedListener)} api,
     * triggering the {@link FileInsertedListener#onScanCompleted(String, Uri)} callback after
     * the import completes.
     *
     * @param fileUri The path to import into the gallery. Assumption is that the {@link Uri} will be
     *                of the file scheme and will represent a local file that we can access.
     */
    private void createMediaRecordForRawFile(Uri fileUri) {
        MediaScannerConnection.scanFile(this, new String[]{fileUri.getPath()}, null, new FileInsertedListener());
    }

    private class FileInsertedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri newMediaUri) {
            if (newMediaUri != null) {
                Cursor newMediaCursor = getContentResolver().query(newMediaUri, null, null, null, null);
                launchFromCursor(newMediaCursor);
                newMediaCursor.close();
            } else {
                Toasts.showLong(AcceptSharesActivity.this, getString(R.string.error_accept_file_failed), path);
            }
        }
    }

    /**
     * The downloads activity doesn't just store the URI of the media that's being sent. Instead,
     * the downloads activity's URI can be searched on the "mediaprovider_uri" column for the
     * actual value of the media.
     *
     * @param downloadsCursor The cursor of the activity that initiated the media intent.
     * @return The media cursor or null.
     */
    private Cursor getMediaCursorFromDownloadsCursor(Cursor downloadsCursor) {
        String columnName = "mediaprovider_uri";
        int columnIndex = downloadsCursor.getColumnIndex(columnName);
        if (!downloadsCursor.moveToFirst() || columnIndex < 0) {
            downloadsCursor.close();
            return null;
        }
        String uriString = downloadsCursor.getString(columnIndex);
        Uri mediaUri = Uri.parse(uriString);
        downloadsCursor.close();
        return getContentResolver().query(mediaUri, null, null, null, null);
    }

    private void launchFromCursor(Cursor mediaCursor) {
        if (mediaCursor == null || !mediaCursor.moveToFirst()) {
            XLog.e(this, "Couldn't open cursor for this piece of media");
            return;
        }

        GalleryItem item = GalleryItemFactory.itemFromCursor(mediaCursor);
        if (item == null) {
            XLog.e(this, "Couldn't create gallery item from media cursor");
            return;
        }

        List<String> analyticsParams = Lists.newArrayList("Type", item.getType().friendlyName);
        guessMediaSenderName(analyticsParams);
        Analytics.logEvent(Events.Transfer.IMPORT_MEDIA, analyticsParams);

        // go to the gallery activity
        Intent galleryIntent = new Intent(this, GalleryActivity.class);
        galleryIntent.putExtra("GALLERY_ITEM", item);
        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(galleryIntent);

        // launch the annotation activity
        Intent annotationIntent = AnnotationActivity.getLaunchIntent(getApplicationContext(), item);
        annotationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(annotationIntent, 0);

        mediaCursor.close();
    }

    /**
     * Attempts to figure out the sender's app name.
     */
    private void guessMediaSenderName(List<String> analyticsParams) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> recentTaskInfos = manager.getRecentTasks(1, 0);
        ActivityManager.RecentTaskInfo senderTaskInfo = Lists.safeFirst(recentTaskInfos);
        if (senderTaskInfo != null) {
            analyticsParams.add("Source App");
            ComponentName component = senderTaskInfo.baseIntent.getComponent();
            String appName = component.getPackageName();
            analyticsParams.add(appName);
        }
    }
}
