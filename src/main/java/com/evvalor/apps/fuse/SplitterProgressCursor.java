/*
 * Builds an in-memory cursor of videos recorded in PauseSegmentDatabase, using MediaStore column
 * names plus split_final_file so gallery code can read it like a media query. One row is added per
 * database entry, in list order.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.evvalor.apps.fuse.video.PauseSegmentDatabase;

import java.io.File;
import java.util.List;

public class SplitterProgressCursor extends MatrixCursor {

    public static final String ID = MediaStore.MediaColumns._ID;
    public static final String DATA = MediaStore.MediaColumns.DATA;
    public static final String TITLE = MediaStore.MediaColumns.TITLE;
    public static final String DATE_ADDED = MediaStore.MediaColumns.DATE_ADDED;
    public static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;
    public static final String DURATION = MediaStore.Video.VideoColumns.DURATION;
    public static final String SPLIT_FINAL_FILE = "split_final_file";

    public SplitterProgressCursor(String[] columnNames) {
        super(columnNames);
    }

    public static Cursor getVideoFiles(Context context) {
        String[] newColumnNames = {ID, DATA, TITLE, DATE_ADDED, MIME_TYPE, DURATION, SPLIT_FINAL_FILE};
        PauseSegmentDatabase db = PauseSegmentDatabase.getInstance(context);
        SplitterProgressCursor newCursor = new SplitterProgressCursor(newColumnNames);
        List<PauseSegmentDatabase.VideoFileData> currentCursor = db.getAllVideoDataInVideoTable();
        for(int i=0; i< currentCursor.size(); i++) {
            File currentFile = new File(currentCursor.get(i).CurrentFilepath);
            // The id is a string built from a prefix and the list index: index 3 gives
            // "200000000003". TITLE and SPLIT_FINAL_FILE both hold the final path. DATE_ADDED is
            // lastModified in seconds, 0 for a missing file, while MIME type is empty and duration
            // 0.
            newCursor.addRow(new Object[]{("20000000000" + Integer.toString(i)), currentCursor.get(i).CurrentFilepath, currentCursor.get(i).FinalFilepath,
                    currentFile.lastModified()/1000, "", 0, currentCursor.get(i).FinalFilepath});
        }
        return newCursor;
    }
}
