/*
 * Chooses what follows a share-target tap from three facts: data connectivity, whether the target
 * counts as logged in, and for KNOWMIA whether a relay server exists. Each constructor fixes the
 * gallery list that every later intent or fragment carries. The activity launchers cast the
 * Context to Activity, so this helper must be built with an Activity.
 */
package com.evvalor.apps.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.apps.fuse.hosts.HostListActivity;
import com.evvalor.apps.fuse.knowmia.KnowmiaShareActivity;
import com.evvalor.apps.fuse.relay.RelayHost;
import com.evvalor.apps.fuse.relay.RelayLogInDisplayer;

import java.util.ArrayList;

/**
 * Launches the sharing flow for a chosen share target: the marketing dialog when no account or server
 * is set up, otherwise the matching share or host list activity.
 */
public class SelectTargetAppHelper {
	private Context mContext;
	private FragmentManager mFragmentManager;
	private ArrayList<GalleryItem> mGalleryItems;

	/**
	 * The list is stored by reference, not copied.
	 */
	public SelectTargetAppHelper(Context mContext, FragmentManager mFragmentManager, ArrayList<GalleryItem> mGalleryItems) {
		this.mContext = mContext;
		this.mFragmentManager = mFragmentManager;
		this.mGalleryItems = mGalleryItems;
	}

	/**
	 * Wraps a single item in a new one-element list so the rest of the class handles one list
	 * shape.
	 */
	public SelectTargetAppHelper(Context mContext, FragmentManager mFragmentManager, GalleryItem previewImageUri) {
		this.mContext = mContext;
		this.mFragmentManager = mFragmentManager;
		mGalleryItems = new ArrayList<>();
		mGalleryItems.add(previewImageUri);
	}

	/**
	 * Order matters: with no data network only the no-connection dialog appears and nothing else
	 * is checked. For KNOWMIA, logged in means an account exists, and without one a relay server
	 * takes over and this method returns early; for any other target, logged in means at least one
	 * configured server.
	 */
	public void launchActionForProduct(ShareTarget shareTarget) {
		if (!NetworkState.isConnectedToADataNetwork(mContext.getApplicationContext())) {
			NoConnectionDialogFragment newFragment = new NoConnectionDialogFragment();
			newFragment.show(mFragmentManager, "no_connection_available");
		} else {
			boolean isLoggedIn;
			if (shareTarget == ShareTarget.KNOWMIA) {
				FuseAuthProvider androidAuthProvider = new FuseAuthProvider(mContext);
				isLoggedIn = androidAuthProvider.hasAccount();
				// Without a cloud account, a relay server added from its link takes the items: its
				// sign-in leads on to its profiles and the upload.
				if (!isLoggedIn && RelayHost.relayServerExists(mContext)) {
					// The relay path passes the items under GalleryItem.EXTRA_GALLERY_ITEMS, while
					// the activities below use the literal "GALLERY_ITEMS" key.
					new RelayLogInDisplayer(mContext).launchAppropriateSignInActivity(
							new Intent().putParcelableArrayListExtra(GalleryItem.EXTRA_GALLERY_ITEMS, mGalleryItems));
					return;
				}
			} else {
				isLoggedIn = !shareTarget.getServers(mContext.getApplicationContext()).isEmpty();
			}

			if (isLoggedIn) {
				if (shareTarget == ShareTarget.KNOWMIA) {
					launchCorrectRelayActivity();
				} else
					launchHostsActivity(shareTarget);

			} else {
				launchMarketingFragment(shareTarget);
			}
		}
	}

	private void launchCorrectRelayActivity() {
		// Started for a result with request code 0, the same code as the host list launch.
		Intent relayToKnowmiaIntent = getKnowmiaShareActivityIntent();
		((Activity)mContext).startActivityForResult(relayToKnowmiaIntent, 0);
	}

	private Intent getKnowmiaShareActivityIntent () {
		Intent relayToKnowmiaIntent;
		relayToKnowmiaIntent = new Intent(mContext, KnowmiaShareActivity.class);


		relayToKnowmiaIntent.putParcelableArrayListExtra("GALLERY_ITEMS", mGalleryItems);

		return relayToKnowmiaIntent;
	}

	private void launchHostsActivity(ShareTarget shareTarget) {
		Intent hostsActivityIntent = new Intent(mContext, HostListActivity.class);
		hostsActivityIntent.putParcelableArrayListExtra("GALLERY_ITEMS", mGalleryItems);
		hostsActivityIntent.putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget);
		((Activity)mContext).startActivityForResult(hostsActivityIntent, 0);
	}

	/**
	 * The share target and items go into fragment arguments, so MarketingFragment must read these
	 * same keys.
	 */
	public void launchMarketingFragment(ShareTarget shareTarget) {
		MarketingFragment marketingFrag = new MarketingFragment();
		Bundle args = new Bundle();

		args.putSerializable("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget);
		args.putParcelableArrayList("GALLERY_ITEMS", mGalleryItems);
		marketingFrag.setArguments(args);
		marketingFrag.show(mFragmentManager, "dialog");
	}
}
