/*
 * Adds relay upload data to an image item and carries both through a Parcel, the superclass fields
 * first and the upload data after them. Code that takes a RelayUploadDataProvider gets the data
 * through getRelayUploadData.
 */
package com.evvalor.apps.fuse;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The image twin of RelayVideoGalleryItem: an image with the data for its relay upload.
 */
public class RelayImageGalleryItem extends ImageGalleryItem implements RelayUploadDataProvider {
    /**
     * Starts as fresh default data, so every constructor leaves it non-null.
     */
    public RelayUploadData relayDataProvider = new RelayUploadData();

    public RelayImageGalleryItem(long id, String imagePath, String title, long dateAdded, String mimeType) {
        super(id, imagePath, title, dateAdded, mimeType);
    }

    public RelayImageGalleryItem(ImageGalleryItem item) {
        // The copied item has no relay data, so this item keeps the fresh default.
        super(item);
    }

    /**
     * The order must mirror writeToParcel: superclass fields, then upload data.
     */
    protected RelayImageGalleryItem(Parcel in) {
        super(in);
        // Read after super(in) has taken its fields, matching the write order.
        relayDataProvider = new RelayUploadData(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields; the Parcel constructor reads in this same order.
        relayDataProvider.writeToParcel(dest, flags);
    }

    @Override
    public RelayUploadData getRelayUploadData() {
        return relayDataProvider;
    }

    /**
     * Android unparcels this class through this static CREATOR, so the Parcel constructor is
     * reached only by way of it.
     */
    public static final Parcelable.Creator<RelayImageGalleryItem> CREATOR = new Parcelable.Creator<RelayImageGalleryItem>() {
        @Override
        public RelayImageGalleryItem[] newArray(int size) {
            return new RelayImageGalleryItem[size];
        }

        @Override
        public RelayImageGalleryItem createFromParcel(Parcel in) {
            return new RelayImageGalleryItem(in);
        }
    };
}
