package com.evvalor.apps.fuse.hosts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvalor.android.sharelib.share.Server;
import com.evvalor.utilities.PixelCalculator;

import java.util.List;

/**
 * The device strip under the share buttons: one entry per known server, shown by its name, and a
 * "+" entry that adds a server.
 */
public class HorizontalDeviceListAdapter extends BaseAdapter {

    /**
     * A known server, or (server null, isAddMoreElement true) the entry that adds one.
     */
    public static class DeviceInfoElement {
        public final Server server;
        public final boolean isAddMoreElement;
        /** The relay-era host this entry stands for, if any, and whether it answered last. */
        public Host host;
        public boolean isConnected;

        public DeviceInfoElement(Server server, boolean isAddMoreElement) {
            this.server = server;
            this.isAddMoreElement = isAddMoreElement;
        }
    }

    private final Context mContext;
    private final List<DeviceInfoElement> mElements;

    public HorizontalDeviceListAdapter(Context context, List<DeviceInfoElement> elements) {
        mContext = context;
        mElements = elements;
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public DeviceInfoElement getItem(int position) {
        return mElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
        int padding = PixelCalculator.convertDipToPixels(mContext, 16);
        view.setPadding(padding, padding, padding, padding);
        DeviceInfoElement element = getItem(position);
        view.setText(element.isAddMoreElement ? "+" : element.server.name);
        return view;
    }
}
