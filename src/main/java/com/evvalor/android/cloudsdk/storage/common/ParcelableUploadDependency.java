/*
 * Combines UploadDependency with Parcelable so dependencies can travel as lists in intent extras.
 */
package com.evvalor.android.cloudsdk.storage.common;

import android.os.Parcelable;

import com.evvalor.cloudsdk.storage.common.UploadDependency;

public interface ParcelableUploadDependency extends UploadDependency, Parcelable {

}
