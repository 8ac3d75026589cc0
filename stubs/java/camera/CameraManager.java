package camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Stand-in for the zxinglib scanner's (cn.jackson.zxinglib, imported as camera.CameraManager)
 * camera holder. The camera is a device: CaptureFragment opens it while it is resumed so the app
 * can switch the torch; frames for decoding come from the host instead (see CaptureFragment).
 */
public class CameraManager {
    private static final CameraManager instance = new CameraManager();
    private Camera camera;

    public static CameraManager get() {
        return instance;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void openDriver() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.w("CameraManager", "camera not available: " + e.getMessage());
            }
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
