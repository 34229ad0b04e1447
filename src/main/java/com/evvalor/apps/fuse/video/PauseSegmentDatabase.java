package com.evvalor.apps.fuse.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks in-progress recordings and their unpaused segments, so files can be finished or split
 * later. Each method opens and closes its own connection, and synchronized methods serialize the
 * access.
 */
public class PauseSegmentDatabase extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "segment.db";
	private static final int DATABASE_VERSION = 1;
	private static PauseSegmentDatabase sInstance;
	
	public static final String TABLE_VIDEOS = "videos";
	public static final String COL_TEMP_FILENAME = "temp_filename";		//video files are originally created with a temp name then renamed
	public static final String COL_FILENAME = "filename";				//this is the final name
	/**
	 * Stored as an ordinal, so reordering SEGMENT_VIDEO_STATE changes the meaning of existing
	 * rows.
	 */
	public static final String COL_STATE = "state";						//ordinal of SEGMENT_VIDEO_STATE
	public static String VIDEOS_COLUMNS[] = new String[] { 
		COL_TEMP_FILENAME,
		COL_FILENAME,
		COL_STATE
	};
	
	public static final String TABLE_SEGMENTS = "segments";
	public static final String COL_VIDEO_ID = "video_id";
	public static final String COL_START = "start";
	public static final String COL_STOP = "stop";
	public static String SEGMENTS_COLUMNS[] = new String[] { 
		COL_VIDEO_ID,
		COL_START,
		COL_STOP
	};
	
	/**
	 * One instance per process, built from the first context passed in.
	 */
	public static synchronized PauseSegmentDatabase getInstance(Context context) {
		if(sInstance == null)
			sInstance = new PauseSegmentDatabase(context);
		
		return sInstance;
	}

	private PauseSegmentDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ TABLE_VIDEOS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_TEMP_FILENAME + " TEXT, "
				+ COL_FILENAME + " TEXT, "
				+ COL_STATE + " INT "
				+ ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS " 
				+ TABLE_SEGMENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_VIDEO_ID + " REFERENCES " + TABLE_VIDEOS + " (_id) ON DELETE CASCADE, "
				+ COL_START + " INT, "
				+ COL_STOP + " INT , "
				+ "FOREIGN KEY(" + COL_VIDEO_ID + ") REFERENCES " + TABLE_VIDEOS + " (_id), "
				+ "CONSTRAINT DuplicateLocations UNIQUE ( " + COL_VIDEO_ID + ", " + COL_START + ", " + COL_STOP + " ) ON CONFLICT REPLACE "
				+ ");");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}


	/**
	 * The schema is at version 1, so there is nothing to migrate.
	 */
	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	
	/**
	 * Adds a new video to the table and assigns it a state of recording 
	 * @param tempVideoPath
	 * @param finalVideoPath
	 * @return DatabaseId of the inserted video
	 */
	public synchronized long addNewVideo(String tempVideoPath, String finalVideoPath){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_TEMP_FILENAME, tempVideoPath);
		values.put(COL_FILENAME, finalVideoPath);
		values.put(COL_STATE, SEGMENT_VIDEO_STATE.RECORDING.ordinal());

		// insert returns -1 on failure, and that id is passed on to addStartTime and the caller as
		// it is.
		long videoId = db.insert(TABLE_VIDEOS, null, values);
		db.close();
		
		addStartTime(videoId, 0);
		
		return videoId;
	}
	
	/**
	 * Add record to the segments table marking the start time for video segment
	 * @param videoId
	 * @param startTime
	 */
	public synchronized void addStartTime(long videoId, long startTime){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_VIDEO_ID, videoId);
		values.put(COL_START, startTime);
		
		db.insert(TABLE_SEGMENTS, null, values);
		db.close();
	}
	
	/**
	 * Adds a stop time to a segment in the segments table and makes the entry complete
	 * @param videoId
	 * @param stopTime
	 */
	public synchronized void addStopTime(long videoId, long stopTime){
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Closes every segment of the video whose stop is still null. start() and resume() each
		// leave exactly one such segment. The values are longs, so no quoting is needed.
		String query = "UPDATE " + TABLE_SEGMENTS +
			" SET " + COL_STOP + "=" + Long.toString(stopTime) +
			" WHERE " + COL_VIDEO_ID + " = " + Long.toString(videoId) + 
			" AND " + COL_STOP + " is null";
		
		db.execSQL(query);
		
		db.close();
	}
	
	/**
	 * Gets the video information for a given video id
	 * @param videoId
	 * @return
	 */
	public synchronized VideoFileData getInfoForVideoId(long videoId){
		VideoFileData videoData = null;
		String query = "SELECT * FROM " 
				+ TABLE_VIDEOS 
				+ " WHERE "
				+ "_id = " + Long.toString(videoId);
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor result = db.rawQuery(query, null);
		// Returns null when no row has this id. Ids are unique, so only the first row is read.
		if(result != null){
			while(result.moveToNext()){
				videoData = new VideoFileData();
				videoData.DatabaseId = videoId;
				videoData.CurrentFilepath = result.getString(result.getColumnIndex(COL_TEMP_FILENAME));
				videoData.FinalFilepath = result.getString(result.getColumnIndex(COL_FILENAME));
				break;
			}
			
			result.close();
		}
		
		db.close();
		
		return videoData;
	}
	
	/**
	 * Gets all the pause and start times for a given video id 
	 * @param videoId
	 * @return
	 */
	public synchronized List<RecordingSegment> getSegmentsForVideoId(long videoId){
		// No ORDER BY, so segments come back in whatever order SQLite returns them.
		String query = "SELECT * FROM " 
				+ TABLE_SEGMENTS 
				+ " WHERE "
				+ COL_VIDEO_ID + " = " + Long.toString(videoId);
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor result = db.rawQuery(query, null);
		
		List<RecordingSegment> videos = new ArrayList<RecordingSegment>();
		while(result.moveToNext()){
			RecordingSegment segment = new RecordingSegment(result.getLong(result.getColumnIndex(COL_START)));
			segment.end = result.getLong(result.getColumnIndex(COL_STOP));
			
			videos.add(segment);
		}

		result.close();
		db.close();
		
		return videos;
	}
	
	// Deleting single video
		public synchronized void removeVideo(long videoId) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(
					TABLE_VIDEOS, 
					"_id" + "=" + Long.toString(videoId), 
					null);
			
			db.close(); // Closing database connection
		}
		
		/**
		 * Returns every video row, whatever its state.
		 */
		public synchronized List<VideoFileData> getAllVideoDataInVideoTable(){
			List<VideoFileData> videos = new ArrayList<VideoFileData>();
			
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor result = db.rawQuery("SELECT * FROM " 
					+ PauseSegmentDatabase.TABLE_VIDEOS, null);

			while(result.moveToNext()){
				VideoFileData recording = new VideoFileData();
				recording.DatabaseId = result.getLong(result.getColumnIndex("_id"));
				recording.CurrentFilepath = result.getString(result.getColumnIndex(PauseSegmentDatabase.COL_TEMP_FILENAME));
				recording.FinalFilepath = result.getString(result.getColumnIndex(PauseSegmentDatabase.COL_FILENAME));

				videos.add(recording);
			}
			
			result.close();
			db.close();
			
			return videos;
		}
	
	/**
	 * Simple struct for holding data relating to videos in the database.
	 *
	 */
	public class VideoFileData {
		/**
		 * The database row id of the video.
		 */
		public long DatabaseId;
		
		/**
		 * The placeholder filepath of the whole video.
		 */
		public String CurrentFilepath;
		
		/**
		 * The final filepath of the video.
		 */
		public String FinalFilepath;
	}
	
	/**
	 * Used to remind the DB what states videos can have.
	 */
	public enum SEGMENT_VIDEO_STATE {
		/**
		 * The video is newly-added to the DB and still being recorded.
		 */
		RECORDING,
		/**
		 * The recording has ended.
		 */
		COMPLETE
	}
}
