package com.evvalor.apps.fuse.knowmia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every cloud share (title, description, file, base and share URL, serialized upload) in
 * knowmia.db, newest first. FuseApplication creates the one instance in onCreate. Each method opens
 * and closes its own connection, and synchronized methods serialize the access.
 */
public class KnowmiaDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "knowmia.db";
    private static final int DATABASE_VERSION = 1;

    public static KnowmiaDatabase database;

    public static final String TABLE_SHARES = "shares";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_FILE_LOCATION = "fileLocation";
    public static final String COL_BASE_URL = "baseurl";
    public static final String COL_SHARE_URL = "shareurl";
    /**
     * GMT, in the "yyyy-mm-dd hh:mm:ss" form that KnowmiaShare reads.
     */
    public static final String COL_SHARE_DATE = "sharedate";
    public static final String COL_UPLOAD = "upload";

    public KnowmiaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TABLE_SHARES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TITLE + " TEXT, "
                + COL_DESCRIPTION + " TEXT, "
                + COL_FILE_LOCATION + " TEXT, "
                + COL_BASE_URL + " TEXT, "
                + COL_SHARE_URL + " TEXT, "
                + COL_SHARE_DATE + " TEXT DEFAULT CURRENT_TIMESTAMP, "
                + COL_UPLOAD + " TEXT "
                + ")");
    }

    /**
     * The schema is at version 1, so there is nothing to migrate.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a new share, dated now.
     * @return DatabaseId of the inserted share, -1 on failure
     */
    public synchronized long trackNewShare(KnowmiaShare share) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id = db.insert(TABLE_SHARES, null, toValues(share));
        db.close();
        return id;
    }

    /**
     * Writes every field of the share back to its row; the share date stays.
     */
    public synchronized void updateShare(KnowmiaShare share) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.update(TABLE_SHARES, toValues(share), "_id = ?", new String[] { Long.toString(share.id) });
        db.close();
    }

    /**
     * @return the share with this id, or null when there is none
     */
    public synchronized KnowmiaShare getShareById(int id) {
        List<KnowmiaShare> shares = query("_id = ?", new String[] { Integer.toString(id) });
        return shares.isEmpty() ? null : shares.get(0);
    }

    public synchronized List<KnowmiaShare> getShares() {
        return query(null, null);
    }

    private List<KnowmiaShare> query(String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result = db.query(TABLE_SHARES, null, selection, selectionArgs, null, null, "_id DESC");
        List<KnowmiaShare> shares = new ArrayList<KnowmiaShare>();
        while (result.moveToNext()) {
            shares.add(new KnowmiaShare(result));
        }
        result.close();
        db.close();
        return shares;
    }

    private static ContentValues toValues(KnowmiaShare share) {
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, share.title);
        values.put(COL_DESCRIPTION, share.description);
        values.put(COL_FILE_LOCATION, share.fileLocation);
        values.put(COL_BASE_URL, share.baseURL);
        values.put(COL_SHARE_URL, share.shareURL);
        values.put(COL_UPLOAD, (share.upload != null) ? share.upload.serialize() : null);
        return values;
    }
}
