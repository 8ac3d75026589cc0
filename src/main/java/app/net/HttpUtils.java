/*
 * Fetches a URL body as text with a plain GET; readStreamToString drains the response stream, and
 * failures come back as a fixed marker string rather than as an exception.
 */
package app.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static String fetchText(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("GET");
            // Only status 200 is read; any other status, and any exception while connecting or
            // reading, yields the same "request fail" string, so callers tell success from failure
            // by comparing against it.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                return readStreamToString(inputStream);
            } else {
                String fail = "request fail";
                Log.e("LOGAN_LOG",fail);
                return fail;
            }
        } catch (Exception e) {
            String fail = "request fail";
            Log.e("LOGAN_LOG",fail);
            e.printStackTrace();
            return fail;
        }
    }

    public static String readStreamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len = -1;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream, then
            // decodes with the platform default charset; null is returned if reading throws.
            while ((len = is.read(bytes)) != -1) {
                baos.write(bytes, 0, len);
            }
            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();
            return new String(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
