/*
 * Runs three camera requests one after another through a single response listener, sending each
 * only after the previous reply was checked, and writes what each reply holds into static
 * AppConstants fields. The listener tells the replies apart by their what code, which equals the
 * command number, and hands itself to the next request. A reply missing its expected tag, or a
 * failed request, ends the chain with onFailure, so nothing later is sent. Values stored by
 * earlier steps stay in AppConstants. Reply XML is read by plain substring search in blocks, not
 * by an XML parser.
 */
package com.garvevel.utils;

import android.app.Activity;
import android.content.Context;

import app.net.CameraCommands;
import app.net.Logger2;
import app.net.ResponseParser;

import com.garvevel.callback.SimpleResponseListener;
import com.garvevel.model.ParseResult;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import settings.AppConstants;

/**
 * Reads the settings of a 192.168.1.254 camera into AppConstants, which the settings screens
 * show: the option lists (3031 with str=all), the current choices (3014) and the firmware
 * version (3012), in that order. Mapping: 2002 resolution -> videoSizes/videoSizeIndex,
 * 2003 segment length -> segmentOptions/segmentIndex, 2011 G-sensor -> gsensorLevels/gsensorIndex,
 * 2007 audio -> audioEnabled, 2004 loop recording -> recordingState.
 */
public class DeviceActionHelper {

    public interface ActionCallback {
        void onSuccess();

        /**
         * @param reason the command whose reply failed (3031, 3014 or 3012)
         */
        void onFailure(int reason);
    }

    /**
     * Called by the live view once the camera answered; loads the settings so the album and
     * settings pages have them. The callback may be null.
     */
    public static void notifyDeviceReady(Activity activity, ActionCallback callback) {
        syncSettings(activity, callback);
    }

    /**
     * The callback (may be null) is called once, on the main thread, after the last reply.
     */
    public static void syncSettings(Context context, final ActionCallback callback) {
        CameraCommands.sendCommandForAll(3031, 3031, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                String result = response.get();
                Logger2.debug("DeviceActionHelper", "what:" + what + ", result:\n" + result);
                // A what code other than the three steps is ignored, and no callback is made.
                if (what == 3031) {
                    // The list counts as valid only if it holds at least one Item; otherwise
                    // nothing in AppConstants changes.
                    if (result == null || !result.contains("<Item>")) {
                        fail(what);
                        return;
                    }
                    readOptions(result);
                    // Passing this reuses the same listener, so the 3014 reply comes back into
                    // this method with what 3014.
                    CameraCommands.sendCommand(3014, 3014, this);
                } else if (what == 3014) {
                    if (result == null || !result.contains("<Cmd>")) {
                        fail(what);
                        return;
                    }
                    // If this step fails, the option lists have already been replaced but the
                    // indexes keep their old values.
                    readCurrentValues(result);
                    CameraCommands.sendCommand(3012, 3012, this);
                } else if (what == 3012) {
                    // The version reply must contain status 0 literally, with no spaces inside the
                    // tag.
                    if (result == null || !result.contains("<Status>0</Status>")) {
                        fail(what);
                        return;
                    }
                    ParseResult parseResult = ResponseParser.parse(result);
                    // A reply without a string value keeps the version read earlier, and the chain
                    // still counts as a success.
                    if (parseResult.getStrValue() != null) {
                        AppConstants.firmwareVersion = parseResult.getStrValue();
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Logs the cause and reports the step whose request did not get through, which
                // ends the chain.
                Logger2.error("DeviceActionHelper", "what:" + what + " failed: " + response.getException().getMessage());
                fail(what);
            }

            private void fail(int what) {
                if (callback != null) {
                    callback.onFailure(what);
                }
            }
        });
    }

    /**
     * <LIST><Item><Cmd>2002</Cmd><Name>..</Name><MenuList><Option><Index>0</Index><Id>1080P</Id>
     * </Option>...</MenuList></Item>...</LIST>
     */
    private static void readOptions(String xml) {
        // An item for any other command, or with no Cmd (firstValue gives null), is skipped.
        for (String item : blocks(xml, "Item")) {
            String cmd = firstValue(item, "Cmd");
            ArrayList<String> options = blocks(item, "Id");
            if ("2002".equals(cmd)) {
                // replace clears the list first, so an item with no Id leaves an empty list, and a
                // later item for the same command overwrites an earlier one.
                replace(AppConstants.videoSizes, options);
            } else if ("2003".equals(cmd)) {
                replace(AppConstants.segmentOptions, options);
            } else if ("2011".equals(cmd)) {
                replace(AppConstants.gsensorLevels, options);
            }
        }
    }

    /**
     * <Function><Cmd>2002</Cmd><Status>1</Status><Cmd>2003</Cmd><Status>2</Status>...</Function>:
     * each Status holds the current choice of the Cmd before it.
     */
    private static void readCurrentValues(String xml) {
        ArrayList<String> cmds = blocks(xml, "Cmd");
        ArrayList<String> values = blocks(xml, "Status");
        // Cmd and Status are paired by position, and extra entries in the longer list are ignored.
        // For example, Cmds 2002, 2003 with Statuses 1, 2 set videoSizeIndex 1 and segmentIndex 2.
        for (int i = 0; i < cmds.size() && i < values.size(); i++) {
            int value;
            try {
                value = Integer.parseInt(values.get(i));
            } catch (NumberFormatException e) {
                // A non-numeric Status skips only its own pair; the pairing of the rest is
                // unchanged.
                continue;
            }
            switch (cmds.get(i)) {
                case "2002":
                    AppConstants.videoSizeIndex = value;
                    break;
                case "2003":
                    AppConstants.segmentIndex = value;
                    break;
                case "2011":
                    AppConstants.gsensorIndex = value;
                    break;
                case "2007":
                    // Any value other than 1, such as 0 or 2, counts as off.
                    AppConstants.audioEnabled = value == 1;
                    break;
                case "2004":
                    AppConstants.recordingState = value == 1;
                    break;
                default:
                    break;
            }
        }
    }

    private static void replace(ArrayList<String> target, ArrayList<String> options) {
        target.clear();
        target.addAll(options);
    }

    private static String firstValue(String xml, String tag) {
        ArrayList<String> values = blocks(xml, tag);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The texts of every <tag>...</tag> in order.
     */
    private static ArrayList<String> blocks(String xml, String tag) {
        ArrayList<String> values = new ArrayList<>();
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int from = 0;
        int start;
        // Scanning resumes after each closing tag, so "<Id>a</Id><Id>b</Id>" with tag Id yields a,
        // then b, each trimmed.
        while ((start = xml.indexOf(open, from)) != -1) {
            int end = xml.indexOf(close, start);
            // An opening tag without a closing one stops the scan, and the values found before it
            // are kept.
            if (end == -1) {
                break;
            }
            values.add(xml.substring(start + open.length(), end).trim());
            from = end + close.length();
        }
        return values;
    }
}
