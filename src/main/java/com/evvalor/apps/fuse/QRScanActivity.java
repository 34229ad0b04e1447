/*
 * Adds a crosshair overlay and a bottom panel with instructions over the scanner's camera layout.
 * The panel also has a type-in button, in relay mode only. Every decoded code passes through the
 * mScanning gate: the first code closes it, and it opens again only through restartCameraPreview,
 * which dialogs, onNetworkUpdated or an empty server call. The camera keeps delivering frames the
 * whole time, so the gate, not the preview, decides whether a code is handled. A desktop lookup
 * runs on a background thread and returns to the UI thread before any dialog is shown or the
 * activity finishes.
 */
package com.evvalor.apps.fuse;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.apps.fuse.hosts.GetInfo;
import com.evvalor.apps.fuse.hosts.Handshake;
import com.evvalor.apps.fuse.hosts.Host;
import com.evvalor.apps.fuse.hosts.HostListActivity;
import com.evvalor.apps.fuse.hosts.Location;
import com.evvalor.apps.fuse.relay.PickRelayServerDialogFragment;
import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.apps.fuse.relay.RelayApi;
import com.evvalor.apps.fuse.relay.RelayHost;
import com.evvalor.apps.fuse.relay.RelayLogInDisplayer;
import com.evvalor.apps.fuse.upload.AuthToken;
import com.evvalor.utilities.Strings;

import java.util.ArrayList;

/**
 * The relay-era QR scanner, started with TARGET_APP, GALLERY_ITEMS and, for desktop apps,
 * SCAN_LISTENER. sharelib's BarcodeCaptureActivity shows the camera and decodes the codes. For
 * the relay a code is a relay server (RelayHost), or one is typed in PickRelayServerDialogFragment:
 * once it answers as alive it becomes the relay server and sign-in starts. Otherwise a code is a
 * desktop app's location: once its info is read and it runs the target app, the gallery items are
 * sent to it. The dialogs shown on a problem resume scanning or close the scanner.
 */
public class QRScanActivity extends BarcodeCaptureActivity
        implements RelayApi.OnRelayTaskCompleted, CheckNetworkDialogFragment.NetworkUpdatedListener {
    /**
     * While false, decoded codes are dropped; the preview keeps running.
     */
    private boolean mScanning = true;
    /**
     * Set from the last scanned relay code, false if none, and saved only once that relay answers
     * as alive.
     */
    private boolean mUsingTSCID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // addContentView layers this over the base scanner layout, which stays underneath.
        addContentView(new QRCrosshairOverlay(this), fill);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        ListView instructions = new ListView(this);
        // Relay and desktop modes show different instructions.
        instructions.setAdapter(new InstructionsAdapter(this, isRelay() ? R.string.qr_scan_relay_instructions : R.string.qr_scan_desktop_instructions));
        bottom.addView(instructions);
        if (isRelay()) {
            Button typeServer = new Button(this);
            typeServer.setText(R.string.qr_scan_type_server);
            typeServer.setOnClickListener(v -> {
                // The gate is closed while the dialog is open, so a code read in the meantime is
                // ignored.
                mScanning = false;
                show(new PickRelayServerDialogFragment());
            });
            bottom.addView(typeServer);
        }
        addContentView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private boolean isRelay() {
        // Calling equals on the constant makes a missing extra count as desktop mode.
        return TargetApp.RELAY.equals(getIntent().getStringExtra(TargetApp.EXTRA_TARGET_APP));
    }

    private void show(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    @Override
    protected void onCodeRead(String text) {
        if (!mScanning) {
            return;
        }
        // Closed before any work, so frames that follow are dropped until a dialog or a result
        // reopens it.
        mScanning = false;
        if (isRelay()) {
            RelayHost relayHost = RelayHost.parse(text);
            if (relayHost == null) {
                show(new InvalidQRCodeDialogFragment());
            } else {
                mUsingTSCID = relayHost.usingTSCId;
                // A scanned relay takes the same path as a typed one.
                onURLDialogFinished(relayHost.hostURL);
            }
            return;
        }
        Location location = Location.parse(text);
        if (location == null) {
            show(new InvalidQRCodeDialogFragment());
        } else {
            // GetInfo runs synchronously, so it gets its own thread, and the result is handed back
            // to the UI thread.
            new Thread(() -> {
                AuthToken token = new AuthToken(location.codeId, AuthToken.APP_SECRET);
                GetInfo.GetInfoResult info = new GetInfo(getApplicationContext(), token, location, true).executeSynchronous();
                // A null result becomes a null host, which shows the network check dialog.
                runOnUiThread(() -> onHostRead(info == null ? null : info.host, location, token));
            }).start();
        }
    }

    private void onHostRead(Host host, Location location, AuthToken token) {
        String targetApp = getIntent().getStringExtra(TargetApp.EXTRA_TARGET_APP);
        if (host == null) {
            show(new CheckNetworkDialogFragment());
        } else if (targetApp != null && !host.SupportedApplications.contains(targetApp)) {
            // The host's first listed app is shown as the one it actually runs, or null when it
            // lists none.
            String actualApp = host.SupportedApplications.isEmpty() ? null : host.SupportedApplications.get(0);
            show(ScannedWrongAppDialogFragment.newInstance(host, targetApp, actualApp));
        } else {
            // The location is set before the listener runs, because onHostScanned reads it back
            // from the host.
            host.setConnectedLocation(location);
            HostListActivity.QRScannedListener listener = getIntent().getParcelableExtra("SCAN_LISTENER");
            if (listener != null) {
                listener.onHostScanned(this, host);
            }
            new Handshake(getApplicationContext(), token, location).execute();
            ArrayList<GalleryItem> items = getIntent().getParcelableArrayListExtra(GalleryItem.EXTRA_GALLERY_ITEMS);
            // Items are sent only when some were passed in; with none, the scan still finishes
            // with RESULT_OK.
            if (items != null && !items.isEmpty()) {
                UploadHelper.startUpload(this, host, items);
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    public void restartCameraPreview() {
        // Only the gate reopens; the camera was never stopped.
        mScanning = true;
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNetworkUpdated() {
        restartCameraPreview();
    }

    /**
     * A relay server, scanned or typed; an empty one goes back to scanning.
     */
    public void onURLDialogFinished(String url) {
        // An empty or null server, for example a dialog closed without input, resumes scanning.
        if (Strings.isNullOrEmpty(url)) {
            restartCameraPreview();
            return;
        }
        ProgramPreferences prefs = ((FuseApplication) getApplication()).getRelayPrefs();
        // The answer comes back through onTaskCompleted, with this activity passed as the
        // callback.
        RelayApi.simpleRelayRequest(getApplicationContext(), url, "Relay.Info.Alive", prefs.mDeviceId, null, "aliveResponse", this);
    }

    @Override
    public void onTaskCompleted(String relayURL, String commandId, String commandResponse, RelayApi relayApi) {
        // Any response other than exactly "alive", null included, shows the unreachable dialog,
        // and the gate stays closed until that dialog acts.
        if (!"alive".equals(commandResponse)) {
            show(new RelayUnreachableDialogFragment());
            return;
        }
        ProgramPreferences prefs = ((FuseApplication) getApplication()).getRelayPrefs();
        // The server and the TSCID flag are stored and saved before sign-in is launched and the
        // scanner closes.
        prefs.setRelayServer(relayURL);
        prefs.mUsingTSCID = mUsingTSCID;
        prefs.savePreferences();
        new RelayLogInDisplayer(getApplicationContext()).launchAppropriateSignInActivity();
        setResult(RESULT_OK);
        finish();
    }
}
