package com.evvalor.android.sharelib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.functions.Consumer;

/**
 * Helpers for RecyclerView adapters.
 */
public class Adapters {
    /**
     * A consumer that rebinds every row of the view's adapter, whatever value it receives.
     */
    public static Consumer<Object> refresher(final RecyclerView recyclerView) {
        return new Consumer<Object>() {
            @Override
            public void accept(final Object changed) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        };
    }
}
