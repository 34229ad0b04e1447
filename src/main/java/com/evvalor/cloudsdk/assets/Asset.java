/*
 * Holds one asset record read from JSON, with unknown JSON fields ignored, and decides its
 * identity and time validity from its fields. Start and End are date strings, converted to
 * timestamps on each call, and AssetList gives a concrete type for reading a JSON array of assets.
 */
package com.evvalor.cloudsdk.assets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;
import com.evvalor.cloudsdk.CloudUtils;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset
{
    public String Name;
    public String AssetKey;
    public String CollectionName;
    public boolean IsTextContent;
    public String Content;
    public String Start;
    public String End;

    @Override
    public boolean equals(Object other)
    {
        // Identity rests on AssetKey alone, with null treated as empty, so two assets with null
        // keys are equal; hashCode keeps the same rule so hashed collections agree with equals.
        return (other instanceof Asset)
               && Strings.nullToEmpty(AssetKey).equals(Strings.nullToEmpty(((Asset)other).AssetKey));
    }

    @Override
    public int hashCode()
    {
        return Strings.nullToEmpty(AssetKey).hashCode();
    }

    public long getStartTime()
    {
        return CloudUtils.calendarDateToTimeStamp(Start);
    }

    public long getEndTime()
    {
        return CloudUtils.calendarDateToTimeStamp(End);
    }

    /**
     * @param time time to check
     * @return whether the Asset is valid on the given time
     */
    public boolean isWithinValidTime(long time)
    {
        // Start is inclusive and End is exclusive, and a null bound leaves that side open, so with
        // both null every time is valid. A time exactly equal to the End timestamp already counts
        // as invalid.
        if (Start != null && time < getStartTime())
            return false;
        else if (End != null && time >= getEndTime())
            return false;
        else
            return true;
    }

    public static class AssetList extends ArrayList<Asset>
    {
        private static final long serialVersionUID = -2362599785694810043L;
    }
}
