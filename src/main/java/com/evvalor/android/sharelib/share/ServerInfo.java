/*
 * Holds debugging metadata about a server and formats it as text; its public field names are the
 * keys the Gson converter set up in Server reads from the info response. toString lists every
 * field line by line, while getDialogMessage gives a shorter host and platform summary plus the
 * address and port of the Server passed in.
 */
package com.evvalor.android.sharelib.share;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Metadata about the current server, as returned by the "/tsc/v1/info" endpoint, that might be
 * useful when debugging.
 */
public class ServerInfo {
    public String FriendlyName;
    public String HostName;
    public String Platform;
    public String ServiceId;
    public String MachineType;
    /**
     * Stays 0 when the response omits this key.
     */
    public Integer MaximumImageDimension = 0;
    public ArrayList<String> SupportedApplications;

    @Override
    public String toString() {
        final String newline = "\n";
        String title = "FriendlyName: " + FriendlyName;
        String hostName = newline + "HostName: " + HostName;
        String platform = newline + "Platform: " + Platform;
        String serviceId = newline + "ServiceId: " + ServiceId;
        String machineType = newline + "MachineType: " + MachineType;
        String MaxImgDimen = newline + "MaximumImageDimension: " + MaximumImageDimension;
        // Joins application names with commas and no spaces.
        String SupportedApps= newline + "SupportedApplications: " + TextUtils.join(",", SupportedApplications);

        return title + hostName + platform + serviceId + machineType + MaxImgDimen + SupportedApps;
    }

    public String getDialogMessage(Context context, Server server) {
        String newline = "\n";
        String hostName = "Host: " + HostName;
        String platform = newline + "Platform: " + Platform;
        String addressInfo = newline + "Address: " + server.ip;
        String portInfo = newline + "Port: " + server.port;
        return hostName + platform + addressInfo + portInfo;
    }
}
