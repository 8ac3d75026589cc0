package com.garvevel.amdaDvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.samoon.c004.cardvr.R;

import org.json.JSONObject;

/**
 * The camera's settings, opened from live view. Each row shows the camera's current value, read
 * with CCKit.getSetting (reply 140), and opens the screen that changes it on the camera:
 * OptionSettingActivity (modes 1002, 1003, 1005, 1009 with "mode" and "value"; it answers
 * RESULT_OK with the chosen "value"), GPSSettingActivity and WatermarkSettingActivity (mode 1007
 * with the stamp setting as "value" and the GPS switch as "gps_setup"), ModifyPasswordActivity
 * (request 1001) and DeviceInfoActivity. The SD card is formatted from here too (reply 5).
 */
public class EditDeviceActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

    private static final int PASSWORD_REQUEST = 1001;
    private static final int RESOLUTION_REQUEST = 1002;
    private static final int SEGMENT_REQUEST = 1003;
    private static final int SENSITIVITY_REQUEST = 1005;
    private static final int STAMP_REQUEST = 1007;
    private static final int AUDIO_SEGMENT_REQUEST = 1009;

    private TextView resolutionView;
    private TextView segmentView;
    private TextView sensitivityView;
    private TextView audioSegmentView;
    private TextView gpsView;
    private TextView stampView;

    // The camera's values, as it names them.
    private String resolution;
    private String segment;
    private String sensitivity;
    private String audioSegment;
    private String gps;
    private String stamp;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById below, or the lookups would return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device_amda);

        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.setting_title);
        findViewById(R.id.left_btn).setOnClickListener(this);
        findViewById(R.id.resolution_layout).setOnClickListener(this);
        findViewById(R.id.segment_layout).setOnClickListener(this);
        findViewById(R.id.sensitivity_layout).setOnClickListener(this);
        findViewById(R.id.audio_segment_layout).setOnClickListener(this);
        findViewById(R.id.gps_layout).setOnClickListener(this);
        findViewById(R.id.watermark_layout).setOnClickListener(this);
        findViewById(R.id.password_layout).setOnClickListener(this);
        findViewById(R.id.device_info_layout).setOnClickListener(this);
        findViewById(R.id.format_layout).setOnClickListener(this);

        resolutionView = (TextView) findViewById(R.id.cur_resolution_tv);
        segmentView = (TextView) findViewById(R.id.cur_section_tv);
        sensitivityView = (TextView) findViewById(R.id.cur_sensitivity_tv);
        audioSegmentView = (TextView) findViewById(R.id.cur_audio_segment_tv);
        gpsView = (TextView) findViewById(R.id.cur_gps_tv);
        stampView = (TextView) findViewById(R.id.cur_stamp_tv);

        // One dialog is built up front and shown only while a format is running. The format's
        // reply, event 5, dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.processing));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screens opened from here take the shared callback, so it is taken back and every
        // value read again; the replies fill the rows.
        CCKit.getInstance().setResultCallback(this);
        // Each call brings back its own reply 140, keyed by "type". Replies may arrive in any
        // order and still fill the right field.
        CCKit.getInstance().getSetting("video_resolution");
        CCKit.getInstance().getSetting("clip_duration");
        CCKit.getInstance().getSetting("motion_detect_sensitivity");
        CCKit.getInstance().getSetting("audio_clip_duration");
        CCKit.getInstance().getSetting("gps");
        CCKit.getInstance().getSetting("stamp");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.resolution_layout:
                openOption(RESOLUTION_REQUEST, resolution);
                break;
            case R.id.segment_layout:
                openOption(SEGMENT_REQUEST, segment);
                break;
            case R.id.sensitivity_layout:
                openOption(SENSITIVITY_REQUEST, sensitivity);
                break;
            case R.id.audio_segment_layout:
                openOption(AUDIO_SEGMENT_REQUEST, audioSegment);
                break;
            case R.id.gps_layout:
                // The GPS and watermark screens both use STAMP_REQUEST, so either screen's result
                // updates only stamp. gps changes only when onResume reads it again.
                openStamp(GPSSettingActivity.class);
                break;
            case R.id.watermark_layout:
                openStamp(WatermarkSettingActivity.class);
                break;
            case R.id.password_layout:
                // PASSWORD_REQUEST has no case in onActivityResult, so a password result changes
                // no row.
                startActivityForResult(new Intent(this, ModifyPasswordActivity.class), PASSWORD_REQUEST);
                break;
            case R.id.device_info_layout:
                startActivity(new Intent(this, DeviceInfoActivity.class));
                break;
            case R.id.format_layout:
                confirmFormat();
                break;
        }
    }

    private void openOption(int mode, String value) {
        Intent intent = new Intent(this, OptionSettingActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("value", value);
        // The request code equals the mode, so a result from the resolution screen arrives as 1002
        // and is stored into resolution.
        startActivityForResult(intent, mode);
    }

    private void openStamp(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("mode", STAMP_REQUEST);
        intent.putExtra("value", stamp);
        intent.putExtra("gps_setup", gps);
        startActivityForResult(intent, STAMP_REQUEST);
    }

    private void confirmFormat() {
        ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.format_remove_data_confirm),
                getString(R.string.cancel), getString(R.string.ok));
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog) {
                // The dialog is shown before the command is sent, so it is already up if the reply
                // arrives quickly.
                loadingDialog.show();
                CCKit.getInstance().formatStorage();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of a screen usually gives RESULT_CANCELED with no Intent. The null check
        // keeps getStringExtra from being called on null.
        String value = data != null ? data.getStringExtra("value") : null;
        if (resultCode != RESULT_OK || value == null) {
            return;
        }
        switch (requestCode) {
            case RESOLUTION_REQUEST:
                resolution = value;
                break;
            case SEGMENT_REQUEST:
                segment = value;
                break;
            case SENSITIVITY_REQUEST:
                sensitivity = value;
                break;
            case AUDIO_SEGMENT_REQUEST:
                audioSegment = value;
                break;
            case STAMP_REQUEST:
                stamp = value;
                break;
        }
        // All six rows are redrawn, not only the one that changed. A field that is still null
        // shows an empty row.
        showValues();
    }

    private void showValues() {
        resolutionView.setText(resolution);
        segmentView.setText(segment);
        sensitivityView.setText(sensitivity);
        audioSegmentView.setText(audioSegment);
        gpsView.setText(gps);
        stampView.setText(stamp);
    }

    @Override
    public void handle(final int event, final Object data, String... extras) {
        // Views may only be touched on the UI thread, so the reply is handled inside
        // runOnUiThread. It runs right away when the call is already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == 140) {
                    // One setting's current value: {"type", "param"}.
                    JSONObject json = (JSONObject) data;
                    // Only an rval of 0 is taken. A missing rval reads as -1, and that reply is
                    // dropped.
                    if (json == null || json.optInt("rval", -1) != 0) {
                        return;
                    }
                    String value = json.optString("param");
                    // optString gives "" for a missing type. That matches no case, so the switch
                    // never sees null, and an unknown type changes nothing, although the rows are
                    // still redrawn.
                    switch (json.optString("type")) {
                        case "video_resolution":
                            resolution = value;
                            break;
                        case "clip_duration":
                            segment = value;
                            break;
                        case "motion_detect_sensitivity":
                            sensitivity = value;
                            break;
                        case "audio_clip_duration":
                            audioSegment = value;
                            break;
                        case "gps":
                            gps = value;
                            break;
                        case "stamp":
                            stamp = value;
                            break;
                    }
                    showValues();
                } else if (event == 5) {
                    // The format's reply.
                    if (!isFinishing() && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    JSONObject json = (JSONObject) data;
                    // A null or failed reply counts as a failed format.
                    boolean done = json != null && json.optInt("rval", -1) == 0;
                    Toast.makeText(EditDeviceActivity.this, done ? R.string.format_suc : R.string.format_fail,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
