/*
 * Holds one upload or share record and moves it between a database cursor, a Parcel and code that
 * builds one by hand. The by-hand constructor leaves id, upload and shareDate at their defaults.
 * The cursor constructor reads named columns, converts the stored share date and rebuilds the
 * Upload from its serialized text. Parcel reads must mirror writeToParcel field by field, and a
 * failed Upload decode is reported and leaves upload null instead of dropping the record.
 */
package com.evvalor.apps.fuse.knowmia;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.sql.SQL;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * The KnowmiaShare class is an object that represents every Upload or Shared
 * video. It is used in conjunction with the KnowmiaDatabase class.
 */

public class KnowmiaShare implements Parcelable
{

    /**
     * Row id; zero until assigned, as KnowmiaShareActivity does with the value returned by
     * trackNewShare.
     */
    public long id;
    public String fileLocation;
    public Upload upload;
    public String baseURL;
    public String title;
    public String description;
    /**
     * Milliseconds, already shifted by the local offset in the cursor constructor; the Parcel
     * carries it unchanged.
     */
    public long shareDate;
    public String shareURL;

    /**
     * Used for a share not yet stored: id and shareDate stay 0 and upload stays null until set
     * elsewhere.
     */
    public KnowmiaShare(final String fileLocation, final String title, final String description, final String baseURL, final String shareURL)
    {
        super();
        this.fileLocation = fileLocation;
        this.title = title;
        this.description = description;
        this.baseURL = baseURL;
        this.shareURL = shareURL;
    }

    public KnowmiaShare(final Cursor c)
    {
        super();
        // The id column goes through the lookup helper, while the other columns use getColumnIndex
        // directly.
        this.id = c.getLong(SQL.getFirstColumnIndexOrThrow(c, BaseColumns._ID));
        this.title = c.getString(c.getColumnIndex("title"));
        this.description = c.getString(c.getColumnIndex("description"));
        this.fileLocation = c.getString(c.getColumnIndex("fileLocation"));
        this.baseURL = c.getString(c.getColumnIndex("baseurl"));
        this.shareURL = c.getString(c.getColumnIndex("shareurl"));
        // Timestamp.valueOf parses the stored text in JDBC escape form (yyyy-mm-dd hh:mm:ss) and
        // throws IllegalArgumentException on anything else; its epoch milliseconds are then
        // shifted by the local offset.
        this.shareDate = convertGMTTimestampToLocal(
                Timestamp.valueOf(c.getString(c.getColumnIndex("sharedate"))).getTime());
        try
        {
            // Errors are caught here so a bad upload column still yields a share with its other
            // fields filled.
            this.upload = Upload.deserialize(c.getString(c.getColumnIndex("upload")));
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e(this, e, "Failed to deserialize upload");
        }
    }

    /**
     * Reads in the exact order writeToParcel writes: id, file location, title, description, base
     * URL, share URL, date, then the serialized upload; reordering either side shifts every later
     * field.
     */
    protected KnowmiaShare(final Parcel in)
    {
        this.id = in.readLong();
        this.fileLocation = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.baseURL = in.readString();
        this.shareURL = in.readString();
        this.shareDate = in.readLong();
        try
        {
            this.upload = Upload.deserialize(in.readString());
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            XLog.e(this, e, "Failed to deserialize upload");
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeLong(this.id);
        dest.writeString(this.fileLocation);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.baseURL);
        dest.writeString(this.shareURL);
        dest.writeLong(this.shareDate);
        // A null upload is written as an empty string so the field count stays fixed; on read, if
        // decoding that string throws, the catch leaves upload null.
        dest.writeString((this.upload != null) ? this.upload.serialize() : "");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android's Parcelable machinery uses this to rebuild instances, delegating to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<KnowmiaShare> CREATOR = new Parcelable.Creator<KnowmiaShare>()
                                                                 {
                                                                     @Override
                                                                     public KnowmiaShare createFromParcel(final Parcel in)
                                                                     {
                                                                         return new KnowmiaShare(in);
                                                                     }

                                                                     @Override
                                                                     public KnowmiaShare[] newArray(final int size)
                                                                     {
                                                                         return new KnowmiaShare[size];
                                                                     }
                                                                 };

    /**
     * Adds the default zone's offset taken at the stored instant. For
     * example, with a +2 h offset, 1,000,000 becomes 1,000,000 + 7,200,000 = 8,200,000 ms.
     */
    private long convertGMTTimestampToLocal(final long unixTime)
    {
        Date date = new Date(unixTime);
        TimeZone tz = TimeZone.getDefault();
        date = new Date(date.getTime() + tz.getOffset(unixTime));
        return date.getTime();
    }
}
