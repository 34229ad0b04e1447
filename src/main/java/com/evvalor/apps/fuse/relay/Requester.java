/*
 * Sends a relay API request over HTTP or HTTPS and returns the response body as a string, turning
 * each failure into a RelayApiException with an error code. PerformCall picks the GET or POST
 * path, and both build their connection through SetupConnection. GetResponse then performs the
 * exchange, reads the body and disconnects. For an HTTPS server the user chose to trust despite
 * certificate errors, a per-server socket factory accepts only the first leaf certificate it sees.
 * These factories live in one static map shared by all callers, and only methods holding the class
 * lock touch it.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;
import android.util.Log;

import com.evvalor.apps.fuse.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Requester {

	// One factory for each server (host:port) whose certificate its user agreed to trust
	private static final Map<String, SSLSocketFactory> mFactories = new HashMap<String, SSLSocketFactory>();
	
	private static final String TAG = Requester.class.getSimpleName();
	
	/**
	 * For GET the connection is only configured, and the request goes out when GetResponse asks
	 * for the status code. For POST the body has already been written before GetResponse runs.
	 */
	public static String PerformCall(WebApiRequest request, Context context, boolean ignoreCertErrors) throws RelayApiException
	{
		HttpURLConnection connection = null;
		
	    if (request.Verb == WebApiRequest.HttpVerb.Get)
	    {
	    	connection = performGetRequest(request, ignoreCertErrors, connection);
	    	// performGetRequest hands back null only when SetupConnection threw, since its
	    	// connection argument starts as null.
	    	if (connection == null) throw new RelayApiException(context.getString(R.string.relay_error_internal_error), RelayErrorCode.InternalError);
	    }
	    else if(request.Verb == WebApiRequest.HttpVerb.Post)
	    {
	    	try
	    	{
	    		connection = performPostRequest(context, request, ignoreCertErrors, connection);
	    	}
	    	catch (RelayApiException ex)
	    	{ 	    		
	    		// RelayApiException is rethrown unchanged so its specific code, such as
	    		// MethodRequiresSSL, survives; any other exception becomes InternalError.
	    		Log.d("PerformCall Exception", ex.toString());
	    		throw ex;
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.d("PerformCall Exception", ex.toString());
	    		throw new RelayApiException(context.getString(R.string.relay_error_internal_error), RelayErrorCode.InternalError);
	    	}
	    }
	    
	    String outerResponse = GetResponse(context, connection);
	    return outerResponse;
	}
	
	private static HttpURLConnection performPostRequest(Context context, WebApiRequest request, boolean ignoreCertErrors,
			HttpURLConnection connection) throws RelayApiException {
		try
		{
			// The same label goes to the body builder and into the Content-Type header, so the
			// server splits the multipart body on the boundary it is told about.
			String strBoundary = createHttpBoundaryLabel();
			connection = SetupConnection(request.GetUrl(), ignoreCertErrors);
			
			connection.setRequestMethod("POST");
			byte[] dataPOST = null;
			dataPOST = request.getHttpRequest(strBoundary);
			
			// A null body counts as an I/O failure, which the generic catch below reports as
			// InternalError.
			if (dataPOST == null) throw new IOException();
			String contentType = "multipart/form-data; boundary=\"" + strBoundary + "\"";
			connection.addRequestProperty("Content-Type", contentType);
			connection.addRequestProperty("Content-Length", Long.toString(dataPOST.length));
			OutputStream out = connection.getOutputStream();
			out.write(dataPOST);
			out.close();
		}		
	    catch (SSLHandshakeException ex)
	    {
	    	// Certificate rejections while writing the body arrive here. This catch has to come
	    	// before the generic one, which would otherwise report them as InternalError.
	    	Log.d("performPostRequest Exception1", ex.toString());
	    	Log.d("performPostRequest Exception1", connection.toString());
	    	if (!ignoreCertErrors)
	    	{
	    		// Its user is asked to trust the server's certificate anew, so the one it shows next stands for it
	    		forgetTrustedCertificate(serverOf(connection.getURL()));
	    	}
	    	throw new RelayApiException(context.getString(R.string.relay_error_ssl_required), RelayErrorCode.MethodRequiresSSL);
	    }
		catch (Exception ex1)
	    {
			Log.d("performPostRequest Exception2", ex1.toString());
			Log.d("performPostRequest Exception2", connection.toString());
	    	throw new RelayApiException(context.getString(R.string.relay_error_internal_error), RelayErrorCode.InternalError);
	    }
		return connection;
	}
	
	
	private static String createHttpBoundaryLabel()
	{
		String strBoundary = "";
		// hh is the 12-hour clock field, and the label changes only once a second, so two requests
		// built in the same second share a boundary.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
		String strDate = sdf.format(Calendar.getInstance().getTime());
		strBoundary = "REST_MIME_" + strDate;
		return strBoundary;
	}
	
	private static HttpURLConnection performGetRequest(WebApiRequest request, boolean ignoreCertErrors, HttpURLConnection connection) {
		// The query string is appended to the URL verbatim; no separator is added here.
		String getParamsString = request.getUrlParamsForGetRequest();
		try
		{
			connection = SetupConnection(request.GetUrl() + getParamsString, ignoreCertErrors);
			connection.setRequestMethod("GET");
			// Undoes the setDoOutput(true) that SetupConnection applies to every connection, since
			// a GET carries no body.
			connection.setDoOutput(false);
		}
		catch (ProtocolException e) {
				e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return connection;
	}
	
	private static HttpURLConnection SetupConnection(String strUrl, boolean trustInvalidSSLCert) throws IOException
	{
		URL url = new URL(strUrl);
        HttpURLConnection connection = null;
        // Only https URLs get the custom trust handling; every other scheme is opened as a plain
        // HttpURLConnection.
        if (url.getProtocol().toLowerCase().equals("https")) {
        	HttpsURLConnection https = (HttpsURLConnection) url.openConnection();

        	if (trustInvalidSSLCert) //because we had to confirm the user could purposely trust cert:
        	{
	        	https.setSSLSocketFactory(trustAllHosts(serverOf(url)));
	        	https.setHostnameVerifier(DO_NOT_VERIFY);
        	}
            connection = https;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setDoOutput(true);
        connection.addRequestProperty("User-Agent", "Mozilla/4.0 FlickrNet API (compatible; MSIE 6.0; Windows NT 5.1)");
        connection.addRequestProperty("Referer", "http://www.vendor.example");
        connection.addRequestProperty("Keep-Alive", "false");
        // These two headers are only sent to the server. The client's own limits are the 5000 ms
        // connect and read timeouts set next.
        connection.addRequestProperty("Timeout", "5000");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

		return connection;
	}
	
	private static String GetResponse(Context context, HttpURLConnection connection) throws RelayApiException
	{
		String result = "";
		try
		{
			// Only a 200 response has its body read. Any other status returns an empty string and
			// shows up only in the log line below.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				BufferedReader in = new BufferedReader(
										new InputStreamReader(
						                connection.getInputStream()));
		        String inputLine;
		 
		        // readLine strips line terminators and nothing adds them back, so a body made of
		        // the lines "a" and "b" comes back as "ab".
		        while ((inputLine = in.readLine()) != null) 
		            result += inputLine;
		        in.close();
		 
		        
		    }
			Log.i(TAG, "Received Response: ("+Integer.toString(connection.getResponseCode()) + ") - " + result);
		}
		//catch SSL exception make custom exception
		catch (SSLProtocolException ex) {
			// SSLProtocolException is a subclass of SSLException, so it has to be caught first;
			// both map to MethodRequiresSSL.
			throw new RelayApiException(context.getString(R.string.relay_error_ssl_required), RelayErrorCode.MethodRequiresSSL); 
		}
		catch (SSLException ex) {
			throw new RelayApiException(context.getString(R.string.relay_error_ssl_required), RelayErrorCode.MethodRequiresSSL);
		}
		catch (IOException ex) {
			throw new RelayApiException(context.getString(R.string.relay_error_internal_error), RelayErrorCode.InternalError);
		}
		finally {
			// Runs on success and on every mapped exception, so a connection that reaches
			// GetResponse is released here.
			connection.disconnect();
		}
		return result;
	}
	
	/**
	 * Builds a text dump of a connection: one line with the method and URL, then one line per
	 * header field.
	 */
	private static String ConvertConnectionToString(HttpURLConnection connection)
	{
		String result = "";
		
		try{
			//add method header line
			result += connection.getRequestMethod() + " ";
			result += connection.getURL() + "\r\n";
			
			//add headers
			Iterator<Map.Entry<String, List<String>>> it = connection.getHeaderFields().entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String,List<String>> pairs = it.next();
				String name = pairs.getKey();
				List<String> values = pairs.getValue();
				// The entry with a null key, the status line, is written without a "name: "
				// prefix, and the values of one header are joined with no separator.
				if (name != null)
					result += name + ": ";
				for (String value : values) {
					result += value;
				}
				result += "\r\n";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = "";
		}
		
		return result;
	}
	
	// The name on the certificate isn't checked: the server's factory (trustAllHosts) lets through
	// only the certificate that its user agreed to trust.
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
    // The key that trustAllHosts keeps a server's factory under
    private static String serverOf(URL url) {
    	// URL.getPort returns -1 when no port is written. A URL for host h with no port gives
    	// "h:-1", while the same host with port 443 written out gives "h:443", so the two are kept
    	// under separate keys.
    	return url.getHost() + ":" + url.getPort();
    }

    private static synchronized void forgetTrustedCertificate(String server) {
    	// With the entry gone, the next trustAllHosts call for this server builds a fresh trust
    	// manager with no confirmed certificate, so whatever certificate the server presents next
    	// becomes the trusted one.
    	mFactories.remove(server);
    }

    private static synchronized SSLSocketFactory trustAllHosts(final String server) {
    	
    	// Reusing the factory keeps the certificate its trust manager confirmed pinned across all
    	// connections to the same server.
    	if (mFactories.containsKey(server))
    	{
    		return mFactories.get(server);
    	}
    	else
    	{
	        // Create a trust manager that trusts only the certificate that the server shows first after
	        // its user agreed to trust it
	        final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
	                private X509Certificate mConfirmed;

	                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	                        return new java.security.cert.X509Certificate[] {};
	                }
	 
	                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	                }
	 
	                // Synchronized so that when concurrent handshakes share this factory, only one
	                // of them sets mConfirmed and the rest are compared against it.
	                public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	                	if (mConfirmed == null) {
	                		mConfirmed = chain[0];
	                	}
	                	else if (!mConfirmed.equals(chain[0])) {
	                		// This fails the handshake. POST reports that through
	                		// performPostRequest and GET through GetResponse's SSLException catch,
	                		// both as MethodRequiresSSL.
	                		throw new CertificateException("Not the certificate trusted for " + server);
	                	}
	                }
	        } };
	 
	        // Install the all-trusting trust manager
	        try {
	            SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(new KeyManager[0], trustAllCerts, new SecureRandom());
	            mFactories.put(server, sc.getSocketFactory());
	            }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	    	// If creating the context failed, nothing was stored and this returns null.
	    	return mFactories.get(server);
    	}
    	
    }

}
