/*
 * Uploads one file from app-private storage, together with text form fields, as a
 * multipart/form-data POST using HttpURLConnection. The file is sent as a single part named
 * "file". The status code and UTF-8 body come back in an HttpHelperUploadFileResult. Any exception
 * is printed and the result keeps whatever fields were already set.
 */
package com.rentetor.apozept.Controllers;

import android.util.Log;

import com.rentetor.apozept.Static;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

public class HttpHelper {
static final String TAG = "HttpHelper";
private static final String CRLF = "\r\n";

/**
 * fileName is the name the server sees. inputFileName is the local file opened with openFileInput
 * on Static.mainActivity.
 */
static public HttpHelperUploadFileResult uploadFile(String requestURL, ArrayList<KeyValueItem> params, String fileName, String inputFileName) {
    HttpHelperUploadFileResult result = new HttpHelperUploadFileResult();
    try
    {
        String boundary = HttpHelper.generateBoundaryString();
        URL url = new URL(requestURL);
        HttpURLConnection conn= (HttpURLConnection)url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        // The same boundary must appear in this header and before every part, or the server cannot
        // split the body.
        conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);

        DataOutputStream request = new DataOutputStream(conn.getOutputStream());

        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                KeyValueItem item = params.get(i);
                // Each field part is "--boundary", a Content-Disposition header, a blank line,
                // then the value followed by CRLF.
                request.writeBytes("--" + boundary + CRLF);
                request.writeBytes("Content-Disposition: form-data; name=\""+item.key+"\""+CRLF+CRLF);
                request.writeBytes(item.value+CRLF);
            }
        }

        request.writeBytes("--" + boundary + CRLF);
        request.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""+ fileName +"\"" +CRLF);
        request.writeBytes("Content-Type: application/octet-stream"+CRLF+CRLF);

        FileInputStream fileInputStream = Static.mainActivity.openFileInput(inputFileName);
        int maxBufferSize=1024*10;
        byte[] buffer = new byte[maxBufferSize];
        // Copies the file in chunks of at most 10 KB straight into the request stream.
        int bytesRead = fileInputStream.read(buffer);
        while (bytesRead != -1) {
            request.write(buffer, 0, bytesRead);
            bytesRead = fileInputStream.read(buffer);
        }
        fileInputStream.close();

        // The leading CRLF ends the file bytes. The trailing "--" marks the last part.
        request.writeBytes(CRLF+"--" + boundary + "--"+CRLF);

        // Asking for the response code sends the request and waits for the server.
        int serverResponseCode=conn.getResponseCode();
        String serverResponseMessage=conn.getResponseMessage();
        request.flush();

        // For error statuses, getInputStream throws. The catch then leaves the body null and the
        // code at 0.
        InputStream responseStream =  conn.getInputStream();
        ByteArrayOutputStream responseStreamOutput = new ByteArrayOutputStream();

        bytesRead = responseStream.read(buffer);
        while(bytesRead != -1) {
            responseStreamOutput.write(buffer, 0, bytesRead);
            bytesRead = responseStream.read(buffer);
        }

        //Close streams
        request.close();
        responseStream.close();
        conn.disconnect();

        Log.d(TAG, "serverResponseCode: "+serverResponseCode);
        Log.d(TAG, "serverResponseMessage: "+serverResponseMessage);

        result.responseCode = serverResponseCode;
        result.result = responseStreamOutput.toString("UTF-8");
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    return result;
}

/**
 * A random UUID makes it unlikely that the boundary text appears inside the uploaded data.
 */
public static String generateBoundaryString() {
    return "Boundary-" + UUID.randomUUID().toString();
}
}
