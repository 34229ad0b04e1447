package com.evvalor.apps.fuse.upload;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.hosts.Host;
import com.evvalor.utilities.Asserts;

/**
 * A single media item to be sent to a host.
 */
public class Upload implements Parcelable {
	public static final Parcelable.Creator<Upload> CREATOR 
			= new Parcelable.Creator<Upload>() {
		public Upload[] newArray(int size) {
			return new Upload[size];
		}

		public Upload createFromParcel(Parcel in) {
			return new Upload(in);
		}
	};
	
	public final GalleryItem media;
	public final Host host;
	public final AuthToken authToken;

	/**
	 * The host must have a connected location because getId reads it.
	 */
	public Upload(GalleryItem media, Host host, AuthToken authToken) {
		// By the time we're asking for it to be uploaded, it should better have a connected url
		// associated with it!
		Asserts.assertNotNull(host.getConnectedLocation(),
				"Host must have a connected location before being uploaded");
		this.media = media;
		this.host = host;
		this.authToken = authToken;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them.
	 */
	private Upload(Parcel in) {
		media = in.readParcelable(GalleryItem.class.getClassLoader());
		host = in.readParcelable(Host.class.getClassLoader());
		authToken = in.readParcelable(AuthToken.class.getClassLoader());
	}
	
	/**
	 * Get an ID for the current upload task so it can be looked up easily.
	 * @return an ID for referencing the upload
	 */
	public int getId () {
		// The same file sent to the same URL always gets the same id. The id is an XOR of two
		// hashes, so different pairs can collide.
		return media.fileLocation.hashCode() ^ host.getConnectedLocation().getSendUrl().hashCode();
	}

	public int describeContents () {
		return 0;
	}

	public void writeToParcel (Parcel dest, int flags) {
		dest.writeParcelable(media, flags);
		dest.writeParcelable(host, flags);
		dest.writeParcelable(authToken, flags);
	}
}
