/*
 * Runs a QR scanning screen that returns a serial number to the activity that started it. It
 * builds a CaptureFragment with custom toolbar views and camera layout, registers itself as its
 * scan callback, and swaps it into the container. The scan and stop buttons are kept in opposite
 * enabled states, matching restartScan and stopScan calls. A checkbox switches the torch through
 * the camera held by CameraManager. A decoded code yields RESULT_OK with an "sn" extra and closes
 * the screen; otherwise a toast is shown and scanning stops until the user presses scan.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.net.Logger2;

import cn.jackson.zxinglib.activity.CaptureFragment;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

import camera.CameraManager;

import scan.CaptureLayoutHelper;

public class QrScanActivity extends BaseActivity implements View.OnClickListener,
        CaptureLayoutHelper.ScanCallback {
    private CaptureFragment captureFragment;
    private RelativeLayout barLayout, toolbarLayout;
    private Button scanButton, stopButton;
    private ImageView backButton;
    /**
     * True only after toggleFlash has turned the torch on; onDestroy reads it to switch the torch
     * back off.
     */
    private boolean flashOn = false;
    /**
     * Filled by the "on" branch of toggleFlash and reused by the "off" branch, so turning the
     * torch off relies on an earlier successful "on".
     */
    private Camera.Parameters cameraParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        barLayout = (RelativeLayout) findViewById(R.id.layout_bar);
        toolbarLayout = (RelativeLayout) findViewById(R.id.layout_toolbar);
        CheckBox cbLight = (CheckBox) findViewById(R.id.cb_light);
        cbLight.setOnClickListener(this);

        // The fragment gets its toolbars, camera layout and callback before the transaction below
        // attaches it.
        captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        captureFragment.setToolbarViews(barLayout, toolbarLayout);

		CaptureLayoutHelper.setCameraLayout(captureFragment, R.layout.my_camera);
        captureFragment.setScanCallback(this);

        // 替换我们的扫描控件
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_my_container, captureFragment).commit();

        initButtons();
    }

    private void initButtons() {
        scanButton = (Button) findViewById(R.id.btn_scanner);
        stopButton = (Button) findViewById(R.id.btn_stop);
        backButton = (ImageView) findViewById(R.id.iv_back);

        // The fragment starts scanning on its own, so the buttons begin in the scanning state:
        // scan disabled, stop enabled.
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);

        scanButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scanner:
                scanButton.setEnabled(false);
                stopButton.setEnabled(true);
                captureFragment.restartScan();
                break;
            case R.id.btn_stop:
                scanButton.setEnabled(true);
                stopButton.setEnabled(false);
                captureFragment.stopScan();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.cb_light:
                toggleFlash();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the torch is still lit, it is turned off here; any camera error is caught and logged
        // inside toggleFlash.
        captureFragment = null;

        if (flashOn)
            toggleFlash();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen resets the buttons to the scanning state.
        scanButton.setEnabled(false);
        stopButton.setEnabled(true);
    }

    @Override
    public void onScanResult(Bitmap bitmap, String result) {
        // A null serial number means the code had no usable field, so the user is told and the
        // screen stays open.
        String sn = extractSn(result);
        if (sn == null) {
            Toast.makeText(this,
                    getString(R.string.scan_result_not_contain_sn),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("sn", sn);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }

        // Runs in both branches, even after finish(), so scanning stops and the user must press
        // scan to try again.
        captureFragment.stopScan();
        scanButton.setEnabled(true);
        stopButton.setEnabled(false);
    }

    @Override
    public void onScanFailed() {
        // The buttons are not switched here, so stop stays enabled after a failure.
        captureFragment.stopScan();
        Toast.makeText(getApplicationContext(),
                getString(R.string.scan_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * "On" fetches fresh parameters and sets torch mode; "off" reuses the cached ones. If a call
     * throws, flashOn keeps its old value and the error is only logged.
     */
    private void toggleFlash() {
        try {
            if (flashOn) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                CameraManager.get().getCamera().setParameters(cameraParameters);
                flashOn = false;
            } else {
                cameraParameters = CameraManager.get().getCamera()
                        .getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                CameraManager.get().getCamera().setParameters(cameraParameters);
                flashOn = true;
            }

        } catch (Exception ex) {
            Logger2.error("open light failed :" + ex.getMessage());
        }
    }

    // The serial number is the first ';'-separated field of the scanned code
    private String extractSn(String code) {
        if (code != null) {
            String[] array = code.split(";");
            if (array.length > 0) {
                // For "ABC123;foo" the split gives ["ABC123","foo"] and "ABC123" is returned; a
                // code with no ';' is returned whole.
                return array[0];
            }
        }
        return null;
    }
}
