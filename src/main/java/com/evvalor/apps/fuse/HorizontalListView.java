/*
 * Builds its content as one horizontal LinearLayout inside the scroll view and rebuilds every
 * child from the adapter each time the adapter is set or reports a change. It recycles no views,
 * so it suits short lists.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views that scrolls sideways. A tap on a view is reported to the item click
 * listener with that view's position; the parent passed on is null.
 */
public class HorizontalListView extends HorizontalScrollView {
    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Both a change and an invalidation rebuild the whole row.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow);
    }

    /**
     * The old adapter is unregistered first, so its later changes no longer rebuild this row.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillRow();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private void fillRow() {
        // The row is cleared before anything else, so a null adapter leaves it empty.
        mRow.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int position = 0; position < mAdapter.getCount(); position++) {
            // A final copy of the position, so each click listener keeps its own index.
            final int itemPosition = position;
            // No convertView is passed, so the adapter makes a new view for every item on each
            // rebuild.
            final View item = mAdapter.getView(position, null, mRow);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (mOnItemClickListener != null) {
                        // The id is read from the adapter at click time, not when the row was
                        // built.
                        mOnItemClickListener.onItemClick(null, clicked, itemPosition, mAdapter.getItemId(itemPosition));
                    }
                }
            });
            mRow.addView(item);
        }
    }
}
