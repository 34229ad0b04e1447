/*
 * Wraps EntitlementProductsRequest in a ThrowableTask. The AuthProvider is captured at
 * construction, and doThrowableInBackground runs the request with it; any IOException propagates
 * out of that hook.
 */
package com.evvalor.android.cloudsdk.entitlement;

import com.evvalor.cloudsdk.authenticator.AuthProvider;
import com.evvalor.utilities.tasks.ThrowableTask;

import java.util.List;

public class GetEntitlementProductsTask extends ThrowableTask<Void, Void, List<EntitlementProduct>>
{
    private AuthProvider mAuthProvider;

    public GetEntitlementProductsTask(AuthProvider authProvider)
    {
        mAuthProvider = authProvider;
    }

    @Override
    protected List<EntitlementProduct> doThrowableInBackground(Void... params) throws Throwable
    {
        return new EntitlementProductsRequest().getEntitlementProducts(mAuthProvider);
    }
}
