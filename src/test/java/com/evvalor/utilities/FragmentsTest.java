package com.evvalor.utilities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FragmentsTest {

    public interface Callback {
    }

    public static class CallbackActivity extends FragmentActivity implements Callback {
    }

    public static class CallbackFragment extends Fragment implements Callback {
    }

    @Test
    @SuppressWarnings("deprecation")
    public void callbackIsTheParentFragmentThenTheTargetThenTheActivity() {
        FragmentActivity activity = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment parent = new CallbackFragment();
        Fragment target = new CallbackFragment();
        Fragment targeting = new Fragment();
        Fragment plain = new Fragment();
        manager.beginTransaction().add(parent, "parent").add(target, "target").add(plain, "plain").commitNow();
        Fragment childTarget = new CallbackFragment();
        parent.getChildFragmentManager().beginTransaction().add(childTarget, "childTarget").commitNow();
        Fragment child = new Fragment();
        child.setTargetFragment(childTarget, 0);
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();
        targeting.setTargetFragment(target, 0);
        manager.beginTransaction().add(targeting, "targeting").commitNow();

        assertSame(parent, Fragments.findFragmentCallback(child, Callback.class));
        assertSame(target, Fragments.findFragmentCallback(targeting, Callback.class));
        assertSame(activity, Fragments.findFragmentCallback(plain, Callback.class));
        assertNull(Fragments.findFragmentCallback(plain, Runnable.class));
    }

    @Test
    public void safeShowAfterTheStateIsSavedStillAddsTheDialog() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.pause().saveInstanceState(new Bundle()).stop();
        FragmentManager manager = controller.get().getSupportFragmentManager();

        Fragments.safeShow(manager, new DialogFragment(), "dialog");
        manager.executePendingTransactions();

        assertNotNull(manager.findFragmentByTag("dialog"));
    }
}
