/*
 * Handles a relay server address passed in by an intent. onCreate reads the address, normalizes it
 * and pings it through RelayApi with a Relay.Info.Alive request. The answer arrives in
 * onTaskCompleted, which either shows an unreachable dialog or hands off to handleServer.
 * handleServer compares the address with the saved relay server and shows an add, change or
 * already-connected dialog. Those dialogs call back into the public methods here, which save the
 * server and open sign-in, open relay settings, or just finish. mServer carries the address
 * through this asynchronous round trip.
 */
package com.evvalor.apps.fuse;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;

import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.apps.fuse.relay.RelayApi;
import com.evvalor.apps.fuse.relay.RelayLogInDisplayer;
import com.evvalor.utilities.Strings;

public class AddServerActivity extends FragmentActivity implements RelayApi.OnRelayTaskCompleted {
    /**
     * Normalized server address. It is null until onCreate finds a non-empty extra, and it is
     * replaced by the URL echoed back in the alive callback.
     */
    private String mServer = null;

    /**
     * Called from the Yes button of the add or change dialog. The server is stored and persisted
     * before the sign-in activity is launched, and then this activity finishes.
     */
    public void registerServerAndOfferLogin() {
        FuseApplication application = (FuseApplication) getApplication();
        ProgramPreferences prefs = application.getRelayPrefs();
        prefs.setRelayServer(mServer);
        prefs.savePreferences();
        
        RelayLogInDisplayer relayLogInDisplayer = new RelayLogInDisplayer(getApplicationContext());
        relayLogInDisplayer.launchAppropriateSignInActivity();
        finish();
    }
    
    public void sendToSettings() {
        Intent intent = new Intent(this, RelaySettingsActivity.class);
        // The intent also carries FLAG_ACTIVITY_NEW_TASK; finish() below removes this activity
        // once settings are opened.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    
    public void ignoreServer() {
        finish();
    }
    
    /**
     * Re-sends the alive ping for the current mServer; relayAlive sends nothing if it is null or
     * empty.
     */
    public void retry() {
        this.relayAlive(mServer);
    }
    
    protected void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        
        // get server parameter for Relay.
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Reads the extra under the literal key "server=". A missing or empty value means
                // no request is sent and no dialog appears.
                mServer = bundle.getString("server=");
                if (!Strings.isNullOrEmpty(mServer)) {

                    Log.d("GalleryActivity server", mServer);
                    
                    // Clean up input
                    mServer = mServer.toString().trim().toLowerCase();
                    if (mServer.startsWith("http://"))
                        mServer = mServer.replace("http://", "");
                    else if (mServer.startsWith("https://"))
                        mServer = mServer.replace("https://", "");
                    
                    // Ping the server to see if it is alive
                    this.relayAlive(mServer);
                }
            }
        }
    }
    
    private void handleServer() {
        FuseApplication application = (FuseApplication) getApplication();
        ProgramPreferences prefs = application.getRelayPrefs();
        
        // A null, empty or blank stored server gives the add dialog. A stored server that differs
        // ignoring case gives the change dialog. A case-insensitive match gives the
        // already-connected dialog.
        if (Strings.isNullOrWhitespace(prefs.getRelayServer())) {
            DialogFragment dialogFragment = AddServerDialogFragment.newInstance(
                    getString(R.string.relay_add_server_title),
                    getString(R.string.relay_add_server_body));
            dialogFragment.show(getSupportFragmentManager(), "add_server");
        }
        else if (mServer.compareToIgnoreCase(prefs.getRelayServer()) != 0) {
            DialogFragment dialogFragment = AddServerDialogFragment.newInstance(
                    getString(R.string.relay_change_server_title),
                    getString(R.string.relay_change_server_body));
            dialogFragment.show(getSupportFragmentManager(), "change_server");
        }
        else {
            DialogFragment dialogFragment = new AlreadyConnectedServerDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "redundent_server");
        }
    }
    
    private void relayAlive(String relayURL)
    {
        FuseApplication application = (FuseApplication) getApplicationContext();
        ProgramPreferences programPreferences = application.getRelayPrefs();
        
        // Check if relay is alive
        // after this, the callback is made in onTaskCompleted()
        if (!Strings.isNullOrEmpty(relayURL)) {
            // This activity is passed as the completion listener, so the reply comes back through
            // onTaskCompleted.
            RelayApi.simpleRelayRequest(getApplicationContext(), relayURL, "Relay.Info.Alive", programPreferences.mDeviceId, null, "aliveResponse", this);
        }
    }

    @Override
    public void onTaskCompleted(String relayURL, String commandId, String commandResponse, RelayApi relayApi) {
        // determine actual response in commandResponse from server
        if (!Strings.isNullOrEmpty(commandResponse)) {
            // Only the exact, case-sensitive reply "alive" counts. A null, empty or other reply
            // falls through to the unreachable dialog.
            if (commandResponse.equals("alive")) {
                // The URL reported back by the request becomes the address that handleServer
                // compares and that registerServerAndOfferLogin later saves.
                mServer = relayURL;
                handleServer();
                return;
            }
        }
        
        // The server did not answer as alive
        DialogFragment relayUnreachableQRDialog = new RelayUrlUnreachableDialogFragment();
        relayUnreachableQRDialog.show(getSupportFragmentManager(), "relay_unreachable_url");
    }
}
