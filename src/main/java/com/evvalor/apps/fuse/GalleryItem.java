/*
 * Models one media-store entry as a Parcelable base class holding id, file path, title, date added
 * and MIME type. Subclasses fill these from a cursor row read with BASE_PROJECTION, from a parcel,
 * or by copying another item. They supply their own content URI, dimensions, thumbnail loading and
 * Type. Static tables list the MIME types the gallery accepts and map each one to its allowed file
 * extensions.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;

import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.Files;

import java.util.HashMap;
import java.util.Locale;

public abstract class GalleryItem implements Parcelable {
    /**
     * Media kind of an item, with friendlyName as a readable label for it.
     */
    public static enum Type {
        IMAGE("Image"),
        VIDEO("Video");

        public final String friendlyName;
        private Type(String friendlyName) {
            this.friendlyName = friendlyName;
        }
    }

    public static final String MIMETYPE_JPEG = "image/jpeg";
    public static final String MIMETYPE_JPG = "image/jpg";
    public static final String MIMETYPE_PNG = "image/png";
    public static final String MIMETYPE_MP4 = "video/mp4";

    public static final String[] SUPPORTED_IMAGE_TYPES = new String[] {
            MIMETYPE_JPEG,
            MIMETYPE_JPG,
            MIMETYPE_PNG
    };

    public static final String[] SUPPORTED_VIDEO_TYPES = new String[] {
            MIMETYPE_MP4
    };

    public static final String EXTRA_GALLERY_ITEM = "GALLERY_ITEM";
    public static final String EXTRA_GALLERY_ITEMS = "GALLERY_ITEMS";

    /**
     * Allowed extensions per supported MIME type, and the first entry of each array is the one
     * getSupportedExtensionForType hands out. The serialVersionUID is there because this anonymous
     * HashMap subclass is Serializable.
     */
    private static final HashMap<String, String[]> SUPPORTED_EXTENSIONS = new HashMap<String, String[]>() {
        private static final long serialVersionUID = 6317116759224291257L;

        {
            put(MIMETYPE_JPEG, new String[] {
                ".jpg", ".jpeg"
            });
            put(MIMETYPE_JPG, new String[] {
                ".jpg", ".jpeg"
            });
            put(MIMETYPE_PNG, new String[] {
                ".png"
            });
            put(MIMETYPE_MP4, new String[] {
                ".mp4"
            });
        }
    };

    /**
     * Unknown MIME types are rejected outright. Otherwise the path's extension is lowercased with
     * the default locale and looked up in that type's list, so letter case in the file name does
     * not change the result.
     */
    public static boolean hasSupportedFileExtension(String filePath, String mimeType) {
        if (SUPPORTED_EXTENSIONS.containsKey(mimeType)) {
            String extension = Files.getFileNameExtension(filePath);
            return ArrayHelpers.arrayContains(SUPPORTED_EXTENSIONS.get(mimeType),
                    extension.toLowerCase(Locale.getDefault()));
        } else {
            return false;
        }
    }

    /**
     * For example "image/jpeg" gives ".jpg", and a type not in the table gives an empty string
     * rather than null.
     */
    public static String getSupportedExtensionForType(String mimeType) {
        if (SUPPORTED_EXTENSIONS.containsKey(mimeType)) {
            return SUPPORTED_EXTENSIONS.get(mimeType)[0];
        } else {
            return "";
        }
    }

    /**
     * Columns that every cursor passed to the cursor constructor must contain, since that
     * constructor reads each one by name.
     */
    protected static final String[] BASE_PROJECTION = new String[] {
            BaseColumns._ID,
            MediaColumns.DATA,
            MediaColumns.TITLE,
            MediaColumns.DATE_ADDED,
            MediaColumns.MIME_TYPE
    };

    public final long id;
    public final String fileLocation;
    /**
     * Unlike the other fields, title is not final and can be changed after construction.
     */
    public String title;
    public final long dateAdded;
    public final String mimeType;

    public GalleryItem(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        fileLocation = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
        title = cursor.getString(cursor.getColumnIndex(MediaColumns.TITLE));
        dateAdded = cursor.getLong(cursor.getColumnIndex(MediaColumns.DATE_ADDED));
        mimeType = cursor.getString(cursor.getColumnIndex(MediaColumns.MIME_TYPE));
    }

    protected GalleryItem(long id, String fileLocation, String title, long dateAdded,
            String mimeType) {
        this.id = id;
        this.fileLocation = fileLocation;
        this.title = title;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (long, string, string, long,
     * string). Changing one side without the other corrupts every parcelled item.
     */
    protected GalleryItem(Parcel parcel) {
        id = parcel.readLong();
        fileLocation = parcel.readString();
        title = parcel.readString();
        dateAdded = parcel.readLong();
        mimeType = parcel.readString();
    }

    protected GalleryItem(GalleryItem other) {
        id = other.id;
        fileLocation = other.fileLocation;
        title = other.title;
        dateAdded = other.dateAdded;
        mimeType = other.mimeType;
    }

    public abstract Uri getContentUri();

    public abstract Rect getDimensions();

    public abstract Bitmap loadThumbnail(Context context);

    public abstract Type getType();

    /**
     * date_added is stored in seconds, so it is scaled to milliseconds; for example 1500 becomes
     * 1500000.
     */
    public long getTimeMs() {
        return dateAdded * 1000;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fileLocation);
        dest.writeString(title);
        dest.writeLong(dateAdded);
        dest.writeString(mimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
