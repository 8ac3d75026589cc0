/*
 * Builds HTTP GET requests for the camera reachable at CameraConfig.wifiHost and queues them
 * through CCKit, which reports each result to the given listener along with the caller's what
 * code. Every request except sendRawRequest carries custom=1 and cmd=<id>; a value goes in par for
 * integers and flags or in str for text, file paths, dates and file-list cursors. The host is read
 * again on every call, so it must be set before any command is sent. Only getStatus,
 * sendCommandForAll and sendRawRequest set their own timeouts; the rest keep CCKit's defaults.
 */
package app.net;

import com.garvevel.cckit.CameraConfig;

import com.garvevel.cckit.CCKit;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CameraCommands {

    /**
     * The query is just custom=1&cmd=<cmdId>; what goes to CCKit.addRequest with the request so
     * the response can be matched to this call.
     */
    public static void sendCommand(int what, int cmdId, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", cmdId);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandWithParam(int what, int cmdId, int param, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // The integer is added as the par query value, so cmdId 2002 with param 1 asks for
        // ...?custom=1&cmd=2002&par=1.
        request.add("custom", "1").add("cmd", cmdId).add("par", param);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandWithString(int what, int cmdId, String str, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", cmdId).add("str", str);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void getStatus(int what, OnResponseListener<String> listener){
        Request<String> request = CCKit.getInstance().createRequest("http://" + CameraConfig.wifiHost + "/?", RequestMethod.GET);
        // Status gets 20000 ms to connect and 10000 ms to read, set before queueing, and its
        // command id is fixed rather than passed in.
        request.setConnectTimeout(20000).setReadTimeout(10000);
        request.add("custom", "1").add("cmd", 3035);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void queryFileList(long startTime, long endTime, int getNum, int direction, OnResponseListener listener) {
        // endTime is in milliseconds and integer division gives whole seconds: endTime 90500 with
        // getNum 20 gives the str value "0-90-20-2", with 0 in the index slot and 2 in the last.
        String position = "0-" + (endTime / 1000) + "-" + getNum + "-2";
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", 8021).add("str", position);
        // direction doubles as the what code, so the listener can tell which paging direction a
        // file-list response belongs to.
        CCKit.getInstance().addRequest(direction, request, listener);
    }

    public static void getVideos(long currentIndex, long endTime, int getNum, final int direction, OnResponseListener listener) {
        Logger2.log("getVideos getNum:" + getNum);
        // Same cursor layout as queryFileList, but led by the caller's index and ending in 1:
        // currentIndex 40, endTime 90500, getNum 20 give "40-90-20-1".
        String position = currentIndex + "-" + (endTime / 1000) + "-" + getNum + "-1";
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", 8021).add("str", position);
        CCKit.getInstance().addRequest(direction, request, listener);
    }

    public static void lockFile(int what, String fPath, int cmdId, OnResponseListener listener) {
        Logger2.log("lock fPath:" + fPath);
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // The path goes out as the str value, with the request library doing any query encoding.
        request.add("custom", "1").add("cmd", cmdId).add("str", fPath);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void setDate(int what, int cmdId, OnResponseListener listener){
        // The formatter keeps the default zone, so the camera clock gets the phone's local date and
        // time; the camera's file names and the album's "today" use local time too.
        // Locale.US keeps the digits ASCII.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
        Logger2.log("settingDate date:" + date);
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", cmdId).add("str", date);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void setTime(int what, int cmdId, OnResponseListener listener){
        // As in setDate, the GMT calendar only supplies the current instant; the HH:mm:ss text
        // comes from the formatter's default zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        String time = new SimpleDateFormat("HH:mm:ss",Locale.US).format(cal.getTime());
        Logger2.log("settingDate time:" + time);
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", cmdId).add("str", time);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    /**
     * Builds exactly the same cmd/par query as sendCommandWithParam; only the method name differs.
     */
    public static void sendCommandWithParamB(int what, int cmdId, int param, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", cmdId).add("par", param);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandWithStringB(int what, int cmdId, String param, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // Same query as sendCommandWithString: the text rides in str.
        request.add("custom", "1").add("cmd", cmdId).add("str", param);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandWithParamC(int what, int cmdId, int param, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // Same request as sendCommandWithParam; sendCommandWithParamD below is identical again.
        request.add("custom", "1").add("cmd", cmdId).add("par", param);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandWithParamD(int what, int cmdId, int param, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        request.add("custom", "1").add("cmd", cmdId).add("par", param);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandWithFlag(int what, int cmdId, boolean flag, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // The boolean becomes par=1 for true and par=0 for false.
        request.add("custom", "1").add("cmd", cmdId).add("par", flag? 1 : 0);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandNoParam(int what, int cmdId, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // Identical to sendCommand: custom=1 and cmd only.
        request.add("custom", "1").add("cmd", cmdId);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendCommandForAll(int what, int cmdId, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createGetRequest("http://" + CameraConfig.wifiHost + "/?");
        // The "all" request gets 15000 ms to read, more than getStatus's 10000 ms.
        request.setConnectTimeout(20000).setReadTimeout(15000);
        request.add("custom", "1").add("cmd", cmdId).add("str", "all");
        CCKit.getInstance().addRequest(what, request, listener);
    }

    public static void sendRawRequest(int what, String url, OnResponseListener listener){
        // The URL is used as given: no custom or cmd values are added and only the 20000 ms
        // connect timeout is set.
        Request<String> request = CCKit.getInstance().createGetRequest(url);
        request.setConnectTimeout(20000);
        CCKit.getInstance().addRequest(what, request, listener);
    }

    /**
     * The settings screens' names for a command with a numeric par: resolution (2002), segment
     * length (2003), G-sensor level (2011) and the live-view switch (2015).
     */
    public static void sendResolutionCommand(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    /**
     * Passes its arguments straight to sendCommandWithParam, so cmdId alone picks the setting.
     */
    public static void sendSegmentCommand(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    public static void sendGsensorCommand(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    public static void sendQueryCommand(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    /**
     * Like the three setters after it, this delegates unchanged to sendCommandWithParam.
     */
    public static void setVideoSize(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    public static void setVideoSegment(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    public static void setGsensorSensitivity(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }

    /**
     * Despite the name, this sends the caller's cmdId and par like the other wrappers, not the
     * fixed status command used by getStatus.
     */
    public static void requestStatus(int what, int cmdId, int param, OnResponseListener listener){
        sendCommandWithParam(what, cmdId, param, listener);
    }


}
