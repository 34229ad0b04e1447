/*
 * Holds the tenant and client identifiers returned by the instance-information endpoint. Jackson
 * matches the capitalized field names as JSON property names and ignores unknown properties.
 */
package com.evvalor.android.cloudsdk.knowmia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KnowmiaInstance
{
    public String InstanceDescription;
    public String TenantId;
    public String ClientId;

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof KnowmiaInstance)
        {
            String instanceDescription = Strings.nullToEmpty(InstanceDescription);
            String tenantId = Strings.nullToEmpty(TenantId);
            String clientId = Strings.nullToEmpty(ClientId);

            KnowmiaInstance otherItem = (KnowmiaInstance) o;
            return instanceDescription.equals(otherItem.InstanceDescription)
                    && tenantId.equals(otherItem.TenantId)
                    && clientId.equals(otherItem.ClientId);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes only ClientId, a field that equals also compares, so equal instances always hash
        // alike.
        return Strings.nullToEmpty(ClientId).hashCode();
    }
}
