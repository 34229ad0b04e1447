/*
 * Backs a settings list whose rows are picked by each RelayElement's selector: a section header, a
 * switch that allows relay uploads over mobile data, or a relay server entry drawn in red when
 * selected. getView inflates a new view on each call and returns convertView as is only for a null
 * element or an unknown selector. The switch shows the inverse of the stored Wi-Fi-only flag, and
 * toggling it writes the inverse back to the application's relay preferences. Turning it on also
 * resumes relay uploads.
 */
package com.evvalor.apps.settings.items;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.utilities.Strings;

import java.util.ArrayList;
import java.util.Locale;

public class EntryAdapter extends ArrayAdapter<EntryAdapter.RelayElement> implements CompoundButton.OnCheckedChangeListener
{
    private ArrayList<EntryAdapter.RelayElement> items;
    private LayoutInflater vi;
    private Context context;
    private View.OnClickListener mOnForgetListener;
    /**
     * Refers to the switch from the most recently inflated switch row.
     */
    Switch mBtnWifiOnly;

    /**
     * Selector values that decide which layout getView inflates for an element.
     */
    public static final int SELECTOR_HEADER = 1;
    public static final int SELECTOR_RELAY_SERVER = 2;
    public static final int SELECTOR_SWITCH = 3;

    public EntryAdapter(Context context, ArrayList<RelayElement> items, View.OnClickListener forgetListener)
    {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnForgetListener = forgetListener;
    }

    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        // For a null element or an unmatched selector, convertView is returned unchanged and may
        // be null.
        RelayElement elist = items.get(position);
        if(elist != null)
        {
            if(elist.selector == SELECTOR_HEADER)
            {
                view = vi.inflate(R.layout.host_item_header, null);
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                final TextView sectionView = (TextView) view.findViewById(R.id.arrow_header_text);
                // The English locale keeps the uppercased header the same on every device locale,
                // e.g. Turkish, where "i" would otherwise become a dotted capital.
                sectionView.setText(elist.title.toUpperCase(Locale.ENGLISH));
            }
            else if(elist.selector == SELECTOR_SWITCH)
            {
                view = vi.inflate(R.layout.relaydatasetting_item_entry, null);
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
                view.setLongClickable(false);

                mBtnWifiOnly = (Switch) view.findViewById(R.id.data_toggle);
                mBtnWifiOnly.setOnCheckedChangeListener(this);
                // Checked means mobile data is allowed, hence the negation. The listener is
                // attached first, so if this state differs from the layout's default,
                // onCheckedChanged runs and saves the same flag back, resuming uploads when
                // checked.
                mBtnWifiOnly.setChecked(!getWifiOnlyFlag());
            }

            //Relay Server Selection
            else if(elist.selector == SELECTOR_RELAY_SERVER)
            {
                view = vi.inflate(R.layout.list_item_entry, null);

                TextView title = (TextView) view.findViewById(R.id.list_item_entry_title);
                TextView summary = (TextView) view.findViewById(R.id.list_item_entry_summary);
                ImageView drawable = (ImageView) view.findViewById(R.id.list_item_entry_drawable);

                // Selected servers get red text and the red glyph, the rest white text and the
                // plain glyph.
                if(elist.isSelected)
                {
                    title.setTextColor(context.getResources().getColor(R.color.theme_red));
                    summary.setTextColor(context.getResources().getColor(R.color.theme_red));
                    drawable.setImageResource(R.drawable.mac_computer_glyph_red);
                }
                else
                {
                    title.setTextColor(Color.WHITE);
                    summary.setTextColor(Color.WHITE);
                    drawable.setImageResource(R.drawable.mac_computer_glyph);
                }

                if(title != null)
                {
                    title.setText(elist.title);
                }

                // With an empty subtitle the summary keeps the layout's text; otherwise the
                // subtitle is inserted into the signed_in_as format.
                if(summary != null && !Strings.isNullOrEmpty(elist.subtitle))
                {
                    summary.setText(String.format(context.getString(R.string.signed_in_as), elist.subtitle));
                }
            }
        }

        return view;
    }

    /**
     * True only for relay server rows; a selected header or switch row returns false.
     */
    public static boolean isSelected(RelayElement e)
    {
        return e.selector == SELECTOR_RELAY_SERVER && e.isSelected;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The stored flag is the switch state inverted: checked means Wi-Fi-only is false.
        saveWifiOnlyFlag(!isChecked);

        // Uploads are resumed only when mobile data becomes allowed; turning the switch off
        // doesn't stop them here.
        if(isChecked == true)
            UploadHelper.resumeRelayUploads(context);
    }

    /**
     * Plain row data; isSelected starts false and is set by the code that builds the list.
     */
    public static class RelayElement
    {
        public String title;
        public String subtitle;
        public int selector;
        public boolean isSelected = false;

        public RelayElement(String t, String subt, int selector)
        {
            title = t;
            subtitle = subt;
            this.selector = selector;
        }
    }

    private boolean getWifiOnlyFlag()
    {
        FuseApplication app = (FuseApplication) context.getApplicationContext();
        ProgramPreferences mainPref = app.getRelayPrefs();
        return mainPref.getWifiOnly();
    }

    /**
     * Writes through the application's shared relay preferences and persists at once with
     * savePreferences.
     */
    private void saveWifiOnlyFlag(boolean wifiOnlyFlag)
    {
        FuseApplication app = (FuseApplication) context.getApplicationContext();
        ProgramPreferences mainPref = app.getRelayPrefs();
        mainPref.setWifiOnly(wifiOnlyFlag);
        mainPref.savePreferences();
    }
}
