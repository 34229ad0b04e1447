/*
 * The constructor walks every source cursor once and records, for each merged row, which cursor it
 * comes from and its position there. Each move looks up that pair, makes that cursor current and
 * moves it, and the value getters read from it. Close, deactivate and observer calls go to every
 * source. The row map is built only once, so later changes in the sources do not change the merged
 * order or count.
 */
package com.evvalor.utilities;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.Collections;
import java.util.Comparator;

/**
 * Merges cursors that are each sorted on one long column into one cursor sorted on it. The
 * cursors may have different projections: column lookups and values come from the cursor of the
 * current row. Ties keep the order of the cursor array.
 */
public class SortedMergeCursor extends AbstractCursor {

    /**
     * Largest first, e.g. newest first for a date column.
     */
    public static final Comparator<Long> DESCENDING_COMPARATOR = Collections.reverseOrder();

    /**
     * Closing or deactivating this cursor closes or deactivates each of these.
     */
    private final Cursor[] mCursors;
    /** For each row of the merge, the index of its cursor and its position there. */
    private final int[] mRowCursors;
    private final int[] mRowPositions;
    /**
     * This is the source cursor of the current row. It is null until the first move, so the value
     * getters need a move first.
     */
    private Cursor mCursor;

    public SortedMergeCursor(Cursor[] cursors, String column, Comparator<Long> comparator) {
        mCursors = cursors;
        int count = 0;
        int[] columns = new int[cursors.length];
        for (int i = 0; i < cursors.length; i++) {
            count += cursors[i].getCount();
            columns[i] = cursors[i].getColumnIndexOrThrow(column);
            // Each source starts at its first row. The merge loop below advances them, so when
            // construction ends they all stand after their last row.
            cursors[i].moveToFirst();
        }
        mRowCursors = new int[count];
        mRowPositions = new int[count];
        // Example with DESCENDING_COMPARATOR: cursor 0 holds 9 and 5, and cursor 1 holds 7. The
        // rows come out as 9 at (0,0), 7 at (1,0) and 5 at (0,1).
        for (int row = 0; row < count; row++) {
            // Each cursor stands on its first row not yet merged; the first of those rows is next.
            int next = -1;
            for (int i = 0; i < cursors.length; i++) {
                // Cursors past their last row are skipped. Because count is the sum of all row
                // counts, some cursor still has a row at every step, so next is never -1 after
                // this loop.
                if (!cursors[i].isAfterLast() && (next < 0 || comparator.compare(
                        cursors[i].getLong(columns[i]), cursors[next].getLong(columns[next])) < 0)) {
                    next = i;
                }
            }
            mRowCursors[row] = next;
            // The position is read before moveToNext, so it names the row being merged.
            mRowPositions[row] = cursors[next].getPosition();
            cursors[next].moveToNext();
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor only calls onMove with newPosition in 0..getCount()-1, so both arrays can
        // be indexed directly.
        mCursor = mCursors[mRowCursors[newPosition]];
        return mCursor.moveToPosition(mRowPositions[newPosition]);
    }

    /**
     * Column lookups use the current row's cursor. Before any move they fall back to the first
     * cursor, and with no cursors there is no source.
     */
    private Cursor columnSource() {
        if (mCursor != null) {
            return mCursor;
        }
        return mCursors.length > 0 ? mCursors[0] : null;
    }

    @Override
    public int getCount() {
        return mRowCursors.length;
    }

    @Override
    public String[] getColumnNames() {
        Cursor cursor = columnSource();
        return cursor != null ? cursor.getColumnNames() : new String[0];
    }

    @Override
    public int getColumnIndex(String columnName) {
        Cursor cursor = columnSource();
        return cursor != null ? cursor.getColumnIndex(columnName) : -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        Cursor cursor = columnSource();
        if (cursor == null) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return cursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public int getType(int column) {
        // Column indexes are read against the current row's cursor, so an index looked up on a row
        // from one projection may mean a different column on a row from another.
        return mCursor.getType(column);
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCursor.getBlob(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public void deactivate() {
        for (Cursor cursor : mCursors) {
            cursor.deactivate();
        }
        super.deactivate();
    }

    @Override
    public void close() {
        for (Cursor cursor : mCursors) {
            cursor.close();
        }
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Observers are registered on each source, so a change in any one of them reaches them
        // directly.
        for (Cursor cursor : mCursors) {
            cursor.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor cursor : mCursors) {
            cursor.unregisterContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : mCursors) {
            cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : mCursors) {
            cursor.unregisterDataSetObserver(observer);
        }
    }
}
