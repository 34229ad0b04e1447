package com.evvalor.utilities.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evvalor.utilities.XLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class SQL {
    // Read on every call, so switching it takes effect at once; false by default.
    public static boolean ENABLE_LOGGING;

    /**
     * Construct a CREATE TABLE command from a {column: type} map.
     */
    public static String getCreateTable(final String table,
                                        final HashMap<String, String> columns) {
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ");
        builder.append(table);
        builder.append(" (");
        // Columns come out in the map's iteration order, which for a HashMap is not insertion
        // order. A comma goes only between entries, so {a: INTEGER} gives "CREATE TABLE t (a
        // INTEGER )".
        for (final Iterator<Map.Entry<String, String>> itr = columns.entrySet().iterator(); itr.hasNext(); ) {
            final Map.Entry<String, String> entry = itr.next();
            builder.append(entry.getKey()).append(' ').append(entry.getValue());
            if (itr.hasNext()) {
                builder.append(',');
            }
        }
        builder.append(" )");
        return builder.toString();
    }

    /**
     * Returns a statement to check if the field is in the list of items.
     */
    public static String in(final String column, final int items) {
        // One placeholder per bound argument, e.g. items = 3 gives "col IN ( ?,?,? )". Zero gives
        // an empty list, and a negative count makes nCopies throw.
        return String.format("%s IN ( %s )", column, TextUtils.join(",", Collections.nCopies(items, "?")));
    }

    /**
     * Make a primary key constraint.
     *
     * @param columns list of column names
     */
    public static ConflictBuilder primaryKey(final String... columns) {
        // Returns a builder so a conflict clause can be added; toString gives the bare constraint.
        return new ConflictBuilder(String.format("PRIMARY KEY ( %s )", TextUtils.join(",", columns)));
    }

    /**
     * Make a CREATE INDEX statement.
     *
     * @param name    index name
     * @param table   indexed table name
     * @param columns list of column names
     */
    public static String index(final String name, final String table, final String... columns) {
        return String.format("CREATE INDEX %s ON %s (%s)", name, table, TextUtils.join(",", columns));
    }

    /**
     * Make a foreign key constraint.
     *
     * @param localColumn   local column name
     * @param foreignTable  foreign table name
     * @param foreignColumn foreign column name
     */
    public static String foreignKey(final String localColumn, final String foreignTable,
                                    final String foreignColumn) {
        // Deleting the referenced row always deletes the referencing rows too.
        return String.format("FOREIGN KEY( %s ) REFERENCES %s ( %s ) ON DELETE CASCADE",
                localColumn, foreignTable, foreignColumn);
    }

    /**
     * Make unique constraint.
     */
    public static ConflictBuilder unique(final String... columns) {
        return new ConflictBuilder(String.format("UNIQUE ( %s )", TextUtils.join(",", columns)));
    }

    /**
     * Execute statement with logging if enabled.
     *
     * @see #ENABLE_LOGGING
     */
    public static void loggedExec(final SQLiteDatabase db,
                                  final String statement) {
        if (ENABLE_LOGGING) {
            XLog.d(SQL.class, statement);
        }

        db.execSQL(statement);
    }

    /**
     * Inserts a row into the database.
     *
     * @param table                 inserting into table
     * @param nullColumnHack        db implementation details
     * @param values                values of the row
     */
    public static long loggedInsert(final SQLiteDatabase db,
                                    final String table,
                                    final String nullColumnHack,
                                    final ContentValues values) {
        final long result;
        if (ENABLE_LOGGING) {
            XLog.d(SQL.class, "insert into %s", table);
            for (final Map.Entry<String, Object> set : values.valueSet()) {
                // The key is right-aligned in eight characters so the values line up in the log.
                XLog.d(SQL.class, "-- %8s: %s", set.getKey(), set.getValue());
            }
        }

        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        result = db.insert(table, nullColumnHack, values);

        if (ENABLE_LOGGING) {
            XLog.d(SQL.class, "result: %d", result);
            XLog.d(SQL.class, "----------");
        }

        return result;
    }

    /**
     * Updates rows in the database.
     *
     * @param table     updating into table
     * @param values    new values
     * @param selection selection statement
     * @param where     arguments for statement
     * @return number of rows changed
     */
    public static int loggedUpdate(final SQLiteDatabase db,
                                   final String table,
                                   final ContentValues values,
                                   final String selection,
                                   final String[] where) {
        final int result;
        if (ENABLE_LOGGING) {
            XLog.d(SQL.class, "Updating %s", table);
            XLog.d(SQL.class, "WHERE %s", selection);
            for (final Map.Entry<String, Object> set : values.valueSet()) {
                XLog.d(SQL.class, "-- %16s: %s", set.getKey(), set.getValue());
            }
        }

        result = db.update(table, values, selection, where);

        if (ENABLE_LOGGING) {
            XLog.d(SQL.class, "result: %d", result);
            XLog.d(SQL.class, "----------");
        }

        return result;
    }

    /**
     * Deletes rows from the database.
     *
     * @param table     deleting from table
     * @param selection selection statement
     * @param where     arguments for statement
     * @return number of rows deleted
     */
    public static int loggedDelete(final SQLiteDatabase db,
                                   final String table,
                                   final String selection,
                                   final String[] where) {
        final int result;
        if (ENABLE_LOGGING) {
            // Only the statement is logged; the deleted row count is not.
            XLog.d(SQL.class, "DELETE FROM %s WHERE %s", table, selection);
        }

        result = db.delete(table, selection, where);

        return result;
    }

    /**
     * Execute a raw query with logging if enabled.
     *
     * @see #ENABLE_LOGGING
     */
    public static Cursor loggedRawQuery(final SQLiteDatabase db,
                                        final String selection,
                                        final String[] args) {
        if (ENABLE_LOGGING) {
            final String argString = (args == null) ? null : TextUtils.join(",", args);
            XLog.x(SQL.class, "RawQuery: %s [%s]", selection, argString);
        }

        final Cursor cursor = db.rawQuery(selection, args);

        if (ENABLE_LOGGING) {
            // Dumping walks every row, so with logging on the whole result is read here.
            DatabaseUtils.dumpCursor(cursor);
        }

        return cursor;
    }

    /**
     * Shortcut to check a boolean column value.
     */
    public static Boolean getBoolean(final Cursor cursor, final String column) {
        final Integer value = getInt(cursor, column);
        // Never null: a missing column, SQL NULL, zero or a negative value all give false.
        return value != null && value > 0;
    }

    /**
     * Shortcut to get integer value from a cursor.
     */
    public static Integer getInt(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        // A missing column (index -1) and SQL NULL both give null, not 0.
        return (index >= 0 && !cursor.isNull(index)) ? cursor.getInt(index) : null;

    }

    /**
     * Shortcut to get long value from a cursor.
     */
    public static Long getLong(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return (index >= 0 && !cursor.isNull(index)) ? cursor.getLong(index) : null;
    }

    /**
     * Checks whether a column is missing or null in a cursor.
     */
    public static boolean isNull(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        // A column missing from the cursor counts as null.
        return index < 0 || cursor.isNull(index);
    }

    /**
     * Shortcut to get string value from a cursor.
     */
    public static String getString(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return ((index >= 0 && !cursor.isNull(index)) ? cursor.getString(index) : null);
    }

    /**
     * Return the number of items in a cursor, null-safe.
     */
    public static int getCount(final Cursor cursor) {
        // A null cursor counts as empty.
        return (cursor == null) ? 0 : cursor.getCount();
    }

    /**
     * Gets the index of a column by name.
     */
    public static int getFirstColumnIndexOrThrow(final Cursor c, final String columnName) throws IllegalArgumentException {
        // The first exact, case-sensitive match wins, so with duplicate names from a join the
        // leftmost column is returned.
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (c.getColumnName(i).equals(columnName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Column not found: " + columnName);
    }

    /**
     * Returns a statements concatenated by OR.
     */
    public static String or(final String lhs, final String rhs) {
        // An empty side is dropped; if both are empty, rhs is returned as given. The parentheses
        // keep each side's own AND or OR grouping.
        if (TextUtils.isEmpty(lhs))
            return rhs;
        if (TextUtils.isEmpty(rhs))
            return lhs;
        return "(" + lhs + ") OR (" + rhs + ")";
    }

    /**
     * Returns a statements concatenated by AND.
     */
    public static String and(final String... args) {
        // No arguments give null; concatenateWhere skips empty ones and wraps the others in
        // parentheses.
        String s = null;
        for (String arg : args) {
            s = DatabaseUtils.concatenateWhere(s, arg);
        }
        return s;
    }

    // Always closes the cursor, even when it is empty or reading throws. A null or empty cursor
    // gives null.
    public static Long getFirstLong(final Cursor c) {
        if (c != null) {
            try {
                if (c.moveToFirst())
                    return c.getLong(0);
            } finally {
                c.close();
            }
        }
        return null;
    }

    // Always closes the cursor, even when it is empty or reading throws. A null or empty cursor
    // gives null.
    public static Integer getFirstInt(final Cursor c) {
        if (c != null) {
            try {
                if (c.moveToFirst())
                    return c.getInt(0);
            } finally {
                c.close();
            }
        }
        return null;
    }

    public static String getLeftOuterJoin(final String constraintTable,
                                          final String constraintColumn,
                                          final String table,
                                          final String tableColumn) {
        // The table is used twice; ("a","id","b","aid") gives " LEFT OUTER JOIN b ON ( a.id =
        // b.aid )". The leading space lets it be appended straight to a query.
        return String.format(" LEFT OUTER JOIN %3$s ON ( %1$s.%2$s = %3$s.%4$s )",
                constraintTable, constraintColumn, table, tableColumn);
    }

    public static String innerJoin(final String constraintTable,
                                   final String constraintColumn,
                                   final String table,
                                   final String tableColumn) {
        // ("a","id","b","aid") gives " INNER JOIN b ON a.id=b.aid".
        return " INNER JOIN " + table + " ON " +
                constraintTable + "." + constraintColumn + "=" +
                table + "." + tableColumn;
    }

    public static String dot(final String constraintTable, final String column) {
        return constraintTable + "." + column;
    }

    /**
     * A builder that appends conflict statements to a constraint.
     */
    public static class ConflictBuilder {

        private final StringBuilder builder;

        private ConflictBuilder(final String base) {
            builder = new StringBuilder(base);
        }

        /**
         * Retrieves the statement with the appended conflict resolution.
         */
        public String onConflict(@ConflictAction final String resolution) {
            // This appends to the same builder each time, so a second call adds a second ON
            // CONFLICT clause and toString includes it afterwards.
            return builder.append(" ON CONFLICT ").append(resolution).toString();
        }

        @Override
        public String toString() {
            return builder.toString();
        }

        /**
         * Source retention only: it has no runtime effect and lists no values, so any string is
         * accepted.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ConflictAction {
        }

    }

    // The cursor must already be on a row; this reads only that row.
    public static ContentValues cursorRowAsContentValues(final Cursor c) {
        final ContentValues contentValues = new ContentValues();
        cursorRowAsContentValues(c, contentValues);
        return contentValues;
    }

    /**
     * Fills a {@code ContentValues} object with the contents of a cursor.
     *
     * @param c             Cursor
     * @param contentValues ContentValues to fill
     */
    public static void cursorRowAsContentValues(final Cursor c, final ContentValues contentValues) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Floats are read as double and integers as long so no precision is lost; any other
            // type code is skipped.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_FLOAT:
                    contentValues.put(c.getColumnName(i), c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    contentValues.put(c.getColumnName(i), c.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    contentValues.put(c.getColumnName(i), c.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    contentValues.putNull(c.getColumnName(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    contentValues.put(c.getColumnName(i), c.getLong(i));
                    break;
            }
        }
    }

    public static void addColumn(final SQLiteDatabase db,
                                 final String table,
                                 final String column,
                                 final String type) {
        if (ENABLE_LOGGING) {
            XLog.d(SQL.class, "Add %s.%s [%s]", table, column, type);
        }

        // Names are concatenated as given; with logging on, loggedExec logs the statement again.
        loggedExec(db, "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }

    /**
     * Appends a column to the list of projections.
     * <p>
     * If the list of projections is null, adds the {@code column} and "*".
     */
    public static String[] withProjectionColumn(final String[] projections,
                                                final String column) {
        // A null projection means all columns, so the column is put first, followed by "*".
        // Otherwise the column is appended at the end.
        if (projections == null) {
            return new String[]{column, "*"};
        }
        return DatabaseUtils.appendSelectionArgs(projections, new String[]{column});
    }
}
