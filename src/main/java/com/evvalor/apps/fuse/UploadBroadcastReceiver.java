package com.evvalor.apps.fuse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.apps.fuse.knowmia.KnowmiaDatabase;
import com.evvalor.apps.fuse.knowmia.KnowmiaShare;
import com.evvalor.cloudsdk.storage.common.Upload;
import com.evvalor.utilities.XLog;

import java.io.IOException;

public class UploadBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Mirrors cloud SDK upload broadcasts onto the matching share. Success stores status 3, both
	 * kinds of failure store 1, and start or progress store 0.
	 */
	@Override public void onReceive(Context context, Intent intent) {
		Upload upload = getUploadFromIntent(intent);
		if(upload == null) {
			return;
		}
		Object uploadId = upload._id; //kept for logging, a canceled upload is cleared below

		if(intent.getAction().equals("com.evvalor.android.cloudsdk.action.UPLOAD_SUCCEEDED")) {
			upload.status = 3;
		} else if(intent.getAction().equals("com.evvalor.android.cloudsdk.action.UPLOAD_FAILED")) {
			upload.status = 1;
		} else if(intent.getAction().equals("com.evvalor.android.cloudsdk.action.UPLOAD_FAILED_PERMANENTLY")) {
			upload.status = 1;
		} else if(intent.getAction().equals("com.evvalor.android.cloudsdk.action.UPLOAD_PROGRESS")) {
			upload.status = 0;
		} else if(intent.getAction().equals("com.evvalor.android.cloudsdk.action.UPLOAD_CANCELED")) {
			// A cancelled upload is detached from its share, so share.upload becomes null.
			upload = null; //clear it
		} else if(intent.getAction().equals("com.evvalor.android.cloudsdk.action.UPLOAD_STARTED")) {
			upload.status = 0;
		}

		// With no share for this upload id, the status change is not stored anywhere.
		// The share is read and written back under the database's lock: an upload's dependency stores
		// the share URL on its own thread meanwhile, and a copy read before that must not undo it.
		synchronized (KnowmiaDatabase.database) {
			KnowmiaShare share = KnowmiaDatabase.database.getShareById((Integer) uploadId);
			if(share != null) {
				share.upload = upload;
				KnowmiaDatabase.database.updateShare(share);
			}
		}

		XLog.d(this, "Got upload broadcast notification %s for upload %d", intent.getAction(), uploadId);
	}

	private Upload getUploadFromIntent(Intent intent) {
		// Returns null when the extra is absent or cannot be deserialized. Deserialization errors
		// are reported to Crashlytics.
		if(intent.hasExtra("INITIALIZED_UPLOAD")) {
			String serializedUpload = intent.getStringExtra("INITIALIZED_UPLOAD");
			try {
				return Upload.deserialize(serializedUpload);
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
		}
		return null;
	}
}
