/*
 * Shows the relay profiles as radio buttons and hands the chosen profile id back to the hosting
 * RelayProfilesActivity. The caller must supply the list, the current selection and the gallery
 * item type through the setters before the view is created, because onCreateView builds the
 * buttons from them once. A null list dismisses the dialog. Each button's id is its list index and
 * its tag is the profile id, which the OK listener reads to report the choice.
 */
package com.evvalor.apps.fuse.relay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.UIHelpers;

import java.util.List;

/**
 *
 * A DialogFragment for choosing a relay profile.
 */
public class ChooseRelayProfileFragment extends DialogFragment {
    private List<Profile> mProfiles;
    private RadioGroup mRadioGroup;
    private Profile mSelectedProfile = null;
    private GalleryItem.Type mGalleryItemType = null;

    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener mOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getCheckedRadioButtonId returns -1 when nothing is checked; then OK does nothing and
            // the dialog stays open. Otherwise the button's tag, the profile id boxed as an
            // Integer, goes to the activity.
            int selectedProfileId = mRadioGroup.getCheckedRadioButtonId();

            if (selectedProfileId != -1) {
                RadioButton rb = (RadioButton) mRadioGroup.findViewById(selectedProfileId);
                ((RelayProfilesActivity) getActivity()).setSelectedProfile((Integer) rb.getTag());
                dismiss();
            }
        }
    };

    public void setProfiles(List<Profile> profiles) {
        mProfiles = profiles;
    }

    public void setSelectedProfile(Profile profileToSelect) {
        mSelectedProfile = profileToSelect;
    }

    public void setGalleryItemType(GalleryItem.Type galleryItemType) {
        mGalleryItemType = galleryItemType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title so only the layout's own header shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.relay_profile_selector, null);
        UIHelpers.setTextOnArrowHeader(R.id.select_profile_header, R.string.select_profile_header, view);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.profile_radio_group);

        TextView okView = (TextView) view.findViewById(R.id.profile_selector_ok_text);
        okView.setOnClickListener(mOkClickListener);
        TextView cancelView = (TextView) view.findViewById(R.id.profile_selector_cancel_text);
        cancelView.setOnClickListener(mCancelClickListener);

        if (mProfiles == null) {
            dismiss();
        } else {
            fillRadioGroupWithProfiles(view);
        }

        return view;
    }

    private void fillRadioGroupWithProfiles(View view) {
        mRadioGroup.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) view.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams radioLayout =
            new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        View divider = getDividerView(view.getContext());

        for (int i = 0; i < mProfiles.size(); i++) {
            RadioButton newRadioButton = (RadioButton) inflater.inflate(R.layout.radio_on_right_button, null);
            newRadioButton.setLayoutParams(radioLayout);
            // Ids are list positions starting at 0, so the check(i) call below and the OK
            // listener's findViewById can find the button; profile ids are kept in the tag
            // instead.
            newRadioButton.setId(i);
            Profile profile = mProfiles.get(i);
            newRadioButton.setText(profile.getName());
            newRadioButton.setTag(profile.getId());
            // Buttons start disabled and are enabled only when the profile supports the current
            // gallery item type. For example, an image-only profile stays disabled for a VIDEO
            // item, and a null type leaves every button disabled.
            newRadioButton.setEnabled(false);

            if (profile.supportsImageUploads() && mGalleryItemType == GalleryItem.Type.IMAGE) {
                newRadioButton.setEnabled(true);
            } else if (profile.supportsVideoUploads() && mGalleryItemType == GalleryItem.Type.VIDEO) {
                newRadioButton.setEnabled(true);
            }

            mRadioGroup.addView(newRadioButton);

            // Preselection compares profile ids, not object identity, so a Profile with the same
            // id from another list still checks its button.
            if (mSelectedProfile != null && profile.getId() == mSelectedProfile.getId()) {
                mRadioGroup.check(i);
            }

            // The single divider is added after the last button, so an empty list produces neither
            // buttons nor a divider.
            if (i == mProfiles.size() - 1) {
                mRadioGroup.addView(divider);
            }
        }
    }

    /**
     * Builds a full-width line exactly 1 pixel high in light grey, using RadioGroup layout params
     * because it is placed inside the radio group.
     */
    private View getDividerView(Context context) {
        ViewGroup.LayoutParams dividerLayout =
            new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);
        int dividerColor = context.getResources().getColor(R.color.light_grey);
        View divider = new View(context);
        divider.setLayoutParams(dividerLayout);
        divider.setBackgroundColor(dividerColor);
        return divider;
    }
}
