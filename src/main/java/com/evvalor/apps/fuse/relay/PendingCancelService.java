package com.evvalor.apps.fuse.relay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.NetworkState;
import com.evvalor.apps.fuse.RepeatingTimerReceiver;
import com.evvalor.apps.fuse.analytics.Errors;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;
import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;

import java.util.ArrayList;

import org.dom4j.Document;

/**
 * Resends relay cancel requests that are stored in the database.
 * 
 * We need to try every X time to send a cancel. 
 * Also have a upper limit on this, by retry count and by time. We can't have this go on forever.
 * 
 * queueCancelElement will queue up a cancel request in the future by putting it in the database
 * 
 *
 */
public class PendingCancelService extends IntentService implements RepeatingTimerReceiver.TimerBasedWorker {
    
    /**
     * A cancel is dropped once its retries exceed this value, or once it is older than
     * EXPIRE_TIME, whichever happens first.
     */
    private static final int RETRY_MAX = 1000; //set to very high
    /**
     * The 30L keeps the product a long. 30*24*60*60*1000 = 2,592,000,000, which would overflow int
     * (max 2,147,483,647).
     */
    private static final long EXPIRE_TIME = 30L*24*60*60*1000;  // 30 days
    
    /**
     * Keeps startOnce from starting the service twice. onDestroy clears it so a later timer tick
     * can start the service again.
     */
    static boolean mServiceStarted = false;

	public PendingCancelService() {
		super("PendingCancelService");
	}
	
	 public static void startOnce(final Context context)
	    {
	        if (!mServiceStarted)
	        {
	            mServiceStarted = true;
	            final Intent intent = new Intent(context, PendingCancelService.class);
	            context.startService(intent);
	        }
	    }
	
	/**
	 * The upload record is always removed first. A -1 presentation ID is logged and not queued. A
	 * valid one is stored and the repeating alarm is turned on so the resend gets attempted.
	 */
	public static void queueCancelElement(Context context, int presentationID, String serverURL, String authCode, long uploadID) {
		RemoteHostDatabase db = RemoteHostDatabase.getInstance(context);
		
		db.removeRelayUpload(uploadID);
		
		if (presentationID == -1) {
			XLog.e(context, "Cannot queue cancel request for a bad presentation ID");
		} else {
			db.addNewRelayCancelRequest(presentationID, serverURL, authCode);
			RepeatingTimerReceiver.turnOnAlarm(context);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    // Resends only over Wi-Fi. Otherwise the queued items stay for the next run.
	    if (NetworkState.isConnectedToWiFi(getApplicationContext()))
	    {
	        checkAndResendPendingCancelsToRelay();
	    }
	    stopSelf();
	}
	
	@Override
    public void onDestroy()
    {
        mServiceStarted = false;
        super.onDestroy();
    }
	
    private boolean checkExpiration(relayCancelElement rcElement)
    {
        // The test is strictly greater than RETRY_MAX. Age is measured from timeInitial.
        return (rcElement.retries > RETRY_MAX) || ((System.currentTimeMillis() - rcElement.timeInitial) > EXPIRE_TIME);
    }

	private void checkAndResendPendingCancelsToRelay() {
	    RemoteHostDatabase db = RemoteHostDatabase.getInstance(getApplicationContext());
        //Grab relay cancel items
		ArrayList<relayCancelElement> cancelList = db.getRelayCancelRequests();
		
		FuseApplication app = (FuseApplication)getApplicationContext();
		ProgramPreferences programPreferences = app.getRelayPrefs();
		// For each item: success removes it. Failure removes and logs it if it has expired, and
		// otherwise increments its retry count.
		for (relayCancelElement rcElement : cancelList)
		{
		    if (rcElement.presentationID == -1)
		    {
                //validate data
                XLog.e(this, "Removing -1 presentationID, shouldn't have been there in the first place");
                db.removeCancelRequest(rcElement.presentationID); //just remove it if bad data
		        continue;
		    }
		    WebApiRequest request = WebApiRequest.cancelPresentation(
		            programPreferences.mDeviceId, //deviceID, 
		            RelayApi.fullServerURL(rcElement.serverURL), 
		            rcElement.authCode, //authCode, 
		            rcElement.presentationID);  //presentationID
		                                
		    //send request to relay
		    try {
		        String response = sendRequest(request);
		        if (checkResponseForSuccess(getApplicationContext(), request, response)) {
		            db.removeCancelRequest(rcElement.presentationID);
		        } else {
		            //check for expiration
		            if (checkExpiration(rcElement)) {
		                db.removeCancelRequest(rcElement.presentationID);
		                Analytics.logError(Errors.RELAY_CANCEL_RESEND_EXPIRATION, "Sending Cancel for presentation has expired. "
		                    + "Presentation ID:" + Integer.toString(rcElement.presentationID)
		                    + ", Server:" + rcElement.serverURL
		                    + ", #Retries:" + Integer.toString(rcElement.retries)
		                    + ", Length of Retry Seconds:" + Long.toString((System.currentTimeMillis() - rcElement.timeInitial)/1000));
		            } else {
		                //increment retry count
		                db.incrementCancelRelayCount(rcElement.presentationID);
		            }
		        }
		        
		    } catch (RelayApiException e) {
		        //Stop here, the remaining items stay in db to retry
		        e.printStackTrace();
		        // A RelayApiException ends the whole pass. This item and the rest keep their
		        // current retry counts, but an expired item is removed first.
		        if (checkExpiration(rcElement)) {
		            db.removeCancelRequest(rcElement.presentationID);
		        }
		        break;
		    }
		}		
	}

	private String sendRequest(final WebApiRequest request) throws RelayApiException
    {
        return Requester.PerformCall(request, getApplicationContext(), true);
    }

    private boolean checkResponseForSuccess(Context context, WebApiRequest request, String response)
            throws RelayApiException
    {
        final Document doc = RelayApiXMLParser.parseResponseForDocument(context, response);
        // Counts as success only for a Relay.Presentation.Cancel request whose uploaderAction is
        // "DeleteIt". Any other reply is a failure and moves the item toward expiry.
        return request.getApiMethodName().equals("Relay.Presentation.Cancel")
                && RelayApiXMLParser.parseElement(context, doc, "uploaderAction").equals(
                "DeleteIt"); }

    @Override
    public boolean beginWorkIfNeeded(Context context)
    {
        RemoteHostDatabase db = RemoteHostDatabase.getInstance(context.getApplicationContext());
        final ArrayList<relayCancelElement> cancelList = db.getRelayCancelRequests();
        boolean result = false;
        if (cancelList.isEmpty())
        {
            result = false;
        }
        else
        {
            PendingCancelService.startOnce(context);
            result = true;
        }
        
        return result;
    }
}
