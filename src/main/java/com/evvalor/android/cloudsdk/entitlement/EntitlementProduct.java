/*
 * Represents one entitlement from the service response and decides expiry from its expirationDate
 * string. expirationAsDate feeds hasExpired, and equality depends on product alone.
 */
package com.evvalor.android.cloudsdk.entitlement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;
import com.evvalor.utilities.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EntitlementProduct
{
    public String level;
    public String product;
    public String productDisplayName;
    public boolean expires;
    public String status;
    public String expirationDate;

    public Date expirationAsDate()
    {
        Date date = null;

        // Parses in the device's default time zone; parse stops at the end of the pattern, so any
        // suffix after the seconds is ignored.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try
        {
            date = format.parse(expirationDate);
        }
        catch (Exception e)
        {
            // A null or malformed string is logged here and yields null.
            XLog.e(this, e, "Failed to parse date string %s", expirationDate);
        }

        return date;
    }

    public boolean hasExpired()
    {
        // Starts as true so that a missing or unparseable date counts as expired.
        boolean hasExpired = true;

        Date date = expirationAsDate();
        if (date != null)
        {
            Date now = new Date();
            hasExpired = now.after(date);
        }

        return hasExpired;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof EntitlementProduct
                && Strings.nullToEmpty(product).equals(((EntitlementProduct) o).product);
    }

    @Override
    public int hashCode()
    {
        // Uses the same product key that equals compares.
        return Strings.nullToEmpty(product).hashCode();
    }

    public static class EntitlementProducts
    {
        public List<EntitlementProduct> entitlements;
    }
}
