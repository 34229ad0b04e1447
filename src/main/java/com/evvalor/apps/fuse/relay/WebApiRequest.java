/*
 * Builds requests for the Relay web API as a key-sorted map of form parameters plus at most one
 * attached byte stream. Each static factory calls the constructor, which seeds the common
 * parameters, then adds its own. Some factories finish with addCallSignature, which must follow
 * every other put. The caller reads GetUrl and either getHttpRequest, which turns map and stream
 * into a multipart body, or getUrlParamsForGetRequest. StreamData comes from uploadChunk or
 * appendDiagnosticsFile, and the latter refuses when a stream is already set.
 */
package com.evvalor.apps.fuse.relay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Pair;

import com.evvalor.apps.fuse.FuseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.TreeMap;

public class WebApiRequest
{
    /**
     * TreeMap keeps keys in alphabetical order, so multipart parts, the query string and the map
     * given to the signature calculator all list parameters in that order, whatever order they
     * were put in.
     */
    public TreeMap<String, String> Parameters = new TreeMap<String, String>();
    /**
     * Stored for the caller; nothing in this class branches on it.
     */
    public HttpVerb Verb;
    /**
     * Form field name and stream for the single file part; null when the request has no
     * attachment.
     */
    private Pair<String, InputStream> StreamData;
    private String Url;

    public enum HttpVerb
    {
        Delete,
        Get,
        Post,
        Put
    }

    public WebApiRequest(String clientId, String url, String method, HttpVerb requestVerb)
    {
        Url = url;
        Verb = requestVerb;

        // Every request carries method, apiKey, clientVersion, clientId and computerName, so the
        // map is never empty.
        Parameters.put("method", method);
        Parameters.put("apiKey", "YOUR_API_KEY");

        // Sent as clientVersion when the package lookup throws; that exception is swallowed, so
        // construction never fails on it.
        String version = "2.0.0";
        try
        {
            Context context = FuseApplication.getApplication();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception err)
        {
            /*ignored*/
        }

        Parameters.put("clientVersion", version);
        Parameters.put("clientId", clientId);
        Parameters.put("computerName", "Android device");
    }

    public String GetUrl()
    {
        return Url;
    }

    // Call Relay to see if the specified file already exists and if so how big it is
    static public WebApiRequest getCurrentFileSize(String clientId, String url, Integer fileId, String authToken)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.File.GetCurrentFileSize", HttpVerb.Post);
        // Sent without a callSignature part, with only fileId and authCode added.
        request.Parameters.put("fileId", Integer.toString(fileId));
        request.Parameters.put("authCode", authToken);

        return request;
    }

    // Upload a chunk of a file to Relay
    static public WebApiRequest uploadChunk(String clientId, String url, Integer fileId, long offset,
                                            int dataLength, String authToken, InputStream streamToRead)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.File.AppendData", HttpVerb.Post);
        request.Parameters.put("fileId", Integer.toString(fileId));
        // getHttpRequest reads back dataLength as the exact number of bytes to take from
        // streamToRead, so the stream must hold at least that many or the body build returns null.
        request.Parameters.put("offset", Long.toString(offset));
        request.Parameters.put("dataLength", Integer.toString(dataLength));
        request.Parameters.put("authCode", authToken);
        request.StreamData = new Pair<String, InputStream>("fileData", streamToRead);

        return request;
    }

    // Authenticate a user with Relay
    static public WebApiRequest authenticate(String clientId, String url, String username, String passwordHash)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.Auth.Authenticate", HttpVerb.Post);
        request.Parameters.put("userName", username);
        request.Parameters.put("password", passwordHash);
        // Called last so the map handed to the signature calculator already holds userName and
        // password.
        request.addCallSignature();

        return request;
    }

    static public WebApiRequest createPresentation(String clientId, String url, String authToken, int profileId,
                                                   String title, String description,
                                                   String presenterName, String presenterEmail,
                                                   long totalLengthInMs, String maxResolution)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.Presentation.Create", HttpVerb.Post);
        request.Parameters.put("profileId", Integer.toString(profileId));
        request.Parameters.put("authCode", authToken);
        // Fixed at one file, matching createFile, which always sends fileSequence 0.
        request.Parameters.put("numFiles", "1");
        request.Parameters.put("platform", "Android");
        request.Parameters.put("presentationTitle", title);
        request.Parameters.put("presentationDescription", description);
        request.Parameters.put("presenterName", presenterName);
        request.Parameters.put("presenterEmail", presenterEmail);
        request.Parameters.put("presentationDuration", Long.toString(totalLengthInMs));
        request.Parameters.put("presentationMaxResolution", maxResolution);

        // For diagnostics purposes, we'll include some information about the phone itself.
        request.appendDiagnosticsFile();

        // Lastly, make the call signature
        request.addCallSignature();
        // The diagnostics text travels as the file part, not as a parameter, so it is outside the
        // map the signature is calculated from; appendDiagnosticsFile's boolean result is ignored.
        return request;
    }

    static public WebApiRequest cancelPresentation(String clientId, String url, String authToken,
                                                   int presentationId)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.Presentation.Cancel", HttpVerb.Post);
        request.Parameters.put("authCode", authToken);
        request.Parameters.put("presentationId", Integer.toString(presentationId));
        request.addCallSignature();
        return request;
    }

    static public WebApiRequest createFile(String clientId, String url,
                                           int presentationId, String authToken,
                                           long fileSize, long duration)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.File.Create", HttpVerb.Post);
        request.Parameters.put("presentationId", Integer.toString(presentationId));
        request.Parameters.put("authCode", authToken);
        request.Parameters.put("fileSize", Long.toString(fileSize));
        request.Parameters.put("fileSequence", Integer.toString(0));
        request.Parameters.put("fileDuration", Long.toString(duration));
        request.Parameters.put("startIndex", Integer.toString(0));

        // A duration of exactly 0 marks a still image: it gets fileType ImageFile and a .jpeg
        // name, while any other duration gets a .mp4 name and no fileType. The names are fixed
        // strings, not the source file's name.
        if (duration == 0)
        {
            //This is a still image
            request.Parameters.put("fileType", "ImageFile");
            request.Parameters.put("fileName", "test.jpeg");
        }
        else
        {
            //Must be a video
            request.Parameters.put("fileName", "test.mp4");
        }

        request.addCallSignature();
        return request;
    }

    static public WebApiRequest getUserProfilesRecordSettings(String clientId, String url, String authToken)
    {
        WebApiRequest request = new WebApiRequest(clientId, url, "Relay.Profile.GetUserProfilesRecordSettings", HttpVerb.Post);
        request.Parameters.put("authCode", authToken);

        return request;
    }

    public void addCallSignature()
    {
        // The calculator sees the map as it stands, so a parameter put after this call is outside
        // the signature; callSignature then joins the map and is sent as an ordinary form part.
        String Sig = CallSignatureCalculator.Calculate(Parameters);

        Parameters.put("callSignature", Sig);
    }

    /**
     * Builds the multipart body: one part per parameter, then the optional file part, then the
     * closing boundary. Returns null if reading the file part or writing the buffer fails.
     */
    public byte[] getHttpRequest(String boundary)
    {
        // Build the multipart form data
        String Content = "";
        // Stays null unless a file part was read, so the assembly step writes stream bytes only
        // when there are some.
        byte[] bytes = null;
        String Trailer = "";
        for (String key : Parameters.keySet())
        {
            // filedata comes last.
            if (key.equals("fileData")) continue;
            // Each part is a boundary line, a disposition header, a blank line, the value and
            // CRLF. With only a=1, boundary B and no stream, the body is
            // "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B--\r\n". A null
            // value is written as the text null.
            Content += "--" + boundary + "\r\n";
            Content += "Content-Disposition: form-data; name=\"" + key + "\"\r\n";
            Content += "\r\n";
            Content += Parameters.get(key) + "\r\n";
        }

        // fileData, if present, must be handled differently.
        if (StreamData != null)
        {
            // The multipart data for the file portion needs to declare the file name.
            String FileName = StreamData.first;

            int bufferSize = 0;
            InputStream inputStream = StreamData.second;
            try
            {
                // With dataLength, exactly that many bytes are sent; without it, as for the
                // diagnostics stream, available() is used, which for a ByteArrayInputStream is its
                // whole remaining length.
                if (Parameters.get("dataLength") != null)
                {
                    bufferSize = Integer.parseInt(Parameters.get("dataLength"));
                }
                else
                {
                    // send whole file
                    bufferSize = inputStream.available();
                }

                long fileOffset = 0;
                if (Parameters.get("offset") != null)
                {
                    fileOffset = Long.parseLong(Parameters.get("offset"));
                }

                // A non-numeric dataLength or offset, or a negative size, throws here and lands in
                // the catch below, so the method returns null.
                bytes = new byte[bufferSize];
                inputStream.mark((int) Math.min(fileOffset, Integer.MAX_VALUE));
                int totalRead = 0;
                // read may return fewer bytes than asked, so the loop fills the rest of the
                // buffer; bufferSize 10 with reads of 6 then 4 ends at totalRead 10. A stream that
                // ends early raises EOFException and the method returns null.
                while (totalRead < bufferSize)
                {
                    int count = inputStream.read(bytes, totalRead, bufferSize - totalRead);
                    if (count < 0) throw new EOFException();
                    totalRead += count;
                }

                Content += "--" + boundary + "\r\n";
                // This part gets no closing CRLF here; the trailer's leading "\r\n" supplies it
                // after the raw bytes.
                Content += "Content-Disposition: form-data; name=\"" + FileName + "\"; filename=\"" + FileName + "\"\r\n";
                Content += "Content-Type: application/octet-stream\r\n";
                Content += "\r\n";
                Trailer = "\r\n--" + boundary + "--\r\n";
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }
        else
        {
            // Close multipart boundary, no attachment
            Trailer = "--" + boundary + "--\r\n";
        }


        // Assemble the actual request...
        byte[] HttpRequestData = null;
        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(Content.getBytes());
            if (bytes != null)
            {
                outputStream.write(bytes);
            }
            outputStream.write(Trailer.getBytes());

            HttpRequestData = outputStream.toByteArray();
        }
        catch (Exception e)
        {
            /* ignored */
        }
        // Null when reading the file part or writing to the in-memory buffer threw.
        return HttpRequestData;
    }

    /**
     * Append file cointaining diagnstic information about the phone
     * *
     */
    public boolean appendDiagnosticsFile()
    {
        // bail if file already exists
        if (StreamData != null) return false;

        //
        // Recopilate some information about this phone...
        //
        String info = "Manufacturer: " + android.os.Build.MANUFACTURER + "\r\n" +
                "Model: " + android.os.Build.MODEL + "\r\n" +
                "Board: " + android.os.Build.BOARD + "\r\n" +
                "Bootloader: " + android.os.Build.BOOTLOADER + "\r\n" +
                "Brand: " + android.os.Build.BRAND + "\r\n" +
                "Device: " + android.os.Build.DEVICE + "\r\n" +
                "Display: " + android.os.Build.DISPLAY + "\r\n" +
                "Fingerprint: " + android.os.Build.FINGERPRINT + "\r\n" +
                "Hardware: " + android.os.Build.HARDWARE + "\r\n" +
                "Product: " + android.os.Build.PRODUCT + "\r\n" +
                "User:" + android.os.Build.USER;

        // convert string to text byte stream
        try
        {
            // Java's UTF-16 encoder writes a byte order mark and then big-endian code units, so
            // the server receives two bytes per BMP character plus the mark.
            byte[] bytes = info.getBytes("UTF-16");
            // stuff that into a file stream
            InputStream inputStream = new ByteArrayInputStream(bytes);
            // The name diagnostics becomes the form field name and the filename; with no
            // dataLength parameter, getHttpRequest sends the whole array.
            StreamData = new Pair<String, InputStream>("diagnostics", inputStream);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    public String getUrlParamsForGetRequest()
    {
        // Gives "?key=value&" for each parameter in key order and keeps the trailing ampersand:
        // a=1 and b=2 give "?a=1&b=2&".
        String Content = "?";
        for (String key : Parameters.keySet())
        {
            Content += key + "=" + Parameters.get(key) + "&";
        }
        return Content;
    }

    public String getApiMethodName()
    {
        // Returns the method value the constructor stored, such as Relay.File.AppendData.
        return Parameters.get("method");
    }

}
