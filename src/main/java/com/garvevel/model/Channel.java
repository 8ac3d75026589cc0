/*
 * Runs the request and reply exchange with one camera over a single TCP socket. open connects and
 * starts a daemon reader thread. request writes one JSON object and blocks on a shared queue until
 * the reader puts a reply with the same msg_id there. The reader splits the stream into objects,
 * passes notifications straight to the callback and queues everything else. When a connection ends
 * it queues a CLOSED marker so that a blocked request returns. startSession stores the token that
 * later requests carry, and the public methods wrap request and turn replies into callback events.
 */
package com.garvevel.model;

import com.garvevel.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.net.Logger2;

/**
 * The first camera family's command protocol (camera at 192.168.42.1, TCP port 7878). Messages are
 * bare JSON objects, one after another with nothing between them. A request is
 * {"msg_id":N,"token":T[,"type":..][,"param":..]}; the camera answers with an object that echoes
 * msg_id and carries "rval" (0 = done) and the reply's fields, and sends msg_id 7 objects of its
 * own as notifications. Each request waits for its reply, then hands it to the callback
 * (DeviceManager.handle) under the event code the screens read; notifications are handed over
 * from the reading thread as they come.
 */
public abstract class Channel {
    private static final String LOG_TAG = "Channel";

    static final int MSG_GET_SETTING = 1;
    static final int MSG_SET_SETTING = 2;
    static final int MSG_FORMAT = 4;
    static final int MSG_SPACE = 5;
    static final int MSG_FILE_COUNT = 6;
    static final int MSG_NOTIFICATION = 7;
    static final int MSG_OPTIONS = 9;
    static final int MSG_DEVICE_INFO = 11;
    static final int MSG_START_SESSION = 257;
    static final int MSG_STOP_SESSION = 258;
    static final int MSG_START_STREAM = 259;
    static final int MSG_STOP_STREAM = 260;
    static final int MSG_CLIENT_INFO = 261;
    static final int MSG_START_RECORD = 513;
    static final int MSG_STOP_RECORD = 514;
    static final int MSG_TAKE_PHOTO = 769;
    static final int MSG_GET_THUMB = 1025;
    static final int MSG_MEDIA_INFO = 1026;
    static final int MSG_PLAY_FILE = 1027;
    static final int MSG_STOP_FILE = 1028;
    static final int MSG_DELETE = 1281;
    static final int MSG_LIST = 1282;
    static final int MSG_CD = 1283;
    static final int MSG_RENAME = 1284;
    static final int MSG_GET_FILE = 1285;
    static final int MSG_PUT_FILE = 1286;
    static final int MSG_CANCEL_TRANSFER = 1287;
    static final int MSG_WIFI_RESTART = 1537;
    static final int MSG_WIFI_SET = 1538;

    /** rval of a session start refused because another client holds the session. */
    static final int RVAL_OTHER_CLIENT = -4;

    /** How long a request waits for its reply before event 128 (timeout) is raised. */
    static final int REPLY_TIMEOUT_MS = 5000;

    /**
     * Called from the reader thread for notifications and event 132, and from the requesting
     * thread for every other event.
     */
    protected final ResultCallback callback;

    /**
     * The current connection, or null once closed. The reader compares it with its own socket to
     * tell whether it is still current.
     */
    private Socket socket;
    private OutputStream out;
    /**
     * Set by disconnect so that the end of a stream is not reported as broken.
     */
    private volatile boolean closing;
    /**
     * Zero until a session starts, and reset by disconnect and by startSession.
     */
    private int token;
    /**
     * One queue shared by all requests. The reader thread puts replies and the CLOSED marker on
     * it, and request takes from it.
     */
    private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
    /** Put on the reply queue when the connection ends, so a waiting request stops waiting. */
    private static final JSONObject CLOSED = new JSONObject();

    protected Channel(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the connection and starts the thread that reads the camera's messages. An open
     * connection is kept.
     */
    protected synchronized boolean open(String host, int port) {
        // An open socket is reused, with no second connection and no second reader thread.
        if (isConnected()) {
            return true;
        }
        try {
            Socket s = new Socket();
            // The connect attempt uses the same 5000 ms limit as a reply.
            s.connect(new InetSocketAddress(host, port), REPLY_TIMEOUT_MS);
            socket = s;
            out = s.getOutputStream();
            closing = false;
            // Drops a CLOSED marker left by the previous connection; otherwise the first request
            // on the new socket would take it and return null at once.
            replies.clear();
            // The reader keeps its own reference to this socket so that, at the end, it can tell
            // whether the socket is still the current one.
            final Socket opened = s;
            final Reader reader = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    readMessages(opened, reader);
                }
            }, "CmdChannel-reader");
            // A daemon thread does not keep the process alive. It ends when read returns -1 or
            // throws, which closing the socket causes.
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (IOException e) {
            Logger2.warn(LOG_TAG, "connect " + host + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Closes the connection without reporting it as broken.
     */
    public synchronized void disconnect() {
        // Set under the lock before the close. The socket is then nulled, so the reader, woken by
        // the close, finds that its socket is no longer current and returns quietly.
        closing = true;
        token = 0;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger2.debug(LOG_TAG, "close: " + e.getMessage());
            }
        }
        socket = null;
        // Wakes a request blocked in poll so it returns null at once, instead of waiting out the
        // timeout and raising event 128.
        replies.offer(CLOSED);
    }

    /**
     * Splits the stream into JSON objects by counting braces outside strings. Notifications go
     * to the callback here; replies go to the waiting request.
     */
    private void readMessages(Socket opened, Reader reader) {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        try {
            int c;
            while ((c = reader.read()) != -1) {
                char ch = (char) c;
                // Characters between objects, such as whitespace or line breaks, are skipped
                // before the next opening brace.
                if (depth == 0 && ch != '{') {
                    continue;
                }
                text.append(ch);
                // Braces inside strings are not counted. In {"p":"a}b"} the inner brace is
                // ignored, and depth returns to zero only at the final brace.
                if (inString) {
                    // A backslash makes the next character literal, so an escaped quote inside a
                    // string does not end the string.
                    if (escaped) {
                        escaped = false;
                    } else if (ch == '\\') {
                        escaped = true;
                    } else if (ch == '"') {
                        inString = false;
                    }
                } else if (ch == '"') {
                    inString = true;
                } else if (ch == '{') {
                    depth++;
                } else if (ch == '}') {
                    depth--;
                    // Depth back at zero means one complete object has been read.
                    if (depth == 0) {
                        onMessage(text.toString());
                        text.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            Logger2.debug(LOG_TAG, "read: " + e.getMessage());
        }
        // Only the current connection's end counts; one closed by disconnect() is not broken.
        boolean broken;
        // The check and the reset run under the lock so they cannot interleave with open or
        // disconnect.
        synchronized (this) {
            // The socket differs once disconnect or a later open has replaced it, and that path
            // has already queued CLOSED.
            if (socket != opened) {
                return;
            }
            broken = !closing;
            try {
                opened.close();
            } catch (IOException e) {
                Logger2.debug(LOG_TAG, "close: " + e.getMessage());
            }
            socket = null;
        }
        // Wakes any waiting request. It is offered after the lock is released.
        replies.offer(CLOSED);
        if (broken) {
            // Raised on the reader thread, and only when the stream ended without disconnect
            // having been called.
            callback.handle(132, "connection closed by the camera");
        }
    }

    private void onMessage(String text) {
        Logger2.debug(LOG_TAG, "recv " + text);
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            Logger2.warn(LOG_TAG, "bad message: " + text);
            return;
        }
        // optInt gives 0 when msg_id is missing, so such an object is queued as a reply.
        if (message.optInt("msg_id") == MSG_NOTIFICATION) {
            onNotification(message);
        } else {
            replies.offer(message);
        }
    }

    /**
     * "app_status" goes on as 142 and "sd_card_status" as 141, each with its param; other
     * notifications are only logged.
     */
    private void onNotification(JSONObject message) {
        String type = message.optString("type");
        String param = message.optString("param");
        if ("app_status".equals(type)) {
            callback.handle(142, param);
        } else if ("sd_card_status".equals(type)) {
            callback.handle(141, param);
        } else {
            Logger2.info(LOG_TAG, "notification " + message);
        }
    }

    /**
     * Sends one request and waits for the reply with the same msg_id. fields is a JSON fragment
     * without braces (e.g. "\"type\":\"gps\",\"param\":\"On\"") or null. Returns null when the
     * connection is down or on timeout (then event 128 is raised).
     */
    protected JSONObject request(int msgId, String fields) {
        // The stream is read under the same lock as the connection check, so the two belong to the
        // same connection.
        OutputStream stream;
        synchronized (this) {
            stream = out;
            if (!isConnected()) {
                Logger2.warn(LOG_TAG, "not connected, msg_id " + msgId + " not sent");
                return null;
            }
        }
        // Example: request(5, "\"type\":\"total\"") with token 3 sends
        // {"msg_id":5,"token":3,"type":"total"}.
        String text = "{\"msg_id\":" + msgId + ",\"token\":" + token
                + (fields == null || fields.isEmpty() ? "" : "," + fields) + "}";
        // Discards anything left from earlier requests before this one is sent.
        replies.clear();
        try {
            Logger2.debug(LOG_TAG, "send " + text);
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (IOException e) {
            Logger2.warn(LOG_TAG, "send failed: " + e.getMessage());
            return null;
        }
        // One deadline covers the whole loop, so dropped replies do not extend the wait.
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        try {
            while (true) {
                long left = deadline - System.currentTimeMillis();
                // When no time is left, the loop counts a timeout without polling.
                JSONObject reply = left > 0 ? replies.poll(left, TimeUnit.MILLISECONDS) : null;
                if (reply == null) {
                    callback.handle(128, "msg_id " + msgId);
                    return null;
                }
                if (reply == CLOSED) {
                    return null;
                }
                // A reply with another msg_id, such as a late answer to an earlier request that
                // timed out, is dropped, and waiting continues with the remaining time.
                if (reply.optInt("msg_id") == msgId) {
                    return reply;
                }
                Logger2.debug(LOG_TAG, "late reply dropped: " + reply);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller after giving up.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A "type" field, or "type" and "param". */
    static String fields(String type, Object param) {
        try {
            JSONObject object = new JSONObject();
            object.put("type", type);
            object.put("param", param);
            String text = object.toString();
            // org.json's put removes a key whose value is null, so fields("total", null) gives
            // "type":"total" and param(x) gives only "param":x. The substring strips the outer
            // braces.
            return text.substring(1, text.length() - 1);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A "param" field only. */
    static String param(Object param) {
        return fields(null, param);
    }

    /** Sends a request and hands a reply with any rval to the callback under event. */
    private void forward(int msgId, String fields, int event) {
        // A null reply, from a down connection or a timeout, raises nothing here. A reply with a
        // non-zero rval is still passed on in full.
        JSONObject reply = request(msgId, fields);
        if (reply != null) {
            callback.handle(event, reply);
        }
    }

    // Session

    /**
     * Event 23 with the rval (negative = refused); a session held by another client gives 135
     * instead. The reply's param is the token later requests carry.
     */
    public boolean startSession() {
        // The start request itself goes out with token 0.
        token = 0;
        JSONObject reply = request(MSG_START_SESSION, null);
        if (reply == null) {
            return false;
        }
        // A missing rval is read as -1, so such a reply counts as refused.
        int rval = reply.optInt("rval", -1);
        if (rval == RVAL_OTHER_CLIENT) {
            callback.handle(135, rval);
            return false;
        }
        if (rval == 0) {
            // The token is replaced only on success; after any other rval it stays 0.
            token = reply.optInt("param");
        }
        callback.handle(23, rval);
        return rval == 0;
    }

    public boolean stopSession() {
        JSONObject reply = request(MSG_STOP_SESSION, null);
        if (reply == null) {
            return false;
        }
        // A missing rval is read as -1, which makes the method return false.
        int rval = reply.optInt("rval", -1);
        callback.handle(24, rval);
        return rval == 0;
    }

    /** Tells the camera where the data connection comes from (type "TCP", the phone's address). */
    public void setClientInfo(String type, String address) {
        // The reply is not read and raises no event.
        request(MSG_CLIENT_INFO, fields(type, address));
    }

    /** Event 17 with the reply (model, firmware, folders). */
    public void requestDeviceInfo() {
        JSONObject reply = request(MSG_DEVICE_INFO, null);
        if (reply != null) {
            // Any non-zero rval raises event 4 with a text in place of event 17.
            if (reply.optInt("rval", -1) == 0) {
                callback.handle(17, reply);
            } else {
                callback.handle(4, "GET_DEVINFO failed");
            }
        }
    }

    // Settings

    /** Event 140 with {"type","param"}: one setting's current value. */
    public void getSetting(String type) {
        forward(MSG_GET_SETTING, fields(type, null), 140);
    }

    /** Event 12 with the reply. fragment is a "type"/"param" pair without braces. */
    public void setSetting(String fragment) {
        forward(MSG_SET_SETTING, fragment, 12);
    }

    /** Event 11 with the reply's "options" array for one setting. */
    public void getOptions(String type) {
        forward(MSG_OPTIONS, param(type), 11);
    }

    /** The serial and MAC as one setting, param "status|serial|mac" (event 140). */
    public void requestSerial() {
        getSetting("sn_mac");
    }

    public void setSerial(String serial) {
        // Goes out as type "sn" with the serial as param, through set-setting, so it gives event
        // 12.
        setSetting(fields("sn", serial));
    }

    /** The camera's state ("idle", "vf", "record") as setting "app_status" (event 140). */
    public void requestStatus() {
        getSetting("app_status");
    }

    // Stream, record, photo

    public void startDevice() {
        // The reply raises no event; only a timeout, through event 128, is reported.
        request(MSG_START_STREAM, null);
    }

    public void stopStream() {
        request(MSG_STOP_STREAM, null);
    }

    /** Event 136 with the reply. */
    public void startRecord() {
        forward(MSG_START_RECORD, null, 136);
    }

    /** Event 137 with the reply. */
    public void stopRecord() {
        forward(MSG_STOP_RECORD, null, 137);
    }

    /** Event 2049 with the reply. */
    public void takePhoto() {
        forward(MSG_TAKE_PHOTO, null, 2049);
    }

    // Card

    /** Event 15 with the size in KB as text; type is "total" or "free". */
    public void requestSpace(String type) {
        // The event is raised only when rval is 0; a refusal is not reported.
        JSONObject reply = request(MSG_SPACE, fields(type, null));
        if (reply != null && reply.optInt("rval", -1) == 0) {
            callback.handle(15, reply.optString("param"));
        }
    }

    /** Event 16 with the number of files as text. */
    public void requestStorage() {
        JSONObject reply = request(MSG_FILE_COUNT, fields("total", null));
        if (reply != null && reply.optInt("rval", -1) == 0) {
            callback.handle(16, reply.optString("param"));
        }
    }

    public void formatCard() {
        forward(MSG_FORMAT, null, 5);
    }

    /** Formats the card with this drive letter ("C:" or "D:"). */
    public void reportDrive(String drive) {
        // The same format message as formatCard, with the drive as param.
        forward(MSG_FORMAT, param(drive), 5);
    }

    // Files

    /** Event 5 with the reply's "listing": [{"name":"size bytes|yyyy-MM-dd HH:mm:ss"}, ...]. */
    public void listDir(String path) {
        // Listing, cd, delete, rename, play and stop all raise event 5 with the full reply object.
        forward(MSG_LIST, param(path), 5);
    }

    public void enterDir(String path) {
        forward(MSG_CD, param(path), 5);
    }

    public void deleteFile(String path) {
        forward(MSG_DELETE, param(path), 5);
    }

    public void renameFile(String path) {
        forward(MSG_RENAME, param(path), 5);
    }

    public void playFile(String path) {
        forward(MSG_PLAY_FILE, param(path), 5);
    }

    public void stopFile(String path) {
        forward(MSG_STOP_FILE, param(path), 5);
    }

    /**
     * Event 8 with the media info as text, "resolution: ..." line first and "size: ..." second,
     * then the other fields.
     */
    public void getFileInfo(String path) {
        JSONObject reply = request(MSG_MEDIA_INFO, param(path));
        if (reply == null) {
            return;
        }
        if (reply.optInt("rval", -1) != 0) {
            callback.handle(4, "GET_MEDIA_INFO failed");
            return;
        }
        StringBuilder info = new StringBuilder();
        info.append("resolution: ").append(reply.optString("resolution"));
        info.append("\nsize: ").append(reply.optString("size"));
        // The remaining keys follow in the JSON object's iteration order, with the four keys
        // already handled skipped.
        for (java.util.Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("rval") && !key.equals("msg_id") && !key.equals("resolution")
                    && !key.equals("size")) {
                info.append('\n').append(key).append(": ").append(reply.optString(key));
            }
        }
        callback.handle(8, info.toString());
    }

    /**
     * Asks for a thumbnail ("idr" for a video frame, "thumb" for a photo) that the camera then
     * sends over the data connection. Event 7 with the reply, whose "size" is the byte count.
     */
    public void playMedia(String path, String type) {
        forward(MSG_GET_THUMB, fields(type, path), 7);
    }

    /** Asks for a whole file over the data connection. Event 37 with the reply ("size"). */
    public void openPath(String path) {
        // The offset is appended to the param fragment as one more field.
        forward(MSG_GET_FILE, param(path) + ",\"offset\":0", 37);
    }

    /** Announces a file to send over the data connection; event 19 once the camera accepts. */
    public void uploadFile(String name, String md5, long size) {
        // Example: uploadFile("a.bin", m, 1024) sends
        // "param":"a.bin","md5sum":"m","size":1024,"offset":0 as the request fields.
        JSONObject reply = request(MSG_PUT_FILE,
                param(name) + ",\"md5sum\":\"" + md5 + "\",\"size\":" + size + ",\"offset\":0");
        if (reply == null) {
            return;
        }
        if (reply.optInt("rval", -1) == 0) {
            callback.handle(19, reply);
        } else {
            callback.handle(4, "PUT_FILE failed");
        }
    }

    /**
     * The reply is not read and raises no event.
     */
    public void cancelTransfer() {
        request(MSG_CANCEL_TRANSFER, null);
    }

    // Wi-Fi

    /**
     * Event 41: null when the camera took the password, else the camera's Wi-Fi settings text
     * ("AP_SSID=...\nAP_PASSWD=...").
     */
    public void setWifiPassword(String password) {
        // The param carries the key with its value, for example "AP_PASSWD=abcd1234".
        JSONObject reply = request(MSG_WIFI_SET, param("AP_PASSWD=" + password));
        if (reply == null) {
            return;
        }
        if (reply.optInt("rval", -1) == 0) {
            callback.handle(41, null);
        } else {
            // Without a param in the reply, the text reports the rval, for example "rval=-3".
            callback.handle(41, reply.optString("param", "rval=" + reply.optInt("rval")));
        }
    }

    /** The camera restarts its Wi-Fi (with the new password) and drops the connection. */
    public void restartWifi() {
        // The reply is not read. When the camera then closes the socket, the reader raises event
        // 132 unless disconnect was called first.
        request(MSG_WIFI_RESTART, null);
    }
}
