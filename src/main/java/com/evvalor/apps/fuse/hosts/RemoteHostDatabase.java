/*
 * Stores known remote hosts, their network locations and the applications each one supports. It
 * also keeps relay upload bookkeeping: queued uploads, pending cancellations and completed shares,
 * all in one SQLite file reached through a single shared helper. Data-access methods are
 * synchronized on that helper, and most of them open the database and close it again before
 * returning, so callers never keep a connection. Host data goes in through addNewInfo and
 * addNewLocation and comes back from getAllMatchingHosts as Host objects, with locations and
 * application lists joined in memory. Several readers map cursor columns by position, so the
 * column order in the CREATE statements must stay in step with those readers.
 */
package com.evvalor.apps.fuse.hosts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.RelayImageGalleryItem;
import com.evvalor.apps.fuse.RelayUploadData;
import com.evvalor.apps.fuse.RelayUploadDataProvider;
import com.evvalor.apps.fuse.RelayVideoGalleryItem;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.relay.relayCancelElement;
import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Because there is one helper and its data methods are synchronized, a method's closing of the
 * database cannot interleave with another synchronized method's use of it. Java monitors are
 * reentrant, so the methods here that call each other do not deadlock.
 */
public class RemoteHostDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME    = "remote_hosts.db";
    /**
     * Raising this runs onUpgrade on existing installs. onUpgrade only creates the relay tables
     * that are missing, so other tables keep their existing shape.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Rows are keyed by a TEXT _id that holds the host's ServiceId, as written by addNewInfo and
     * matched by removeHost and updateExistingInfoIfPossible.
     */
    public static final String TABLE_HOSTS = "hosts";
    public final static String COL_HOSTNAME            = "host_name";
    public final static String COL_FRIENDLY_NAME       = "friendly_name";
    public final static String COL_MACHINE_TYPE        = "machine_type";
    public final static String COL_PLATFORM            = "platform";
    public final static String COL_MAX_IMAGE_DIMS      = "max_image_dimensions";

    /**
     * Used, after "H._id", as part of the projection in getAllMatchingHosts, so this order fixes
     * the column positions in that joined cursor.
     */
    public static String[] HOSTS_COLUMNS =
        {
            COL_HOSTNAME, COL_FRIENDLY_NAME, COL_MACHINE_TYPE, COL_PLATFORM, COL_MAX_IMAGE_DIMS
        };

    /**
     * Each row is one address (ip and port) at which a host was reached; host_id points back at
     * hosts._id.
     */
    public static final String   TABLE_LOCATIONS               = "locations";
    public final static String COL_HOST_ID                 = "host_id";
    public final static String COL_LAST_CONNECTED          = "last_connected_time";
    public final static String COL_IP                      = "ip";
    public final static String COL_PORT                    = "port";
    public final static String COL_QR_CODE_ID              = "qr_code_id";

    public static String[] LOCATIONS_COLUMNS =
        {
            COL_HOST_ID, COL_LAST_CONNECTED, COL_IP, COL_PORT, COL_QR_CODE_ID
        };

    /**
     * Pairs a host id with one application identifier; getHostsForAppID and getAllMatchingHosts
     * use it to filter hosts by application.
     */
    public static final String    TABLE_SUPPORTED_APPS          = "supported_applications";
    public final static String COL_APPLICATION                = "application";

    /**
     * Order matters: insertOrReplaceApp lists these columns in order, so its two placeholders take
     * the host id first and the application second.
     */
    public static String[] APPLICATIONS_COLUMNS = 
    {
        COL_HOST_ID, COL_APPLICATION
    };

    /**
     * Queued relay uploads. Each row's _id becomes the uploadId handed back in restored gallery
     * items and is the key for the update and remove methods.
     */
    public static final String              TABLE_RELAY_UPLOADS          = "relay_uploads";
    public final static String            COL_DESCRIPTION              = "description";
    public final static String            COL_PROFILE_ID               = "profile_id";
    public final static String            COL_DATE_ADDED               = "date_added";
    public final static String            COL_MIME_TYPE                = "mime_type";
    public final static String            COL_DURATION                 = "duration";
    public final static String            COL_PRESENTATION_ID          = "presentation_id";
    public final static String            COL_FILE_ID                  = "relay_file_id";
    public final static String            COL_AUTH_CODE                = "auth_code";
    public final static String            COL_SERVER_URL               = "server_url";
    public final static String            COL_USER_EMAIL               = "user_email";
    public final static String            COL_GALLERY_ITEM_ID          = "gallery_item_id";
    public final static String            COL_FILE_LOCATION            = "file_location";
    public final static String            COL_TITLE                    = "title";
    public final static String            COL_DISPLAY_NAME             = "display_name";

    /**
     * Same order as the relay_uploads CREATE statement after _id, which is the order
     * getGalleryItemsForPausedRelayUploads reads by index.
     */
    public static String[]          RELAY_UPLOADS_COLUMNS                =
    {
        COL_GALLERY_ITEM_ID, COL_FILE_LOCATION,
        COL_TITLE, COL_DESCRIPTION,
        COL_PROFILE_ID, COL_DATE_ADDED,
        COL_MIME_TYPE, COL_DURATION,
        COL_PRESENTATION_ID,
        COL_FILE_ID, COL_AUTH_CODE,
        COL_SERVER_URL, COL_USER_EMAIL,
        COL_DISPLAY_NAME
    };

    /**
     * Cancellation requests kept until removed, with first and last attempt times in milliseconds
     * and a retry count that incrementCancelRelayCount raises.
     */
    public static final String TABLE_CANCEL_RELAY_UPLOAD = "cancel_relay_uploads";
    public final static String COL_TIME_INITIAL = "time_initial";
    public final static String COL_TIME_LAST = "time_last";
    public final static String COL_RETRIES = "retries";

    public static String[] CANCEL_RELAY_UPLOADS_COLUMNS =
    {
        COL_PRESENTATION_ID, COL_SERVER_URL, COL_AUTH_CODE, COL_TIME_INITIAL, COL_TIME_LAST, COL_RETRIES,
    };

    /**
     * Completed relay shares shown as history; rows are matched by upload_id, not by _id.
     */
    public static final String TABLE_RELAY_HISTORY = "relay_history";
    public final static String COL_UPLOAD_ID = "upload_id";
    public final static String COL_SHARE_URL = "share_url";
    public final static String COL_SERVER_PRESENTATION_ID = "presentation_id";
    public final static String COL_SERVER_FILESIZE = "server_filesize";
    public final static String COL_MEDIA_FILE_LOCATION = "media_file_location";
    public final static String COL_IS_TECHSMITH_CLOUD = "is_techsmith_cloud";
    public final static String COL_THUMBNAIL_BLOB = "thumbnail_blob";

    /**
     * Same order as the relay_history CREATE statement after _id; getRelayHistory reads the cursor
     * by index 1 to 13 in this order.
     */
    public static String[] RELAY_HISTORY_COLUMNS =
    {
        COL_UPLOAD_ID, COL_SHARE_URL,
        COL_TITLE, COL_DESCRIPTION,
        COL_SERVER_FILESIZE, COL_DATE_ADDED,
        COL_GALLERY_ITEM_ID, COL_MEDIA_FILE_LOCATION,
        COL_MIME_TYPE, COL_DURATION,
        COL_USER_EMAIL, COL_SERVER_URL,
        COL_IS_TECHSMITH_CLOUD, COL_THUMBNAIL_BLOB
    };
    
    
    /**
     * With the UNIQUE(host_id, application) ON CONFLICT REPLACE constraint, running this for a
     * pair that already exists swaps the row rather than adding a duplicate.
     */
    private final String insertOrReplaceApp = 
    "INSERT OR REPLACE INTO " + TABLE_SUPPORTED_APPS + " ( " + Strings.joinNonEmpty(",", APPLICATIONS_COLUMNS) + " ) VALUES ( ?, ? )";
    
    
    private static RemoteHostDatabase sInstance;

    /**
     * Lazily builds the one helper. The static synchronized lock stops two threads that race on
     * the first call from each making their own instance.
     */
    public static synchronized RemoteHostDatabase getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new RemoteHostDatabase(context);
        }
        return sInstance;
    }

    private RemoteHostDatabase(Context context)
    {
        // A null CursorFactory makes SQLite use its default cursor class.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created. It makes the host tables here and
     * delegates the relay tables to the same routine onUpgrade uses, so fresh and upgraded
     * installs get identical relay schemas.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        String createHostInfoQuery =
                "CREATE TABLE IF NOT EXISTS " + TABLE_HOSTS + " (" +
                "_id TEXT PRIMARY KEY, " +
                COL_HOSTNAME        + " TEXT, " +
                COL_FRIENDLY_NAME   + " TEXT, " +
                COL_MACHINE_TYPE    + " TEXT, " +
                COL_PLATFORM        + " TEXT," +
                COL_MAX_IMAGE_DIMS  + " INT );";

        sqLiteDatabase.execSQL(createHostInfoQuery);

        // UNIQUE(host_id, ip, port) ON CONFLICT REPLACE means re-adding a known address deletes
        // the old row and inserts a fresh one. The fresh row gets last_connected_time from its
        // default, local "now", and that is how a reconnect refreshes the timestamp used for
        // ordering. ON DELETE CASCADE removes a host's locations with it, but only while foreign
        // keys are enabled in onOpen.
        String createHostsQuery =
                "CREATE TABLE IF NOT EXISTS "  + TABLE_LOCATIONS + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_HOST_ID + " REFERENCES " + TABLE_HOSTS + " (_id) ON DELETE CASCADE, " +
                COL_IP + " TEXT, " +
                COL_PORT + " TEXT, " +
                COL_LAST_CONNECTED + " TIMESTAMP DEFAULT " +  " ( datetime('now','localtime') " + " )," +
                COL_QR_CODE_ID + " TEXT, " +
                "FOREIGN KEY(" + COL_HOST_ID + ") REFERENCES " + TABLE_HOSTS + " (_id), " +
                "CONSTRAINT DuplicateLocations UNIQUE ( " + COL_HOST_ID + ", " + COL_IP +", " + COL_PORT + " ) ON CONFLICT REPLACE );";
        
        sqLiteDatabase.execSQL(createHostsQuery);

        // Same cascade and replace-on-duplicate rules as locations, keyed on the host and
        // application pair.
        String createSupportedApplicationQuery =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SUPPORTED_APPS  + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
            COL_HOST_ID + " REFERENCES " + TABLE_HOSTS + " (_id) ON DELETE CASCADE, " +
            COL_APPLICATION + " TEXT," +
            "FOREIGN KEY(" + COL_HOST_ID + ") REFERENCES " + TABLE_HOSTS + " (_id), " +         
            "CONSTRAINT DuplicateAppIdPair UNIQUE ( " + COL_HOST_ID + ", " + COL_APPLICATION + " ) ON CONFLICT REPLACE );";

        sqLiteDatabase.execSQL(createSupportedApplicationQuery);

        createRelayUploadsTable( sqLiteDatabase );
    }

    /**
     * SQLite leaves foreign keys off per connection, so this runs on every open. Without it, the
     * ON DELETE CASCADE clauses would not fire when removeHost deletes a host, and orphaned
     * locations and applications would remain.
     */
    @Override
    public void onOpen( SQLiteDatabase db )
    {
        super.onOpen( db );
        if ( !db.isReadOnly() )
        {
            // Enable foreign key constraints
            db.execSQL( "PRAGMA foreign_keys=ON;" );
        }
    }

    /**
     * Ignores the version numbers. It only adds the relay tables that do not exist yet, so
     * existing tables and their data are kept as they are.
     */
    @Override
    public synchronized void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion )
    {
        createRelayUploadsTable( sqLiteDatabase );
    }

    /**
     * Each statement uses IF NOT EXISTS, so it is harmless to call on a database that already has
     * some or all of these tables.
     */
    private static void createRelayUploadsTable( SQLiteDatabase sqLiteDatabase )
    {
        String createRelayUploadsQuery =
            "CREATE TABLE IF NOT EXISTS " + TABLE_RELAY_UPLOADS  + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_GALLERY_ITEM_ID + " INTEGER, " +
            COL_FILE_LOCATION + " TEXT, " +
            COL_TITLE + " TEXT, " +
            COL_DESCRIPTION + " TEXT, " +
            COL_PROFILE_ID + " INTEGER, " +
            COL_DATE_ADDED + " INTEGER, " +
            COL_MIME_TYPE + " TEXT, " +
            COL_DURATION + " INTEGER, " +
            COL_PRESENTATION_ID + " INT, " +
            COL_FILE_ID + " INT, " +
            COL_AUTH_CODE + " TEXT, " +
            COL_SERVER_URL + " TEXT, " +
            COL_USER_EMAIL + " TEXT, " +
            COL_DISPLAY_NAME + " TEXT " +
            ");";
        sqLiteDatabase.execSQL( createRelayUploadsQuery );

        String createCancelRelayUploadsQuery =
            "CREATE TABLE IF NOT EXISTS " + TABLE_CANCEL_RELAY_UPLOAD  + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_PRESENTATION_ID + " INTEGER, " +
            COL_SERVER_URL + " TEXT, " +
            COL_AUTH_CODE + " TEXT, " +
            COL_TIME_INITIAL + " INTEGER, " +
            COL_TIME_LAST + " INTEGER, " +
            COL_RETRIES + " INTEGER " +
            ");";
        sqLiteDatabase.execSQL( createCancelRelayUploadsQuery );

        String createRelayHistory = "CREATE TABLE IF NOT EXISTS " + TABLE_RELAY_HISTORY + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_UPLOAD_ID + " INTEGER, " +
            COL_SHARE_URL + " TEXT, " +
            COL_TITLE + " TEXT, " +
            COL_DESCRIPTION + " TEXT, " +
            COL_SERVER_FILESIZE + " INTEGER, " +
            COL_DATE_ADDED + " INTEGER, " +
            COL_GALLERY_ITEM_ID + " INTEGER, " +
            COL_MEDIA_FILE_LOCATION + " TEXT, " +
            COL_MIME_TYPE + " TEXT, " +
            COL_DURATION + " INTEGER, " +
            COL_USER_EMAIL + " TEXT, " +
            COL_SERVER_URL + " TEXT, " +
            COL_IS_TECHSMITH_CLOUD + " INTEGER, " +
            COL_THUMBNAIL_BLOB + " BLOB " +
            ");";
        sqLiteDatabase.execSQL(createRelayHistory);
    }

    /**
     * Records one finished share and returns the new row id, or -1 if the insert fails. The
     * thumbnail column stays empty until updateRelayHistoryThumbnail fills it for the same
     * uploadId.
     */
    public synchronized long addNewRelayHistory(long uploadId, String shareURL, String title, String description, long fileSize,
                                                long galleryItemId, String mediaFileLocation, String mimeType, long duration,
                                                String uploadAccountEmail, String uploadAccountURL, boolean isTechsmithCloud)
    {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COL_UPLOAD_ID, uploadId);
        values.put(COL_SHARE_URL, shareURL);
        values.put(COL_TITLE, title);
        values.put(COL_DESCRIPTION, description);
        values.put(COL_SERVER_FILESIZE, fileSize);
        // Stored as epoch milliseconds, which getRelayHistory sorts on, newest first.
        values.put(COL_DATE_ADDED, System.currentTimeMillis());
        values.put(COL_GALLERY_ITEM_ID, galleryItemId);
        values.put(COL_MEDIA_FILE_LOCATION, mediaFileLocation);
        values.put(COL_MIME_TYPE, mimeType);
        values.put(COL_DURATION, duration);
        values.put(COL_USER_EMAIL, uploadAccountEmail);
        values.put(COL_SERVER_URL, uploadAccountURL);
        // Stored as 1 or 0; getRelayHistory turns it back into a boolean with != 0.
        values.put(COL_IS_TECHSMITH_CLOUD, isTechsmithCloud ? 1 : 0);

        long success = db.insert(TABLE_RELAY_HISTORY, null, values);
        db.close();
        return success;
    }
    
    /**
     * With both filters given, returns that account's history; with either filter null or empty,
     * it returns every row. Results are ordered by date_added, newest first.
     */
    public synchronized ArrayList<RelayHistoryElement> getRelayHistory(String sourceURL, String sourceUserEmail)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        if (sourceURL == null || sourceURL.length() == 0
            || sourceUserEmail == null || sourceUserEmail.length() == 0)
        {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_RELAY_HISTORY + " ORDER BY " + COL_DATE_ADDED + " DESC", null);
        }
        else
        {
            // UPPER on both sides makes the match case-insensitive, and LIKE means any % or _
            // inside the arguments acts as a wildcard.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_RELAY_HISTORY
                    + " WHERE UPPER(" + COL_SERVER_URL + ")"
                    + " LIKE UPPER(?)"
                    + " AND UPPER(" + COL_USER_EMAIL + ")"
                    + " LIKE UPPER(?) "
                    + " ORDER BY " + COL_DATE_ADDED + " DESC", new String[] { sourceURL, sourceUserEmail });
        }

        ArrayList<RelayHistoryElement> historyRequests = new ArrayList<RelayHistoryElement>();
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Reads by position: index 0 is _id and is skipped, 1 is upload_id, and so on to
                // 13, is_techsmith_cloud. Index 14, the thumbnail blob, is not loaded here.
                // Reordering the CREATE columns would silently swap these fields.
                historyRequests.add(new RelayHistoryElement(cursor.getLong(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getLong(5),
                        cursor.getLong(6), cursor.getLong(7),
                        cursor.getString(8), cursor.getString(9),
                        cursor.getLong(10), cursor.getString(11),
                        cursor.getString(12), cursor.getLong(13) != 0));
            }
            cursor.close();
        }
        db.close();
        return historyRequests;
    }

    public synchronized ArrayList<RelayHistoryElement> getRelayHistory()
    {
        return getRelayHistory(null, null);
    }

    /**
     * thumbnail must be non-null, because compress is called on it directly. Every history row
     * with this upload_id gets the same JPEG bytes.
     */
    public synchronized void updateRelayHistoryThumbnail(long uploadId, Bitmap thumbnail)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, so stored blobs can be large.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bArray = bos.toByteArray();

        values.put(COL_THUMBNAIL_BLOB, bArray);

        String where = COL_UPLOAD_ID + "=?";
        String[] whereArgs = { Long.toString( uploadId ) };
        db.update(TABLE_RELAY_HISTORY, values, where, whereArgs);
        db.close();
    }

    /**
     * Returns null when no row matches, when the blob is missing or empty, or when BitmapFactory
     * cannot decode the bytes. Only the first matching row is used.
     */
    public synchronized Bitmap getRelayHistoryThumbnail(long uploadId)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_RELAY_HISTORY 
                                    + " WHERE " + COL_UPLOAD_ID + " = "+ Long.toString(uploadId), null);
        Bitmap thumbnailBitmap = null;

        if (cursor != null)
        {
            byte[] bArray = null;
            if (cursor.moveToFirst())
            {
                // The blob column is looked up by name, so this read does not depend on column
                // position.
                bArray = cursor.getBlob(cursor.getColumnIndex(COL_THUMBNAIL_BLOB));
                if (bArray != null && bArray.length > 0)
                {
                    thumbnailBitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);    
                }
            }
            cursor.close();
        }
        db.close();
        return thumbnailBitmap;
    }

    /**
     * Deletes every history row carrying this upload_id; if none match, nothing happens.
     */
    public synchronized void removeRelayHistoryShare(long uploadId)
    {
        final SQLiteDatabase db = getWritableDatabase();
        final String where = COL_UPLOAD_ID + "=?";
        final String[] whereArgs = { Long.toString(uploadId) };
        db.delete(TABLE_RELAY_HISTORY, where, whereArgs);
        db.close();
    }

    /**
     * Starts a cancel record with zero retries and returns its row id, or -1 on failure.
     * presentation_id is not unique here, so calling this twice for one presentation leaves two
     * rows.
     */
    public synchronized long addNewRelayCancelRequest( int presentationId, String serverUrl, String authCode )
    {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put( COL_PRESENTATION_ID, presentationId );
        values.put( COL_SERVER_URL, serverUrl );
        values.put( COL_AUTH_CODE, authCode );
        // Both times come from separate clock reads, so they can differ by a millisecond. Either
        // way they mark the first attempt, and incrementCancelRelayCount moves only time_last.
        values.put( COL_TIME_INITIAL, System.currentTimeMillis() );
        values.put( COL_TIME_LAST, System.currentTimeMillis() );
        values.put( COL_RETRIES, 0 );

        long success = db.insert( TABLE_CANCEL_RELAY_UPLOAD, null, values );
        db.close();
        return success;
    }

    /**
     * Returns null when no row has this presentation id. If several do, only the first row the
     * query yields is returned.
     */
    public synchronized relayCancelElement getRelayCancelRequest( int presentationId )
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery( "SELECT * FROM " + TABLE_CANCEL_RELAY_UPLOAD
                                     + " WHERE " + COL_PRESENTATION_ID + " = "+ Integer.toString( presentationId ), null );
        relayCancelElement returnThisCancelRelay = null;

        if ( cursor != null )
        {
            if ( cursor.moveToNext() )
            {
                // Positions follow the cancel table: 1 presentation_id, 2 server_url, 3 auth_code,
                // 4 time_initial, 5 time_last, 6 retries.
                returnThisCancelRelay = new relayCancelElement( cursor.getInt( 1 ), cursor.getString( 2 ),
                                                                cursor.getString( 3 ), cursor.getLong( 4 ),
                                                                cursor.getLong( 5 ), cursor.getInt( 6 ) );
            }
            cursor.close();
        }
        db.close();
        return returnThisCancelRelay;
    }

    /**
     * Returns every cancel record in an unspecified order; the list is empty when the table is
     * empty.
     */
    public synchronized ArrayList<relayCancelElement> getRelayCancelRequests()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery( "SELECT * FROM " + TABLE_CANCEL_RELAY_UPLOAD, null );
        ArrayList<relayCancelElement> cancelRequests = new ArrayList<relayCancelElement>();
        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                cancelRequests.add( new relayCancelElement( cursor.getInt( 1 ), cursor.getString( 2 ), cursor.getString( 3 ),
                                                            cursor.getLong( 4 ), cursor.getLong( 5 ), cursor.getInt( 6 ) ) );
            }
            cursor.close();
        }
        db.close();
        return cancelRequests;
    }

    /**
     * Does nothing when no record exists. The read and the update are two steps, but holding the
     * monitor across both keeps another synchronized call from changing retries in between.
     */
    public synchronized void incrementCancelRelayCount( int presentationId )
    {
        relayCancelElement toIncrement = getRelayCancelRequest( presentationId );
        if ( toIncrement != null )
        {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues values = new ContentValues();

            values.put( COL_TIME_LAST, System.currentTimeMillis() );
            // New count is the fetched value plus one; for example, a record at 2 retries becomes
            // 3.
            values.put( COL_RETRIES, toIncrement.retries + 1 );

            // The WHERE clause matches every row with this presentation id, so duplicates all get
            // the same retries and time_last.
            db.update( TABLE_CANCEL_RELAY_UPLOAD, values, COL_PRESENTATION_ID +"="+ Integer.toString( presentationId ), null);
            db.close();
        }
    }

    public synchronized void removeCancelRequest( int presId )
    {
        // Although the id is written as a quoted literal, it still matches the INTEGER column,
        // because SQLite applies the column's numeric affinity to the literal before comparing.
        String deleteQuery = "DELETE FROM " + TABLE_CANCEL_RELAY_UPLOAD
                             + " WHERE " + COL_PRESENTATION_ID + " = '" + Integer.toString( presId ) + "'";

        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL( deleteQuery );
        db.close();
    }

    /**
     * item must implement RelayUploadDataProvider, or the cast throws. Returns the new row id,
     * which the update methods and removeRelayUpload take as rowID.
     */
    public synchronized long addNewRelayUpload(GalleryItem item, String authCode, String serverUrl, String emailAddress, String displayName)
    {
        RelayUploadData relayData = ((RelayUploadDataProvider) item).getRelayUploadData();
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COL_GALLERY_ITEM_ID, item.id);
        values.put(COL_FILE_LOCATION, item.fileLocation);
        values.put(COL_TITLE, item.title);
        values.put(COL_DESCRIPTION, relayData.description);
        values.put(COL_PROFILE_ID, relayData.profileId);
        values.put(COL_DATE_ADDED, item.dateAdded);
        values.put(COL_MIME_TYPE, item.mimeType);

        // Only video items carry a duration. Images store 0, which is the value
        // getGalleryItemsForPausedRelayUploads uses to rebuild them as image items.
        if ( item instanceof VideoGalleryItem )
        {
            values.put( COL_DURATION, ((VideoGalleryItem)item).duration );
        }
        else
        {
            values.put( COL_DURATION, 0 );
        }

        // -1 marks server ids not assigned yet; the two update methods below overwrite them once
        // the server returns them.
        values.put( COL_PRESENTATION_ID, -1 );
        values.put( COL_FILE_ID, -1 );

        values.put( COL_AUTH_CODE, authCode );
        values.put( COL_SERVER_URL, serverUrl );
        values.put( COL_USER_EMAIL, emailAddress );
        values.put( COL_DISPLAY_NAME, displayName );

        long success = db.insert( TABLE_RELAY_UPLOADS, null, values );
        db.close();
        return success;
    }

    /**
     * Changes only presentation_id on one upload row; an unknown rowID updates nothing.
     */
    public synchronized void updateRelayUploadWithPresentationId( long rowID, int presentationId )
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put( COL_PRESENTATION_ID, presentationId );

        String where = "_id=?";
        String[] whereArgs = { Long.toString( rowID ) };
        db.update( TABLE_RELAY_UPLOADS, values, where, whereArgs );
        db.close();
    }

    /**
     * Changes only relay_file_id on the given upload row.
     */
    public synchronized void updateRelayUploadWithFileId( long rowID, int fileId )
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put( COL_FILE_ID, fileId );

        String where = "_id=?";
        String[] whereArgs = { Long.toString( rowID ) };
        db.update( TABLE_RELAY_UPLOADS, values, where, whereArgs );
        db.close();
    }

    /**
     * Changes only server_url on the given upload row.
     */
    public synchronized void updateRelayUploadWithServer( long rowID, String serverUrl )
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put( COL_SERVER_URL, serverUrl );

        String where = "_id=?";
        String[] whereArgs = { Long.toString( rowID ) };
        db.update( TABLE_RELAY_UPLOADS, values, where, whereArgs );
        db.close();
    }

    /**
     * The cursor is moved to its first row so callers can read it at once. The caller owns the
     * cursor and must close it, and the database is left open for that cursor.
     */
    private synchronized Cursor getCursorForRelayUploads()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery( "SELECT * FROM " + TABLE_RELAY_UPLOADS, null );
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Counts every queued upload row, whatever state its presentation and file ids are in.
     */
    public synchronized int getPendingRelayUploadCount()
    {
        Cursor cursor = getCursorForRelayUploads();
        int pendingCount = cursor.getCount();
        cursor.close();
        return pendingCount;
    }

    /**
     * Rebuilds a gallery item for each queued upload row, with its relay data filled in from the
     * row, so uploads can be resumed.
     */
    public synchronized ArrayList<GalleryItem> getGalleryItemsForPausedRelayUploads()
    {
        ArrayList<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
        Cursor cursor = getCursorForRelayUploads();

        // The early return is needed, because reading columns from an empty cursor would fail.
        if ( cursor.getCount() == 0 )
        {
            cursor.close();
            return galleryItems;
        }

        // The loop reads the row the cursor is on, then exits once isLast is true; the cursor was
        // positioned on its first row by getCursorForRelayUploads.
        while ( true )
        {
            // Indexes follow the relay_uploads CREATE order: 0 is _id, which becomes uploadId,
            // through 14, display_name.
            int rowID = cursor.getInt( 0 );
            long mediaStoreId = cursor.getLong( 1 );
            String fileLocation = cursor.getString( 2 );
            String title = cursor.getString( 3 );
            String description = cursor.getString( 4 );
            int profileId = cursor.getInt( 5 );
            long dateAdded = cursor.getLong( 6 );
            String mimeType = cursor.getString( 7 );
            long duration = cursor.getLong( 8 );
            int presentationId = cursor.getInt( 9 );
            int fileId = cursor.getInt( 10 );
            String authCode = cursor.getString( 11 );
            String serverUrl = cursor.getString( 12 );
            String emailAddress = cursor.getString( 13 );
            String displayName = cursor.getString( 14 );

            GalleryItem pausedGalleryItem;
            // The item type is chosen only by duration. A row with duration 5000 becomes a
            // RelayVideoGalleryItem, while a video saved with duration 0 comes back as an image
            // item.
            if ( duration > 0 )
            {
                pausedGalleryItem = new RelayVideoGalleryItem( mediaStoreId, fileLocation, title, dateAdded, mimeType, duration );
            }
            else
            {
                pausedGalleryItem = new RelayImageGalleryItem( mediaStoreId, fileLocation, title, dateAdded, mimeType );
            }

            // Cast is valid because both relay item classes constructed above implement
            // RelayUploadDataProvider in this code path. Their RelayUploadData is filled in place.
            RelayUploadData relayUploadData = ((RelayUploadDataProvider)pausedGalleryItem).getRelayUploadData();
            relayUploadData.uploadId = rowID;
            relayUploadData.presentationId = presentationId;
            relayUploadData.fileId = fileId;
            relayUploadData.description = description;
            relayUploadData.profileId = profileId;
            relayUploadData.authCode = authCode;
            relayUploadData.serverURL = serverUrl;
            relayUploadData.userEmail = emailAddress;
            relayUploadData.displayName = displayName;

            galleryItems.add( pausedGalleryItem );

            if ( cursor.isLast() )
            {
                cursor.close();
                return galleryItems;
            }

            cursor.moveToNext();
        }
    }

    /**
     * uploadId here is the relay_uploads _id from addNewRelayUpload, not a history upload_id.
     */
    public synchronized void removeRelayUpload( long uploadId )
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String where = "_id=?";
        final String[] whereArgs = { Long.toString( uploadId ) };
        db.delete( TABLE_RELAY_UPLOADS, where, whereArgs );
        db.close();
    }


    /**
     * Relies on the locations UNIQUE ... ON CONFLICT REPLACE rule. Adding an existing host, ip and
     * port again replaces the row and resets last_connected_time to now.
     */
    public synchronized void addNewLocation(Location newLocation)
    {
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COL_IP, newLocation.ip);
        values.put(COL_PORT, newLocation.port);
        values.put(COL_HOST_ID, newLocation.hostId);
        values.put(COL_QR_CODE_ID, newLocation.codeId);
        db.insert(TABLE_LOCATIONS, null, values);
        db.close();
    }

    /**
     * Deletes by ServiceId. With foreign keys on, the host's locations and supported applications
     * go with it through ON DELETE CASCADE.
     */
    public synchronized void removeHost(Host host)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String where = "_id=?";
        final String[] whereArgs = { host.ServiceId };
        db.delete(TABLE_HOSTS, where, whereArgs);
        db.close();        
    }

    /**
     * Inserts the host if it is new, and otherwise updates it through
     * updateExistingInfoIfPossible. Either way, the supported applications are then written for
     * that host.
     */
    public synchronized void addNewInfo(Host hostInfo)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put( BaseColumns._ID, hostInfo.ServiceId );
        values.put(COL_HOSTNAME, hostInfo.HostName);
        values.put(COL_FRIENDLY_NAME, hostInfo.FriendlyName);
        values.put(COL_MACHINE_TYPE, hostInfo.MachineType);
        values.put(COL_PLATFORM, hostInfo.Platform);
        values.put(COL_MAX_IMAGE_DIMS, hostInfo.MaximumImageDimension);

        long rowsUpdated = db.insert(TABLE_HOSTS, null, values);
        // The database is closed before the follow-up call, which opens its own connection.
        db.close();
        // insert returns -1 when the host already exists
        if (rowsUpdated == -1)
        {
            updateExistingInfoIfPossible(hostInfo);
        }
        else
        {
            updateSupportedAppsForHost(hostInfo);
        }
    }

    /**
     * Overwrites every descriptive host column for the row matching ServiceId, then merges in its
     * applications. If no row matches, the update changes nothing.
     */
    public synchronized void updateExistingInfoIfPossible(Host hostInfo)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();

        values.put(COL_HOSTNAME, hostInfo.HostName);
        values.put(COL_FRIENDLY_NAME, hostInfo.FriendlyName);
        values.put(COL_MACHINE_TYPE, hostInfo.MachineType);
        values.put(COL_PLATFORM, hostInfo.Platform);
        values.put(COL_MAX_IMAGE_DIMS, hostInfo.MaximumImageDimension);

        final String where = "_id=?";
        final String[] whereArgs = { hostInfo.ServiceId };
        db.update(TABLE_HOSTS, values, where, whereArgs);
        db.close();

        updateSupportedAppsForHost(hostInfo);
    }

    /**
     * Adds or replaces one row per listed application and never deletes applications missing from
     * the list, so old ones persist. SupportedApplications must be non-null for the loop.
     */
    private synchronized void updateSupportedAppsForHost(Host hostInfo)
    {
        final SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            for ( String supportedApp : hostInfo.SupportedApplications )
            {
                db.execSQL( insertOrReplaceApp, new Object[] { hostInfo.ServiceId, supportedApp } );
                XLog.x(this, "Inserting " + supportedApp + " into " + hostInfo.ServiceId);
            }
        }
        catch (SQLiteConstraintException e)
        {
            // Reached when the host row does not exist and the foreign key rejects the insert. The
            // exception ends the loop, so any remaining applications in the list are skipped too.
            XLog.x(this, "Tried to Insert an application into non-existent " + hostInfo.ServiceId);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * A null appID skips filtering, so every host that has at least one location is returned.
     */
    public synchronized ArrayList<Host> getAllHosts()
    {
        return getAllMatchingHosts(null);
    }

    /**
     * Hosts without any location row are dropped by the inner join. A null appID is allowed; an
     * appID that is null, empty or whitespace disables the filter.
     */
    public synchronized ArrayList<Host> getAllMatchingHosts(String appID)
    {
        ArrayList<String> targetIDs = null;
        // Runs before this method opens its own database, because getHostsForAppID closes the
        // connection it uses.
        if(!Strings.isNullOrWhitespace(appID))
            targetIDs = getHostsForAppID(appID);
        final SQLiteDatabase db = this.getReadableDatabase();

        final String table = TABLE_HOSTS + " AS H INNER JOIN " + TABLE_LOCATIONS + " AS L ON H._id=L.host_id";
        final String[] projection = ArrayHelpers.concat(new String[] { "H._id" },
                HOSTS_COLUMNS,
                LOCATIONS_COLUMNS);
        // Sorting by host id first keeps each host's rows next to each other, which the grouping
        // loop below depends on. Within a host, the most recently connected location comes first.
        final String orderBy = "H._id, L." + COL_LAST_CONNECTED +" DESC";
        final Cursor cur = db.query(table, projection, null, null,
                null, null, orderBy);

        ArrayList<Host> hosts = new ArrayList<Host>();
        Host currentHost = null;
        while (cur.moveToNext())
        {
            String idName = cur.getString(cur.getColumnIndex(COL_HOST_ID));
            // With a filter, rows whose host is not in targetIDs are skipped; without one, every
            // row is kept.
            if((targetIDs != null && targetIDs.contains(idName)) || targetIDs == null)
            {
                // Rows of the same host arrive in a run. For example, rows (A, ip1), (A, ip2), (B,
                // ip3) give host A with two locations and host B with one. A new Host starts
                // whenever the id changes.
                if (currentHost != null && TextUtils.equals(currentHost.ServiceId, idName))
                {
                    currentHost.addLocation(new Location(cur));
                }
                else
                {
                    currentHost = new Host(cur);
                    currentHost.addLocation(new Location(cur));
                    hosts.add(currentHost);
                }
            }

        }
        // Runs before the cursor is closed, and this call closes db itself.
        readSupportedApplications(db, hosts);
        cur.close();
        db.close();
        return hosts;
    }

    /**
     * Scans the whole applications table and attaches each entry to the matching host in the list.
     * Entries for hosts not in the list are ignored. Cost grows with application rows times hosts.
     */
    private synchronized void readSupportedApplications(SQLiteDatabase db, List<Host> hosts)
    {
        String queryApplications = "SELECT * FROM " + TABLE_SUPPORTED_APPS;
        final Cursor cur = db.rawQuery(queryApplications, null);

        while (cur.moveToNext())
        {
            String idName = cur.getString(cur.getColumnIndex(COL_HOST_ID));
            String application = cur.getString(cur.getColumnIndex(COL_APPLICATION));
            for(Host current : hosts)
            {
                if(TextUtils.equals(current.ServiceId, idName))
                {
                    // A host's list is created only when it has its first application, so hosts
                    // without any keep whatever SupportedApplications their constructor set.
                    if(current.SupportedApplications == null)
                        current.SupportedApplications = new ArrayList<String>();
                    current.SupportedApplications.add(application);
                    break;
                }
            }
        }

        cur.close();
        db.close();
    }

    /**
     * Returns the ids of hosts that list exactly this application, with case and spelling as
     * stored. The list is empty when none match.
     */
    public synchronized ArrayList<String> getHostsForAppID(String appID)
    {
        String queryApplications =
            "SELECT * FROM " + TABLE_SUPPORTED_APPS + " WHERE " + COL_APPLICATION + " = ?";
        final SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null appID into the text "null", so the query still runs and
        // simply matches nothing unless that text is stored.
        final Cursor cur = db.rawQuery(queryApplications, new String[] { String.valueOf(appID) });

        ArrayList<String> HostIdList = new ArrayList<String>();
        while (cur.moveToNext())
        {
            HostIdList.add(cur.getString(cur.getColumnIndex(COL_HOST_ID)));
        }
        cur.close();
        db.close();
        return HostIdList;
    }

    /**
     * Clears host, location, application and queued-upload data. Relay history and cancel requests
     * are kept.
     */
    public synchronized void emptyHostAddressDatabase()
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOCATIONS, null, null);
        db.delete(TABLE_HOSTS, null, null);
        db.delete(TABLE_SUPPORTED_APPS, null, null);
        db.delete( TABLE_RELAY_UPLOADS, null, null );
        db.close();
    }



    //----------------- Helper classes -------------------------

    public class RelayHistoryElement
    {
        /**
         * isAnimating and isOpen are UI state that start false; they are not stored in the
         * database.
         */
        public boolean isAnimating;
        public boolean isOpen;
        public long    uploadId;
        public String  shareURL;
        public String  title;
        public String  description;
        public long    fileSize;
        public long    dateAdded;
        public long    galleryItemId;
        public String  mediaFileLocation;
        public String  mimeType;
        public long    duration;
        public String  userName;
        public String  server;
        /**
         * View field that the database code never sets; it stays null until other code assigns it.
         */
        public View    vStore;
        public boolean isTechsmithCloud;

        /**
         * Package-private constructor taking values in relay_history column order. getRelayHistory
         * maps userName from user_email and server from server_url.
         */
        RelayHistoryElement(long uploadId, String shareURL, String title, String description, long fileSize,
                            long dateAdded, long galleryItemId, String mediaFileLocation, String mimeType,
                            long duration, String userName, String server, boolean isTechsmithCloud)
        {
            this.isAnimating = false;
            this.isOpen = false;

            this.uploadId = uploadId;
            this.shareURL = shareURL;
            this.title = title;
            this.description = description;
            this.fileSize = fileSize;
            this.dateAdded = dateAdded;
            this.galleryItemId = galleryItemId;
            this.mediaFileLocation = mediaFileLocation;
            this.mimeType = mimeType;
            this.duration = duration;
            this.userName = userName;
            this.server = server;
            this.isTechsmithCloud = isTechsmithCloud;
        }

        /**
         * A history entry is a video only when its mime type appears in
         * GalleryItem.SUPPORTED_VIDEO_TYPES; a null or unknown type counts as not video.
         */
        public boolean isVideo()
        {
            return ArrayHelpers.arrayContains(GalleryItem.SUPPORTED_VIDEO_TYPES, mimeType);
        }
    }
}
