/*
 * Reacts to MediaStore video changes by reading the five newest video rows. A row whose path
 * equals a watched splitting item's final file goes to the listener, and that item stops being
 * watched. Any other row added after the observation start time also goes to the listener. The
 * constructor sets the start time through init; registering with a content resolver is left to the
 * caller.
 */
package com.evvalor.apps.fuse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Calendar;

public class VideoContentObserver extends ContentObserver {
    private Context mContext;
    private VideoContentObserverListener mObserverListener;
    private ArrayList<SplittingProgressGalleryItem> mSplittingItems;
    /**
     * A value of -1 makes onChange do nothing, but the constructor always replaces it.
     */
    private long mStartListeningTimeInSeconds = -1;

    public VideoContentObserver(Handler handler, Context context, final VideoContentObserverListener listenerToReceiveAddition) {        super(handler);
        mContext = context;
        mObserverListener = listenerToReceiveAddition;
        init(context, new ArrayList<SplittingProgressGalleryItem>());
    }

    public interface VideoContentObserverListener{
        public void galleryItemToHandle(GalleryItem galleryItem);
    }

    private void init(Context context, ArrayList<SplittingProgressGalleryItem> splittingItems){
        mContext = context;
        mSplittingItems = splittingItems;
        startObserving();
    }

    public void startObserving(){
        // Stored in seconds to compare with DATE_ADDED, which MediaStore keeps in seconds. Calling
        // it again moves the cutoff forward.
        mStartListeningTimeInSeconds = Calendar.getInstance().getTimeInMillis()/1000;
    }

    /**
     * Will return true if the item wasn't already being watched for.
     * @param item to be added that the content observer will watch
     * @return false if the item is already being watched for; otherwise true
     */
    public boolean addSplittingProgressItemToWatchFor(SplittingProgressGalleryItem item){
        boolean success = false;
        // Duplicates are judged by the item's equals, so an equal item already watched is not
        // added twice.
        if(!mSplittingItems.contains(item)){
            mSplittingItems.add(item);
            success = true;
        }
        return success;
    }

    @Override
    public void onChange(boolean selfChange) {
        if(mStartListeningTimeInSeconds >= 0){
            String orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC LIMIT " + 5;
            Cursor videoCursor;
            // Both branches ask for the five newest rows by DATE_ADDED. API 30 and above pass sort
            // and limit in a query Bundle; older versions append LIMIT to the sort clause.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                Bundle queryArgs = new Bundle();
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Video.Media.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 5);
                videoCursor = mContext.getContentResolver().query(MediaStore
                        .Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), queryArgs, null);
            } else {
                videoCursor = mContext.getContentResolver().query(MediaStore
                        .Video.Media.EXTERNAL_CONTENT_URI, VideoGalleryItem.getCursorProjection(), null, null, orderBy);
            }

            if(videoCursor != null && videoCursor.moveToFirst()){
                do {
                    GalleryItem galleryItem = GalleryItemFactory.itemFromCursor(videoCursor);
                    boolean handledRecentUpdate = false;
                    // The first matching watched item is removed and the loop breaks, so one row
                    // notifies at most once through this path.
                    for(int i = 0; i < mSplittingItems.size(); i++){
                        if(galleryItem.fileLocation != null && galleryItem.fileLocation.equals(mSplittingItems.get(i).splitFinalFile)){
                            mObserverListener.galleryItemToHandle(galleryItem);
                            mSplittingItems.remove(i);
                            handledRecentUpdate = true;
                            break;
                        }
                    }
                    // The flag stops a matched row from being delivered a second time by the time
                    // check. Delivered rows are not recorded, so a recent row still among the
                    // newest five is passed again on later changes.
                    if(!handledRecentUpdate    //makes sure we didnt already handle this
                            && mStartListeningTimeInSeconds < galleryItem.dateAdded){
                        mObserverListener.galleryItemToHandle(galleryItem);
                    }
                } while(videoCursor.moveToNext());
            }
            // The cursor is closed whether or not it had rows.
            if(videoCursor != null) videoCursor.close();
        }
    }
}
