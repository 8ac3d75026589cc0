package cn.jackson.zxinglib.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import camera.CameraManager;
import scan.CaptureLayoutHelper;

/**
 * Stand-in for the zxinglib scanner's (cn.jackson.zxinglib) CaptureFragment. The phone camera is a
 * device, so the frame to scan is an image file the host names in the system property
 * "cardvr.scan.image"; decoding is real (zxing core MultiFormatReader). Scanning runs while the
 * fragment is resumed, from restartScan until stopScan or one result: a code found calls
 * onScanResult(frame, text), a frame without a code calls onScanFailed; with no frame yet it keeps
 * waiting, as a camera that sees nothing would.
 */
public class CaptureFragment extends Fragment {
    public static final String KEY_CAMERA_LAYOUT = "camera_layout";
    public static final String SCAN_IMAGE_PROPERTY = "cardvr.scan.image";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CaptureLayoutHelper.ScanCallback scanCallback;
    private View barView;
    private View toolbarView;
    private volatile boolean resumed;
    private volatile boolean scanRequested = true;
    private volatile int scanRun;

    /** The activity's own bars shown over the preview; this stand-in draws no viewfinder. */
    public void setToolbarViews(View barView, View toolbarView) {
        this.barView = barView;
        this.toolbarView = toolbarView;
    }

    public void setScanCallback(CaptureLayoutHelper.ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void restartScan() {
        scanRequested = true;
        if (resumed) {
            startScanning();
        }
    }

    public void stopScan() {
        scanRequested = false;
        scanRun++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getArguments() != null ? getArguments().getInt(KEY_CAMERA_LAYOUT, 0) : 0;
        return layout != 0 ? inflater.inflate(layout, container, false) : new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        CameraManager.get().openDriver();
        scanRequested = true;
        startScanning();
    }

    @Override
    public void onPause() {
        resumed = false;
        scanRun++;
        CameraManager.get().closeDriver();
        super.onPause();
    }

    private void startScanning() {
        final int run = ++scanRun;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isCurrent(run)) {
                    String image = System.getProperty(SCAN_IMAGE_PROPERTY);
                    if (image != null && new File(image).isFile()) {
                        scanFrame(run, image);
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "capture-scan").start();
    }

    private void scanFrame(final int run, String image) {
        // Read as bytes: decodeFile needs java.io internals that a plain JVM host doesn't open.
        Bitmap decodedFrame = null;
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new File(image).toPath());
            decodedFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (java.io.IOException e) {
            decodedFrame = null;
        }
        final Bitmap frame = decodedFrame;
        String text = null;
        if (frame != null) {
            int width = frame.getWidth(), height = frame.getHeight();
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                Result result = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
                text = result.getText();
            } catch (Exception e) {
                text = null;
            }
        }
        final String decoded = text;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(run) || scanCallback == null) {
                    return;
                }
                scanRequested = false;
                if (decoded != null && decoded.length() > 0) {
                    scanCallback.onScanResult(frame, decoded);
                } else {
                    scanCallback.onScanFailed();
                }
            }
        });
    }

    private boolean isCurrent(int run) {
        return resumed && scanRequested && run == scanRun;
    }
}
