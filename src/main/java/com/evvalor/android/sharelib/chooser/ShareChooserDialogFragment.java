/*
 * Shows share targets in a dialog and turns the user's pick into an action. A row with a server,
 * or the EXTERNAL row, is handled at once. A row without a server first launches a barcode capture
 * activity, and its result comes back through onActivityResult with the target and the new server.
 * postResult then hands the pick to the host activity if it implements OnShareTargetChosen.
 * Otherwise it uses the share intent from the arguments, either starting that intent as given or
 * starting UploadService with a progress dialog.
 */
package com.evvalor.android.sharelib.chooser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.loglib.Check;
import com.evvalor.android.loglib.Lg;
import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.adapter.Adapters;
import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.progress.ProgressDialogFragment;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class ShareChooserDialogFragment extends DialogFragment
    implements OnShareTargetChosen {
    /**
     * Request code for the barcode capture started from onShareTargetChosen and matched in
     * onActivityResult.
     */
    public static final int RC_BARCODE = 1;

    /**
     * With no share intent, postResult can only report to a host activity that implements
     * OnShareTargetChosen, and otherwise just dismisses; passing no targets selects the default
     * list.
     */
    public static ShareChooserDialogFragment newInstance(
        final ShareTarget... shareTargets) {
        return newInstance(null, shareTargets);
    }

    public static ShareChooserDialogFragment newInstance(
        final Intent shareIntent,
        final ShareTarget... allowedTargets) {
        final ShareChooserDialogFragment sharer = new ShareChooserDialogFragment();
        final Bundle args = new Bundle();
        if (shareIntent != null) {
            // A share intent is checked for EXTRA_STREAM at creation, before it is stored under
            // the "intent" key that getShareIntent reads.
            Check.checkArgument(shareIntent.hasExtra(Intent.EXTRA_STREAM),
                "Missing EXTRA_STREAM!");
            args.putParcelable("intent", shareIntent);
        }
        // An empty varargs array stores nothing, so getShareTargets falls back to its default
        // list.
        if (allowedTargets.length > 0) {
            args.putSerializable("com.evvalor.android.sharelib.extra.SHARE_TARGETS", allowedTargets);
        }
        sharer.setArguments(args);
        return sharer;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Cancel has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
            .setNegativeButton(android.R.string.cancel, null)
            .setTitle(R.string.chooser_title)
            .setView(createView())
            .create();
    }

    private ShareTarget[] getShareTargets() {
        if (getArguments() != null && getArguments().containsKey("com.evvalor.android.sharelib.extra.SHARE_TARGETS")) {
            return (ShareTarget[]) getArguments().getSerializable("com.evvalor.android.sharelib.extra.SHARE_TARGETS");
        }
        else {
            // This default order is SNAGIT, CAMTASIA, EXTERNAL; KNOWMIA appears only when passed
            // in explicitly.
            return new ShareTarget[]{ShareTarget.SNAGIT, ShareTarget.CAMTASIA, ShareTarget.EXTERNAL};
        }
    }

    @SuppressLint("InflateParams")
    private View createView() {
        final View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.share_activity, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The fragment itself is the click callback, so row taps reach onShareTargetChosen below.
        ShareTargetChooserAdapter adapter = new ShareTargetChooserAdapter(
                getActivity(), R.layout.share_item_list, this, getShareTargets());
        mRecyclerView.setAdapter(adapter);
        // Subscribes to server changes of every target except EXTERNAL, once the list exists. The
        // subscription is cleared in onDestroy so it does not outlive the fragment.
        mDisposables.add(
                ShareTarget.observeAll()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Adapters.refresher(mRecyclerView))
        );
        return view;
    }

    private RecyclerView mRecyclerView;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    public void onDestroy() {
        // clear, unlike dispose, leaves the container usable if createView adds to it again.
        mDisposables.clear();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes and cancelled scans are ignored, and a result missing either extra
        // is dropped; in those cases the dialog stays open because dismiss is never reached.
        if (RC_BARCODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                final Server newServer = (Server) data.getSerializableExtra("com.evvalor.android.sharelib.extra.SERVER");
                final ShareTarget target = (ShareTarget) data.getSerializableExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET");
                if (newServer != null && target != null) {
                    postResult(target, newServer);
                }
            }
        }
    }

    @Override
    public void onShareTargetChosen(final ShareTarget target, final Server serverOrNull) {
        // EXTERNAL needs no server. For any other target, a null server means the row is a bare
        // "connect" entry, so a server is first obtained by scanning a barcode.
        if (target == ShareTarget.EXTERNAL || serverOrNull != null) {
            postResult(target, serverOrNull);
        }
        else {
            // The target travels in the intent because onActivityResult reads both the
            // SHARE_TARGET and the SERVER extras back from the result.
            final Intent barcodeIntent = new Intent(getActivity(), BarcodeCaptureActivity.class)
                    .putExtra("AutoFocus", true)
                    .putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", target);
            startActivityForResult(barcodeIntent, RC_BARCODE);
        }
    }

    private Intent getShareIntent() {
        // Returns null when no share intent was given; both newInstance methods set the arguments
        // bundle.
        return getArguments().getParcelable("intent");
    }

    private void postResult(final ShareTarget shareTarget, final Server server) {
        final Activity activity = getActivity();
        // A host activity that implements the callback takes precedence, and the stored share
        // intent is then not used.
        if (activity instanceof OnShareTargetChosen) {
            final OnShareTargetChosen callback = (OnShareTargetChosen) activity;
            callback.onShareTargetChosen(shareTarget, server);
        }
        else if (getShareIntent() != null) {
            final Intent intent = getShareIntent();

            if (shareTarget == ShareTarget.EXTERNAL) {
                // EXTERNAL starts the share intent unchanged.
                startActivity(intent);
            }
            else {
                if (server != null) {
                    // setClass turns the share intent, still holding its EXTRA_STREAM, into an
                    // explicit UploadService request that also carries the target and server.
                    intent.setClass(getActivity(), UploadService.class);
                    intent.putExtra("com.evvalor.android.sharelib.extra.SHARE_TARGET", shareTarget);
                    intent.putExtra("com.evvalor.android.sharelib.extra.SERVER", server);

                    // The extras are taken after both puts, so the progress dialog receives the
                    // same target, server and stream as the service.
                    final Bundle extras = intent.getExtras();
                    getActivity().startService(intent);
                    ProgressDialogFragment.newInstance(extras)
                            .show(getFragmentManager(), null);
                }
                else {
                    Lg.w(this, "I don't know where to share: %s", shareTarget);
                }
            }
        }
        // Every branch reaches this call, so the chooser closes even when nothing was shared.
        dismiss();
    }
}
