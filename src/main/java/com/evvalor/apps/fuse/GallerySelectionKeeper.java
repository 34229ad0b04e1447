/*
 * Tracks which gallery items are selected, keyed by item id, so two objects with the same id count
 * as one. It survives parcelling by writing the selected items as a Parcelable array and
 * rebuilding the map from it. GalleryAdapter calls isSelected while binding tiles.
 */
package com.evvalor.apps.fuse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class GallerySelectionKeeper implements Parcelable {
    private HashMap<Long, GalleryItem> mSelection;

    public GallerySelectionKeeper() {
        mSelection = new HashMap<Long, GalleryItem>();
    }

    private GallerySelectionKeeper(Parcel source) {
        mSelection = new HashMap<Long, GalleryItem>();
        // This class's loader is passed so the concrete item classes' CREATORs can be resolved,
        // and entries that are not GalleryItem are skipped.
        Parcelable[] items = source.readParcelableArray(getClass().getClassLoader());
        if (items != null) {
            for (Parcelable parcelable : items) {
                if (parcelable instanceof GalleryItem) {
                    GalleryItem item = (GalleryItem) parcelable;
                    mSelection.put(item.id, item);
                }
            }
        }
    }

    /**
     * Returns the new state: true if the item was just added, false if it was just removed.
     */
    public boolean toggleItemSelection(GalleryItem item) {
        if (mSelection.containsKey(item.id)) {
            mSelection.remove(item.id);
            return false;
        } else {
            mSelection.put(item.id, item);
            return true;
        }
    }

    /**
     * If an item with the same id is already present, the stored object stays in place rather than
     * being replaced.
     */
    public void addItem(GalleryItem item) {
        if (!mSelection.containsKey(item.id)) {
            mSelection.put(item.id, item);
        }
    }

    public void removeItem(GalleryItem item) {
        mSelection.remove(item.id);
    }

    /**
     * A fresh list in HashMap order, which is not selection order, and changes to it do not affect
     * the selection.
     */
    public ArrayList<GalleryItem> getSelectedItems() {
        return new ArrayList<GalleryItem>(mSelection.values());
    }

    public boolean isSelected(GalleryItem item) {
        return mSelection.containsKey(item.id);
    }

    public void clearSelection() {
        mSelection.clear();
    }

    public boolean isSelectionEmpty() {
        return mSelection.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(mSelection.values().toArray(new GalleryItem[mSelection.size()]),
                flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GallerySelectionKeeper> CREATOR =
            new Creator<GallerySelectionKeeper>() {
                @Override
                public GallerySelectionKeeper[] newArray(int size) {
                    return new GallerySelectionKeeper[size];
                }

                @Override
                public GallerySelectionKeeper createFromParcel(Parcel source) {
                    return new GallerySelectionKeeper(source);
                }
            };

}
