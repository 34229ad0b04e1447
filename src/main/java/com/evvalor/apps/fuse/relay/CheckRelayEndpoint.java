/*
 * Asks a relay server which endpoint to use and reports a different host when the server points
 * elsewhere. relayEndpointRequest sends the GetEndpoint call and isServerRedirected parses the XML
 * reply. Both hosts pass through trimServerURL before they are compared, so only a real host
 * change counts as a redirect.
 */
package com.evvalor.apps.fuse.relay;

import com.evvalor.utilities.Strings;
import android.content.Context;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class CheckRelayEndpoint {

	public static String trimServerURL(String serverIn) {
		String server;
		if (Strings.isNullOrEmpty(serverIn)) {
			server = "";
		} else {
			server = serverIn.toString().trim().toLowerCase();

			//strip off prefixes
			if (server.startsWith("http://")) {
				server = server.replace("http://", "");
			} else if (server.startsWith("https://")) {
				server = server.replace("https://", "");
			}

			//strip off everything after "/"
			int pos = server.indexOf("/");
			if (pos > 0) {
				server = server.substring(0, pos);
			}
		}

		return server;
	}

	public static String isServerRedirected(String server, String xml) {
		String redirectedServer = null;
		String trimmedServer = trimServerURL(server);

		if (Strings.isNullOrEmpty(xml)) {
			redirectedServer = null;
		} else {
			try {
				Document doc =  DocumentHelper.parseText(xml);
				// A redirect is returned only when the root has stat="ok", an rsp/endpoint node
				// exists and its trimmed text differs from the trimmed input. Every other path,
				// including a parse failure, ends with null.
				if (doc.getRootElement().attributeValue("stat").equals("ok")) {
					Node node = doc.selectSingleNode("//rsp/endpoint");
					if (node != null) {
						//check the server from the response
						redirectedServer = trimServerURL(node.getText());

						if (trimmedServer.equals(redirectedServer) == false) {
							//Different, so we want to redirect
							return redirectedServer;
						}
					}
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			redirectedServer = null;
		}


		return redirectedServer;
	}

	public static String relayEndpointRequest(Context context, String server, String deviceId) {
		String redirectServer = null;
		try {
			WebApiRequest webRequest = new WebApiRequest(
					deviceId,  
					RelayApi.fullServerURL(server), 
					"Relay.Endpoint.GetEndpoint", 
					WebApiRequest.HttpVerb.Post);

			RelayApi relayApi = new RelayApi(context);
			relayApi.mIgnoreCertificateErrors = false;
			relayApi.setServer(server);
			relayApi.mDeviceId = deviceId;

			String xml = relayApi.sendRequest(webRequest);

			redirectServer = isServerRedirected(server, xml);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return redirectServer;
	}
}
