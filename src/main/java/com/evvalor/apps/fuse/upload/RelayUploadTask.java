package com.evvalor.apps.fuse.upload;

import android.content.Context;
import android.util.Log;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.NetworkState;
import com.evvalor.apps.fuse.RelayUploadData;
import com.evvalor.apps.fuse.RelayUploadDataProvider;
import com.evvalor.apps.fuse.ThumbnailHelpers;
import com.evvalor.apps.fuse.VideoGalleryItem;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;
import com.evvalor.apps.fuse.relay.CheckRelayEndpoint;
import com.evvalor.apps.fuse.relay.PendingCancelService;
import com.evvalor.apps.fuse.relay.ProgramPreferences;
import com.evvalor.apps.fuse.relay.RelayApiException;
import com.evvalor.apps.fuse.relay.RelayApiXMLParser;
import com.evvalor.apps.fuse.relay.RelayErrorCode;
import com.evvalor.apps.fuse.relay.Requester;
import com.evvalor.apps.fuse.relay.WebApiRequest;
import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;

/**
 * Uploads one gallery item to Relay in resumable steps: create a presentation, create a file, then
 * append chunks. Each server id is saved to the database as soon as it is known, and -1 means that
 * step has not happened yet, so a later run skips finished steps.
 */
public class RelayUploadTask extends BaseTask {
	public class EnsureFilePositionFailedException extends Exception {
		private static final long serialVersionUID = -7324403321390039657L;

		public EnsureFilePositionFailedException() {
		}
		public EnsureFilePositionFailedException(String str) {
			super(str);
		}
	}
	
	protected String mAuthCode;
	protected String mServer;
	protected String mUserEmail;
	protected String mDisplayName;
	protected final String mTitle;
	protected final String mDescription;
	protected final int mProfileId;

	protected final Context mContext;
	protected final long mFileSize;
	protected final long mDuration;
	protected final String mRecordDimensions;
	protected String mDeviceId;
	
	private boolean mStopUploadingDueToNetworkChange;

	// upload state information
	private long mUploadId;
	private int mServerPresentationId;
	private int mServerFileId, mServerBytesReceived;
	private boolean mServerFileComplete;
	private long mGalleryItemId;
	private String mMediaFileLocation;
	private String mMimeType;
	private long mServerCurrentFileSize;
	
	private float mCurrentProgress = 0f;

	/**
	 * Credentials come from the item's stored upload data when it has an auth code, otherwise from
	 * the current preferences. The file size is read from disk once here. Duration stays 0 for
	 * items that are not video. The dimension string looks like "1280x720".
	 */
	public RelayUploadTask(Context context, Upload item) {
		super(item);

		mContext = context;
		GalleryItem media = item.media;
		RelayUploadData uploadData = ((RelayUploadDataProvider)media).getRelayUploadData();
		if( uploadData.authCode == null ) {
			getUploadInfoFromPrefs();
		}
		else {
			getUploadInfoFromGalleryItem(uploadData);
		}
		getDeviceId();
		File file = new File(item.media.fileLocation);
		mFileSize = file.length();
		long duration = 0;
		if( media instanceof VideoGalleryItem )
		{
			duration = ((VideoGalleryItem)media).duration;
		}
		mDuration = duration;

		mRecordDimensions = String.format("%dx%d", media.getDimensions().width(), media.getDimensions().height());
		mTitle 			  = media.title;
		mDescription	  = uploadData.description;
		mProfileId		  = uploadData.profileId;
	}
	
	private void getUploadInfoFromPrefs( ) {
		FuseApplication app = (FuseApplication)mContext.getApplicationContext();
		ProgramPreferences programPreferences = app.getRelayPrefs();
		mAuthCode = programPreferences.mAuthCode;
		mServer = programPreferences.getRelayServer();
		mUserEmail = programPreferences.mEmailAddress;
		mDisplayName = programPreferences.mUsername;
	}
	
	private void getUploadInfoFromGalleryItem( RelayUploadData uploadData ) {
		mAuthCode = uploadData.authCode;
		mServer = uploadData.serverURL;
		mUserEmail = uploadData.userEmail;
		mDisplayName = uploadData.displayName;
	}
	
	private void getDeviceId() {
		FuseApplication app = (FuseApplication)mContext.getApplicationContext();
		ProgramPreferences programPreferences = app.getRelayPrefs();
		mDeviceId = programPreferences.mDeviceId;
	}

	@Override
	protected void onProgressUpdate(Float... progress) {
		super.onProgressUpdate(progress);
		
		// Need to save this off, to be able to check the percentage from the UI thread and poke
		// "new" upload's progress.
		mCurrentProgress = progress[0];
	}
	
	@Override
	public float getCurrentProgress() {
		return mCurrentProgress;
	}

	@Override
	protected Exception doInBackground(Object... params) {
		Exception exception = null;
		
		addUploadToDatabaseIfNeeded();
		
		try {
			FuseApplication app = (FuseApplication)mContext.getApplicationContext();
			ProgramPreferences programPreferences = app.getRelayPrefs();
			if( programPreferences.getWifiOnly() && !NetworkState.isConnectedToWiFi(mContext) ) {
				throw new UploadDeniedOverWifiException("We are required to be on WiFi for Relay uploads, and we are not");
			}
			else if( !upload() ) {
				throw new RelayApiException("Failed to upload to relay", RelayErrorCode.InternalError);
			}		
		} catch (RelayApiException e) {
			e.printStackTrace();
			exception = e;
		} catch (UploadDeniedOverWifiException e) {
			e.printStackTrace();
			exception = e;
		}
		
		return exception;
	}
    
	/**
	 * An upload id of -1 means this item was never queued, so a row is created and its id is kept
	 * for every later database update.
	 */
	private void addUploadToDatabaseIfNeeded() {
		RelayUploadData relayUploadData = ((RelayUploadDataProvider)mUpload.media).getRelayUploadData();
		mUploadId = relayUploadData.uploadId;
		mServerPresentationId = relayUploadData.presentationId;
		mServerFileId = relayUploadData.fileId;
		
		mGalleryItemId = mUpload.media.id;
		mMediaFileLocation = mUpload.media.fileLocation;
		mMimeType = mUpload.media.mimeType;
		
		// if this is the first ever run through this, we have to add it to the upload queue
		if( mUploadId == -1 ) {
			RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
			mUploadId = db.addNewRelayUpload( mUpload.media, mAuthCode, mServer, mUserEmail, mDisplayName );
		}
	}
	
	/**
	 * Order matters. The server file size is fetched first because it sets the resume offset. Then
	 * the presentation and file are created if missing, and then the data is appended. Any failed
	 * step returns false.
	 */
	private boolean upload() throws RelayApiException, UploadDeniedOverWifiException {
		boolean success = false;
		
		if( updateFileSizeFromServer() ) {
			// BEGIN PRESENTATION CREATE CALL
			if( !isUploadCanceled() && mServerPresentationId == -1 )
			{
				boolean createdPresentation = false;
				
				// The endpoint is only checked when a presentation is created, so a resumed upload
				// stays on the server it started with.
				updateServerEndpointIfNeeded();
				
				// CALL Relay.Presentation.Create
				try {
					createdPresentation = presentationCreate();
				} catch (RelayApiException e) {
					XLog.x(RelayUploadTask.class, "Failed to create presentation - RelayApiException: " + e);
				}
				if(!createdPresentation) {
					XLog.x(RelayUploadTask.class, "Failed to create presentation");
					return success;
				}
			}

			// BEGIN FILE CREATE CALL
			if( !isUploadCanceled() && mServerFileId == -1 ) {
				if( !fileCreate() ) {
					XLog.x(RelayUploadTask.class, "Failed to create file");
					return success;
				}
			}
			
			// CALL Relay.File.AppendData
			InputStream fileToUpload = openFileToUpload();
			if( fileToUpload == null ) {
				XLog.x(RelayUploadTask.class, "Failed to open file stream");
			}
			else {
				try {
					success = uploadFileContentsToServer(fileToUpload);
				}
				finally {
					try {
						fileToUpload.close();
					} catch (IOException e) {
						XLog.x(RelayUploadTask.class, "Failed to close file stream");
					}
				}
			}
		}

		return success;
	}

	/**
	 * A non-empty answer replaces the server in three places: for this upload, in the preferences
	 * for later uploads, and in the queued database row.
	 */
	private void updateServerEndpointIfNeeded( ) {
		// Ask Relay whether uploads should go to a different server
		String relayserver = CheckRelayEndpoint.relayEndpointRequest(mContext, mServer, mDeviceId);
		if( !Strings.isNullOrEmpty(relayserver) )
		{
			mServer = relayserver;

			// now make this change be re-used for the next upload
			FuseApplication app = (FuseApplication)mContext.getApplicationContext();
			ProgramPreferences programPreferences = app.getRelayPrefs();
			programPreferences.setRelayServer(mServer);
			programPreferences.savePreferences();
			
			// store our new relay server into database
			RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
			db.updateRelayUploadWithServer( mUploadId, mServer );	
		}		
	}
	
	/**
	 * Every failure returns false, including RelayApiException. On success mServerCurrentFileSize
	 * holds the server's byte count.
	 */
	private boolean updateFileSizeFromServer() {
		WebApiRequest request = WebApiRequest.getCurrentFileSize(mDeviceId, fullServerURL(mServer), mServerFileId, mAuthCode);
	
		try {
			String response = sendRequest(request);
			parseResponse(mContext, request, response);
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * RelayApiException is rethrown and other failures return false. parseResponse sets
	 * mServerPresentationId before it is stored below.
	 */
	private boolean presentationCreate() throws RelayApiException {
		WebApiRequest request = WebApiRequest.createPresentation(mDeviceId, fullServerURL(mServer), mAuthCode, 
				  mProfileId, mTitle, mDescription, mDisplayName, mUserEmail, mDuration, mRecordDimensions);
		
		// Send off the request
		try{
			String response = sendRequest(request);
			parseResponse(mContext, request, response);
			
			// store our presentationId into database
			RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
			db.updateRelayUploadWithPresentationId( mUploadId, mServerPresentationId );
		}
		catch (RelayApiException e) {
			throw e;
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Unlike presentationCreate, every exception here becomes false, including RelayApiException.
	 */
	private boolean fileCreate() throws RelayApiException {
		WebApiRequest request = WebApiRequest.createFile(mDeviceId, fullServerURL(mServer), mServerPresentationId, mAuthCode, mFileSize, mDuration);
		try{
			String response = sendRequest(request);
			parseResponse(mContext, request, response);
			
			// store our fileId into database
			RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
			db.updateRelayUploadWithFileId( mUploadId, mServerFileId );
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Sends chunks of at most 1048576 bytes, starting at the server's size. A 2621440-byte file
	 * resumed at 0 goes as 1048576 + 1048576 + 524288. A failed chunk is retried after resyncing
	 * with the server, and five failures in a row end the upload.
	 */
	private boolean uploadFileContentsToServer(InputStream videoInputStream) throws UploadDeniedOverWifiException {
		if( !videoInputStream.markSupported() ) {
			throw new IllegalArgumentException("Relay Uploads require inputStream to support mark() and reset()");
		}
	
		int numTries = 0;
		long currentUploadPosition = mServerCurrentFileSize;
		int currentChunkSize = (int) Math.min(1048576L, mFileSize - currentUploadPosition);

		while( currentUploadPosition < mFileSize ) {
			if( mStopUploadingDueToNetworkChange ) {
				throw new UploadDeniedOverWifiException("We are required to be on WiFi for Relay uploads, and we are not");
			}
			
			// Returning false makes doInBackground report a RelayApiException.
			if( mUpload == null || isUploadCanceled() ) {
				return false;
			}
			
			// if it failed last time in the loop, try to sync up position with the server
			if( numTries > 0 ) {
				if( numTries >= 5 ) {
					XLog.e(this, "uploadFileContentsToServer hit retry max, failing upload");
					return false;
				}
				try {
					currentUploadPosition = ensureFilePositionAndStreamAreSyncedWithRelay(numTries, currentUploadPosition, currentChunkSize, videoInputStream);
				}
				catch( EnsureFilePositionFailedException e ) {
					++numTries;
					continue;
				}
			}
			
			// size of the next chunk, smaller at the end of the file
			currentChunkSize = (int) Math.min(1048576L, mFileSize - currentUploadPosition);
			// The mark lets a lost chunk be re-read with reset(). A read limit one past the chunk
			// size keeps the mark valid after the request has consumed the whole chunk.
			videoInputStream.mark(currentChunkSize + 1);
			
			// prepare our request
			WebApiRequest request = WebApiRequest.uploadChunk(mDeviceId, fullServerURL(mServer), mServerFileId, currentUploadPosition, currentChunkSize, mAuthCode, videoInputStream);
			
			// attempt to upload our current chunk
			try {
				String response = sendRequest(request);
				parseResponse(mContext, request, response);
				// if we got here then it succeeded, so reset our upload counter
				numTries = 0;
			}
			catch( RelayApiException e ) {
				// exception means the transfer has failed, need to try again
				++numTries;
				// Only RelayApiException or an unreadable reply causes a retry. The stream is left
				// wherever the failed request stopped, and the resync decides whether to rewind it.
				continue;
			}
			catch( NumberFormatException e ) {
				// the reply could not be read, resync with the server and try again
				++numTries;
				continue;
			}

			// advance past the chunk that was sent
			currentUploadPosition += currentChunkSize;
			
			// update our progress
			mCurrentProgress = percentComplete(currentUploadPosition, mFileSize);
			// Progress is a fraction, not a percent: 524288 of 2097152 bytes gives 0.25.
			publishProgress(mCurrentProgress);
		}
			
		// once we loop out, mark the upload as done
		RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
		// Removing the queue row marks the item as done, so it is never resumed again.
		db.removeRelayUpload(mUploadId);
		return true;
	}
	
	/**
	 * Waits numTries seconds, so 1 to 4, then asks the server for its size. If that size is
	 * unchanged, the chunk was lost and the stream is rewound to the mark. If it equals position
	 * plus chunk, the chunk arrived and the stream is already past it. Any other size throws, and
	 * that counts as another try.
	 */
	private long ensureFilePositionAndStreamAreSyncedWithRelay( int numTries, long currentUploadPosition, int currentChunkSize, InputStream videoInputStream ) throws EnsureFilePositionFailedException {
		try {
			// wait another second for each retry
			Thread.sleep(numTries*1000);
		} catch (InterruptedException e1) {
			throw new EnsureFilePositionFailedException();
		}					

		if( !updateFileSizeFromServer() ) {
			throw new EnsureFilePositionFailedException("Failed to updateFileSizeFromServer, need to retry");
		}
		
		if( currentUploadPosition == mServerCurrentFileSize ) {
			// in this case, the previous transfer is completely lost, because the server
			// tells us that the filesize did not change after the last call
			try {
				videoInputStream.reset();
			} catch (IOException e) {
				XLog.e(this, "Failed to reset inputStream while sending chunks, have to fail upload");
				e.printStackTrace();
				throw new EnsureFilePositionFailedException("Failed to reset inputStream while sending chunks, have to fail upload");
			}
		}
		else if( (currentUploadPosition + currentChunkSize) == mServerCurrentFileSize ) {
			// in this case, the previous transfer is completely received, because the 
			// server tells us that the filesize exacly matches the one we sent it
			currentUploadPosition = mServerCurrentFileSize;
		}
		else {
			XLog.e(this, "File position and Relay server state are out of sync, aborting upload");
			throw new EnsureFilePositionFailedException("File position and Relay server state are out of sync, aborting upload");
		}
		
		return currentUploadPosition;
	}
	
	public void stopUploadingDueToNetworkChange() {
		mStopUploadingDueToNetworkChange = true;
	}
	
	/**
	 * Returns true if we've been asked to cancel this upload
	 */
	private boolean isUploadCanceled() {
		// Every call made after cancellation queues a server-side cancel. The presentation id may
		// still be -1 if the cancel came before creation.
		if(isCancelled()) {
			PendingCancelService.queueCancelElement(mContext, mServerPresentationId, mServer, mAuthCode, mUploadId);
			return true;
		}
		
		return false;
	}
	
	private float percentComplete(long x, long total) {
		return ((float)x)/total;
	}

	/**
	 * Returns null when the path is empty, the file is missing, or skip fails. A short skip is
	 * only logged and the stream is still returned. BufferedInputStream supplies the mark/reset
	 * that the chunk loop requires.
	 */
	private InputStream openFileToUpload() throws RelayApiException {
		InputStream inputStream = null;
		String filename = mUpload.media.fileLocation;
		if (filename != null && !filename.isEmpty()) {
			File file = new File(filename);
			try {
				inputStream = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				XLog.x(RelayUploadTask.class, "Could not find file on the device");
			}
		}		
		if (inputStream == null) {
			return null;
		}
		
		try {
			long skipped = inputStream.skip(mServerCurrentFileSize);
			if( mServerCurrentFileSize != skipped ) {
				XLog.x(RelayUploadTask.class, "The input stream did not skip the correct number of bytes on upload resume. Tried to skip %d, only skipped %d", mServerCurrentFileSize, skipped);
			}
		} catch (IOException e) {
			try {
				inputStream.close();
			} catch (IOException closeException) {
				XLog.x(RelayUploadTask.class, "Failed to close file stream");
			}
			inputStream = null;
		}
		
		return inputStream;
	}
	
	/**
	 * Executes the request string against Relay
	 * 
	 * @param request
	 *            The WebApiRequest with all the proper data
	 * @return the response string from Relay
	 */
	private String sendRequest(WebApiRequest request) throws RelayApiException {
		return Requester.PerformCall(request, mContext, true);
	}

	/**
	 * Parses the response xml and stores the returned server state in this task
	 * 
	 * @param context
	 *            The context for translated error strings
	 * @param request
	 *            The request that was made, like
	 *            Relay.Presentation.Create or Relay.File.Create
	 * @param response
	 *            The XML response string from Relay
	 */
	private void parseResponse(Context context, WebApiRequest request, String response) throws RelayApiException {
		// Stores server state according to the API method name. A missing element comes back as
		// "", which makes parseInt throw NumberFormatException rather than RelayApiException.
		Document xml = RelayApiXMLParser.parseResponseForDocument(context, response);
		String method = request.getApiMethodName();

		if (method.equals("Relay.Presentation.Create")) {
			mServerPresentationId = Integer.parseInt(parseAndCatch(context, xml, "presentationId"));
			String techSmithCloud = parseAndCatch(context, xml, "isTechSmithCloud");
			String presentationURL = parseAndCatch(context, xml, "presentationUrl");
		
			// store our presentation info
			RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
			db.addNewRelayHistory(mUploadId, presentationURL, mTitle, mDescription,
					mServerCurrentFileSize, mGalleryItemId, mMediaFileLocation, mMimeType,
					mDuration, mDisplayName, mServer, techSmithCloud.equalsIgnoreCase("true"));

			// generate a thumbnail
			ThumbnailHelpers.generateThumbnailIntoDB(context, mUploadId, mMimeType, mGalleryItemId, mMediaFileLocation);
		}
		else if (method.equals("Relay.File.Create")) {
			mServerFileId = Integer.parseInt(parseAndCatch(context, xml, "fileId"));
		}
		else if (method.equals("Relay.File.AppendData")) {
			mServerBytesReceived = Integer.parseInt(parseAndCatch(context, xml, "bytesReceived"));
			mServerFileComplete = Boolean.parseBoolean(parseAndCatch(context, xml, "fileComplete"));
			XLog.x(RelayUploadTask.class, "After last append, bytes received %d. File Complete? %b", mServerBytesReceived, mServerFileComplete);
		}
		else if (method.equals("Relay.File.GetCurrentFileSize")) {
			mServerCurrentFileSize = Long.parseLong(parseAndCatch(context, xml, "fileCurrentSize"));
		}
		else if (method.equals("Relay.Presentation.Cancel")) {
			String uploaderAction = parseAndCatch(context, xml, "uploaderAction");
			if( uploaderAction.equals("DeleteIt") ) {
				// remove this entry from the upload queue
				RemoteHostDatabase db = RemoteHostDatabase.getInstance(mContext);
				db.removeRelayUpload(mUploadId);
			}
		}
	}
	
	/**
	 * Returns "" when the element cannot be read, so callers never see the parser's exception.
	 */
	private String parseAndCatch(Context context, Document xml, String element) {
		String ret = "";
		try {
			ret = RelayApiXMLParser.parseElement(context, xml, element);
		} catch (Exception e) {
			Log.e("ReloadUploadTask","Unable to parse element:" + element);
		}
		return ret;
	}
	
	private String fullServerURL(String server) {
		String val = "";

		// append the value to https://relayserver/relay/rest.ashx
		val += "https://";
		val += server;
		val += "/relay/rest.ashx";

		return val;
	}
}
