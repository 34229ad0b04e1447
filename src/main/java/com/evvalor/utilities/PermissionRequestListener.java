package com.evvalor.utilities;

/**
 * Lets a fragment ask its host for a permission and get the result without tracking a request
 * code.
 */
public interface PermissionRequestListener {
    // Request Permissions is most often used with activities, and thus requires an int request code that
    // is given back to the calling activity.
    // When requesting permissions from within a fragment, we use this class to return the validity of
    // the requested permissions to the calling fragment, without needing to keep track of the request code for
    // the call-back that was generated inside the fragment itself

    void requestPermission(String permissionRequested);
}
