/*
 * Exercises the two share choosers under Robolectric. The chooser activity lists targets and
 * returns the clicked one as an OK result. The chooser dialog lists kept servers and starts
 * UploadService for the clicked one. rowText forces a measure and a layout so that RecyclerView
 * creates its child rows before a test reads or clicks them. The dialog test also adds a server to
 * another target while the dialog is open, and expects RxJava to report no errors.
 */
package com.evvalor.android.sharelib.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareChooserTest {
    private static final Server DESK = new Server(1, "127.0.0.1", 8080, "abc", "Desk");

    private static String rowText(RecyclerView list, int row) {
        // Without a layout pass RecyclerView has no child views, so getChildAt would return null;
        // the 1000x2000 box only has to fit the rows read here.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(row).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void chooserActivityListsTargetsAndReturnsTheChoice() {
        ShareChooserActivity activity = Robolectric.buildActivity(ShareChooserActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        assertEquals("Connect to Camtasia", rowText(list, 0));
        assertEquals("More", rowText(list, 2));
        // Clicking row 2, labelled More, must return the EXTERNAL target.
        list.getChildAt(2).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ShareTarget.EXTERNAL, shadowOf(activity).getResultIntent()
                .getSerializableExtra(UploadService.EXTRA_SHARE_TARGET));
    }

    @Test
    public void dialogSurvivesServerChangesAndSendsToTheChosenServer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // The server is kept before the dialog is created, so the list shows it in row 0.
        ShareTarget.SNAGIT.addServer(activity, DESK);
        Uri file = Uri.parse("content://media/external/images/media/7");
        ShareChooserDialogFragment dialog = ShareChooserDialogFragment.newInstance(
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file));
        dialog.show(activity.getFragmentManager(), null);
        // Runs the posted fragment transaction so the dialog and its views exist before getDialog
        // is used.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.getDialog().findViewById(R.id.recyclerView);

        // The open list is told of servers scanned meanwhile, without failing.
        List<Throwable> errors = new ArrayList<>();
        // Collects any error RxJava would send to its global handler, such as one that cannot be
        // delivered. The finally block resets the handler so later tests get the default one back.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            // Changes another target's servers while the dialog is open; its list must still show
            // the kept server in row 0.
            ShareTarget.CAMTASIA.addServer(activity, new Server(1, "127.0.0.1", 8081, "def"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally {
            RxJavaPlugins.reset();
        }
        assertEquals(List.of(), errors);
        assertEquals("Desk", rowText(list, 0));
        list.getChildAt(0).performClick();
        // Idles the looper so work posted by the click runs before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(DESK, upload.getSerializableExtra(UploadService.EXTRA_SERVER));
        assertEquals(file, upload.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
