package scan;

import android.graphics.Bitmap;
import android.os.Bundle;

import cn.jackson.zxinglib.activity.CaptureFragment;

/**
 * Stand-in for the zxinglib scanner's (cn.jackson.zxinglib, imported as scan.CaptureLayoutHelper)
 * helper: gives a CaptureFragment its camera layout, and the callback type for scan results.
 */
public class CaptureLayoutHelper {
    public interface ScanCallback {
        void onScanResult(Bitmap bitmap, String result);

        void onScanFailed();
    }

    public static void setCameraLayout(CaptureFragment fragment, int layoutId) {
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        arguments.putInt(CaptureFragment.KEY_CAMERA_LAYOUT, layoutId);
        fragment.setArguments(arguments);
    }
}
