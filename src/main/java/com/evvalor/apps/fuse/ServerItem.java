package com.evvalor.apps.fuse;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.utilities.Views;

import java.util.List;

/**
 * FastAdapter list row that shows a server's name.
 */
public class ServerItem extends AbstractItem<ServerItem, ServerItem.ViewHolder> {
	public Server mServer;

	public ServerItem(Server server) {
		mServer = server;
	}

	//The unique ID for this type of item
	@Override
	public int getType() {
		// Must be unique among the item types in the same adapter, because FastAdapter uses it to
		// tell view types apart.
		return R.id.server_item;
	}

	//The layout to be used for this type of item
	@Override
	public int getLayoutRes() {
		return R.layout.server_item;
	}

	//Init the view holder for the specific items view
	@Override
	public ViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}


	/**
	 * our ViewHolder
	 */
	protected static class ViewHolder extends FastAdapter.ViewHolder<ServerItem> {
		ImageView mImageView;
		TextView mTextView;

		public ViewHolder(View view) {
			super(view);
			mImageView = Views.find(view, R.id.imageView);
			mTextView = Views.find(view, R.id.serverName);
		}

		@Override
		public void bindView(ServerItem item, List list) {
			mTextView.setText(item.mServer.name);
		}

		@Override
		public void unbindView(ServerItem item) {
			// Clears the name so a recycled row never shows a stale server.
			mTextView.setText("");
		}
	}
}
