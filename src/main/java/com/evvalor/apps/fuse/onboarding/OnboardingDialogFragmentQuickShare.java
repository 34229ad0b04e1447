/*
 * Fills the onboarding dialog with a single quick-share card and marks the quick-share onboarding
 * as seen when the dialog closes.
 */
package com.evvalor.apps.fuse.onboarding;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.R;

public class OnboardingDialogFragmentQuickShare extends OnboardingDialogFragment {

	public static final String PREFERENCE_SEEN_ONBOARDING = "QUICKSHARE_HAS_SEEN_ONBOARDING";
    /**
     * Three entries are enough here because, with only one card, the base class never reads a
     * page-indicator drawable.
     */
    private static final int[][] CARD_RESOURCES = {
            {
                    R.string.onboarding_quick_share_title,
                    R.string.onboarding_quick_share_body,
                    R.drawable.onboarding_quickshare


            }
            };


    @Override
    public int[][] getCardResources() {
        return CARD_RESOURCES;
    }

	@Override
	public void dismissAndSavePreference() {
		FuseApplication.setSetting(getActivity(), PREFERENCE_SEEN_ONBOARDING, true);
		super.dismissAndSavePreference();
	}
}
