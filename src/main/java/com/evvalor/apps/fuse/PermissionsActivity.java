/*
 * Starts the next screen only once the user has answered a permission request for every permission
 * in a given list that is not yet granted. getLaunchIntent packs the permission list and the next
 * Intent into extras, and every later step reads them back through getIntent(). onCreate filters
 * out the granted ones and, when some permission's rationale should be shown, routes the request
 * through RationaleDialog, whose acknowledgement calls back into onRationaleAcknowledged. The
 * system answer arrives in onRequestPermissionsResult, which checks only the required permissions,
 * sets the result and finishes.
 */
package com.evvalor.apps.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.evvalor.utilities.XLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class PermissionsActivity extends AppCompatActivity implements RationaleDialog.RationaleAcknowledgedCallback {
	private static final String EXTRA_PERMISSIONS = "permissions";
	private static final String EXTRA_NEXT_INTENT = "nextIntent";

	public static final byte REQUEST_CODE_PERMISSIONS = 0x73;

	/**
	 * Returns null when every permission is already granted, and also for an empty list, so
	 * callers must start nextIntent themselves in that case. One missing permission is enough for
	 * the full list, granted ones included, to be passed on.
	 */
	public static Intent getLaunchIntent(Context context, Intent nextIntent, RequestedPermission... permissions) {
		boolean missingPermission = false;
		for(RequestedPermission rp : permissions) {
			if(!rp.hasPermission(context)) {  //permission has not already been granted
				missingPermission = true;
				break;
			}
		}
		Intent intent = null;
		if(missingPermission) {
			intent = new Intent(context, PermissionsActivity.class);
			intent.putExtra(EXTRA_NEXT_INTENT, nextIntent);
			intent.putExtra(EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
		}
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity has a saved state, so the request already in flight is not sent a
		// second time.
		if(savedInstanceState == null) { //onCreate() has not been called before
			// Collections2.filter returns a live view; its predicate is evaluated each time the
			// collection is iterated, not once here.
			Collection<RequestedPermission> missingPermissions = Collections2.filter(getPermissions(), rp -> !rp.hasPermission(this));

			//request whatever is still missing; onRequestPermissionsResult() receives the response
			if(!missingPermissions.isEmpty()) {
				requestPermissions(missingPermissions);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The arguments are ignored and grants are re-read from the system, so a denied permission
		// whose required flag is false still counts as success.
		boolean allRequiredPermissionsHaveBeenGranted = hasRequiredPermissions();
		if(allRequiredPermissionsHaveBeenGranted) { //success; launch next activity
			// The next screen is started before finish(), so this activity leaves the stack once
			// it has handed over.
			startActivity(getIntent().getParcelableExtra(EXTRA_NEXT_INTENT));
			setResult(Activity.RESULT_OK);
		} else { //failed to get permission; tell the launcher
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Dialog or direct request: both paths send the same array of all missing permissions, not
	 * only those with a rationale, and both end in onRequestPermissionsResult.
	 */
	private void requestPermissions(Collection<RequestedPermission> missingPermissions) {
		String rationale = getRationale(missingPermissions);
		if(!TextUtils.isEmpty(rationale)) {
			RationaleDialog.newInstance(asPermissionArray(missingPermissions), getString(R.string.permissions_requested), rationale).show(getSupportFragmentManager(), null);
		} else {
			ActivityCompat.requestPermissions(this, asPermissionArray(missingPermissions), REQUEST_CODE_PERMISSIONS);
		}
	}

	/**
	 * Keeps the rationale only of permissions the system says need an explanation, drops null
	 * rationales and joins the rest with a blank line; for texts "A" and "B" the result is
	 * "A\n\nB", and with none it is an empty string, which makes requestPermissions skip the
	 * dialog.
	 */
	private String getRationale(Collection<RequestedPermission> permissions) {
		return FluentIterable.from(permissions)
				.filter(p -> ActivityCompat.shouldShowRequestPermissionRationale(this, p.permissionName))
				.transform(p -> p.rationale)
				.filter(Predicates.notNull())
				.join(Joiner.on("\n\n"));
	}

	private boolean hasRequiredPermissions() {
		for(RequestedPermission rp : getPermissions()) {
			// Returns at the first required permission that is missing, so only that one is
			// logged.
			if(!rp.hasPermission(this) && rp.required) {
				XLog.x(PermissionsActivity.class, "Missing required permission %s", rp.permissionName);
				return false;
			}
		}
		return true;
	}

	private ArrayList<RequestedPermission> getPermissions() {
		return getIntent().getParcelableArrayListExtra(EXTRA_PERMISSIONS);
	}

	private String[] asPermissionArray(Collection<RequestedPermission> permissions) {
		return FluentIterable.from(permissions).transform(p -> p.permissionName).toArray(String.class);
	}


	/**
	 * Reached from RationaleDialog once the rationale has been accepted or cancelled; the request
	 * still goes ahead either way.
	 */
	@Override
	public void onRationaleAcknowledged(String[] permissions) {
		ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
	}


	/**
	 * Describes one permission to ask for: its system name, whether the next screen may start
	 * without it, and an optional text shown when the system asks for a rationale.
	 */
	public static class RequestedPermission implements Parcelable {
		public final String permissionName;
		public final String rationale;
		public final boolean required;

		/**
		 * With a null rationale this permission never contributes text to the rationale dialog.
		 */
		public RequestedPermission(String permissionName, boolean required) {
			this(permissionName, required, null);
		}

		public RequestedPermission(String permissionName, boolean required, String rationale) {
			this.permissionName = permissionName;
			this.required = required;
			this.rationale = rationale;
		}

		public boolean hasPermission(Context context) {
			return Permissions.hasPermission(context, permissionName);
		}


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.permissionName);
			// Parcel has no boolean writer here, so the flag goes out as 1 or 0; the Parcel
			// constructor must read fields in this same order.
			dest.writeInt(this.required ? 1 : 0);
			dest.writeString(this.rationale);
		}

		protected RequestedPermission(Parcel in) {
			this.permissionName = in.readString();
			this.required = in.readInt() == 1;
			this.rationale = in.readString();
		}

		public static final Parcelable.Creator<RequestedPermission> CREATOR = new Parcelable.Creator<RequestedPermission>() {
			@Override
			public RequestedPermission createFromParcel(Parcel source) {
				return new RequestedPermission(source);
			}

			@Override
			public RequestedPermission[] newArray(int size) {
				return new RequestedPermission[size];
			}
		};
	}
}
