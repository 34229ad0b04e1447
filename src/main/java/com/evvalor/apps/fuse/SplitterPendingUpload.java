/*
 * Keeps uploads on hold until their split output file shows up in the MediaStore video table, then
 * starts them. addPendingUpload pulls an Upload from an intent extra into a static list that all
 * callers share. checkifPendingUpload looks up video rows for a given path. For the first pending
 * upload whose split final file matches that path, it hands the row to UploadHelper.startUpload
 * and drops the entry. At most one pending upload is started per call.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.evvalor.apps.fuse.upload.Upload;

import java.util.ArrayList;

public class SplitterPendingUpload {
    /**
     * Entries leave this list only when checkifPendingUpload finds and starts them.
     */
    public static final ArrayList<Upload> pendingUploadList = new ArrayList<Upload>();

    public static void addPendingUpload(Intent intentWithPendingUpload) {
        Log.e("Application Level", "addPendingUpload called");
        // An intent without the UPLOAD_OBJECT extra gives null, and nothing is queued.
        Upload upload = intentWithPendingUpload.getParcelableExtra("UPLOAD_OBJECT");
        if (upload != null) pendingUploadList.add(upload);
    }

    public static void checkifPendingUpload(Context context, String FileName) {
        //query the FileName and grab the filename with the particular FileName
        if(pendingUploadList.size()!=0){
        // Newest matching rows come back first.
        String orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC";
        // The path is the LIKE pattern with no wildcards added, so % or _ in it act as wildcards;
        // the exact case-insensitive check below narrows the match.
        String selection = MediaStore.Images.Media.DATA + " LIKE (?)";
        String[] selection_args = new String[]{FileName};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), selection, selection_args, orderBy);
            // A null or empty cursor skips to closing. The list-size check above also skips the
            // query entirely when nothing is pending.
            if (cursor != null && cursor.moveToFirst()) {
                while (true) {
                    GalleryItem galleryItem = GalleryItemFactory.itemFromCursor(cursor);
                    // Only a row whose location equals the requested path, ignoring case, is
                    // matched against pending uploads.
                    if (galleryItem.fileLocation.equalsIgnoreCase(FileName)) {
                        final int size = pendingUploadList.size();
                        for (int i = 0; i < size; i++) {
                            Upload item = pendingUploadList.get(i);
                            String splitFinalFileLocation = null;
                            // Only splitting-progress and relay items have a split final file; any
                            // other media type is skipped.
                            if (item.media instanceof SplittingProgressGalleryItem) {
                                splitFinalFileLocation = ((SplittingProgressGalleryItem) item.media).splitFinalFile;
                            }else if (item.media instanceof RelayVideoGalleryItem) {
                                splitFinalFileLocation = ((RelayVideoGalleryItem) item.media).splitFinalFile;
                            }else continue;
                            if (splitFinalFileLocation.equalsIgnoreCase(FileName)) {
                                // When the file matches,  Upload the video
                                ArrayList<GalleryItem> array = new ArrayList<GalleryItem>();
                                // A relay pending item and a plain video row are merged into one
                                // RelayVideoGalleryItem built from both, so the relay data travels
                                // with the new file.
                                if((item.media instanceof RelayVideoGalleryItem) && (galleryItem instanceof VideoGalleryItem)){
                                    galleryItem = new RelayVideoGalleryItem((RelayVideoGalleryItem)item.media, (VideoGalleryItem) galleryItem);
                                    array.add(galleryItem);
                                }else array.add(galleryItem);
                                // The upload goes to the host saved with the pending item.
                                UploadHelper.startUpload(context, item.host,
                                        array);
                                // Removing by index is safe here only because the method returns
                                // at once, so the loop never runs on shifted indices.
                                pendingUploadList.remove(i);
                                if (cursor != null) cursor.close();
                                return;
                            }
                        }
                    }
                    // The loop stops after the last row.
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }

            }
            if (cursor != null) cursor.close();
        }
    }
}
