/*
 * Holds one named location and its base URL, which Jackson fills from the entitlement locations
 * response along with the EntitlementLocations wrapper that names the product.
 */
package com.evvalor.android.cloudsdk.entitlement;

import com.google.common.base.Strings;

import java.util.List;

public class EntitlementLocation
{
    public String displayName;
    public String baseUrl;

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof EntitlementLocation)
        {
            // Nulls on either object compare as empty strings.
            String displayName = Strings.nullToEmpty(this.displayName);
            String baseUrl = Strings.nullToEmpty(this.baseUrl);
            EntitlementLocation otherItem = (EntitlementLocation)o;
            return displayName.equals(Strings.nullToEmpty(otherItem.displayName))
                    && baseUrl.equals(Strings.nullToEmpty(otherItem.baseUrl));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes only displayName, which stays consistent with equals because equal objects share
        // it; locations that differ only in baseUrl share a hash.
        return Strings.nullToEmpty(displayName).hashCode();
    }

    public static class EntitlementLocations
    {
        public String product;
        public List<EntitlementLocation> locations;
    }
}
