/*
 * Wraps EntitlementLocationsRequest in a ThrowableTask. The AuthProvider and product are captured
 * at construction, and doThrowableInBackground uses them to run the network request; any
 * IOException propagates out of that hook.
 */
package com.evvalor.android.cloudsdk.entitlement;

import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.utilities.tasks.ThrowableTask;

import java.util.List;

public class GetEntitlementLocationsTask extends ThrowableTask<Void, Void, List<EntitlementLocation>>
{
    private AuthProvider mAuthProvider;
    private String mProduct;

    public GetEntitlementLocationsTask(AuthProvider authProvider, String product)
    {
        mAuthProvider = authProvider;
        mProduct = product;
    }

    @Override
    protected List<EntitlementLocation> doThrowableInBackground(Void... params) throws Throwable
    {
        return new EntitlementLocationsRequest().getEntitlementLocations(mAuthProvider, mProduct);
    }
}
