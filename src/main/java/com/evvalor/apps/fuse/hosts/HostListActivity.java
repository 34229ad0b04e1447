package com.evvalor.apps.fuse.hosts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.chooser.ShareTargetDialogFactory;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.ServerItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * The desktop app servers kept for one ShareTarget (extra SHARE_TARGET). The menu's connect item
 * adds one by scanning its QR code (the scanner keeps it); tapping one shows its details, whose Remove forgets it.
 */
public class HostListActivity extends AppCompatActivity {
    static final int REQUEST_SCAN = 11001;

    private ShareTarget mShareTarget;
    private FastItemAdapter<ServerItem> mFastAdapter;
    private Disposable mServerChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareTarget = (ShareTarget) getIntent().getSerializableExtra(UploadService.EXTRA_SHARE_TARGET);
        setTitle(mShareTarget.getDisplayName(this));

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mFastAdapter = new FastItemAdapter<ServerItem>();
        recyclerView.setAdapter(mFastAdapter);
        setContentView(recyclerView);

        mFastAdapter.withOnClickListener(
                (v, adapter, item, position) -> {
                    ShareTargetDialogFactory.showServerDetails(this, mShareTarget, item.mServer);
                    return true;
                });
        // Forgetting a server (the details dialog's Remove) and adding one both come through here.
        mServerChanges = ShareTarget.observeAll().subscribe(target -> loadServers());
        loadServers();
    }

    @Override
    protected void onDestroy() {
        mServerChanges.dispose();
        super.onDestroy();
    }

    private void loadServers() {
        List<ServerItem> items = new ArrayList<>();
        for (Server server : mShareTarget.getServers(this)) {
            items.add(new ServerItem(server));
        }
        mFastAdapter.set(items);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getString(R.string.connect, mShareTarget.getDisplayName(this)))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivityForResult(new Intent(this, BarcodeCaptureActivity.class)
                .putExtra("AutoFocus", true)
                .putExtra(UploadService.EXTRA_SHARE_TARGET, mShareTarget), REQUEST_SCAN);
        return true;
    }
}
