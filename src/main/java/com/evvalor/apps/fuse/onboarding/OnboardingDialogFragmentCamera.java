/*
 * Fills the onboarding dialog with three camera tutorial cards and records, once the dialog
 * closes, that the camera onboarding has been seen.
 */
package com.evvalor.apps.fuse.onboarding;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.R;

public class OnboardingDialogFragmentCamera extends OnboardingDialogFragment {
    public static final String PREFERENCE_SEEN_ONBOARDING = "CAMERA_HAS_SEEN_ONBOARDING";
    /**
     * Every row has four entries because, with three cards, the base class reads index 3 as that
     * card's page-dot image.
     */
    private static final int[][] CARD_RESOURCES = {
            {
                    R.string.onboarding_camera_title,
                    R.string.onboarding_camera_body,
                    R.drawable.onboarding_1,
                    R.drawable.onboarding_dots_1
            },
            {
                    R.string.onboarding_qr_title,
                    R.string.onboarding_qr_body,
                    R.drawable.onboarding_2,
                    R.drawable.onboarding_dots_2
            },
            {
                    R.string.onboarding_library_title,
                    R.string.onboarding_library_body,
                    R.drawable.onboarding_3,
                    R.drawable.onboarding_dots_3
            },

    };

    @Override
    public int[][] getCardResources() {
        return CARD_RESOURCES;
    }

    @Override
    public void dismissAndSavePreference() {
        // The setting is written before the base dismissal, so it is stored whether the user
        // leaves by the button or the back key.
        FuseApplication.setSetting(getActivity(), PREFERENCE_SEEN_ONBOARDING, true);
        super.dismissAndSavePreference();
    }
}
