/*
 * Describes a remote machine that content can be sent to. It is filled in one of three ways: by
 * Jackson from the info endpoint's JSON, from a RemoteHostDatabase cursor row, or from a Parcel
 * when passed between components. Besides the reported fields, it keeps a list of past network
 * locations and the location currently answering, whose presence is what isConnected reports.
 * Identity rests on ServiceId alone.
 */
package com.evvalor.apps.fuse.hosts;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evvalor.utilities.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON fields not declared here are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Host implements Parcelable {
    public String FriendlyName;
    public String HostName;
    /**
     * Defaults to 0 so that writeToParcel can unbox it even when no source has set it.
     */
    public Integer MaximumImageDimension = 0;
    public String ServiceId;
    public ArrayList<String> SupportedApplications;
    public String MachineType;
    public String Platform;
    private List<Location> Locations = new ArrayList<Location>();
    public boolean mIsSelected = false;

    private Location mConnectedLocation;

    public Host() {

    }

    /**
     * Reads only the scalar columns; SupportedApplications stays null, the location list stays
     * empty and the host starts disconnected.
     */
    public Host(Cursor cursor) {
        ServiceId = cursor.getString(cursor.getColumnIndex("_id"));
        FriendlyName = cursor.getString(cursor.getColumnIndex("friendly_name"));
        HostName = cursor.getString(cursor.getColumnIndex("host_name"));
        MaximumImageDimension = cursor.getInt(cursor.getColumnIndex("max_image_dimensions"));
        MachineType = cursor.getString(cursor.getColumnIndex("machine_type"));
        Platform = cursor.getString(cursor.getColumnIndex("platform"));
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    private Host(Parcel in) {
        FriendlyName = in.readString();
        HostName = in.readString();
        MaximumImageDimension = in.readInt();
        ServiceId = in.readString();
        SupportedApplications = new ArrayList<String>();
        in.readStringList(SupportedApplications);
        MachineType = in.readString();
        Platform = in.readString();
        Locations = new ArrayList<Location>();
        in.readList(Locations, Location.class.getClassLoader());
        mConnectedLocation = in.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Copies the reported fields and the connected location from a freshly parsed host, leaving
     * this host's location list and selection flag untouched. The applications list is shared by
     * reference, not copied.
     */
    public void syncFromJSONGenerated(Host machine) {
        FriendlyName = machine.FriendlyName;
        HostName = machine.HostName;
        MaximumImageDimension = machine.MaximumImageDimension;
        ServiceId = machine.ServiceId;
        SupportedApplications = machine.SupportedApplications;
        MachineType = machine.MachineType;
        Platform = machine.Platform;
        mConnectedLocation = machine.getConnectedLocation();
    }

    /**
     * Limits the view to the first five entries: with seven stored, indices 0 to 4 are returned,
     * wrapped so that callers cannot modify them.
     */
    public List<Location> getReadOnlyRecentConnectedLocations() {
        if (Locations.size() > 5) {
            return Collections.unmodifiableList(Locations.subList(0, 5));
        } else {
            return Collections.unmodifiableList(Locations);
        }
    }

    public int totalLocationsForHost() {
        return Locations.size();
    }


    public void addLocation(Location newLocation) {
        Locations.add(newLocation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two hosts are equal when their ServiceIds match, including when both are null; names and
     * locations are ignored.
     */
    @Override
    public boolean equals(Object another) {
        boolean equals = false;

        if (another instanceof Host) {
            Host otherHost = (Host) another;
            equals = TextUtils.equals(ServiceId, otherHost.ServiceId);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Null or blank ids hash to 0; equal ids always give equal hashes, which keeps this
        // consistent with equals.
        return Strings.isNullOrWhitespace(ServiceId) ? 0 : ServiceId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(FriendlyName);
        parcel.writeString(HostName);
        parcel.writeInt(MaximumImageDimension);
        parcel.writeString(ServiceId);
        parcel.writeStringList(SupportedApplications);
        parcel.writeString(MachineType);
        parcel.writeString(Platform);
        parcel.writeList(Locations);
        parcel.writeParcelable(mConnectedLocation, i);
    }

    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel parcel) {
            return new Host(parcel);
        }

        @Override
        public Host[] newArray(int i) {
            return new Host[i];
        }
    };

    public void setConnectedLocation(Location connectedLocation) {
        mConnectedLocation = connectedLocation;
    }

    public Location getConnectedLocation() {
        return mConnectedLocation;
    }

    public boolean isConnected() {
        return mConnectedLocation != null;
    }
}
