/*
 * Video gallery item that carries a RelayUploadData record plus splitter state, and exposes the
 * record through RelayUploadDataProvider. Constructors either wrap plain or split items with fresh
 * upload data or copy an existing relay item. Parceling appends the upload record, the splitter
 * flag and the final split file after the base item's fields.
 */
package com.evvalor.apps.fuse;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used for items from local video managers that don't need to be part of the media library
 * at this point in time.
 */
public class RelayVideoGalleryItem extends VideoGalleryItem implements RelayUploadDataProvider {
    public RelayUploadData relayDataProvider = new RelayUploadData();
    public boolean fromSplitter = false;
    public String splitFinalFile;

    public RelayVideoGalleryItem(long id, String uri, String title, long createTime, String mimeType, long duration) {
        super(id, uri, title, createTime, mimeType, duration);
    }

    public RelayVideoGalleryItem(Cursor cursor) {
        super(cursor);
    }

    protected RelayVideoGalleryItem(Parcel in) {
        super(in);
        // Reads in the exact order writeToParcel writes: base fields, the nested upload record, a
        // byte for the flag, then the file path.
        relayDataProvider = new RelayUploadData(in);
        fromSplitter = in.readByte() != 0;
        splitFinalFile = in.readString();
    }

    protected RelayVideoGalleryItem(RelayVideoGalleryItem item) {
        super(item);
        relayDataProvider = new RelayUploadData(item.relayDataProvider);
        fromSplitter = item.fromSplitter;
        splitFinalFile = item.splitFinalFile;
    }

    /**
     * Media fields come from newData, while title, upload data and split file come from item;
     * fromSplitter is not copied and stays false.
     */
    public RelayVideoGalleryItem(RelayVideoGalleryItem item, VideoGalleryItem newData) {
        super(newData);
        title = item.title;
        relayDataProvider = new RelayUploadData(item.relayDataProvider);
        splitFinalFile = item.splitFinalFile;
    }

    /**
     * Split items get a fresh default upload record and are flagged as splitter output.
     */
    public RelayVideoGalleryItem(SplittingProgressGalleryItem split) {
        super(split);
        splitFinalFile = split.splitFinalFile;
        fromSplitter = true;
    }

    public RelayVideoGalleryItem(VideoGalleryItem v) {
        super(v);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        relayDataProvider.writeToParcel(dest, flags);
        dest.writeByte((byte) (fromSplitter ? 1 : 0));
        dest.writeString(splitFinalFile);
    }

    @Override
    public RelayUploadData getRelayUploadData() {
        return relayDataProvider;
    }

    public static final Parcelable.Creator<RelayVideoGalleryItem> CREATOR = new Parcelable.Creator<RelayVideoGalleryItem>() {
        @Override
        public RelayVideoGalleryItem[] newArray(int size) {
            return new RelayVideoGalleryItem[size];
        }

        @Override
        public RelayVideoGalleryItem createFromParcel(Parcel in) {
            return new RelayVideoGalleryItem(in);
        }
    };

}
