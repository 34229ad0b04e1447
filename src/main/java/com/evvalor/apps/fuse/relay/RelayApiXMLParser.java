/*
 * Static helpers that turn relay XML replies into dom4j documents and element text, and turn
 * server-reported failures into RelayApiException. parseResponseForDocument checks the root stat
 * attribute. For "fail", parseError throws with the server's message and mapped code; any other
 * value except "ok" throws InternalError. Callers then read single values with parseElement.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;
import android.util.Log;

import com.evvalor.apps.fuse.R;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class RelayApiXMLParser {
	
	static final String TAG = RelayApiXMLParser.class.getSimpleName();
	
    public static Document parseResponseForDocument(Context context, String response) throws RelayApiException {
    	Document doc;
    	try {
    		doc = DocumentHelper.parseText(response);
    		
    		// parseError always throws, so a fail reply never returns from here.
    		if (doc.getRootElement().attributeValue("stat").equals("fail")) {
    			parseError(doc);
    			doc = null;
    		} else if(!doc.getRootElement().attributeValue("stat").equals("ok")) {
    			Log.i(TAG, "Error in ParseResponse - Received unexpected stat value: " + doc.getRootElement().attributeValue("stat"));
    			throw new RelayApiException(String.format(context.getString(R.string.relay_error_xml_parsefailure), doc.getRootElement().attributeValue("stat")), RelayErrorCode.InternalError);
    		}
    		
    		return doc;
    	} catch(DocumentException e) {
	    	Log.i(TAG, "Error in ParseError - error: " + e.toString());
			// XML syntax errors are also reported as InternalError, with the parser's message
			// placed in the text.
			throw new RelayApiException(String.format(context.getString(R.string.relay_error_xml_parseerror), e.toString()), RelayErrorCode.InternalError);    		
	    }
    }

    public static String parseElement(Context context, Document doc, String element) throws RelayApiException {

		String text = "";

		// When stat is not ok, it returns an empty string without a lookup.
		if (doc.getRootElement().attributeValue("stat").equals("ok")) {
			// The XPath finds the named element directly under rsp and takes the first match.
			Node node = doc.selectSingleNode("//rsp/" + element);

			if (node != null)
				text = node.getText();
			else
				throw new RelayApiException(String.format(context.getString(R.string.relay_error_xml_parse_failure), element, doc.toString()), RelayErrorCode.InternalError); 
		}        

		return text;    	
    }

    private static void parseError (Document doc) throws RelayApiException {
    	RelayErrorCode errorCode = RelayErrorCode.NoError;
    	String msg = "";
    	// Stays -2 with NoError when err has no code attribute. For code="7" with no matching enum
    	// value, errorCode becomes null and the exception carries null.
    	int code = -2;
        // Requires an err element under rsp; its code and msg attributes are read in any order.
        Element element = (Element) doc.selectSingleNode("//rsp/err");        
        List<Attribute> attributes = element.attributes();
        
        for(Attribute a: attributes) {
        	if (a.getName().equals("code")) {
        		code = Integer.parseInt(a.getValue());
        		errorCode = getCodeByValue(code);
        	} else if (a.getName().equals("msg"))
        		msg = a.getValue();
        }
        if (errorCode == null)
        	Log.i(TAG, "Received unknown error code: " + Integer.toString(code));
        else
        	Log.i(TAG, "Parsed error(" + Integer.toString(errorCode.value) + ") " + msg);
        
        throw new RelayApiException(msg, errorCode);
    }
    
    /**
     * Linear scan over all values; if two share a value the last one wins, and null means no
     * match.
     */
    private static RelayErrorCode getCodeByValue (int value) {
    	RelayErrorCode code = null;
    	
    	for (RelayErrorCode c : RelayErrorCode.values()) {
    		if (value == c.value)
    			code = c;
    	}
		return code;
    }
}
