/*
 * Shows the default share targets in a vertical list and returns the user's pick to the caller as
 * an activity result. onCreate builds the list with the activity itself as the click callback.
 * onShareTargetChosen packs the target and server into the result intent and closes the activity.
 */
package com.evvalor.android.sharelib.chooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.share.Server;

public class ShareChooserActivity extends Activity
        implements OnShareTargetChosen {
    public static final boolean VERTICAL = true;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter's default targets are CAMTASIA, SNAGIT and EXTERNAL, with rows for stored
        // servers placed before the bare target rows.
        ShareTargetChooserAdapter adapter = new ShareTargetChooserAdapter(
                this, R.layout.share_item_list, this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onShareTargetChosen(final ShareTarget shareTarget, final Server server) {
        // The server extra is null when the chosen row has no stored server.
        setResult(RESULT_OK, new Intent()
                .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget)
                .putExtra("com.evvalor.android.sharelib.extra.SERVER", server)
        );
        finish();
    }
}
