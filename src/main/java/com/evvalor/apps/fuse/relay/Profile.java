/*
 * Record of one relay profile: its id, display name and whether it accepts image and video
 * uploads. The fields are set only at construction. It is Parcelable so that lists of profiles can
 * travel in intents or bundles, for example under EXTRA_PROFILES. writeToParcel and the Parcel
 * constructor must keep the same field order: id, name, image flag, video flag.
 */
package com.evvalor.apps.fuse.relay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * This class houses information about a Profile, such as the profileID, if the profile supports
 * image and video uploads, etc.
 */

public class Profile implements Parcelable {
    // Extra key for passing Profiles
    public static final String EXTRA_PROFILES = "PROFILES";

    private int mId;
    private String mName;
    private boolean mSupportsImageUploads;
    private boolean mSupportsVideoUploads;

    public Profile(int id, String name, boolean supportsImageUploads, boolean supportsVideoUploads) {
        mId = id;
        mName = name;
        mSupportsImageUploads = supportsImageUploads;
        mSupportsVideoUploads = supportsVideoUploads;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean supportsImageUploads() {
        return mSupportsImageUploads;
    }

    public boolean supportsVideoUploads() {
        return mSupportsVideoUploads;
    }

    @Override
    public String toString() {
        // Returns just the name, so a Profile shown through its string form displays as its name.
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeString(mName);
        // Booleans travel as bytes 1 or 0, and the reader treats any nonzero byte as true.
        out.writeByte((byte) (mSupportsImageUploads ? 1: 0));
        out.writeByte((byte) (mSupportsVideoUploads ? 1: 0));
    }

    public static final Creator<Profile> CREATOR =
        new Creator<Profile>() {
        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }

        @Override
        public Profile createFromParcel(Parcel source) {
            return new Profile(source);
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would assign values to the wrong fields.
     */
    protected Profile(Parcel source) {
        mId = source.readInt();
        mName = source.readString();
        mSupportsImageUploads = source.readByte() != 0;
        mSupportsVideoUploads = source.readByte() != 0;
    }
}
