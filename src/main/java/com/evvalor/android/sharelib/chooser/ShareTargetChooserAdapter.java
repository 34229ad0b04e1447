/*
 * Builds the rows of the share chooser list and binds each row to an icon, a label, and a click
 * handler. A click passes that row's target and server to the callback. Row order is fixed at
 * construction from each target's stored servers, followed by one server-less row per target.
 */
package com.evvalor.android.sharelib.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.android.sharelib.share.ShareTargetServer;

import java.util.ArrayList;
import java.util.List;

public class ShareTargetChooserAdapter extends RecyclerView.Adapter<ShareTargetViewHolder> {

    /**
     * Row order is display order, so index i in onBindViewHolder reads the i-th entry here.
     */
    protected final List<ShareTargetServer> mShareTargets = new ArrayList<>();
    private final int mLayoutResourceId;
    protected final OnShareTargetChosen mCallback;

    public ShareTargetChooserAdapter(Context context, int layoutResourceId, OnShareTargetChosen callback, ShareTarget... targets) {
        mLayoutResourceId = layoutResourceId;
        mCallback = callback;
        // For example, with targets CAMTASIA and EXTERNAL and two stored Camtasia servers A and B,
        // the rows are A, B, bare CAMTASIA, bare EXTERNAL.
        for (final ShareTarget target : targets) {
            for (final Server server : target.getServers(context)) {
                mShareTargets.add(new ShareTargetServer(target, server));
            }
        }
        // Add ShareTargets with no servers
        // Must iterate once more to ensure that any potential
        // servers appear first.
        for (final ShareTarget target : targets) {
            mShareTargets.add(new ShareTargetServer(target, null));
        }
    }

    public ShareTargetChooserAdapter(Context context, int layoutResourceId, OnShareTargetChosen callback) {
        this(context, layoutResourceId, callback,
                ShareTarget.CAMTASIA,
                ShareTarget.SNAGIT,
                ShareTarget.EXTERNAL);
    }

    /**
     * A server with a name shows that name. A null server, or a server without a name, falls
     * through: EXTERNAL shows its display name, and any other target shows the connect string
     * formatted with its display name.
     */
    protected String getText(final Context context, final ShareTarget target, final Server server) {
        if (server != null && server.name != null) {
            return server.name;
        }
        if (target == ShareTarget.EXTERNAL) {
            return target.getDisplayName(context);
        }
        return context.getString(R.string.connect, target.getDisplayName(context));
    }

    @Override
    public ShareTargetViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ShareTargetViewHolder(
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(mLayoutResourceId, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ShareTargetViewHolder viewHolder, int i) {
        final Context context = viewHolder.itemView.getContext();
        final ShareTargetServer ts = mShareTargets.get(i);
        final ShareTarget target = ts.shareTarget;
        final Server server = ts.server;
        viewHolder.imageView.setImageResource(target.drawableId);

        // The EXTERNAL icon is tinted to the text colour; other rows clear the filter because a
        // recycled holder may still carry the tint from an EXTERNAL row.
        if (target == ShareTarget.EXTERNAL) {
            viewHolder.imageView.setColorFilter(viewHolder.textView.getCurrentTextColor());
        } else {
            viewHolder.imageView.clearColorFilter();
        }
        viewHolder.textView.setText(getText(context, target, server));
        // With a null callback, rows get no click listener; otherwise each bind replaces any
        // listener left on a recycled row.
        if (mCallback != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.onShareTargetChosen(target, server);
                }
            });
        };
    }

    @Override
    public int getItemCount() {
        return mShareTargets.size();
    }
}
