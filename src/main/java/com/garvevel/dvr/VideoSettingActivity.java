/*
 * Lets the user pick one dash-camera video option, chosen by the int "mode" extra: resolution
 * (1002), segment length (1003) or, for any other value, G-sensor level. onCreate sets mode and
 * prepares the option list. initViews builds the title and an OptionAdapter preselected from the
 * index stored in AppConstants, and a row tap sends a set command through CameraCommands. Replies
 * go to responseListener, which shows a loading dialog during the request, reports the outcome in
 * a toast and writes the new index back to AppConstants; showToast cancels its previous toast
 * before showing the next.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import settings.AppConstants;

import app.media.ui.OnItemClickListener;
import app.media.ui.OptionAdapter;

import app.net.CameraCommands;
import app.net.Logger2;

import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

public class VideoSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private ImageButton backButton = null;
    private ListView listView;
    private OptionAdapter adapter;
    private LoadingDialog progressDialog;

    /**
     * Segment options without the first entry of AppConstants.segmentOptions, so row p stands for
     * option index p + 1.
     */
    private ArrayList<String> segments = new ArrayList<String>();
    /**
     * 1 is resolution, 2 segmentation, 3 G-sensor; onCreate sets it before initViews reads it.
     */
    private int mode = 0;

    private Toast toast;
    /**
     * Set true by the first showToast and never cleared, so every later call cancels the last
     * toast.
     */
    private boolean toastShowing = false;

    private OnItemClickListener selectionListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // A command goes out only when the tapped row differs from the stored index; onSucceed
            // matches the same codes to store the new index.
            if (mode == 1) {
                if (AppConstants.videoSizeIndex != position) {
                    // Sends the adapter's selected position, not the tapped position, as the
                    // resolution index.
                    CameraCommands.sendResolutionCommand(2002, 2002, adapter.getSelectedPosition(), responseListener);
                }
            } else if (mode == 2) {
                // The stored segment index is one ahead of the row, e.g. segmentIndex 3 matches
                // row 2, and tapping row 0 sends 1.
                if (AppConstants.segmentIndex - 1 != position) {
                    CameraCommands.sendSegmentCommand(2003, 2003, position + 1, responseListener);
                }
            } else {
                if (AppConstants.gsensorIndex != position) {
                    CameraCommands.sendGsensorCommand(2011, 2011, position, responseListener);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_rec_size);

        Bundle bundle = getIntent().getExtras();
        // Expects extras holding an int under "mode"; 1002 and 1003 pick resolution and
        // segmentation, any other value G-sensor.
        int buttonId = bundle.getInt("mode");
        if (buttonId == 1002) {
            // Queries the camera with code 2015; onSucceed has no branch for it, so its reply is
            // only logged.
            CameraCommands.sendQueryCommand(2015, 2015, 0, responseListener);
            mode = 1;
            // Removes "VGA" from the shared AppConstants list itself, not a copy, so every other
            // user of that list sees the change.
            AppConstants.videoSizes.remove("VGA");
        } else if (buttonId == 1003) {
            mode = 2;
            for (int i = 0; i < AppConstants.segmentOptions.size(); i++) {
                if (i != 0) {
                    segments.add(AppConstants.segmentOptions.get(i));
                }
            }
        } else {
            //G-Sensor
            mode = 3;
        }
        // Must come after mode is set, since initViews picks the title and the list from it.
        initViews();
    }

    /**
     * Each call looks up the views again and installs a fresh adapter, so a selection not yet
     * stored in AppConstants is dropped.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.toolbar_title);
        String title = "";
        switch (mode) {
            case 1:
                title = getString(R.string.video_resolution);
                break;
            case 2:
                title = getString(R.string.video_segmentation);
                break;
            case 3:
                title = getString(R.string.gsensor);
                break;
        }
        titleView.setText(title);

        backButton = (ImageButton) findViewById(R.id.left_btn);
        backButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.video_size_listview);
        switch (mode) {
            case 1:
                adapter = new OptionAdapter(this, AppConstants.videoSizes, AppConstants.videoSizeIndex, selectionListener);
                break;
            case 2:
                // Subtracts 1 because segments omits option 0: segmentIndex 1 preselects row 0.
                adapter = new OptionAdapter(this, segments, AppConstants.segmentIndex - 1, selectionListener);
                break;
            case 3:
                adapter = new OptionAdapter(this, AppConstants.gsensorLevels, AppConstants.gsensorIndex, selectionListener);
                break;
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_btn:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            Logger2.info("onStart what:" + what);
            // Skipped while finishing; a dialog already showing is reused, so overlapping requests
            // share one dialog that the first onFinish closes.
            if (!isFinishing()) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new LoadingDialog(VideoSettingActivity.this);
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                }
            }
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            response.getHeaders().getResponseCode();
            String result = response.get();
            Logger2.info("result == " + result);
            // For the three set commands, the toast says whether the reply contains status 0.
            // The dialog opened in onStart is closed in onFinish, whatever the reply.
            if (what == 2002) {
                //视频分辨率设置
                if (result.contains("<Status>0</Status>")) {
                    showToast(getString(R.string.setting_suc));
                } else {
                    showToast(getString(R.string.setting_fail));
                }
                // Stored whether or not the status was 0, so the index follows the list selection
                // even when the camera rejects the setting.
                AppConstants.videoSizeIndex = adapter.getSelectedPosition();
            } else if (what == 2003) {
                //视频分段
                if (result.contains("<Status>0</Status>")) {
                    showToast(getString(R.string.setting_suc));
                } else {
                    showToast(getString(R.string.setting_fail));
                }
                // Adds 1 back to turn the row into the option index, e.g. row 0 stores 1.
                AppConstants.segmentIndex = adapter.getSelectedPosition() + 1;
            } else if (what == 2011) {
                if (result.contains("<Status>0</Status>")) {
                    showToast(getString(R.string.setting_suc));
                } else {
                    showToast(getString(R.string.setting_fail));
                }
                AppConstants.gsensorIndex = adapter.getSelectedPosition();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            Logger2.error("onResponseListener Error:" + response.getException()
                    .getMessage());
            // Rebuilds the list from the stored indices so it shows the setting still in effect.
            initViews();
            showToast(getString(R.string.setting_fail));
        }

        @Override
        public void onFinish(int what) {
            Logger2.info("onFinish what:" + what);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the last toast so it does not stay up after the screen is left.
        if (toastShowing) {
            toast.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (toastShowing) {
            toast.cancel();
        }
    }

    /**
     * Cancelling first makes quick results replace each other instead of queuing; the application
     * context keeps the toast from holding the activity.
     */
    private void showToast(String text) {
        if (toastShowing) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
        toastShowing = true;
    }
}
