/*
 * Parcelable holder for the ids, auth code, server address and user details of one relay upload.
 * The three ids start at -1, while profileId starts at 0. The Parcel constructor and writeToParcel
 * must keep the same field order, with description between fileId and profileId; a change to one
 * must be mirrored in the other.
 */
package com.evvalor.apps.fuse;

import android.os.Parcel;
import android.os.Parcelable;

public class RelayUploadData implements Parcelable {
    public int uploadId = -1;
    public int presentationId = -1;
    public int fileId = -1;
    public int profileId;
    public String authCode;
    public String description;
    public String serverURL;
    public String userEmail;
    public String displayName;

    public RelayUploadData() {}

    protected RelayUploadData(Parcel in) {
        uploadId = in.readInt();
        presentationId = in.readInt();
        fileId = in.readInt();
        description = in.readString();
        profileId = in.readInt();
        authCode = in.readString();
        serverURL = in.readString();
        userEmail = in.readString();
        displayName = in.readString();
    }

    /**
     * Field-by-field copy; strings are shared references, which has no effect on the copy because
     * String is immutable.
     */
    public RelayUploadData(final RelayUploadData data) {
        uploadId = data.uploadId;
        presentationId = data.presentationId;
        fileId = data.fileId;
        description = data.description;
        profileId = data.profileId;
        authCode = data.authCode;
        serverURL = data.serverURL;
        userEmail = data.userEmail;
        displayName = data.displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uploadId);
        dest.writeInt(presentationId);
        dest.writeInt(fileId);
        dest.writeString(description);
        dest.writeInt(profileId);
        dest.writeString(authCode);
        dest.writeString(serverURL);
        dest.writeString(userEmail);
        dest.writeString(displayName);
    }

}
