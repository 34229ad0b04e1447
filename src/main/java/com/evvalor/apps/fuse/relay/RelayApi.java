/*
 * Client for a relay server's XML REST endpoint. It builds WebApiRequest objects, sends them
 * through Requester.PerformCall, and parseResponse routes each reply by API method name into the
 * instance's fields. The auth code, email and server come from the application's
 * ProgramPreferences when the object is built and again before getProfiles, and a successful
 * authentication writes the new auth code back. simpleRelayRequest runs one command on an
 * AsyncTask with a new RelayApi on the background thread, then parses the reply and calls back on
 * the main thread. Server names are cleaned by getCleanServerValue before fullServerURL turns them
 * into an https URL.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class RelayApi
{
    static final String TAG = RelayApi.class.getSimpleName();
	
	public static final String API_KEY = "YOUR_API_KEY";
	
	public static final String RELAY_COMMAND_GETENDPOINT = "Relay.Endpoint.GetEndpoint";
	public static final String RELAY_COMMAND_ALIVE = "Relay.Info.Alive";
	public static final String RELAY_COMMAND_GETLOGINTYPE = "Relay.Info.GetLoginType";
	public static final String RELAY_COMMAND_ISIMAGEUPLOADSUPPORTED = "Relay.Info.IsImageUploadSupported";
	
	Context mContext;
	public boolean mIgnoreCertificateErrors = false;
	/**
	 * simpleRelayRequest overwrites this with the caller's device id after construction.
	 */
	String mDeviceId; //unique ID, a new random guid per instance

	public String mAuthCode;
	public String mUserEmail; 
	String mDisplayName;
	
	/**
	 * Filled by parseResponse from Presentation.Create, File.Create, AppendData and
	 * GetCurrentFileSize replies; each matching reply overwrites the previous value.
	 */
	int mPresentationId;
	int mFileId;
	int mBytesReceived;
	boolean mFileComplete;
	long mCurrentFileSize;
	boolean mUsingTSCID;
	/**
	 * getProfiles clears and refills this same list and returns it, so a list a caller holds is
	 * emptied by the next call.
	 */
	ArrayList<Profile> mProfiles = new ArrayList<Profile>();
	
	private String mServer; //server host name without scheme or slashes
	public static String fullServerURL(String server) { return "https://" + server + "/relay/rest.ashx"; }
	
	/**
	 * The application context must be a FuseApplication, because loadDetailsFromPrefs casts to it.
	 */
	public RelayApi(Context context) {
		this.mContext = context;
		this.mDeviceId = UUID.randomUUID().toString();
		
		loadDetailsFromPrefs();
	}
		
	/**
	 * Copies only the auth code, email and server. The server is cleaned through setServer.
	 */
	private void loadDetailsFromPrefs() {
		FuseApplication app = (FuseApplication)mContext.getApplicationContext();
		ProgramPreferences prefs = app.getRelayPrefs();
		
		mAuthCode = prefs.mAuthCode;
		mUserEmail = prefs.mEmailAddress;
		this.setServer(prefs.getRelayServer());
	}
	
	/**
	 * Checks server, user name and password in that order and throws InvalidParameter before any
	 * network call; whitespace-only counts as missing. The server is stored on this instance
	 * before the request, so it is kept even if authentication fails.
	 */
	public void login(String server, String userName, String password) throws RelayApiException {
		
		if (Strings.isNullOrWhitespace(server))
			throw new RelayApiException(mContext.getString(R.string.relay_error_no_server_name), RelayErrorCode.InvalidParameter);
			
		if (Strings.isNullOrWhitespace(userName))
			throw new RelayApiException(mContext.getString(R.string.relay_error_no_user_name), RelayErrorCode.InvalidParameter);
		
		if (Strings.isNullOrWhitespace(password))
			throw new RelayApiException(mContext.getString(R.string.relay_error_no_password), RelayErrorCode.InvalidParameter);
		
		setServer(server);
		
		String response;
		WebApiRequest request = WebApiRequest.authenticate(this.mDeviceId, fullServerURL(mServer), userName, password);
		response = sendRequest(request);
		parseResponse(request, response);
	}
	
	public ArrayList<Profile> getProfiles() throws RelayApiException {
		
		// Reloads first so the request uses the newest saved auth code and server.
		loadDetailsFromPrefs();
		try {
			// Cleared so that parseResponse appends only this reply's profiles.
			mProfiles.clear();
		
			String response;
			WebApiRequest request = WebApiRequest.getUserProfilesRecordSettings(mDeviceId, fullServerURL(mServer), mAuthCode);
			response = sendRequest(request);
			parseResponse(request, response);
			
		} catch (Exception e) {
			// Runtime failures such as a missing id attribute are wrapped as InternalError with
			// the cause kept. A RelayApiException is rethrown as it is, so its error code is kept.
			if (! (e instanceof RelayApiException)) {
				throw new RelayApiException(mContext.getString(R.string.relay_error_retrieve_profiles_failed), RelayErrorCode.InternalError, e);
			} else {
				throw (RelayApiException)e;
			}
		}
		
		// Adds the local upload-and-decide-later profile only if no server profile has the same
		// id; titles are not compared.
		Profile uploadAndDecideLater = RelayProfileLoader.getUploadDecideProfile(mContext);
		boolean uploadAndDecideLaterProfileExists = false;
		for(Profile p : mProfiles) {
			if(p.getId() == uploadAndDecideLater.getId()) {
				uploadAndDecideLaterProfileExists = true;
				break;
			}
		}
				
		if(!uploadAndDecideLaterProfileExists) {
			mProfiles.add(uploadAndDecideLater);
		}
		
		return mProfiles;
	}
	
	/**
	 * Called from onPostExecute on the main thread. The result may be null when the request or
	 * parsing failed.
	 */
	public static interface OnRelayTaskCompleted {
        void onTaskCompleted(String server, String command, String result, RelayApi relayApi);
    }
	
	/**
	 * With an empty resultTag the callback gets the whole XML reply. Otherwise it gets the text of
	 * rsp's child element with that name, or the whole reply if no such child exists. On any
	 * failure it gets null.
	 */
	public static void simpleRelayRequest(final Context context, String server, String command, String deviceID, String authCode, String resultTag, OnRelayTaskCompleted callback) {
	
		// Carries the inputs to the background thread and the reply and the RelayApi instance back
		// to onPostExecute.
		class reqParams {
			Context context;
			String server;
			String command;
			String authCode;
			String deviceID;
			String resultValue;
			OnRelayTaskCompleted callback;
			String resultTag;
			WebApiRequest webRequest;
			RelayApi relayApi;
			
			reqParams (final Context context, String server, String command, String deviceID, String authCode, String resultTag, OnRelayTaskCompleted callback) {
				this.context = context;
				// Cleaned here, so the server passed to the callback is the cleaned form.
				this.server = RelayApi.getCleanServerValue(server);
				this.command = command;
				this.deviceID = deviceID;
				this.authCode = authCode;
				this.resultTag = resultTag;
				this.callback = callback;
			}
		}
		
		AsyncTask<reqParams, Void, reqParams> task;
		
		task = new AsyncTask<reqParams, Void, reqParams>() {

			// Set only in doInBackground; with no params it stays null and the callback is
			// skipped.
			OnRelayTaskCompleted callback;
			
			@Override
			protected reqParams doInBackground(reqParams... params) {
				reqParams request;
				if (params.length == 0) 
					request = null;
				else {
					request = params[0];
					
					try {
						this.callback = request.callback;
						WebApiRequest webRequest = new WebApiRequest(request.deviceID, fullServerURL(request.server), request.command, WebApiRequest.HttpVerb.Post);
						// The authCode parameter is sent only when one is supplied.
						if (! Strings.isNullOrEmpty(request.authCode))
							webRequest.Parameters.put("authCode", request.authCode);
							
						// The constructor loads the saved preferences, and the next lines override
						// them with the caller's values so that the request uses what was passed
						// in.
						request.relayApi = new RelayApi(request.context);
						request.relayApi.mAuthCode = request.authCode;
						request.relayApi.setServer(request.server);
						request.relayApi.mDeviceId = request.deviceID;

						request.resultValue = request.relayApi.sendRequest(webRequest);
						request.webRequest = webRequest;

					} catch (Exception e) {
						  Log.d("RelayAPI Error",request.command);
						  e.printStackTrace();
						  request.resultValue = null;
					}
				}
	            return request;
			}
			
			@Override
	         protected void onPostExecute(reqParams result) {
				String resultValue = null;				
				if (result != null)
					resultValue = result.resultValue;
				if (result != null && ! Strings.isNullOrEmpty(resultValue)) {
					try {
						// Throws RelayApiException for a fail or unexpected stat, which turns the
						// result into null. It also updates result.relayApi; for example,
						// GetLoginType may switch its server.
						result.relayApi.parseResponse(result.webRequest, resultValue);
				        if (! Strings.isNullOrEmpty(result.resultTag)) {
			        		// The reply is parsed again here only to pull out the requested tag's
			        		// text.
			        		Document doc = DocumentHelper.parseText(resultValue);  
			        		
			        		if (doc.getRootElement().attributeValue("stat").equals("ok")) {
				        		Node node = doc.selectSingleNode("//rsp/" + result.resultTag);

								if (node != null)
									resultValue = node.getText();
							}
				        }
					} catch(DocumentException e) {
						resultValue = null;
					    Log.i(TAG, "Error in ParseError - error: " + e.toString());						    
					} catch (RelayApiException e) {
						resultValue = null;
						Log.i(TAG, "Error in ParseError - error: " + e.toString());
					}		        
				}
				
	            // The callback runs even when resultValue is null; it is skipped only when there
	            // was no request at all.
	            if (this.callback != null && result != null)
	            	this.callback.onTaskCompleted(result.server, result.command, resultValue, result.relayApi);
	            else
	            	XLog.d(this, "simpleRelayRequest:failed - did not call listener");
	            
	     	} // onPostExecute				
		};
		
		reqParams params = new reqParams(context, server, command, deviceID, authCode, resultTag, callback);
		task.execute(params);		
	}
	
	public String sendRequest(WebApiRequest request) throws RelayApiException {
		String response;
		// The transport lives in Requester; the instance's certificate flag is passed along.
		response = Requester.PerformCall(request, mContext, mIgnoreCertificateErrors);
		return response;
	}
	
    /**
     * parseResponseForDocument returns only a document whose stat is ok, so each branch can read
     * its elements. Method names not listed here are only checked for stat.
     */
    private void parseResponse(WebApiRequest request, String response) throws RelayApiException {
    	Document doc;
    	List<Element> elements;
        boolean supportsImageUploads;
        boolean supportsVideoUploads;
    	
        doc = RelayApiXMLParser.parseResponseForDocument(mContext, response);
    	
        String method = request.getApiMethodName();
        
        if(method.equals("Relay.Auth.Authenticate")) {
        	
        	mAuthCode = RelayApiXMLParser.parseElement(mContext, doc, "authCode");
        	mDisplayName = RelayApiXMLParser.parseElement(mContext, doc, "userDisplayName");
        	mUserEmail = RelayApiXMLParser.parseElement(mContext, doc, "email");
            // Only the auth code is saved; the display name and email stay on this instance.
            writeAuthCodeToPrefs();        	
        }
        else if(method.equals("Relay.Profile.GetUserProfilesRecordSettings")) {
    		elements = (List<Element>) (List<?>) doc.selectNodes("//profile"); // every node //profile selects is an element
	
    		for(org.dom4j.Element element : elements) {
    			
    			// The id and title attributes are required; if either is missing, or the id is not
    			// numeric, a runtime exception is thrown, which getProfiles wraps as
    			// InternalError.
    			String strId = element.attribute("id").getValue();
    			int intId = Integer.parseInt(strId);
    			
    			//For image supports attribute, we assume if it isn't there it is false.
    			supportsImageUploads = false;
    			Attribute imagesAtt = element.attribute("supportsImageUploads");
    			if(imagesAtt != null) {
    				String supportsImagesString = imagesAtt.getValue();
    				if(!Strings.isNullOrEmpty(supportsImagesString)) {
    					// Images are enabled only by the text "true" in any case; "yes" or an
    					// empty value leaves them off.
    					if(supportsImagesString.compareToIgnoreCase("true") == 0) {
    						supportsImageUploads = true;
    					}
    					else {
    						supportsImageUploads = false;
    					}
    				}
    			}
    			
    			//For video supports attribute, we assume if it isn't there it is true.
    			supportsVideoUploads = true;
    			Attribute videoAtt = element.attribute("supportsVideoUploads");
    			if(videoAtt != null) {
    				String supportsVideosString = videoAtt.getValue();
    				if(!Strings.isNullOrEmpty(supportsVideosString)) {
    					// Videos are disabled only by "false" in any case; for example "no" or a
    					// missing attribute keeps them on.
    					if(supportsVideosString.compareToIgnoreCase("false") == 0) {
    						supportsVideoUploads = false;
    					}
    					else {
    						supportsVideoUploads = true;
    					}
    				}
    			}
    			
    			Profile profile = new Profile(intId,
    					element.attribute("title").getValue(),
    					supportsImageUploads,
    					supportsVideoUploads);
    			
    			mProfiles.add(profile);
    		}
        }
        else if(method.equals("Relay.Presentation.Create")) {
        	// parseElement throws if the element is missing, and a non-numeric value throws
        	// NumberFormatException.
        	mPresentationId = Integer.parseInt(RelayApiXMLParser.parseElement(mContext, doc, "presentationId"));
        }
        else if(method.equals("Relay.File.Create")) {
        	mFileId = Integer.parseInt(RelayApiXMLParser.parseElement(mContext, doc, "fileId"));
        }
        else if(method.equals("Relay.File.AppendData")) {
        	mBytesReceived = Integer.parseInt(RelayApiXMLParser.parseElement(mContext, doc, "bytesReceived"));
        	mFileComplete = Boolean.parseBoolean(RelayApiXMLParser.parseElement(mContext, doc, "fileComplete"));
        }
        else if(method.equals("Relay.File.GetCurrentFileSize")) {
        	mCurrentFileSize = Long.parseLong(RelayApiXMLParser.parseElement(mContext, doc, "fileCurrentSize"));
        }
        else if(method.equals(RelayApi.RELAY_COMMAND_GETLOGINTYPE)) {
        	// Boolean.parseBoolean is true only for "true" in any case; anything else, including
        	// an empty string, gives false.
        	mUsingTSCID = Boolean.parseBoolean(RelayApiXMLParser.parseElement(mContext, doc, "useTechSmithLogin"));
        	
        	if(mUsingTSCID) {
	        	//server to call for TSCID
	        	String server = RelayApiXMLParser.parseElement(mContext, doc, "TechSmithLoginUrl");
	        	// Changes only this instance's cleaned server; the preferences are not updated
	        	// here.
	        	if (! Strings.isNullOrEmpty(server))
	        		setServer(server);
        	}
        }
    }
    
	/**
	 * Saves every preference field, not only the auth code, so any unsaved changes made through
	 * the shared ProgramPreferences are stored too.
	 */
	private void writeAuthCodeToPrefs() {
		
        FuseApplication app = (FuseApplication)mContext.getApplicationContext();
        ProgramPreferences prefs = app.getRelayPrefs();
		
		prefs.mAuthCode = mAuthCode;
		prefs.savePreferences();
	}

	public String getServer() {
		return mServer;
	}

	public void setServer(String value) {
		this.mServer = RelayApi.getCleanServerValue(value);
	}

	public static String getCleanServerValue(String value){
		String server = value;
		server = server.trim();
		server = server.toLowerCase(Locale.ENGLISH);
		server = server.replaceAll("http://", "");
		server = server.replaceAll("https://", "");
		server = server.replaceAll("/", "");
		return server;
	}	
}
