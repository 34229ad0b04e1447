package com.evvalor.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A utility class for operations on databases
 */
public class Database {
    
    /**
     * Check if the source table exists in the given database
     * @param source The database to check within
     * @param tablename The name of table to look for
     * @return True if the tablename exists with a parent database, false otherwise
     * 
     */
        public static boolean tableExists(SQLiteDatabase source, String tablename) {
        Cursor c = null;
        boolean result = false;

        Asserts.assertTrue(source != null && source.isOpen(), "Database is null or not open");

        try {
            // sqlite_master lists indexes, views and triggers with their tbl_name, so a view of
            // this name also counts. Only the main schema is searched, not attached databases. The
            // = comparison is case-sensitive, while SQLite table names are not.
            c = source.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", new String[] { tablename });
            if (c.getCount() > 0) {
                result = true;
            }
        } finally {
            // The cursor is closed even if the query or getCount throws.
            IO.closeQuietly(c);
        }

        return result;
        }
        
        
        /** 
         * Attach a provided database to the current Source so that we can 
         * move content between them.
         * @param c The android provided Context
         * @param source The android SQLiteDatabase 
         * @param newDb The name of the database we will be attaching
         * @param asName The name we are going to refer to the new database as, 
         * this is different that the filename
         * @return True if the database was added successfully False otherwise
         * 
         */
        public static boolean attachDatabase(Context c, SQLiteDatabase source,
                String newDb, String asName) {
            
            try {
                // Only the file path is bound as a parameter. asName is concatenated into the SQL,
                // so it must be a plain identifier. Any SQLException, including one raised inside
                // an open transaction, gives false.
                source.execSQL("ATTACH DATABASE ? AS "+asName, new Object[] { c.getDatabasePath(newDb).toString() });

                return true;
            } catch (SQLException ex) {
                // trying to attach non-existent db
                return false;
            }
        }
        
        /** 
         * Detach a provided database that is currently connected to the attached 
         * database identifier.
         * @param source - The android SQLiteDatabase 
         * @param dbIdentifier - The name or Identifier assigned to the database, 
         * not the Filename
         * @return true if the database was detached, false if there is no attached
         * database by that Identifier
         * 
         */
        public static boolean detachDatabase(SQLiteDatabase source, 
                String dbIdentifier) {
            
            try {
                // The identifier is concatenated into the SQL, so it must be a plain identifier.
                source.execSQL("DETACH DATABASE "+dbIdentifier);
                
                return true;
            } catch (SQLException ex) {
                // trying to detach a non-existent db
                return false;
            }
        }

        /**
        * Creates a copy of table that is associated with the provided source. 
        * The copied table's name will be different that source's, but consist 
        * of all the same data that was in the table.  
        * @param source The android SQLiteDatabase containing the table to copy
        * @param oldTable The name of the table that will be copied over
        * @param newTable The name that will be assigned to the copied table
        * @return true - If table was copied over successfully, false otherwise
         * 
         */
            public static boolean copyTable(SQLiteDatabase source, String oldTable, 
                String newTable) {
    
            try {
                // CREATE TABLE ... AS SELECT copies column names and rows only. Primary keys,
                // constraints, defaults and indexes are not copied. An existing newTable makes
                // this fail and return false.
                source.execSQL("CREATE TABLE "+newTable+" AS SELECT * FROM "+oldTable);
                return true;
            } catch (SQLException ex) {
                // If there was an sqlException source table name was bad
                return false;
            }    
        }

    /**
     * Copies all the table data from one database to the same named table in 
     * another database. 
     * @param source The android database containing the tables to copy
     * @param target The android database being copied to.
     * @param tables The name of tables to be copied over
     * @return True if all the data was input correctly, false if an SQLiteException occurred
     * 
     */
        public static boolean copyTableData(SQLiteDatabase source, 
                SQLiteDatabase target, String ...tables) {

        try {

            // Only SQLiteException is caught. A null database throws NullPointerException out of
            // this method.
            Asserts.assertTrue(source.isOpen(), "Database is null or not open");
            Asserts.assertTrue(target.isOpen(), "Database is null or not open");

                for(int i = 0; i < tables.length; i++) {
                String table = tables[i];

                Asserts.assertTrue(tableExists(source, table),"Table does not exist");
            Asserts.assertTrue(tableExists(target, table), "Table does not exist");

                // Rows are appended without a transaction. Tables copied before a later failure
                // keep their rows. SQLiteDatabase.insert returns -1 on a constraint conflict
                // instead of throwing, so such rows are skipped and the result is still true.
                Cursor cursor = source.query(table, null, null, null, null, null, null);
    
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    target.insert(table, null, values);
                }
                cursor.close();
            }

            return true;

        } catch (SQLiteException e) {

            return false;

        }

    }
    
    /**
     * Copies all of the device databases to the main sdcard for viewing.
     * @param context the context whose databases are copied
     */
    public static void copyDatabasesToSDCard(Context context) {
        
        final String appPath = context.getApplicationInfo().dataDir;
        final String dbDirPath = appPath + "/databases";
        
        final File dbDir = new File(dbDirPath);
        final File[] dbs = dbDir.listFiles();
        if (dbs == null) {
            return;
        }
        for(int i = 0; i < dbs.length; i++) {
            // Every file in the directory is copied, including journal files. Copies go to the
            // root of external storage, and files of the same name are overwritten.
            Files.copyFile(dbs[i], new File(Environment.getExternalStorageDirectory() + "/" + dbs[i].getName()));            
        }
    }
    
    /**
     * Reads from the cursor's current position to the end. An already-advanced cursor yields only
     * the remaining rows. The cursor is left open and past its last row.
     */
    public static List<ContentValues> getContentValuesFromCursor(Cursor c) {
        List<ContentValues> values = new ArrayList<ContentValues>();
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            values.add(cv);
        }
            return values;
    }
    
    
    /**
     * Binds a ContentValues object to a SQLite statement.  This will create a safe insert or update.
     * When the column ordering is provided, the SQL can then be assembles with a parameterized list of
     * columns.  
     * 
     * @param stmt the SQL statement where bindings occur
     * @param columns the list of columns to bind to
     * @param values the ContentValues to bind
     */
    public static void bindValues(SQLiteStatement stmt, String[] columns, ContentValues values) {
        // SQLite bind indices start at 1, hence field = col + 1. The columns order must match the
        // ? placeholders. A column absent from values binds NULL. Boolean, Short and Byte fall
        // through to bindString, so true is bound as the text "true".
        for(int col = 0, field = 1; col < columns.length; field++, col++) {
            Object value = values.get(columns[col]);
            
            if (value == null) {
                stmt.bindNull(field);
            } else if (value instanceof Integer || value instanceof Long) {
                stmt.bindLong(field, ((Number)value).longValue());
            } else if (value instanceof Float || value instanceof Double) {
                stmt.bindDouble(field, ((Number)value).doubleValue());
            } else if(value instanceof byte[]) {
                stmt.bindBlob(field, (byte[])value);
            } else {
                stmt.bindString(field, value.toString());
            }
        }
    }
    
    
    /**
     * Copies the provided <code>ContentValues</code> object, omitting the values for the given
     * columns.  This will invoke <code>removeColumns</code>.  The preserved ContentValues will 
     * be the return type.
     */
    public static ContentValues omitColumns(ContentValues values, String... columnsToRemove) {
        // The copy is changed, so the caller's values stay intact and only the kept columns are
        // returned.
        ContentValues result = new ContentValues(values);
        removeColumns(result, columnsToRemove);
        return result;
    }    
    
    /**
     * Removes the given columns from the the <code>ContentValues</code> object.
     * The omitted <code>ContentValues</code> will be returned.
     * @param values the values to remove from
     * @param columnsToRemove the columns to exclude
     * @return the columns that were opmitted
     */
    public static ContentValues removeColumns(ContentValues values, String... columnsToRemove) {
        // Example: values {a, b, c} with "b" and "x" leaves values as {a, c} and returns {b}.
        // Names that are not present are ignored.
        List<String> removals = Arrays.asList(columnsToRemove);
        
        ContentValues removed = new ContentValues(values);
        removed.keySet().retainAll(removals);
        values.keySet().removeAll(removals);
        
        return removed;
    }
}
