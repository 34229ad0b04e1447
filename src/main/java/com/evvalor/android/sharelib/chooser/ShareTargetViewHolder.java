/*
 * Holds the icon and label views of one chooser row, looked up once when the row view is created,
 * so binding a row needs no further view lookups.
 */
package com.evvalor.android.sharelib.chooser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.R;

/**
 * One chooser row: the target's icon and its label.
 */
public class ShareTargetViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView textView;

    public ShareTargetViewHolder(final View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        textView = (TextView) itemView.findViewById(R.id.textView);
    }
}
