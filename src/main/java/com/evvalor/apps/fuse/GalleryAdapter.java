/*
 * Binds gallery rows from a media cursor into GalleryItemView tiles, and a footer helper pads the
 * grid after the cursor's rows. Each bind turns the current row into a GalleryItem through
 * GalleryItemFactory and applies the adapter's scale and text settings. It then marks the tile
 * selected by asking the shared GallerySelectionKeeper. Count, view type and getView all go
 * through GridAdapterFooterHelper with the cursor's own row count. Positions the helper supplies
 * no view for fall back to CursorAdapter's newView and bindView.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.evvalor.utilities.Types;
import com.evvalor.widget.GridAdapterFooterHelper;

public class GalleryAdapter extends CursorAdapter {

    private boolean mKeepAspectRatio = false;
    private GridAdapterFooterHelper mAdapterHelper;
    private GallerySelectionKeeper mSelectionKeeper;
    private final float SMALL_TEXT_SIZE = 11f;
    private final float NORMAL_TEXT_SIZE = 15f;
    private float mCurrentTextSize = NORMAL_TEXT_SIZE;

    public GalleryAdapter(Context context, GallerySelectionKeeper selectionKeeper,
            GridAdapterFooterHelper.GridFooterProperties gridFooterProperties) {
        // Starts with no cursor and no auto-requery, so a cursor has to be handed to CursorAdapter
        // later before any tiles appear.
        super(context,
                null,
                false);
        mAdapterHelper = new GridAdapterFooterHelper(gridFooterProperties);
        mSelectionKeeper = selectionKeeper;
    }

    /**
     * Read on every bind, so a change shows on tiles as they are rebound.
     */
    public void setKeepAspectRatio(boolean keepAspectRatio) {
        mKeepAspectRatio = keepAspectRatio;
    }

    public void useSmallerText(boolean useSmallerText) {
        mCurrentTextSize = useSmallerText ? SMALL_TEXT_SIZE : NORMAL_TEXT_SIZE;
    }

    @Override
    public void bindView(View _view, Context context, Cursor cursor) {
        GalleryItemView view = Types.safeCast(GalleryItemView.class,
                _view);
        if (view != null) {
            GalleryItem item = GalleryItemFactory.itemFromCursor(cursor);
            // The scale type is set on every bind, not only in newView, so a recycled tile picks
            // up a changed aspect-ratio setting.
            view.setBackgroundScaleType(mKeepAspectRatio ? ImageView.ScaleType.CENTER_INSIDE
                    : ImageView.ScaleType.CENTER_CROP);
            view.setTextSize(mCurrentTextSize);
            view.setItem(item);
            view.setSelected(mSelectionKeeper.isSelected(item));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        GalleryItemView view = new GalleryItemView(context);
        if (mKeepAspectRatio)
            view.setBackgroundScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapterHelper.getItemViewType(position, super.getCount());
    }

    @Override
    public int getViewTypeCount() {
        return mAdapterHelper.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resolvedView = mAdapterHelper.getView(mContext, position, convertView, super.getCount());
        return resolvedView != null ? resolvedView : super.getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return mAdapterHelper.getCount(super.getCount());
    }
}
