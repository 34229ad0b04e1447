/*
 * Settings screen for the single relay server account held in the application's relay preferences.
 * When no server is stored, it shows the empty layout with an add-account footer that opens the QR
 * scanner. Otherwise it fills the shared items list with three rows for EntryAdapter and adds a
 * sign-in or sign-out footer, chosen by whether an auth code exists. invalidateView rebuilds all
 * of this on every resume and after sign-out. A long press opens a contextual action mode that
 * tracks selections through each row's isSelected flag, and the trash item in either menu opens
 * the forget-server dialog.
 */
package com.evvalor.apps.fuse;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.apps.fuse.analytics.Events;
import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.apps.fuse.relay.RelayForgetServerDialogFragment;
import com.evvalor.apps.fuse.relay.RelayHost;
import com.evvalor.apps.fuse.relay.RelayLogInDisplayer;
import com.evvalor.apps.fuse.relay.RelayLogOut;
import com.evvalor.apps.settings.items.EntryAdapter;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

import java.util.ArrayList;

public class RelaySettingsActivity extends AppCompatActivity {
    /**
     * Modes for actionOnRelayElements; only ACTION_COUNT makes it return a value other than 0.
     */
    static final int ACTION_DELETE = 1;
    static final int ACTION_COUNT = 2;
    static final int ACTION_CLEAR = 3;

    ProgramPreferences mPrefs;
    private MenuItem mForgetItem;
    /**
     * Rows handed to mAdapter in onCreate; invalidateView clears and refills this same list in
     * place and never reassigns it.
     */
    ArrayList<EntryAdapter.RelayElement> items = new ArrayList<EntryAdapter.RelayElement>();
    private EntryAdapter mAdapter;
    private RelativeLayout mDeviceLayout, mNoConnectedLayout;
    private ListView mLstView;
    /**
     * Footer with one button whose text and handler follow the account state; invalidateView
     * replaces it with a new instance on every rebuild.
     */
    private FooterButton mFooterView;
    private OnClickListener mForgetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            forgetServer();
        }
    };
    private OnClickListener addNewAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            sendToRelayQRScanner();
        }
    };
    private OnClickListener signOutClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            signOutAccount(false);
        }
    };
    private OnClickListener signInClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            signInAccount();
        }
    };
    /**
     * Non-null only while the contextual action mode is open; onDestroyActionMode sets it back to
     * null.
     */
    private androidx.appcompat.view.ActionMode mMultiSelectMode;
    private AdapterView.OnItemClickListener OnItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A short tap toggles only the server row (selector 2), and only while multi-select is
            // already open; header and other rows ignore taps. invalidate makes the action mode
            // rerun onPrepareActionMode, so the selected count in its title updates.
            if (items.get(position).selector == 2) {
                EntryAdapter.RelayElement element = items.get(position);
                if (mMultiSelectMode != null) {
                    element.isSelected = !element.isSelected;
                    mAdapter.notifyDataSetChanged();
                    mMultiSelectMode.invalidate();
                }
            }
        }
    };
    private AdapterView.OnItemLongClickListener OnItemLongClicked = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long-pressing any row starts multi-select mode, unless it is open, and toggles the
            // pressed row.
            if (mMultiSelectMode == null) {
                // The callback's onCreateActionMode also stores the mode, so the field is already
                // set when this assignment returns.
                mMultiSelectMode = startSupportActionMode(new MultiSelectActionModeCallback());
            }
            EntryAdapter.RelayElement element = items.get(position);
            element.isSelected = !element.isSelected;
            mAdapter.notifyDataSetChanged();
            mMultiSelectMode.invalidate();
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_relay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The footer is created before populateView, which sets its text and handler and attaches
        // it.
        mFooterView = new FooterButton(this);

        FuseApplication app = (FuseApplication) getApplicationContext();
        mPrefs = app.getRelayPrefs();

        mAdapter = new EntryAdapter(this, items, mForgetClickListener);

        mNoConnectedLayout = (RelativeLayout) findViewById(R.id.no_connected_relative_layout);
        mDeviceLayout = (RelativeLayout) findViewById(R.id.device_list);
        mLstView = (ListView) findViewById(android.R.id.list);

        // populateView fills items before the adapter is attached; onResume then rebuilds
        // everything once more through invalidateView.
        populateView();

        mLstView.setAdapter(mAdapter);
        mLstView.setOnItemClickListener(OnItemClicked);
        mLstView.setOnItemLongClickListener(OnItemLongClicked);

        TextView txtNoConnected = (TextView) findViewById(R.id.textview_no_devices);
        txtNoConnected.setText(getString(R.string.no_accounts_connected));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Events.startSession(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Events.stopSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.settings_relay, menu);
        mForgetItem = menu.findItem(R.id.trash);
        // The trash item is kept so populateView and addNewAccountLayout can show or hide it
        // later; it stays null until the menu is first created, which is why they check for null.
        if ( Strings.isNullOrEmpty(mPrefs.getRelayServer())) {
            mForgetItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.trash:
                // ACTION_DELETE does not look at selections; it only opens the forget dialog, and
                // finishing the action mode afterwards clears any selections.
                actionOnRelayElements(ACTION_DELETE);
                if ( mMultiSelectMode != null ) {
                    mMultiSelectMode.finish();
                }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    private void populateView() {

        FuseApplication app = (FuseApplication) getApplicationContext();
        // Preferences are fetched again on each rebuild, not only in onCreate.
        mPrefs = app.getRelayPrefs();

        // there is a difference between not having an auth code and the user not being signed in -
        // if we do they have no servers OR they did all this via TSCID and we can force sign in via QR
        // This leaves a couple final cases that can cause issues - if there is server AND no auth code -
        // we will tell them to sign in and they can failover to QR. Second case, server,  no auth code Via
        // older local login - that will require a forget.

        boolean showAddNewAccount = Strings.isNullOrEmpty(mPrefs.getRelayServer());

         // A null or empty server string is the only test for the empty state; the auth code
         // matters only once a server exists.
         if (showAddNewAccount) {
             addNewAccountLayout();
         } else {
             if ( mForgetItem != null ) {
                 mForgetItem.setVisible(true);
             }
             mDeviceLayout.setVisibility(View.VISIBLE);
             mNoConnectedLayout.setVisibility(View.GONE);
             populateListFromRelay();

            // Example: with a server set and an auth code present, the footer reads sign out and
            // calls signOutAccount(false); with a server but no auth code, it becomes the sign-in
            // button that runs RelayLogInDisplayer.
            if ( RelayHost.authCodeExists(getApplicationContext())) {
                mFooterView.setButtonText(getString(R.string.sign_out));
                mFooterView.setOnClickHandler(signOutClickListener);
            }
            else {
                mFooterView.setButtonText(getString(R.string.sign_in_carrot));
                mFooterView.setOnClickHandler(signInClickListener);
             }
             // The footer is attached here and detached again in invalidateView; without that
             // detach, each rebuild would stack another footer.
             mDeviceLayout.addView(mFooterView.CompleteView);
         }
    }

    /**
     * Empty state: hides the trash item, swaps which layout is visible and turns the footer into
     * the add-account button.
     */
    private void addNewAccountLayout() {
        if (mForgetItem != null ) {
            mForgetItem.setVisible(false);
        }
        mDeviceLayout.setVisibility(View.GONE);
        mNoConnectedLayout.setVisibility(View.VISIBLE);
        mFooterView.setButtonText(getString(R.string.button_add_new_account));
        mFooterView.setOnClickHandler(addNewAccountClickListener);
        mNoConnectedLayout.addView(mFooterView.CompleteView);
    }

    private void populateListFromRelay() {
        // The third argument is the row's selector: 1 for the header, 2 for the server row
        // carrying the server address and username, 3 for a row with empty texts. Rows are
        // appended, so callers must clear items first.
        items.add(new EntryAdapter.RelayElement(getString(R.string.relay_header), "", 1));
        items.add(new EntryAdapter.RelayElement(mPrefs.getRelayServer(), mPrefs.mUsername, 2));
        items.add(new EntryAdapter.RelayElement("", "", 3));
    }

    //launches RelayQRScanner
    public void sendToRelayQRScanner() {
        Intent launchRelayQRScanner = new Intent(this, QRScanActivity.class);
        // Passes the string "relay" under the TARGET_APP extra for QRScanActivity.
        launchRelayQRScanner.putExtra("TARGET_APP", "relay");
        startActivity(launchRelayQRScanner);
    }

    private void signInAccount() {
        RelayLogInDisplayer loginDisplayer = new RelayLogInDisplayer(this);
        // Any open action mode is closed after sign-in is launched, so its selections are cleared.
        loginDisplayer.launchAppropriateSignInActivity();
        if ( mMultiSelectMode != null ) {
            mMultiSelectMode.finish();
        }
    }

    public void onSignOutAccountClicked(View v) {
        //Parent activty may want to override handling
        signOutAccount(false);
    }

    public void forgetServer() {
        // Only shows the dialog for the current server; nothing here changes the stored
        // preferences.
        DialogFragment f = RelayForgetServerDialogFragment.newInstance(mPrefs.getRelayServer());
        f.show(getSupportFragmentManager(), "relay_forget_server");
    }

    public void signOutAccount(boolean forgetServer) {
        // Credentials are cleared in memory first and persisted by savePreferences below.
        mPrefs.mAuthCode = "";
        mPrefs.mUsername = "";
        mPrefs.mEmailAddress = "";
        if ( mPrefs.mUsingTSCID ) {
            // For TSCID accounts, logout runs before the forget branch clears the server, so
            // getRelayServer still returns the address being signed out.
            new RelayLogOut(this, mPrefs.getRelayServer()).execute();
            XLog.d(this, "Loging out server:" + mPrefs.getRelayServer());
        }
        if ( forgetServer ) {
            // Forgetting clears the server, so the rebuild below shows the empty add-account
            // state; RELAY_FORGET is logged in addition to RELAY_SIGN_OUT.
            mPrefs.setRelayServer("");
            if ( mPrefs.mUsingTSCID ) {

                mPrefs.mUsingTSCID = false;
            }
            Analytics.logEvent(Events.Relay.RELAY_FORGET);
        }
        if ( mMultiSelectMode != null ) {
            mMultiSelectMode.finish();
        }
        // Saved before invalidateView so the rebuild, which reads the server and auth-code state
        // again, reflects the sign-out.
        mPrefs.savePreferences();
        invalidateView();
        Analytics.logEvent(Events.Relay.RELAY_SIGN_OUT);
    }

    // Rebuilds the list and footer so changes made elsewhere (e.g. in another activity) show up.
    private void invalidateView() {
        // The footer sits in one of the two layouts depending on the last rebuild, so it is
        // removed from both.
        mDeviceLayout.removeView(mFooterView.CompleteView);
        mNoConnectedLayout.removeView(mFooterView.CompleteView);
        mFooterView = new FooterButton(this);
        items.clear();
        populateView();
        ( (BaseAdapter)mLstView.getAdapter() ).notifyDataSetChanged();
    }

    private int actionOnRelayElements(int action)
    {
        // Number of selected rows found; only ACTION_COUNT increments it, so DELETE and CLEAR
        // return 0.
        int actionPerfromed = 0;
        boolean done = false;
        boolean mDataChanged = false;
        EntryAdapter.RelayElement element;

        Log.d("actionOnRelayElements", "mode:" + Integer.toString(action) + ", item size:" + Integer.toString(items.size()));
        // Walks the rows from last to first; done ends the walk early and is set only by
        // ACTION_DELETE, after a single forgetServer call.
        for (int position=items.size()-1; !done && (position >= 0);--position)
        {
            element = items.get(position);
            switch( action ) {
                case ACTION_DELETE:
                    forgetServer();
                    mDataChanged = true;
                    done = true;
                break;
                case ACTION_COUNT:
                    // Example: rows header, server (selected) and blank give a count of 1, which
                    // becomes the action mode title through num_selected.
                    if ( EntryAdapter.isSelected(element) ) {
                        actionPerfromed ++;
                    }
                break;
                case ACTION_CLEAR:
                    if ( EntryAdapter.isSelected(element) ) {
                        element.isSelected = false;
                        mDataChanged = true;
                    }
                break;
            }
        }
        // Only CLEAR and DELETE set this flag, so counting never forces a list redraw.
        if ( mDataChanged ) {
            mAdapter.notifyDataSetChanged();
        }
        return actionPerfromed;
    }

    /**
     * Contextual action bar for multi-select; it inflates the same menu as the options menu, so
     * the trash item appears here too.
     */
    private final class MultiSelectActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mMultiSelectMode = mode;
            final MenuInflater inflater = new MenuInflater(RelaySettingsActivity.this);
            inflater.inflate(R.menu.settings_relay, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode actionMode, Menu menu) {
            // The recount runs each time the mode is invalidated after a selection toggles.
            int count = actionOnRelayElements(ACTION_COUNT);
            actionMode.setTitle( getString(R.string.num_selected, count));
            return true;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionMode, MenuItem item) {
            boolean result = true;
                switch (item.getItemId()) {
                case R.id.trash:
                        actionOnRelayElements(ACTION_DELETE);
                        if (mMultiSelectMode != null) {
                            // Finishing the mode ends in onDestroyActionMode, which resets the
                            // field and clears selections.
                            mMultiSelectMode.finish();
                        }
            break;
            default:
                result = false;
            }
            return result;
        }
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            mMultiSelectMode = null;
            // The field is nulled before clearing, so later short taps stop toggling rows.
            actionOnRelayElements(ACTION_CLEAR);
        }
    }
}
