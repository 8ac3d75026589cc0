/*
 * Stand-in for the two dash-camera families the app drives (devices on their own Wi-Fi, not
 * rebuilt): starts both answering the app's protocols on this machine from one sample folder.
 * The first family (JSON over TCP 7878/8787, files over HTTP 80) is JsonCamera; the second
 * (HTTP "/?custom=1&cmd=N", heartbeat 3333) is HttpCamera. The app reaches them when started with
 * -Dcardvr.camera.ap=APHOST -Dcardvr.camera.wifi=WIFIHOST (CameraConfig).
 *
 * Run:  javac -d /tmp/camerastub stubs/camera/camerastub/*.java
 *       java -cp /tmp/camerastub camerastub.CameraStandIn 127.0.0.1 127.0.0.2 stubs/camera/samples
 * (ports below 1024 need root). Tests: CameraStandIn.start(apHost, wifiHost, folder) ... stop().
 * Plain Java 17, no Android classes.
 */
package camerastub;

import java.io.File;

public class CameraStandIn {
    private final JsonCamera jsonCamera;
    private final HttpCamera httpCamera;

    private CameraStandIn(JsonCamera jsonCamera, HttpCamera httpCamera) {
        this.jsonCamera = jsonCamera;
        this.httpCamera = httpCamera;
    }

    /** Starts the first family on apHost and the second on wifiHost, each on its own working copy. */
    public static CameraStandIn start(String apHost, String wifiHost, File samples) throws Exception {
        JsonCamera json = JsonCamera.start(apHost, samples);
        HttpCamera http;
        try {
            http = new HttpCamera(wifiHost, samples);
            http.start();
        } catch (Exception e) {
            json.stop();
            throw e;
        }
        return new CameraStandIn(json, http);
    }

    public JsonCamera jsonCamera() {
        return jsonCamera;
    }

    public HttpCamera httpCamera() {
        return httpCamera;
    }

    public void stop() {
        jsonCamera.stop();
        httpCamera.stop();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: CameraStandIn APHOST WIFIHOST SAMPLEFOLDER"
                    + "  (e.g. 127.0.0.1 127.0.0.2 stubs/camera/samples)");
            System.exit(2);
        }
        File samples = new File(args[2]);
        if (!samples.isDirectory()) {
            System.err.println("no sample folder: " + samples);
            System.exit(2);
        }
        final CameraStandIn standIn = start(args[0], args[1], samples);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("first family (JSON) on " + args[0] + ": commands " + JsonCamera.COMMAND_PORT
                + ", data " + JsonCamera.DATA_PORT + ", http " + JsonCamera.HTTP_PORT
                + "; card copy " + standIn.jsonCamera.getCardRoot());
        System.out.println("second family (HTTP) on " + args[1] + "; Ctrl-C stops");
        Thread.currentThread().join();
    }
}
