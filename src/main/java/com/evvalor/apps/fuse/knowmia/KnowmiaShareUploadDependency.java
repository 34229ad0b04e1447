/*
 * Parcelable step that runs after a file upload finishes, turning the uploaded file into a Knowmia
 * media entry. It sends the share's title and description with the upload's guid as the media file
 * id to the share's base URL, joins the returned path onto that base, and saves the resulting URL
 * into the share row in KnowmiaDatabase.
 */
package com.evvalor.apps.fuse.knowmia;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalor.android.cloudsdk.common.Paths;
import com.evvalor.android.cloudsdk.knowmia.KnowmiaCreateMedia;
import com.evvalor.android.cloudsdk.knowmia.KnowmiaCreateMediaRequest;
import com.evvalor.android.cloudsdk.storage.common.ParcelableUploadDependency;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.utilities.XLog;

import java.io.IOException;

public class KnowmiaShareUploadDependency implements ParcelableUploadDependency {

    private KnowmiaShare mShare;

    public KnowmiaShareUploadDependency(KnowmiaShare share) { this.mShare = share; }

    protected KnowmiaShareUploadDependency(Parcel in) {
        // Reads back the one share written by writeToParcel.
        mShare = in.readParcelable(KnowmiaShare.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mShare, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<KnowmiaShareUploadDependency> CREATOR = new Parcelable.Creator<KnowmiaShareUploadDependency>() {
        @Override
        public KnowmiaShareUploadDependency createFromParcel(Parcel source) {
            return new KnowmiaShareUploadDependency(source);
        }

        @Override
        public KnowmiaShareUploadDependency[] newArray(int size) {
            // A negative size yields an empty array instead of an exception.
            return new KnowmiaShareUploadDependency[Math.max(size, 0)];
        }
    };

    @Override
    public void execute(AuthProvider authProvider, Upload upload) throws IOException {
        KnowmiaCreateMedia media = new KnowmiaCreateMedia();
        media.title = mShare.title;
        media.description = mShare.description;
        media.mediaFileId = upload.guid;
        // An IOException here propagates to the caller before shareURL is set, so the stored share
        // keeps no URL.
        String mediaURL = new KnowmiaCreateMediaRequest().createMedia(authProvider, mShare.baseURL, media);
        String combinedURL = Paths.combine(mShare.baseURL, mediaURL);
        XLog.d(UploadHelper.class, "Finished sharing - share url = %s", combinedURL);
        // The URL must be set before updateShare so the database row receives it.
        mShare.shareURL = combinedURL;
        KnowmiaDatabase.database.updateShare(mShare);
    }
}
