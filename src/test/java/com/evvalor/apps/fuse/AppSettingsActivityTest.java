/*
 * Robolectric tests for the settings and debug settings screens as the gallery's menu opens them.
 * fromLibraryMenu clicks a menu item on a fresh GalleryActivity and returns the intent it started,
 * and the test then builds the target activity from that intent. A setting counts as kept when
 * FuseApplication.getSetting reports it and a second build of the same screen shows its control
 * checked. The feedback row opens the feedback URL with ACTION_VIEW, and two taps on the
 * acknowledgements row leave a single dialog fragment.
 */
package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    /**
     * Opens the screen that the library's menu item starts.
     */
    private static Intent fromLibraryMenu(int item) {
        // A fresh gallery on each call means the next started intent can only come from this
        // click.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(gallery).clickMenuItem(item);
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void usageDataSettingIsKeptAndFeedbackAndDebugSettingsOpenFromTheMenus() {
        Intent settingsIntent = fromLibraryMenu(R.id.settings);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class, settingsIntent).setup().get();
        CheckBox usageData = settings.findViewById(R.id.sendUsageDataCheckBox);
        // The box starts unchecked because each Robolectric test begins with fresh application
        // storage.
        assertFalse(usageData.isChecked());
        usageData.performClick();
        assertTrue(FuseApplication.getSetting(settings, AppSettingsActivity.SEND_USAGE_DATA));

        // A second instance built from the same intent can only show the box checked by reading
        // the stored setting back.
        settings = Robolectric.buildActivity(AppSettingsActivity.class, settingsIntent).setup().get();
        assertTrue(((CheckBox) settings.findViewById(R.id.sendUsageDataCheckBox)).isChecked());

        settings.findViewById(R.id.send_feedback_layout).performClick();
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.settings_feedback_url)), feedback.getData());

        // Debug settings open from a separate item of the library's menu, and they are stored the
        // same way as the other settings.
        Intent debugIntent = fromLibraryMenu(R.id.debugSettings);
        DebugSettingsActivity debug = Robolectric.buildActivity(DebugSettingsActivity.class, debugIntent).setup().get();
        ToggleButton recorderInfo = debug.findViewById(R.id.showRecorderDebug);
        assertFalse(recorderInfo.isChecked());
        recorderInfo.performClick();
        assertTrue(FuseApplication.getSetting(debug, DebugSettingsActivity.Features.SHOW_RECORDER_DEBUG));
        debug = Robolectric.buildActivity(DebugSettingsActivity.class, debugIntent).setup().get();
        assertTrue(((ToggleButton) debug.findViewById(R.id.showRecorderDebug)).isChecked());
    }

    @Test
    public void theAcknowledgementsRowShowsTheAcknowledgementsOnce() {
        // Built without an intent, so this row works however the screen was opened.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();

        settings.findViewById(R.id.acknowledgements_layout).performClick();
        // Idling after each click lets its fragment transaction finish, so the second click meets
        // the dialog the first one added.
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.acknowledgements_layout).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment shown = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("settings_acknowledgements");
        TextView message = shown.getDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(R.string.acknowledgements_text), message.getText().toString());
        // One fragment in all proves that the second click added no second dialog.
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
    }
}
