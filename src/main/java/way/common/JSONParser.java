/*
 * Performs one blocking GET, reads the whole body into memory as UTF-8 text and parses it as a
 * single JSON object. A failure to connect or read surfaces as IOException, and a body that is not
 * one object surfaces as JSONException.
 */
package way.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL with GET and parses its body as one JSON object.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // HttpURLConnection throws IOException here for an error status of 400 or above, so an
            // error body is never parsed.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // Throws JSONException when the body is empty, is an array, or is not JSON at all.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            conn.disconnect();
        }
    }
}
