/*
 * Stand-in for the first dash-camera family the app drives (the camera at 192.168.42.1 on its own
 * Wi-Fi: a device, not rebuilt). It answers the app's protocol on this machine: JSON commands on
 * TCP 7878, file bytes on TCP 8787, and the card's files over HTTP on port 80. Every answer is
 * computed from a working copy of a sample folder (its "SD card", laid out as /tmp/SD0/NORMAL,
 * EVENT and PHOTO with M_video, S_video, M_photo and Thumb folders) and from its own state:
 * session and token, settings, clock, recording, serial and MAC, Wi-Fi password.
 * Plain Java 17, no Android classes. Tests start it in-process with JsonCamera.start(host, folder).
 */
package camerastub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JsonCamera {
    public static final int COMMAND_PORT = 7878;
    public static final int DATA_PORT = 8787;
    public static final int HTTP_PORT = 80;

    /** The card's path on the camera; HTTP paths start after "/tmp/" (e.g. /SD0/NORMAL/...). */
    static final String CARD = "/tmp/SD0/";

    static final int RVAL_OK = 0;
    static final int RVAL_FAIL = -1;
    static final int RVAL_REFUSED = -3;
    /** Session start while another client holds the session, or a request with a wrong token. */
    static final int RVAL_OTHER_CLIENT = -4;
    static final int RVAL_UNSUPPORTED = -9;
    /** Photo with no card in the camera. */
    static final int RVAL_NO_CARD = -20;

    private static final String MODEL = "C004";
    private static final String FIRMWARE = "C004_V1.2.0";
    /**
     * Card size is a fixed 8 GiB counted in KB, where a real camera reports the size of the card
     * it holds. Free space for message 5 is this fixed size minus the working copy's total bytes,
     * rounded up to whole KB, whatever the host disk holds. For example, 1,500,000 bytes on the
     * copy count as (1500000 + 1023) / 1024 = 1465 KB used, which leaves 8388608 - 1465 = 8387143
     * KB free.
     */
    private static final long CARD_CAPACITY_KB = 8L * 1024 * 1024;

    private final String host;
    private final File samples;
    private final File root;
    private final List<Closeable> servers = new ArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final ExecutorService dataWriter = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    // State; guarded by this.
    private Client holder;
    private int token;
    private int nextToken = 1;
    private Socket dataSocket;
    private volatile boolean cancelTransfer;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, List<String>> options = new LinkedHashMap<>();
    private long clockOffset;
    private boolean recording;
    private long recordStart;
    private boolean streaming;
    private boolean cardPresent = true;
    /**
     * The serial, MAC, SSID and password start as these fixed values on every run, unlike a real
     * camera's own. Messages 2 (sn) and 1538 with 1537, and the test setters, change them only in
     * memory, so a new start brings these values back.
     */
    private String serial = "01Y0C0040001234567AB";
    private String mac = "7C:DD:90:A1:B2:C3";
    private String ssid = "CarDVR_C004";
    private String wifiPassword = "12345678";
    private String pendingPassword;
    private String clientAddress;
    private volatile boolean silent;
    private volatile boolean refuseSessions;

    private JsonCamera(String host, File samples) throws IOException {
        this.host = host;
        this.samples = samples;
        this.root = Files.createTempDirectory("jsoncamera").toFile();
        option("video_resolution", "1920x1080 30P 16:9", "1920x1080 30P 16:9", "1280x720 60P 16:9",
                "1280x720 30P 16:9");
        option("clip_duration", "3min", "off", "1min", "2min", "3min", "5min");
        option("motion_detect_sensitivity", "medium", "off", "low", "medium", "high");
        option("audio_clip_duration", "30min", "15min", "30min", "60min");
        option("gps", "On", "On", "Off");
        option("gps_stamp", "On", "On", "Off");
        option("speed_unit", "KMH", "KMH", "MPH");
        option("logo_stamp", "On", "On", "Off");
        option("time_stamp", "On", "On", "Off");
        option("stamp", "logo|time|gps", "logo", "time", "gps");
    }

    private void option(String type, String value, String... choices) {
        settings.put(type, value);
        options.put(type, Arrays.asList(choices));
    }

    /**
     * Copies the sample folder (video/, urgent/, photo/, voice/ with thumb/ folders) into a fresh
     * card and starts listening on host's ports 7878, 8787 and 80.
     */
    public static JsonCamera start(String host, File samples) throws IOException {
        JsonCamera camera = new JsonCamera(host, samples);
        try {
            camera.fillCard();
            camera.listen();
        } catch (IOException e) {
            camera.stop();
            throw e;
        }
        return camera;
    }

    /** Closes every port and connection and deletes the working copy. */
    public void stop() {
        stopped = true;
        for (Closeable c : servers) {
            closeQuietly(c);
        }
        for (Client c : clients) {
            closeQuietly(c.socket);
        }
        synchronized (this) {
            closeQuietly(dataSocket);
            dataSocket = null;
            holder = null;
        }
        dataWriter.shutdownNow();
        deleteTree(root);
    }

    // Card

    private void fillCard() throws IOException {
        for (String folder : new String[] {"NORMAL", "EVENT", "PHOTO"}) {
            new File(root, folder + "/Thumb").mkdirs();
        }
        new File(root, "NORMAL/M_video").mkdirs();
        new File(root, "NORMAL/S_video").mkdirs();
        new File(root, "EVENT/M_video").mkdirs();
        new File(root, "EVENT/S_video").mkdirs();
        new File(root, "PHOTO/M_photo").mkdirs();
        copyMedia(new File(samples, "video"), "NORMAL", "M_video");
        copyMedia(new File(samples, "voice"), "NORMAL", "M_video");
        copyMedia(new File(samples, "urgent"), "EVENT", "M_video");
        copyMedia(new File(samples, "photo"), "PHOTO", "M_photo");
    }

    /** Copies a sample folder's media into FOLDER/SUB and its thumbnails into FOLDER/Thumb. */
    private void copyMedia(File from, String folder, String sub) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && isMedia(f.getName())) {
                addMedia(f, folder, sub, f.getName(), thumbOf(f));
            }
        }
    }

    /** The sample's thumbnail: thumb/NAME.JPG beside it, or the photo itself. */
    private static File thumbOf(File sample) {
        String name = sample.getName();
        if (name.toUpperCase(Locale.ROOT).endsWith(".JPG")) {
            return sample;
        }
        File thumb = new File(new File(sample.getParentFile(), "thumb"), stem(name) + ".JPG");
        return thumb.isFile() ? thumb : null;
    }

    private void addMedia(File source, String folder, String sub, String name, File thumb)
            throws IOException {
        Files.copy(source.toPath(), new File(root, folder + "/" + sub + "/" + name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String key = key(name);
        // Thumbnails are copied from the sample's thumb folder, or for a photo from the photo
        // itself, rather than made from the media as a camera makes them. A video sample with no
        // thumbnail, or a name without a yyyyMMdd_HHmmss key, leaves Thumb without an entry, and
        // message 1025 for that video then answers rval -1.
        if (thumb != null && key != null) {
            Files.copy(thumb.toPath(), new File(root, folder + "/Thumb/" + key + "T.JPG").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static boolean isMedia(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return n.endsWith(".MP4") || n.endsWith(".MOV") || n.endsWith(".AAC") || n.endsWith(".JPG");
    }

    static String stem(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** "yyyyMMdd_HHmmss", the part of a media name that ties a file to its thumbnail and stream. */
    static String key(String name) {
        if (name.length() >= 15 && name.substring(0, 15).matches("\\d{8}_\\d{6}")) {
            return name.substring(0, 15);
        }
        return null;
    }

    /** The working copy's root (the camera's /tmp/SD0/). */
    public File getCardRoot() {
        return root;
    }

    /**
     * The card file a camera path, an http URL of this camera or a bare media name stands for,
     * or null. Paths leaving the card are refused.
     */
    public File cameraFile(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        int space = p.indexOf(" -");
        if (space > 0) {
            p = p.substring(0, space);
        }
        if (p.startsWith("http://")) {
            int slash = p.indexOf('/', 7);
            p = slash < 0 ? "/" : p.substring(slash);
        }
        p = p.replace('\\', '/');
        if (p.startsWith(CARD)) {
            p = p.substring(CARD.length());
        } else if (p.startsWith("/SD0/")) {
            p = p.substring(5);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        if (p.isEmpty()) {
            return root;
        }
        File f = new File(root, p);
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        if (!f.exists() && !p.contains("/")) {
            for (String dir : new String[] {"NORMAL/M_video", "EVENT/M_video", "PHOTO/M_photo"}) {
                File candidate = new File(root, dir + "/" + p);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        return f;
    }

    /** The camera path of a card file. */
    String cameraPath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return CARD + rel;
    }

    /** A file of dir whose name has the same time key as name. */
    private static File byKey(File dir, String name) {
        String key = key(name);
        File[] files = dir.listFiles();
        if (key == null || files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(key)) {
                return f;
            }
        }
        return null;
    }

    /** The thumbnail of a media file: FOLDER/Thumb/KEYT.JPG, or a photo itself. */
    private File thumbnailFor(File media) {
        File folder = media.getParentFile().getParentFile();
        File thumb = byKey(new File(folder, "Thumb"), media.getName());
        if (thumb == null && media.getName().toUpperCase(Locale.ROOT).endsWith(".JPG")) {
            thumb = media;
        }
        return thumb;
    }

    private List<File> mediaFiles() {
        List<File> result = new ArrayList<>();
        for (String dir : new String[] {"NORMAL/M_video", "EVENT/M_video", "PHOTO/M_photo"}) {
            File[] files = new File(root, dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && isMedia(f.getName())) {
                        result.add(f);
                    }
                }
            }
        }
        return result;
    }

    private static long treeSize(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long sum = 0;
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                sum += treeSize(c);
            }
        }
        return sum;
    }

    /** The entry date: from the name's time key, else the file's modification time. */
    private static String entryDate(File f) {
        String key = key(f.getName());
        if (key != null) {
            return key.substring(0, 4) + "-" + key.substring(4, 6) + "-" + key.substring(6, 8) + " "
                    + key.substring(9, 11) + ":" + key.substring(11, 13) + ":" + key.substring(13, 15);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(f.lastModified()));
    }

    // Listening

    private void listen() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        final ServerSocket commands = bind(address, COMMAND_PORT);
        final ServerSocket data = bind(address, DATA_PORT);
        final ServerSocket http = bind(address, HTTP_PORT);
        daemon("json-camera-commands", () -> {
            while (!stopped) {
                try {
                    Client client = new Client(commands.accept());
                    clients.add(client);
                    daemon("json-camera-client", client::run);
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon("json-camera-data", () -> {
            while (!stopped) {
                try {
                    Socket s = data.accept();
                    synchronized (JsonCamera.this) {
                        closeQuietly(dataSocket);
                        dataSocket = s;
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon("json-camera-http", () -> {
            while (!stopped) {
                try {
                    Socket s = http.accept();
                    daemon("json-camera-http-request", () -> serveHttp(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private ServerSocket bind(InetAddress address, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        servers.add(server);
        return server;
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    /** One command connection: reads JSON objects split by braces and answers each in turn. */
    private final class Client {
        final Socket socket;
        private OutputStream out;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                out = socket.getOutputStream();
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                int depth = 0;
                boolean inString = false;
                boolean escaped = false;
                int c;
                while ((c = in.read()) != -1) {
                    char ch = (char) c;
                    if (depth == 0 && ch != '{') {
                        continue;
                    }
                    text.append(ch);
                    if (inString) {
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
                    } else if (ch == '}' && --depth == 0) {
                        String request = text.toString();
                        text.setLength(0);
                        answer(this, request);
                    }
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                clients.remove(this);
                closeQuietly(socket);
                synchronized (JsonCamera.this) {
                    if (holder == this) {
                        holder = null;
                        token = 0;
                        JsonCamera.this.notifyAll();
                    }
                }
            }
        }

        synchronized void send(Map<String, Object> message) {
            try {
                out.write(JsonText.write(message).getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | NullPointerException e) {
                closeQuietly(socket);
            }
        }
    }

    private void answer(Client client, String request) {
        if (silent) {
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        Runnable after = null;
        int msgId = -1;
        try {
            Object parsed = JsonText.parse(request);
            if (!(parsed instanceof Map)) {
                throw new IllegalArgumentException("not an object");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> req = (Map<String, Object>) parsed;
            msgId = intOf(req.get("msg_id"), -1);
            reply.put("rval", RVAL_OK);
            reply.put("msg_id", msgId);
            synchronized (this) {
                after = handle(client, msgId, req, reply);
            }
        } catch (IllegalArgumentException e) {
            reply.clear();
            reply.put("rval", RVAL_UNSUPPORTED);
            reply.put("msg_id", msgId);
        }
        client.send(reply);
        if (after != null) {
            after.run();
        }
    }

    private static int intOf(Object value, int otherwise) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? otherwise : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Fills reply for one request; may return work to run after the reply is sent (data bytes,
     * notifications, the Wi-Fi restart). Called holding this.
     */
    private Runnable handle(Client client, int msgId, Map<String, Object> req,
            Map<String, Object> reply) {
        if (msgId == 257) {
            return startSession(client, reply);
        }
        if (holder != client || intOf(req.get("token"), -1) != token) {
            reply.put("rval", RVAL_OTHER_CLIENT);
            return null;
        }
        String type = str(req.get("type"));
        String param = str(req.get("param"));
        switch (msgId) {
            case 258:
                holder = null;
                token = 0;
                return null;
            case 259:
                streaming = true;
                return null;
            case 260:
                streaming = false;
                return null;
            case 261:
                clientAddress = param;
                return null;
            case 1:
                return getSetting(type, reply);
            case 2:
                return setSetting(type, param, reply);
            case 9:
                return getOptions(param, reply);
            case 11:
                deviceInfo(reply);
                return null;
            case 5:
                return space(type, reply);
            case 6:
                reply.put("type", type);
                reply.put("param", mediaFiles().size());
                return null;
            case 4:
                return format(reply);
            case 513:
                return startRecord(reply);
            case 514:
                return stopRecord(reply);
            case 769:
                return takePhoto(reply);
            case 1282:
                return list(param, reply);
            case 1283:
                return cd(param, reply);
            case 1281:
                return delete(param, reply);
            case 1026:
                return mediaInfo(param, reply);
            case 1025:
                return sendThumbnail(param, type, reply);
            case 1285:
                return sendFile(param, intOf(req.get("offset"), 0), reply);
            case 1286:
                return receiveFile(param, intOf(req.get("size"), -1), str(req.get("md5sum")), reply);
            case 1287:
                cancelTransfer = true;
                return null;
            case 1538:
                return setWifi(param, reply);
            case 1537:
                return restartWifi();
            default:
                reply.put("rval", RVAL_UNSUPPORTED);
                return null;
        }
    }

    private Runnable startSession(Client client, Map<String, Object> reply) {
        // A holder whose app has just closed its connection goes once its reader sees the close:
        // a new start waits a moment for that before it is refused.
        long deadline = System.currentTimeMillis() + 1000;
        while (holder != null && holder != client && !holder.socket.isClosed()
                && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (refuseSessions) {
            reply.put("rval", RVAL_REFUSED);
        } else if (holder != null && holder != client && !holder.socket.isClosed()) {
            reply.put("rval", RVAL_OTHER_CLIENT);
        } else {
            holder = client;
            token = nextToken++;
            reply.put("param", token);
        }
        return null;
    }

    // Settings

    private String clockText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + clockOffset));
    }

    private String appStatus() {
        return recording ? "record" : streaming ? "vf" : "idle";
    }

    private String currentValue(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "camera_clock":
                return clockText();
            case "app_status":
                return appStatus();
            case "sn_mac":
                // status|serial|mac; status 0 once the camera has a serial.
                return (serial.isEmpty() ? "1" : "0") + "|" + serial + "|" + mac;
            default:
                return settings.get(type);
        }
    }

    private Runnable getSetting(String type, Map<String, Object> reply) {
        String value = currentValue(type);
        reply.put("type", type);
        if (value == null) {
            reply.put("rval", RVAL_UNSUPPORTED);
        } else {
            reply.put("param", value);
        }
        return null;
    }

    private Runnable setSetting(String type, String param, Map<String, Object> reply) {
        reply.put("type", type);
        reply.put("param", param);
        if (type == null || param == null) {
            reply.put("rval", RVAL_UNSUPPORTED);
            return null;
        }
        switch (type) {
            case "camera_clock":
                try {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    f.setLenient(false);
                    clockOffset = f.parse(param).getTime() - System.currentTimeMillis();
                } catch (ParseException e) {
                    reply.put("rval", RVAL_FAIL);
                }
                return null;
            case "sn":
                if (param.length() == 20) {
                    serial = param;
                } else {
                    reply.put("rval", RVAL_FAIL);
                }
                return null;
            case "stamp":
                for (String part : param.isEmpty() ? new String[0] : param.split("\\|")) {
                    if (!options.get("stamp").contains(part)) {
                        reply.put("rval", RVAL_FAIL);
                        return null;
                    }
                }
                settings.put(type, param);
                return null;
            default:
                List<String> choices = options.get(type);
                if (choices == null) {
                    reply.put("rval", RVAL_UNSUPPORTED);
                } else if (!choices.contains(param)) {
                    reply.put("rval", RVAL_FAIL);
                } else {
                    settings.put(type, param);
                }
                return null;
        }
    }

    private Runnable getOptions(String type, Map<String, Object> reply) {
        reply.put("param", type);
        List<String> choices = options.get(type);
        if (choices == null) {
            reply.put("rval", RVAL_UNSUPPORTED);
        } else {
            reply.put("options", new ArrayList<>(choices));
            reply.put("permission", "settable");
        }
        return null;
    }

    private void deviceInfo(Map<String, Object> reply) {
        reply.put("brand", "stand-in");
        reply.put("model", MODEL);
        reply.put("fw_ver", FIRMWARE);
        reply.put("api_ver", "1.0");
        reply.put("video_folder", CARD + "NORMAL");
        reply.put("event_folder", CARD + "EVENT");
        reply.put("photo_folder", CARD + "PHOTO");
        reply.put("fst_posfix", "A");
        reply.put("sec_posfix", "B");
        reply.put("thm_posfix", "T");
    }

    private Runnable space(String type, Map<String, Object> reply) {
        reply.put("type", type);
        if (!cardPresent) {
            reply.put("rval", RVAL_FAIL);
        } else if ("total".equals(type)) {
            reply.put("param", CARD_CAPACITY_KB);
        } else if ("free".equals(type)) {
            reply.put("param", Math.max(0, CARD_CAPACITY_KB - (treeSize(root) + 1023) / 1024));
        } else {
            reply.put("rval", RVAL_UNSUPPORTED);
        }
        return null;
    }

    private Runnable format(Map<String, Object> reply) {
        // Formatting deletes only the media in NORMAL/M_video, EVENT/M_video and PHOTO/M_photo
        // along with their matching thumbnails. Folders, anything in S_video, other files and
        // uploads at the card root all stay, where a real format leaves the card empty. The reply
        // is rval 0 even when a delete does not succeed.
        for (File f : mediaFiles()) {
            File thumb = byKey(new File(f.getParentFile().getParentFile(), "Thumb"), f.getName());
            f.delete();
            if (thumb != null) {
                thumb.delete();
            }
        }
        return null;
    }

    // Record and photo

    private Runnable startRecord(Map<String, Object> reply) {
        if (recording || !cardPresent) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        // Starting a recording only sets the flag and the camera-time start. No video is written
        // while it runs, unlike a camera, which captures footage for the whole clip.
        recording = true;
        recordStart = System.currentTimeMillis() + clockOffset;
        return notifyHolder("app_status", appStatus());
    }

    /** Ends the clip: a new file named by the record start time (the first sample video's bytes). */
    private Runnable stopRecord(Map<String, Object> reply) {
        if (!recording) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        recording = false;
        // Every stopped clip copies the first .MP4 of samples/video in name order, so each has the
        // same bytes and duration however long the recording lasted. If the folder has no such
        // file, the reply is still rval 0 but no clip appears on the card.
        File source = firstSample("video", ".MP4");
        if (source != null) {
            String name = freeName("NORMAL/M_video", recordStart, "A.MP4");
            try {
                addMedia(source, "NORMAL", "M_video", name, thumbOf(source));
            } catch (IOException e) {
                reply.put("rval", RVAL_FAIL);
            }
        }
        return notifyHolder("app_status", appStatus());
    }

    private Runnable takePhoto(Map<String, Object> reply) {
        // A photo is a copy of the first .JPG in samples/photo in name order, not a captured
        // image, and it serves as its own thumbnail. With no such sample the reply is -20, the
        // no-card value, even while the card is present.
        File source = firstSample("photo", ".JPG");
        if (!cardPresent || source == null) {
            reply.put("rval", RVAL_NO_CARD);
            return null;
        }
        String name = freeName("PHOTO/M_photo", System.currentTimeMillis() + clockOffset, "A.JPG");
        try {
            addMedia(source, "PHOTO", "M_photo", name, source);
            reply.put("param", CARD + "PHOTO/M_photo/" + name);
        } catch (IOException e) {
            reply.put("rval", RVAL_FAIL);
        }
        return null;
    }

    private File firstSample(String folder, String suffix) {
        File[] files = new File(samples, folder).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().toUpperCase(Locale.ROOT).endsWith(suffix)) {
                return f;
            }
        }
        return null;
    }

    /** yyyyMMdd_HHmmss + suffix at the camera time, one second later while the name is taken. */
    private String freeName(String dir, long time, String suffix) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        while (true) {
            String name = f.format(new Date(time)) + suffix;
            if (byKey(new File(root, dir), name) == null) {
                return name;
            }
            time += 1000;
        }
    }

    private Runnable notifyHolder(String type, String param) {
        final Client target = holder;
        if (target == null) {
            return null;
        }
        final Map<String, Object> message = new LinkedHashMap<>();
        message.put("msg_id", 7);
        message.put("type", type);
        message.put("param", param);
        return () -> target.send(message);
    }

    // Files

    private Runnable list(String path, Map<String, Object> reply) {
        File dir = cameraFile(path);
        // With no card there is nothing to list.
        if (!cardPresent || dir == null || !dir.isDirectory()) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        File[] files = dir.listFiles();
        Arrays.sort(files);
        List<Object> listing = new ArrayList<>();
        for (File f : files) {
            Map<String, Object> entry = new LinkedHashMap<>();
            if (f.isDirectory()) {
                entry.put(f.getName() + "/", "0 bytes|" + entryDate(f));
            } else if (isMedia(f.getName())) {
                entry.put(f.getName(), f.length() + " bytes|" + entryDate(f));
            } else {
                continue;
            }
            listing.add(entry);
        }
        reply.put("listing", listing);
        return null;
    }

    private Runnable cd(String path, Map<String, Object> reply) {
        reply.put("param", path);
        if (path == null || !(path.matches("[A-Za-z]:") || cameraFile(path) != null
                && cameraFile(path).isDirectory())) {
            reply.put("rval", RVAL_FAIL);
        }
        return null;
    }

    /** Deletes a media file and its thumbnail. */
    private Runnable delete(String path, Map<String, Object> reply) {
        File f = cameraFile(path);
        if (f == null || !f.isFile() || !isMedia(f.getName()) || f.getParentFile().getName().equals("Thumb")) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        File thumb = byKey(new File(f.getParentFile().getParentFile(), "Thumb"), f.getName());
        if (!f.delete()) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        if (thumb != null && thumb.getName().startsWith(key(f.getName()))) {
            thumb.delete();
        }
        return null;
    }

    /** size, date, resolution and duration read from the file itself. */
    private Runnable mediaInfo(String path, Map<String, Object> reply) {
        File f = cameraFile(path);
        reply.put("param", path);
        if (f == null || !f.isFile()) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        reply.put("size", f.length());
        reply.put("date", entryDate(f));
        String name = f.getName().toUpperCase(Locale.ROOT);
        try {
            if (name.endsWith(".MP4") || name.endsWith(".MOV")) {
                long[] info = MediaProbe.mp4(f);
                reply.put("resolution", info[0] + "x" + info[1]);
                reply.put("duration", (info[2] + 500) / 1000);
                reply.put("media_type", "mov");
            } else if (name.endsWith(".JPG")) {
                int[] size = MediaProbe.jpeg(f);
                reply.put("resolution", size[0] + "x" + size[1]);
                reply.put("media_type", "jpg");
            } else if (name.endsWith(".AAC")) {
                reply.put("duration", (MediaProbe.adtsMillis(f) + 500) / 1000);
                reply.put("media_type", "aac");
            }
        } catch (IOException e) {
            reply.put("rval", RVAL_FAIL);
        }
        return null;
    }

    private Runnable sendThumbnail(String path, String type, Map<String, Object> reply) {
        File media = cameraFile(path);
        File thumb = media != null && media.isFile() ? thumbnailFor(media) : null;
        reply.put("param", path);
        reply.put("type", type);
        if (thumb == null || dataSocket == null) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        reply.put("size", thumb.length());
        return pushBytes(thumb, 0);
    }

    private Runnable sendFile(String path, int offset, Map<String, Object> reply) {
        File f = cameraFile(path);
        reply.put("param", path);
        if (f == null || !f.isFile() || dataSocket == null || offset < 0 || offset > f.length()) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        reply.put("size", f.length() - offset);
        reply.put("rem_size", f.length() - offset);
        return pushBytes(f, offset);
    }

    /** Writes the file's bytes on the data connection after the reply; 1287 stops it. */
    private Runnable pushBytes(final File f, final long offset) {
        final Socket target = dataSocket;
        cancelTransfer = false;
        return () -> dataWriter.execute(() -> {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(offset);
                OutputStream out = target.getOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelTransfer && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } catch (IOException e) {
                // the app closed the data connection
            }
        });
    }

    /** Reads size bytes from the data connection into the card's root, then checks the MD5. */
    private Runnable receiveFile(final String name, final int size, final String md5,
            Map<String, Object> reply) {
        reply.put("param", name);
        if (name == null || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || size < 0 || dataSocket == null) {
            reply.put("rval", RVAL_FAIL);
            return null;
        }
        final Socket source = dataSocket;
        final Client target = holder;
        final File file = new File(root, name);
        return () -> daemon("json-camera-upload", () -> {
            boolean ok = false;
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                InputStream in = new BufferedInputStream(source.getInputStream());
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                int left = size;
                while (left > 0) {
                    int n = in.read(buffer, 0, Math.min(buffer.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    left -= n;
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    hex.append(String.format("%02x", b & 0xFF));
                }
                ok = left == 0 && (md5 == null || md5.equalsIgnoreCase(hex.toString()));
            } catch (Exception e) {
                ok = false;
            }
            if (!ok) {
                file.delete();
            }
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("msg_id", 7);
            message.put("type", ok ? "put_file_complete" : "put_file_fail");
            message.put("param", name);
            if (target != null) {
                target.send(message);
            }
        });
    }

    // Wi-Fi

    private String wifiText() {
        return "AP_SSID=" + ssid + "\nAP_PASSWD=" + wifiPassword;
    }

    /** param is "KEY=value" lines; AP_PASSWD (8 to 63 printable characters) takes effect on restart. */
    private Runnable setWifi(String param, Map<String, Object> reply) {
        String password = null;
        if (param != null) {
            for (String line : param.split("\n")) {
                if (line.startsWith("AP_PASSWD=")) {
                    password = line.substring("AP_PASSWD=".length());
                }
            }
        }
        if (password == null || password.length() < 8 || password.length() > 63
                || !password.matches("[\\x20-\\x7e]+")) {
            reply.put("rval", RVAL_FAIL);
            reply.put("param", wifiText());
            return null;
        }
        pendingPassword = password;
        return null;
    }

    /** Applies a new password and drops every connection, as the camera's Wi-Fi going down does. */
    private Runnable restartWifi() {
        // No network actually goes down here: the ports keep listening and the SSID never changes.
        // After 300 ms the pending password, if any, moves into wifiPassword, the session and data
        // connection are cleared, and every command socket is closed. Since the stub checks no
        // Wi-Fi password, the app can reconnect at once, and the same drop happens when no new
        // password was set.
        return () -> daemon("json-camera-wifi-restart", () -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (JsonCamera.this) {
                if (pendingPassword != null) {
                    wifiPassword = pendingPassword;
                    pendingPassword = null;
                }
                holder = null;
                token = 0;
                closeQuietly(dataSocket);
                dataSocket = null;
            }
            for (Client c : clients) {
                closeQuietly(c.socket);
            }
        });
    }

    // HTTP

    /**
     * GET/HEAD of the card's files: /SD0/NORMAL/M_video/NAME (also without /SD0), S_video/NAME
     * (the same recording's file in M_video), Thumb/NAME (the thumbnail with the same time key;
     * for photos the photo itself), EVENT/..., PHOTO/M_photo/NAME, PHOTO/Thumb/NAME.
     */
    private void serveHttp(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                status(out, 400, "Bad Request");
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            File f = httpFile(URLDecoder.decode(path, "UTF-8"));
            if (f == null || !f.isFile()) {
                status(out, 404, "Not Found");
                return;
            }
            long length = f.length();
            long start = 0;
            long end = length - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String[] r = range.substring(6).split("-", -1);
                try {
                    if (r[0].isEmpty()) {
                        start = Math.max(0, length - Long.parseLong(r[1]));
                    } else {
                        start = Long.parseLong(r[0]);
                        if (!r[1].isEmpty()) {
                            end = Math.min(end, Long.parseLong(r[1]));
                        }
                    }
                    partial = true;
                } catch (NumberFormatException e) {
                    partial = false;
                }
                if (partial && start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    return;
                }
            }
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(contentType(f.getName())).append("\r\n");
            head.append("Content-Length: ").append(end - start + 1).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/')
                        .append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            if (parts[0].equals("GET")) {
                try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
                    file.seek(start);
                    byte[] buffer = new byte[8192];
                    long left = end - start + 1;
                    while (left > 0) {
                        int n = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // client went away
        }
    }

    /** The card file an HTTP path names (see serveHttp). */
    File httpFile(String path) {
        File f = cameraFile(path);
        if (f == null || f.isFile()) {
            return f;
        }
        File dir = f.getParentFile();
        if (dir == null || dir.getParentFile() == null) {
            return null;
        }
        File folder = dir.getParentFile();
        String name = f.getName();
        switch (dir.getName()) {
            case "S_video":
                return byKey(new File(folder, "M_video"), name);
            case "Thumb": {
                File thumb = byKey(dir, name);
                return thumb != null ? thumb : byKey(new File(folder, "M_photo"), name);
            }
            default:
                return null;
        }
    }

    private static String contentType(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.endsWith(".MP4") || n.endsWith(".MOV")) {
            return "video/mp4";
        }
        if (n.endsWith(".JPG")) {
            return "image/jpeg";
        }
        if (n.endsWith(".AAC")) {
            return "audio/aac";
        }
        return "application/octet-stream";
    }

    private static void status(OutputStream out, int code, String text) throws IOException {
        byte[] body = (code + " " + text + "\n").getBytes(StandardCharsets.US_ASCII);
        out.write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            if (line.size() > 8192) {
                throw new IOException("line too long");
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    // For tests: states the app's error paths rest on.

    /** The serial the camera reports ("" = none; the app then asks the user for one). */
    public synchronized void setSerial(String serial) {
        this.serial = serial == null ? "" : serial;
    }

    public synchronized String getSerial() {
        return serial;
    }

    /** The MAC the camera reports (the app refuses one that isn't 17 characters). */
    public synchronized void setMac(String mac) {
        this.mac = mac;
    }

    /** When set, every session start is refused (rval -3). */
    public void setRefuseSessions(boolean refuse) {
        refuseSessions = refuse;
    }

    /** When set, commands are read and never answered (the app's requests time out). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Takes the card out or puts it back, telling the session holder ("No Card"/"Card Inserted"). */
    public void setCardPresent(boolean present) {
        Runnable notice;
        synchronized (this) {
            // Only the flag changes; the working copy keeps its files. List, space, record and
            // photo are the handlers that read this flag, so HTTP downloads, 1285 transfers,
            // deletes and media info still work with the card out, unlike a camera that has no
            // card to read.
            cardPresent = present;
            notice = notifyHolder("sd_card_status", present ? "Card Inserted" : "No Card");
        }
        if (notice != null) {
            notice.run();
        }
    }

    public synchronized boolean hasSession() {
        return holder != null;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /** A setting's current value as the camera reports it (also camera_clock, app_status, sn_mac). */
    public synchronized String getSetting(String type) {
        return currentValue(type);
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    /** The address the app gave in its client info (message 261). */
    public synchronized String getClientAddress() {
        return clientAddress;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Deletes a file or a folder with all it holds (both cameras' working copies). */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
