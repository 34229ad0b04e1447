/*
 * Turns share targets into settings-screen entries. Each target gets a connect entry that opens
 * the barcode capture screen with the target attached. Each server already known to a target gets
 * an entry showing its name and address, which opens a details dialog when clicked. bind clears a
 * category and refills it, so its output depends only on the targets passed in.
 */
package com.evvalor.android.sharelib.preference;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.barcodereader.BarcodeCaptureActivity;
import com.evvalor.android.sharelib.chooser.ShareTarget;
import com.evvalor.android.sharelib.chooser.ShareTargetDialogFactory;
import com.evvalor.android.sharelib.service.UploadService;
import com.evvalor.android.sharelib.share.Server;

public class PreferenceFactory
{
    /**
     * Wraps the drawable in an inset whose padding is the shared inset_padding dimension in
     * pixels, so every entry's icon gets the same margin.
     */
    private static Drawable insetDrawable(final Context context,
                                          @DrawableRes final int drawableId)
    {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.inset_padding);
        return new InsetDrawable(drawable, padding);
    }

    /**
     * A null server selects the connect variant, which launches barcode capture through its
     * intent. A non-null server selects the details variant, which uses a click listener and no
     * intent.
     */
    public static Preference makePreference(final Context context,
                                            final ShareTarget target,
                                            @Nullable final Server server)
    {
        final Preference preference = new Preference(context);
        preference.setIcon(insetDrawable(context, target.drawableId));
        if (server == null)
        {
            preference.setTitle(context.getString(R.string.connect, target.getDisplayName(context)));
            // The capture activity receives AutoFocus=true and the target under
            // EXTRA_SHARE_TARGET, so the scan result can be tied back to this target.
            preference.setIntent(new Intent(context, BarcodeCaptureActivity.class)
                                         .putExtra("AutoFocus", true)
                                         .putExtra(UploadService.EXTRA_SHARE_TARGET, target));
        }
        else
        {
            preference.setTitle(server.name);
            preference.setSummary(server.ip);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    ShareTargetDialogFactory.showServerDetails(context, target, server);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        return preference;
    }

    /**
     * Binds the given targets to a preference category, replacing its current preferences.
     *
     * @param category The preference category to bind to
     * @param targets The list of targets to bind
     */
    public static void bind(PreferenceCategory category,
                            ShareTarget... targets)
    {
        // Clearing first means calling bind again replaces the entries instead of adding
        // duplicates.
        category.removeAll();
        for (ShareTarget target : targets)
        {
            category.addPreference(makePreference(category.getContext(), target, null));
        }
        // The second pass puts all server entries after all connect entries. For example, targets
        // A and B, with A knowing servers s1 and s2, give: connect A, connect B, A/s1, A/s2.
        for (ShareTarget target: targets)
        {
            for (Server server : target.getServers(category.getContext()))
            {
                category.addPreference(makePreference(category.getContext(), target, server));
            }
        }
    }

}
