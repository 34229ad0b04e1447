package com.evvalor.apps.fuse.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgramPreferencesTest {
    /**
     * The relay settings come back as saved, of every type, from a store that holds none of them
     * in plain.
     */
    @Test
    public void savedRelaySettingsReadBackAndAreStoredObscured() {
        Context app = RuntimeEnvironment.getApplication();
        ProgramPreferences prefs = new ProgramPreferences(app);
        prefs.setRelayServer("relay.example.com:8443");
        prefs.mUsername = "alice";
        prefs.mLastProfileIdSelected = 7;
        prefs.mUsingTSCID = true;
        prefs.savePreferences();

        ProgramPreferences again = new ProgramPreferences(app);
        assertEquals("relay.example.com:8443", again.getRelayServer());
        assertEquals("alice", again.mUsername);
        assertEquals(7, (int) again.mLastProfileIdSelected);
        assertTrue(again.mUsingTSCID);
        assertTrue(again.getWifiOnly());
        assertEquals(prefs.mDeviceId, again.mDeviceId);
        String stored = app.getSharedPreferences(ProgramPreferences.PREFS_NAME, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("relay.example.com") || stored.contains("alice"));
    }
}
