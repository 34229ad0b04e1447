/*
 * Turns connectivity-change broadcasts into a start of ResumeRelayUploadsService, carrying the
 * Wi-Fi or mobile-data constant; a broadcast that yields neither starts nothing.
 */
package com.evvalor.apps.fuse.relay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.evvalor.utilities.XLog;

public class ResumeRelayUploadsReceiver  extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			int connectedState = ResumeRelayUploadsService.CONNECTIVITY_TYPE_NONE;
	         Bundle extras = intent.getExtras();
	         if(extras != null) {
	        	NetworkInfo info = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
		        // A network that is still connecting gives no state yet; the receiver waits for
		        // the broadcast that reports it connected.
		        if (info != null && info.isConnectedOrConnecting()) {
		        	//this is a connected or connecting network; only send a state in once it is connected
		        	if (info.isConnected()) {
			        	connectedState = getConnectivityStateForInfo(info);
		        	}
		        } else {
		        	// The reported network is down, so the network the system names as its
		        	// replacement, if any, decides the state.
		        	NetworkInfo otherInfo = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
		        	connectedState = getConnectivityStateForInfo(otherInfo);
		        }
		        
		        //if given a valid connected state, send it in to the service!
		        if (connectedState != ResumeRelayUploadsService.CONNECTIVITY_TYPE_NONE) {
		        	XLog.e("ResumeReceiver", "About to send this connected state: %d", connectedState);

		            Intent sendIntent = new Intent(context, ResumeRelayUploadsService.class);
		            sendIntent.putExtra(ResumeRelayUploadsService.CONNECTIVITY_TYPE, connectedState);
		            context.startService(sendIntent);
		        }
	    	}
		}
	}
	
	/**
	 * Maps a connected network to a service constant: TYPE_WIFI gives WIFI and TYPE_MOBILE gives
	 * MOBILE_DATA. A null or disconnected network, or any other type, gives NONE.
	 */
	private int getConnectivityStateForInfo(NetworkInfo info) {
		int connectedState = ResumeRelayUploadsService.CONNECTIVITY_TYPE_NONE;
		if (info != null && info.isConnected()) {
			XLog.e("ResumeReceiver", "Type from the info: %d", info.getType());
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
	        	connectedState = ResumeRelayUploadsService.CONNECTIVITY_TYPE_WIFI;
	        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
	        	connectedState = ResumeRelayUploadsService.CONNECTIVITY_TYPE_MOBILE_DATA;
	        }
		}
		return connectedState;
	}
}
