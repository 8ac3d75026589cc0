/*
 * Checks the app's license against a remote server and stores the outcome in the "myPref" shared
 * preferences. verifyLicense runs on a new thread: it reads the stored serial number and MAC
 * address, sends them as Basic authorization to a URL built from the app suffix and version name,
 * and passes the JSON reply to parseLicense. A passing reply sets legal and preLegal to true, a
 * failing one sets both to false, and the device dialog appears only when the stored add flag is
 * true.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.samoon.c004.cardvr.R;

import com.garvevel.cckit.CCKit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseChecker {

    /**
     * The checks run in order: permission, then validation status, then deadline, and any failure
     * returns false at once.
     */
    private static boolean parseLicense(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String licenseType = json.getString("licenseType");
            int validationStatus = json.getInt("validationStatus");
            String deadline = json.getString("deadline");
            boolean permissionStatus = json.getBoolean("permissionStatus");
            Logger2.log("parseResult licenseType:" + licenseType + ", validationStatus:" + validationStatus + ", deadline:" + deadline +
                    ", permission:" + permissionStatus);
            if (!permissionStatus) {
                return false;
            }
            // Statuses 0 and 2 reject; any other value, such as 1, goes on to the deadline check.
            switch (validationStatus) {
                case 0:
                case 2:
                    return false;
            }
            // The deadline is read in the default zone and locale, so "2030/01/01 00:00:00" means
            // local midnight.
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            Date date = format.parse(deadline);
            Date now = new Date();
            // Only a deadline already in the past rejects: a deadline exactly equal to now still
            // passes.
            if (date.compareTo(now) < 0) {
                return false;
            }
            // the license type does not change the result
            licenseType.equalsIgnoreCase("in_dash");
        } catch (JSONException e) {
            // A missing key or a wrong type in the reply makes the JSON getters throw, which ends
            // here as false.
            e.printStackTrace();
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void verifyLicense(final Context context) {
        // Runs off the caller's thread, since Android rejects network I/O on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                String serialNumber = settings.getString("sn", "");
                String macAddr = settings.getString("macAddr", "");
                boolean addFlag = settings.getBoolean("add", false);
                // Encodes "sn:macAddr" in Basic-auth form; NO_WRAP keeps line breaks out of the
                // header value.
                byte[] encoded = Base64.encode((serialNumber + ":" + macAddr).getBytes(), Base64.NO_WRAP);
                String signature = new String(encoded);
                String suffix = context.getString(R.string.app_suffix);
                // If the package lookup fails, versionName stays null and the URL ends with the
                // text "null".
                String versionName = null;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = null;
                    packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String urlStr = "https://activation.example/lav/" + suffix + versionName;
                Logger2.logMessage(urlStr);
                StringBuilder stringBuilder = new StringBuilder();
                HttpURLConnection connection = null;
                BufferedReader br = null;
                try {
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Basic " + signature);
                    String line;
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Lines are joined without separators, which is enough for the JSON parse.
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    br.close();
                    // already closed, nothing left for the finally block
                    br = null;
                    connection.disconnect();
                    connection = null;
                    // CCKit is marked ready once the reply has been read, whether or not the
                    // license then passes.
                    CCKit.getInstance().markReady();
                    if (!parseLicense(stringBuilder.toString())) {
                        settings.edit().putBoolean("legal", false).putBoolean("preLegal", false).apply();
                        if (addFlag) {
                            CCKit.getInstance().showIllegalDeviceDialog();
                        }
                    } else {
                        settings.edit().putBoolean("legal", true).putBoolean("preLegal", true).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logMessage(e.getMessage());
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Logger2.logMessage("close");
                }

            }
        }).start();
    }
}
