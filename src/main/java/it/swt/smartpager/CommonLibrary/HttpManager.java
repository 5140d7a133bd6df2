/*
 * Performs a blocking HTTP request described by a RequestPackage using HttpURLConnection. It packs
 * the status, the body and the request's resource into an HttpResponseWrapper. It returns null
 * when any exception occurs, which AsyncHttpClient reports as a failed request.
 */
package it.swt.smartpager.CommonLibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Classe HTTP Manager
 */

public class HttpManager
{
    public static HttpResponseWrapper getData(RequestPackage p) {
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        HttpResponseWrapper httpWrapper = null;
        String uri = p.getUrl();

        if (p.getMethod().equals("GET")) {
            // The "?" is appended even when the encoded parameters are empty, giving a URL that
            // ends in "?".
            uri += "?" + p.getEncodedParams();
        }

        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod(p.getMethod());

            if (p.getJwt().length() != 0) {
                conn.setRequestProperty("Authorization", "Bearer " + p.getJwt());
            }

            if (p.getContentType().length() != 0) {
                conn.setRequestProperty("Content-Type", p.getContentType());
            }

            if (p.getMethod().equals("POST")) {
                // The writer is opened and flushed even for an empty payload, so a POST always
                // sends a body, possibly empty. Methods other than GET and POST send neither query
                // parameters nor a body.
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                if (p.getPayload().length() != 0) {
                    writer.write(p.getPayload());
                }
                writer.flush();
                writer.close();
            }

            int status = conn.getResponseCode();
            String responseBody = "";

            // Only a 200 response has its body read; for any other status the body stays an empty
            // string.
            if (status != 200) {
                responseBody = "";
            } else {
                StringBuilder sb = new StringBuilder();
                String line;

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                while ((line = reader.readLine()) != null) {
                    // Every line gets a trailing newline, so lines "a" and "b" become "a\nb\n"
                    // whatever the original line endings were.
                    sb.append(line + "\n");
                }
                responseBody = sb.toString();
            }
            httpWrapper = new HttpResponseWrapper();
            httpWrapper.setResponseCode(status);
            httpWrapper.setResponseErrorMessage(responseBody);
            httpWrapper.setResponsePayload(responseBody);
            httpWrapper.setResource(p.getResource());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A return inside finally overrides the normal return, so a failure while closing
                // the reader yields null even after a successful request.
                return null;
            } finally {
                if (conn != null) {
                    // Runs whether or not closing the reader failed.
                    conn.disconnect();
                }
            }
        }
        return httpWrapper;
    }
}
