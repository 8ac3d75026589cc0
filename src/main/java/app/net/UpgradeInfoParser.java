/*
 * Turns one JSON object into an OtaItem, copying each named field as text. Any text that does not
 * parse as a JSON object gives null, so the caller has only null to check.
 */
package app.net;

import com.garvevel.model.OtaItem;

import org.json.JSONObject;

/**
 * Reads the OTA server's update description, one JSON object named after OtaItem's fields:
 * {"appVersion":..., "desc":..., "sum":..., "FWUrl":..., "FWVersion":..., "time":...,
 * "fileSize":...}. Returns null when the text is not such an object; absent fields stay null.
 */
public class UpgradeInfoParser {

    public static OtaItem parse(String result) {
        if (result == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(result);
            OtaItem item = new OtaItem();
            // With null as the fallback, an absent key gives null. A present number comes back as
            // its text, so a fileSize of 1024 reads as "1024".
            item.setAppVersion(json.optString("appVersion", null));
            item.setDesc(json.optString("desc", null));
            item.setSum(json.optString("sum", null));
            item.setFwUrl(json.optString("FWUrl", null));
            item.setFwVersion(json.optString("FWVersion", null));
            item.setTime(json.optString("time", null));
            item.setFileSize(json.optString("fileSize", null));
            return item;
        } catch (Exception e) {
            Logger2.warn("UpgradeInfoParser", "not an update description: " + e.getMessage());
            return null;
        }
    }
}
