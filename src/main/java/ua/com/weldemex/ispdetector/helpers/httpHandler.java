/*
 * Fetches a URL with a GET and returns the whole body as UTF-8 text, turning any failure into a
 * null return that callers such as getIpHelper check for.
 */
package ua.com.weldemex.ispdetector.helpers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes plain HTTP GET calls for the lookups.
 */
public class httpHandler {

    private String TAG = "httpHandler";

    // returns the response body, or null when the call fails
    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            // getInputStream throws for an error status or an unreachable host, and the outer
            // catch turns that into null.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded only after all of them have arrived, so a multi-byte
                // character split across two 4096-byte reads still comes out whole.
                return out.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return null;
    }
}
