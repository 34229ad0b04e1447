package com.evvalor.utilities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class Fragments {

    public static <T extends Fragment> T withArguments(T fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * @return the first of the parent fragment, the target fragment and the activity that
     * implements callbackType, or null when none does.
     */
    @SuppressWarnings("deprecation")
    public static <T> T findFragmentCallback(Fragment fragment, Class<T> callbackType) {
        Object[] candidates = {fragment.getParentFragment(), fragment.getTargetFragment(), fragment.getActivity()};
        for (Object candidate : candidates) {
            if (callbackType.isInstance(candidate)) {
                return callbackType.cast(candidate);
            }
        }
        return null;
    }

    /**
     * Shows the dialog. Once the manager's state is saved, showing would throw, so the dialog is
     * added allowing state loss instead.
     */
    public static void safeShow(FragmentManager manager, DialogFragment dialog, String tag) {
        if (manager.isStateSaved()) {
            manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        } else {
            dialog.show(manager, tag);
        }
    }
}
