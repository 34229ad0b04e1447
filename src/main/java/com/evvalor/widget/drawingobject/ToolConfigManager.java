/*
 * Keeps tool configurations in a SQLite table and mirrors them in an in-memory list. The single
 * instance is built on the first call to get, which loads every stored row into the list; when the
 * database is first created, the table is seeded with five rows whose colors come from
 * ColorPreferences. Adding inserts a row and then appends the object with its new row id, saving
 * updates the row by id, and deleting removes both the row and the matching list entry. Lookups by
 * id scan the list, not the database.
 */
package com.evvalor.widget.drawingobject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ToolConfigManager extends SQLiteOpenHelper
{
    private static final int VERSION = 1;
    /**
     * The shared instance is created lazily by get; later calls reuse it whatever context they
     * pass.
     */
    private static ToolConfigManager mInstance = null;
    private Context mContext;
    private ArrayList<ToolConfig> mConfigs = new ArrayList<ToolConfig>();
    static final String TABLE_TOOL_CONFIG = "ToolConfigManager";
    static final String COLUMN_CONFIG_ID = "_id";
    static final String COLUMN_DRAWING_MODE = "DrawingMode";
    static final String COLUMN_COLOR = "Color";
    /**
     * Selects a single row by id; configIdSelectionArguments supplies the one string argument, so
     * an id of 7 becomes "7".
     */
    static final String WHERE_CONFIG_EQUALS = COLUMN_CONFIG_ID + "=?";
    
    private ToolConfigManager( Context context )
    {
        super( context, TABLE_TOOL_CONFIG + ".db", null, VERSION );
        mContext = context;
        // mContext must be set before this call. On a fresh install, the readable database opened
        // here triggers onCreate, and the seeding there reads colors through mContext. Rows seeded
        // that way are then picked up by the query that follows.
        loadToolConfigs();
    }

    public static ToolConfigManager get( Context context )
    {
        if( mInstance == null )
        {
            mInstance = new ToolConfigManager( context );
        }
        return mInstance;
    }
    
    private String[] configIdSelectionArguments( long configId)
    {
        return new String[] {configId + ""};
    }
    
    @Override
    public void onCreate( SQLiteDatabase db )
    {
        db.execSQL( "CREATE TABLE IF NOT EXISTS "  + TABLE_TOOL_CONFIG 
                + " (" + COLUMN_CONFIG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + COLUMN_DRAWING_MODE + " INTEGER"
                + "," + COLUMN_COLOR + " INTEGER"
                + ");" );
        
        // Seed the table with one config per legacy drawing mode
        loadLegacyValue( db, mContext, 4 );
        loadLegacyValue( db, mContext, 8 );
        loadLegacyValue( db, mContext, 2 );
        loadLegacyValue( db, mContext, 5 );
        loadLegacyValue( db, mContext, 1000 );
    }

    private void loadLegacyValue( SQLiteDatabase db, Context context, int drawingMode )
    {
        // Uses the database-taking overload, which inserts the row but leaves mConfigs alone;
        // seeded rows reach the list through the query in loadToolConfigs.
        addToolConfig( db, drawingMode, ColorPreferences.getColorForMode(  context, drawingMode));
    }
    
    /**
     * Compares ids one by one; returns null when no entry matches.
     */
    public ToolConfig getToolConfig( long toolConfigId )
    {
        ToolConfig config = null;
        for ( ToolConfig toolConfig : mConfigs )
        {
            if( toolConfig.getId() == toolConfigId )
            {
                config = toolConfig;
                break;
            }
        }
        
        return config;
    }
        
    /**
     * Returns the live list, not a copy. Configs added or deleted through this manager are
     * reflected in it.
     */
    public ArrayList<ToolConfig> getToolConfigs()
    {
        return mConfigs;
    }
    
    private void loadToolConfigs()
    {
        SQLiteDatabase db = getReadableDatabase();
        // Selects every column of every row with no ordering, so the list order is whatever order
        // SQLite returns.
        Cursor cursor = db.query( TABLE_TOOL_CONFIG, null, null,
                null, null, null, null );
        
        while( cursor.moveToNext() )
        {
            addToolConfig( toolConfigFromCursor( cursor ) );
        }
        
        cursor.close();
        db.close();
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
    }

    /**
     * Returns the id of the first list entry, or -1 when the list is empty.
     */
    public long getFirstToolConfigId()
    {
        long configId = -1;
        if( mConfigs.size() > 0 )
        {
            ToolConfig firstConfig = mConfigs.get( 0 );
            configId = firstConfig.getId();
        }
        return configId;
    }
    
    public ToolConfig getDefaultToolConfig()
    {
        // Builds a new object on each call with id -1 and mode 0; it is added neither to the table
        // nor to the list.
        return new ToolConfig( -1, 0, ColorPreferences.getColorForMode( mContext, 0 ) );
    }
    private ToolConfig toolConfigFromCursor( Cursor cursor )
    {
        // Columns are looked up by name, so the result does not depend on their position in the
        // query.
        long id = cursor.getLong( cursor.getColumnIndex( COLUMN_CONFIG_ID ) );
        int drawingMode = cursor.getInt( cursor.getColumnIndex( COLUMN_DRAWING_MODE ) );
        int color = cursor.getInt( cursor.getColumnIndex( COLUMN_COLOR ) );
        return new ToolConfig( id, drawingMode, color );
    }

    public ToolConfig addToolConfig( int drawingMode, int color )
    {
        SQLiteDatabase db = getWritableDatabase();
        ToolConfig toolConfig = addToolConfig( db, drawingMode, color );
        db.close();
        // The object appended here is the same one returned, so later edits to it show through
        // getToolConfigs.
        addToolConfig( toolConfig );
        
        return toolConfig;
    }

    
    /**
     * Only inserts: the caller opens and closes db, and the result is not added to mConfigs.
     */
    public ToolConfig addToolConfig( SQLiteDatabase db, int drawingMode, int color )
    {
        ContentValues values = new ContentValues();
        values.put( COLUMN_DRAWING_MODE, drawingMode);
        values.put( COLUMN_COLOR, color );
        // insert returns the new row id, or -1 if the insert fails; that value becomes the config
        // id either way.
        long id = db.insert( TABLE_TOOL_CONFIG, null, values );
        return new ToolConfig( id, drawingMode, color );
    }
    
    private void addToolConfig( ToolConfig config )
    {
        mConfigs.add( config );
    }

    public void saveToolConfig( ToolConfig toolConfig )
    {
        ContentValues values = new ContentValues();
        values.put( COLUMN_DRAWING_MODE, toolConfig.getDrawingMode() );
        values.put( COLUMN_COLOR, toolConfig.getColor() );
        
        SQLiteDatabase db = getWritableDatabase();
        // Only the table row is written. mConfigs is not touched, so the list shows the change
        // only when the object passed in is the one the list holds.
        db.update( TABLE_TOOL_CONFIG, values, WHERE_CONFIG_EQUALS, configIdSelectionArguments( toolConfig.getId() ) );
        db.close();
    }

    public void deleteToolConfig( ToolConfig config )
    {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the row and the matching object held in mConfigs.
        db.delete( TABLE_TOOL_CONFIG, WHERE_CONFIG_EQUALS, configIdSelectionArguments( config.getId() ) );
        db.close();
        // Removes the list entry found by id rather than the object passed in, so a different
        // object carrying the same id still removes the listed one. When no entry matches,
        // remove(null) leaves the list unchanged.
        mConfigs.remove( getToolConfig( config.getId() ) );
    }
}
