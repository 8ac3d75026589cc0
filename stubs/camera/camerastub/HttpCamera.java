/*
 * Stand-in for the second camera family the app talks to: a Wi-Fi dash camera at 192.168.1.254
 * answering GET /?custom=1&cmd=N[&par=P|&str=S] with XML
 * (<Function><Cmd/><Status/><Value/>|<String/></Function>, file lists as
 * <LIST><ALLFile><File><NAME/><FPATH/><SIZE/><TIMECODE/><TIME/><ATTR/></File>...</ALLFile></LIST>),
 * serving the card's files at http://host/CARDV/..., their thumbnails (file URL + /?custom=1&cmd=4001)
 * and info (file URL + ?custom=1&cmd=4005), taking a firmware upload (multipart POST to "/") and
 * the app's heartbeat ("send SocketHB") on TCP 3333.
 *
 * It works on a copy of a sample folder (video/, urgent/, photo/; videos with thumb/NAME.JPG beside
 * them, named like 20240101_120000A.MP4), laid out as the camera's card: A:\CARDV\MOVIE\,
 * A:\CARDV\EMR\ (urgent videos, read-only) and A:\CARDV\PHOTO\, with the camera's names
 * yyyy_MMdd_HHmmss_NNN.MOV / .JPG. The samples' times are shifted so the newest ends a minute before
 * start(). Every answer is computed from that copy and the camera's state: clock (set by 3005/3006,
 * kept in UTC as the app sends it), mode, live view, recording (a stop writes a new clip), settings,
 * card status, pending firmware. Plain Java 17 (com.sun.net.httpserver), no Android classes.
 */
package camerastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpCamera {
    public static final int HTTP_PORT = 80;
    public static final int HEARTBEAT_PORT = 3333;

    /** Status codes of this family: 0 ok, -1 failed, -22 bad parameter, -256 unknown command,
     *  -52 / -63 format refused (card removed / write-protected). */
    private static final int OK = 0, FAILED = -1, BAD_PARAM = -22, UNKNOWN_CMD = -256,
            CARD_REMOVED = -52, CARD_LOCKED = -63;
    /** Card status values of 3024: 0 removed, 1 ready, 2 write-protected, 3024.. errors. */
    private static final long CARD_CAPACITY = 8L * 1024 * 1024 * 1024;
    private static final String[] FOLDERS = {"MOVIE", "EMR", "PHOTO"};

    private final String host;
    private final File folder;

    private HttpServer server;
    private ExecutorService executor;
    private ServerSocket heartbeatServer;
    private File root;
    private File card;

    private final List<File> sampleVideos = new ArrayList<>();
    private final List<File> samplePhotos = new ArrayList<>();
    /** Card file ("MOVIE/x.MOV") -> the JPEG its thumbnail is made from. */
    private final Map<String, File> thumbSources = new HashMap<>();

    private final Map<Integer, Setting> settings = new LinkedHashMap<>();
    private long clockOffset;
    private int mode = 1;
    private boolean liveView;
    private long recordingSince = -1;
    private int cardStatus = 1;
    private String firmwareVersion = "CARDV_V1.0.0";
    private File pendingFirmware;
    private int fileNumber;
    private int clipsRecorded;
    private int snapshots;
    /**
     * The serial is a fixed value that only setIdentity changes, where a camera reports its own
     * serial.
     */
    private String sn = "NT96670000001";
    private String mac;
    private String passphrase = "123456789";
    private volatile int heartbeats;

    private static final class Setting {
        final String name;
        final String[] options;
        final int defaultValue;
        int value;

        Setting(String name, int defaultValue, String... options) {
            this.name = name;
            this.options = options;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }
    }

    public HttpCamera(String host, File folder) {
        this.host = host;
        this.folder = folder;
        settings.put(2002, new Setting("MOVIE_SIZE", 1, "1440P", "1080P", "720P", "VGA"));
        settings.put(2003, new Setting("CYCLIC_REC", 2, "OFF", "1MIN", "3MIN", "5MIN"));
        settings.put(2004, new Setting("LOOP_RECORD", 1, "OFF", "ON"));
        settings.put(2007, new Setting("MOVIE_AUDIO", 1, "OFF", "ON"));
        settings.put(2011, new Setting("GSENSOR", 2, "OFF", "LOW", "MED", "HIGH"));
        // A locally administered MAC made from the address the camera answers on.
        byte[] ip = new InetSocketAddress(host, 0).getAddress().getAddress();
        mac = String.format("02:00:%02X:%02X:%02X:%02X", ip[0], ip[1], ip[2], ip[3]);
    }

    public synchronized void start() throws IOException {
        root = Files.createTempDirectory("httpcamera").toFile();
        card = new File(root, "CARDV");
        for (String name : FOLDERS) {
            new File(card, name).mkdirs();
        }
        loadCard();

        executor = Executors.newFixedThreadPool(4);
        server = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();

        heartbeatServer = new ServerSocket();
        heartbeatServer.setReuseAddress(true);
        heartbeatServer.bind(new InetSocketAddress(host, HEARTBEAT_PORT));
        Thread acceptor = new Thread(this::acceptHeartbeats, "HttpCamera-heartbeat");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on http://" + host + ":" + HTTP_PORT + "/ and tcp " + HEARTBEAT_PORT + ", card " + card);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        try {
            if (heartbeatServer != null) {
                heartbeatServer.close();
            }
        } catch (IOException ignored) {
        }
        heartbeatServer = null;
        if (root != null) {
            JsonCamera.deleteTree(root);
            root = null;
        }
    }

    /** The copy of the card the camera works on (CARDV/MOVIE, EMR, PHOTO). */
    public File getCardFolder() {
        return card;
    }

    /** Number of "SocketHB" heartbeats received so far. */
    public int heartbeatCount() {
        return heartbeats;
    }

    /** 0 removed, 1 ready, 2 write-protected, 3024-3027 card errors, 3029 full. */
    public synchronized void setCardStatus(int status) {
        cardStatus = status;
    }

    /** The Wi-Fi password, as the last 3004 set it. */
    public synchronized String getPassphrase() {
        return passphrase;
    }

    /** The serial number and MAC that 8015 reports. */
    public synchronized void setIdentity(String sn, String mac) {
        this.sn = sn;
        this.mac = mac;
    }

    // ---------------------------------------------------------------- card

    /** Copies the samples onto the card under the camera's names and shifted times. */
    private void loadCard() throws IOException {
        List<Sample> plan = new ArrayList<>();
        long newest = Long.MIN_VALUE;
        String[][] kinds = {{"video", "MOVIE"}, {"urgent", "EMR"}, {"photo", "PHOTO"}};
        for (String[] kind : kinds) {
            File[] files = new File(folder, kind[0]).listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File f : files) {
                String lower = f.getName().toLowerCase(Locale.ROOT);
                boolean video = lower.endsWith(".mp4") || lower.endsWith(".mov");
                boolean photo = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
                if (!f.isFile() || (kind[1].equals("PHOTO") ? !photo : !video)) {
                    continue;
                }
                long start = sampleTime(f);
                long end = video ? start + videoInfo(f)[2] * 1000L : start;
                newest = Math.max(newest, end);
                plan.add(new Sample(f, kind[1]));
                if (video) {
                    sampleVideos.add(f);
                } else {
                    samplePhotos.add(f);
                }
            }
        }
        plan.sort(Comparator.comparingLong(p -> sampleTime(p.file())));
        long shift = plan.isEmpty() ? 0 : (now() / 1000 * 1000 - 60_000L) - newest;
        for (Sample p : plan) {
            File source = p.file();
            String target = p.target();
            long start = sampleTime(source) + shift;
            long end = target.equals("PHOTO") ? start : start + videoInfo(source)[2] * 1000L;
            addFile(source, target, start, end);
        }
        log("card holds " + plan.size() + " files");
    }

    /** A sample file and the card folder it goes to. */
    private record Sample(File file, String target) {
    }

    /** Sample names start with yyyyMMdd_HHmmss (UTC); others take their modification time. */
    private static long sampleTime(File f) {
        String name = f.getName();
        if (name.length() >= 15) {
            try {
                return utc("yyyyMMdd_HHmmss").parse(name.substring(0, 15)).getTime();
            } catch (ParseException ignored) {
            }
        }
        return f.lastModified();
    }

    /** Copies source onto the card as folder/yyyy_MMdd_HHmmss_NNN.ext; its time is end. */
    private File addFile(File source, String target, long start, long end) throws IOException {
        String ext = target.equals("PHOTO") ? ".JPG" : ".MOV";
        String name = utc("yyyy_MMdd_HHmmss").format(start) + String.format("_%03d", ++fileNumber) + ext;
        File file = new File(new File(card, target), name);
        Files.copy(source.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        file.setLastModified(end);
        String base = source.getName().replaceFirst("\\.[^.]*$", "");
        File thumb = new File(new File(source.getParentFile(), "thumb"), base + ".JPG");
        thumbSources.put(target + "/" + name, thumb.isFile() ? thumb : source);
        return file;
    }

    private List<File> cardFiles(String... folders) {
        List<File> files = new ArrayList<>();
        for (String name : folders) {
            File[] list = new File(card, name).listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f.isFile()) {
                        files.add(f);
                    }
                }
            }
        }
        return files;
    }

    private static String folderOf(File f) {
        return f.getParentFile().getName();
    }

    private static String fPath(File f) {
        return "A:\\CARDV\\" + folderOf(f) + "\\" + f.getName();
    }

    /** A:\CARDV\MOVIE\x.MOV -> the card file, or null outside the card. */
    private File fromFPath(String fPath) {
        if (fPath == null || !fPath.startsWith("A:\\")) {
            return null;
        }
        return insideCard(new File(root, fPath.substring(3).replace('\\', '/')));
    }

    private File insideCard(File f) {
        try {
            String canonical = f.getCanonicalPath();
            return canonical.startsWith(card.getCanonicalPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean readOnly(File f) {
        return folderOf(f).equals("EMR");
    }

    private long usedBytes() {
        long used = 0;
        for (File f : cardFiles(FOLDERS)) {
            used += f.length();
        }
        return used;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, "text/xml; charset=UTF-8", upload(exchange));
                return;
            }
            boolean isCommand = "1".equals(query.get("custom")) && query.containsKey("cmd");
            if (path.equals("/") || path.isEmpty()) {
                if (!isCommand) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String reply;
                int cmd;
                try {
                    cmd = Integer.parseInt(query.get("cmd"));
                } catch (NumberFormatException e) {
                    cmd = 0;
                }
                synchronized (this) {
                    reply = command(cmd, query.get("par"), query.get("str"));
                }
                log("cmd " + cmd + (query.containsKey("par") ? " par=" + query.get("par") : "")
                        + (query.containsKey("str") ? " str=" + query.get("str") : ""));
                send(exchange, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
                return;
            }
            // A card file, or a command about it (thumbnail 4001, info 4005).
            String relative = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            File file = insideCard(new File(root, relative));
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (isCommand && query.get("cmd").equals("4001")) {
                byte[] thumb = thumbnail(file);
                if (thumb == null) {
                    send(exchange, 404, "text/plain", "no thumbnail".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/jpeg", thumb);
                }
            } else if (isCommand && query.get("cmd").equals("4005")) {
                send(exchange, 200, "text/xml; charset=UTF-8", fileInfo(file).getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, file);
            }
        } catch (Exception e) {
            log("error: " + e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        String type = file.getName().toUpperCase(Locale.ROOT).endsWith(".JPG") ? "image/jpeg" : "video/quicktime";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ---------------------------------------------------------------- commands

    private String command(int cmd, String par, String str) throws IOException {
        switch (cmd) {
            case 3035:      // status: the camera's current mode
                return function(cmd, OK, "<Value>" + mode + "</Value>");
            case 8015:      // serial number and MAC
                return function(cmd, OK, "<SN>" + xml(sn) + "</SN>\n<MAC>" + xml(mac) + "</MAC>");
            case 3005:      // date yyyy-MM-dd
                return setClock(cmd, str, "yyyy-MM-dd", "HH:mm:ss");
            case 3006:      // time HH:mm:ss
                return setClock(cmd, str, "HH:mm:ss", "yyyy-MM-dd");
            case 2019:      // live view links
                // Only the links are returned. Nothing in this stub serves RTSP or listens on port
                // 8192, so a player pointed at them gets no stream, unlike the camera, which
                // streams its live view there.
                return function(cmd, OK, "<MovieLiveViewLink>rtsp://" + host + "/xxx.mov</MovieLiveViewLink>\n"
                        + "<PhotoLiveViewLink>http://" + host + ":8192</PhotoLiveViewLink>");
            case 2015: {    // live view on/off
                Integer on = intPar(par, 0, 1);
                if (on == null) {
                    return function(cmd, BAD_PARAM, null);
                }
                liveView = on == 1;
                return function(cmd, OK, null);
            }
            case 3004:      // Wi-Fi password (WPA2: 8 to 63 characters)
                if (str == null || str.length() < 8 || str.length() > 63) {
                    return function(cmd, BAD_PARAM, null);
                }
                passphrase = str;
                return function(cmd, OK, null);
            // Here 3018 only answers OK. No network restarts and the passphrase from 3004 is never
            // applied, so clients keep their connection, unlike the camera, which the phones must
            // rejoin.
            case 3018:      // Wi-Fi reconnect: the phones rejoin with the new password
            case 3016:      // heartbeat over HTTP
                return function(cmd, OK, null);
            case 2016:      // seconds recorded so far, 0 when not recording
                return function(cmd, OK, "<Value>" + (recordingSince < 0 ? 0 : Math.max(1, (now() - recordingSince) / 1000)) + "</Value>");
            case 3024:
                return function(cmd, OK, "<Value>" + cardStatus + "</Value>");
            case 3012:
                return function(cmd, OK, "<String>" + xml(firmwareVersion) + "</String>");
            case 2017:
                return snapshot(cmd);
            case 3001: {    // mode: 0 photo, 1 movie, 2 playback
                Integer m = intPar(par, 0, 2);
                if (m == null) {
                    return function(cmd, BAD_PARAM, null);
                }
                mode = m;
                return function(cmd, OK, null);
            }
            case 2001:
                return record(cmd, par);
            case 3010:
                return format(cmd);
            case 3011:      // factory reset of the settings
                for (Setting s : settings.values()) {
                    s.value = s.defaultValue;
                }
                return function(cmd, OK, null);
            // The settings live only in this object and are lost on stop, so a new HttpCamera
            // starts at the defaults. The camera keeps saved settings across restarts.
            case 3021:      // save settings: they are kept in memory already
                return function(cmd, OK, null);
            case 3017:
                // The capacity is a fixed 8 GiB whatever disk holds the copy, and the free space
                // is that figure minus the card files' sizes. The camera reports its actual card.
                return function(cmd, OK, "<Value>" + Math.max(0, CARD_CAPACITY - usedBytes()) + "</Value>");
            case 8012:
                return function(cmd, OK, "<Value>" + CARD_CAPACITY + "</Value>");
            case 3014:
                return currentSettings(cmd);
            case 3031:
                return menu();
            case 3015:
                return list(cardFiles(FOLDERS));
            case 8021:
                return page(cmd, str);
            case 8013:
                return search(cmd, str);
            case 4003:
                return delete(cmd, str);
            case 3026:      // where the firmware goes: the card's root
                return function(cmd, OK, "<String>A:\\</String>");
            case 3013:
                // No image is checked or installed and nothing restarts. The new version is only
                // the uploaded file's name without its extension, so FW.bin becomes FW.
                return updateFirmware(cmd);
            default:
                Setting setting = settings.get(cmd);
                if (setting != null) {
                    Integer value = intPar(par, 0, setting.options.length - 1);
                    if (value == null) {
                        return function(cmd, BAD_PARAM, null);
                    }
                    setting.value = value;
                    return function(cmd, OK, null);
                }
                return function(cmd, UNKNOWN_CMD, null);
        }
    }

    private String setClock(int cmd, String str, String givenPattern, String keptPattern) {
        if (str == null) {
            return function(cmd, BAD_PARAM, null);
        }
        try {
            SimpleDateFormat given = utc(givenPattern);
            given.setLenient(false);
            given.parse(str);
            String kept = utc(keptPattern).format(now());
            String full = givenPattern.startsWith("y") ? str + " " + kept : kept + " " + str;
            long camera = utc("yyyy-MM-dd HH:mm:ss").parse(full).getTime();
            clockOffset = camera - System.currentTimeMillis();
            return function(cmd, OK, null);
        } catch (ParseException e) {
            return function(cmd, BAD_PARAM, null);
        }
    }

    private String record(int cmd, String par) throws IOException {
        Integer on = intPar(par, 0, 1);
        if (on == null) {
            return function(cmd, BAD_PARAM, null);
        }
        if (on == 1 && recordingSince < 0) {
            recordingSince = now();
        } else if (on == 0 && recordingSince >= 0) {
            // The clip just recorded: one of the sample videos under the recording's times.
            if (!sampleVideos.isEmpty()) {
                // The clip is a copy of the next sample video in turn, not footage of the
                // recording, so its content and length need not match the span between start and
                // stop.
                File source = sampleVideos.get(clipsRecorded++ % sampleVideos.size());
                addFile(source, "MOVIE", recordingSince, Math.max(recordingSince + 1000, now()));
            }
            recordingSince = -1;
        }
        return function(cmd, OK, null);
    }

    private String snapshot(int cmd) throws IOException {
        if (recordingSince < 0 || samplePhotos.isEmpty() || cardStatus != 1) {
            return function(cmd, FAILED, null);
        }
        File source = samplePhotos.get(snapshots++ % samplePhotos.size());
        long t = now();
        File photo = addFile(source, "PHOTO", t, t);
        return function(cmd, OK, "<File>\n<NAME>" + xml(photo.getName()) + "</NAME>\n<FPATH>" + xml(fPath(photo)) + "</FPATH>\n</File>");
    }

    private String format(int cmd) {
        if (cardStatus == 0) {
            return function(cmd, CARD_REMOVED, null);
        }
        if (cardStatus == 2) {
            return function(cmd, CARD_LOCKED, null);
        }
        for (File f : cardFiles(FOLDERS)) {
            f.delete();
        }
        thumbSources.clear();
        cardStatus = 1;
        return function(cmd, OK, null);
    }

    private String currentSettings(int cmd) {
        StringBuilder sb = new StringBuilder(header()).append("<Function>\n");
        for (Map.Entry<Integer, Setting> e : settings.entrySet()) {
            sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue().value).append("</Status>\n");
        }
        return sb.append("</Function>\n").toString();
    }

    private String menu() {
        StringBuilder sb = new StringBuilder(header()).append("<LIST>\n");
        for (Map.Entry<Integer, Setting> e : settings.entrySet()) {
            Setting s = e.getValue();
            sb.append("<Item>\n<Cmd>").append(e.getKey()).append("</Cmd>\n<Name>").append(s.name).append("</Name>\n<MenuList>\n");
            for (int i = 0; i < s.options.length; i++) {
                sb.append("<Option>\n<Index>").append(i).append("</Index>\n<Id>").append(xml(s.options[i])).append("</Id>\n</Option>\n");
            }
            sb.append("</MenuList>\n</Item>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    /** str "index-endSeconds-count-kind": kind 1 videos, 2 photos; newest first, up to endSeconds. */
    private String page(int cmd, String str) {
        String[] parts = str == null ? new String[0] : str.split("-");
        if (parts.length != 4) {
            return function(cmd, BAD_PARAM, null);
        }
        long index, end, count, kind;
        try {
            index = Long.parseLong(parts[0]);
            end = Long.parseLong(parts[1]) * 1000;
            count = Long.parseLong(parts[2]);
            kind = Long.parseLong(parts[3]);
        } catch (NumberFormatException e) {
            return function(cmd, BAD_PARAM, null);
        }
        if ((kind != 1 && kind != 2) || index < 0 || count < 0) {
            return function(cmd, BAD_PARAM, null);
        }
        List<File> files = cardFiles(kind == 1 ? "MOVIE" : "PHOTO");
        files.removeIf(f -> f.lastModified() > end);
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        int from = (int) Math.min(index, files.size());
        int to = (int) Math.min(files.size(), from + count);
        return list(files.subList(from, to));
    }

    /** str "startSeconds-endSeconds": every file whose time lies in the window. */
    private String search(int cmd, String str) {
        String[] parts = str == null ? new String[0] : str.split("-");
        if (parts.length != 2) {
            return function(cmd, BAD_PARAM, null);
        }
        long start, end;
        try {
            start = Long.parseLong(parts[0]) * 1000;
            end = Long.parseLong(parts[1]) * 1000;
        } catch (NumberFormatException e) {
            return function(cmd, BAD_PARAM, null);
        }
        List<File> files = cardFiles(FOLDERS);
        files.removeIf(f -> f.lastModified() < start || f.lastModified() > end + 999);
        return list(files);
    }

    private String delete(int cmd, String str) {
        File file = fromFPath(str);
        if (file == null) {
            return function(cmd, BAD_PARAM, null);
        }
        if (!file.isFile() || readOnly(file) || !file.delete()) {
            return function(cmd, FAILED, null);
        }
        thumbSources.remove(folderOf(file) + "/" + file.getName());
        return function(cmd, OK, null);
    }

    private String updateFirmware(int cmd) {
        if (pendingFirmware == null || !pendingFirmware.isFile()) {
            return function(cmd, FAILED, null);
        }
        firmwareVersion = pendingFirmware.getName().replaceFirst("\\.[^.]*$", "");
        pendingFirmware.delete();
        pendingFirmware = null;
        return function(cmd, OK, null);
    }

    /** Stores the file part of a multipart/form-data POST in the card's root. */
    private byte[] upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return function(0, BAD_PARAM, null).getBytes(StandardCharsets.UTF_8);
        }
        String boundary = type.substring(b + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameAt = text.indexOf("filename=\"");
        int headerEnd = text.indexOf("\r\n\r\n", Math.max(nameAt, 0));
        int partEnd = text.indexOf("\r\n--" + boundary, headerEnd + 4);
        if (nameAt < 0 || headerEnd < 0 || partEnd < 0) {
            return function(0, BAD_PARAM, null).getBytes(StandardCharsets.UTF_8);
        }
        String fileName = new File(text.substring(nameAt + 10, text.indexOf('"', nameAt + 10))).getName();
        if (fileName.isEmpty()) {
            return function(0, BAD_PARAM, null).getBytes(StandardCharsets.UTF_8);
        }
        synchronized (this) {
            pendingFirmware = new File(root, fileName);
            Files.write(pendingFirmware.toPath(), Arrays.copyOfRange(body, headerEnd + 4, partEnd));
            log("firmware stored: " + fileName + " (" + pendingFirmware.length() + " bytes)");
        }
        return (header() + "<Function>\n<Status>0</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- replies

    private static String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    }

    private static String function(int cmd, int status, String extra) {
        return header() + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n"
                + (extra == null ? "" : extra + "\n") + "</Function>\n";
    }

    private String list(List<File> files) {
        StringBuilder sb = new StringBuilder(header()).append("<LIST>\n<ALLFile>\n");
        SimpleDateFormat time = utc("yyyy/MM/dd HH:mm:ss");
        for (File f : files) {
            long t = f.lastModified();
            sb.append("<File>\n<NAME>").append(xml(f.getName())).append("</NAME>\n<FPATH>").append(xml(fPath(f)))
                    .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(timeCode(t))
                    .append("</TIMECODE>\n<TIME>").append(time.format(t)).append("</TIME>\n<ATTR>")
                    .append(readOnly(f) ? 33 : 32).append("</ATTR>\n</File>\n");
        }
        return sb.append("</ALLFile>\n</LIST>\n").toString();
    }

    /** FAT date and time of t packed in one number, as the card's directory holds them. */
    private static long timeCode(long t) {
        String[] f = utc("yyyy M d H m s").format(t).split(" ");
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = Integer.parseInt(f[i]);
        }
        return ((long) (v[0] - 1980) << 25) | (v[1] << 21) | (v[2] << 16) | (v[3] << 11) | (v[4] << 5) | (v[5] / 2);
    }

    private String fileInfo(File file) {
        if (file.getName().toUpperCase(Locale.ROOT).endsWith(".JPG")) {
            try {
                int[] size = MediaProbe.jpeg(file);
                return function(4005, OK, "<String>Width:" + size[0] + ",Height:" + size[1] + ",Length:0</String>");
            } catch (IOException e) {
                return function(4005, FAILED, null);
            }
        }
        long[] info = videoInfo(file);
        if (info[0] == 0) {
            return function(4005, FAILED, null);
        }
        return function(4005, OK, "<String>Width:" + info[0] + ",Height:" + info[1] + ",Length:" + info[2] + "</String>");
    }

    /** Video thumbnails come from the sample's thumb/ JPEG, photo ones are the photo scaled down. */
    private byte[] thumbnail(File file) throws IOException {
        File source;
        synchronized (this) {
            source = thumbSources.getOrDefault(folderOf(file) + "/" + file.getName(), file);
        }
        if (!source.getName().toUpperCase(Locale.ROOT).endsWith(".JPG")) {
            return null;
        }
        BufferedImage image = ImageIO.read(source);
        if (image == null) {
            return null;
        }
        int width = Math.min(160, image.getWidth());
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    /** {width, height, seconds} of an MP4/MOV (MediaProbe); zeros where the file has none. */
    static long[] videoInfo(File file) {
        try {
            long[] info = MediaProbe.mp4(file);
            return new long[]{info[0], info[1], Math.round(info[2] / 1000.0)};
        } catch (IOException e) {
            log("cannot read " + file + ": " + e);
            return new long[3];
        }
    }

    // ---------------------------------------------------------------- heartbeat

    private void acceptHeartbeats() {
        ServerSocket listener = heartbeatServer;
        while (listener != null && !listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread reader = new Thread(() -> readHeartbeats(socket), "HttpCamera-heartbeat-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Counts "SocketHB" in whatever the client sends, also across read boundaries. */
    private void readHeartbeats(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[256];
            String carry = "";
            int n;
            while ((n = in.read(buffer)) != -1) {
                String text = carry + new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                int at = 0;
                while ((at = text.indexOf("SocketHB", at)) != -1) {
                    heartbeats++;
                    at += 8;
                }
                int keep = Math.min(7, text.length());
                carry = text.substring(text.length() - keep);
            }
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The camera's clock. */
    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static Integer intPar(String par, int min, int max) {
        try {
            int value = Integer.parseInt(par);
            return value < min || value > max ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String msg) {
        System.out.println("[HttpCamera] " + msg);
    }
}
