package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    @Test
    public void theAcknowledgementsRowShowsTheAcknowledgementsOnce() {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();

        settings.findViewById(R.id.acknowledgements_layout).performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.acknowledgements_layout).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment shown = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("settings_acknowledgements");
        TextView message = shown.getDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(R.string.acknowledgements_text), message.getText().toString());
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
    }
}
