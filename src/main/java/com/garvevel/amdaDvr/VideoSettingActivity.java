/*
 * Lets the user pick one of three camera settings (video resolution, recording segment length or
 * G-sensor sensitivity) from a list, chosen by a mode code in the launching Intent. The list is
 * built from AppConstants lists and indices, so those indices decide which row shows as current
 * when the screen opens and after a failed request. A tapped choice goes to the camera through
 * CameraCommands. The shared responseListener shows a loading dialog while a request runs, reports
 * the reply with a toast and writes the new index back into AppConstants.
 */
package com.garvevel.amdaDvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import settings.AppConstants;

import app.media.ui.OnItemClickListener;
import app.media.ui.OptionAdapter;

import app.net.Logger2;
import app.net.CameraCommands;

import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

/**
 * 视频分辨率设置
 */
public class VideoSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private ImageButton leftButton = null;

    private ListView listView;

    private OptionAdapter adapter;

    private LoadingDialog progressDialog;

    private Toast toast;

    /**
     * Segment options without the first entry of AppConstants.segmentOptions, so a row position
     * here equals the stored segmentIndex minus one.
     */
    private ArrayList<String> segmentList = new ArrayList<String>();

    //int型，区分三种设置类型
    private int mode = 0x000;

    //TOST是否显示
    private boolean toastShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_rec_size);

        //初始化,mode有1、2、3 三种，要先从Intent中获取
        int mode = this.getIntent().getExtras().getInt("mode");
        // Intent codes 1002 and 1003 select resolution and segment mode; every other value falls
        // through to G-sensor mode 3. Resolution mode also asks the camera for its status, which
        // replies with what 2015.
        if (mode == 1002) {
            CameraCommands.requestStatus(2015, 2015, 0, responseListener);
            this.mode = 1;

            // The loop ends at the removal, as a for-each may not step on after its list changed;
            // the removal persists in the shared list.
            for(String str: AppConstants.videoSizes){
                if (str.equals("VGA")){
                    AppConstants.videoSizes.remove("VGA");
                    break;
                }
            }

        } else if (mode == 1003) {
            this.mode = 2;

            // Copies every option except index 0: options [A,B,C,D] give [B,C,D], and a stored
            // segmentIndex of 2 (C) becomes row 1.
            for(int i=0;i<AppConstants.segmentOptions.size();i++){
                if (i != 0){
                    segmentList.add(AppConstants.segmentOptions.get(i));
                }
            }

        } else {
            this.mode = 3;
        }

        // Relies on this.mode having been set above; onFailed calls it again to rebuild the list.
        setupViews();
    }

    //设置各种View
    private void setupViews() {
        //标题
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
                //G-sensor灵敏度  G-sensor Sensitivity
                title = getString(R.string.gsensor);
                break;
            default:
                break;
        }
        titleView.setText(title);

        leftButton = (ImageButton) this.findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);

        //选项列表
        listView = (ListView) findViewById(R.id.video_size_listview);

        // After onCreate, mode is always 1, 2 or 3, so one of these cases always builds the
        // adapter.
        switch (mode) {
            case 1:
                adapter = new OptionAdapter(this, AppConstants.videoSizes, AppConstants.videoSizeIndex, selectionListener);
                break;
            case 2:
                adapter = new OptionAdapter(this, segmentList, AppConstants.segmentIndex - 1, selectionListener);
                break;
            case 3:
                adapter = new OptionAdapter(this, AppConstants.gsensorLevels, AppConstants.gsensorIndex, selectionListener);
                break;
            default:
                break;
        }

        //设置adapter
        listView.setAdapter(adapter);
    }

    //点击按钮
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                finish();
                break;
        }
    }

    //重写返回键事件
    @Override
    public void onBackPressed() {
        //返回
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // toastShowing stays true once any toast has been shown, so this cancels the most recent
        // toast when the screen leaves the foreground.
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

    //选择ListView中的选项
    private OnItemClickListener selectionListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int index) {
            // A command is sent only when the tapped row differs from the stored index, so tapping
            // the current setting does nothing. Segment rows are shifted back by one to the
            // camera's numbering: tapping row 2 sends 3.
            if (mode == 1) {
                if (AppConstants.videoSizeIndex != index) {
                    // Sends the adapter's selected position, the same value onSucceed later stores
                    // as videoSizeIndex.
                    CameraCommands.setVideoSize(2002, 2002, adapter.getSelectedPosition(), responseListener);
                }

            } else if (mode == 2) {
                if (AppConstants.segmentIndex - 1 != index) {
                    CameraCommands.setVideoSegment(2003, 2003, index + 1, responseListener);
                }

            } else {
                if (AppConstants.gsensorIndex != index) {
                    CameraCommands.setGsensorSensitivity(2011, 2011, index, responseListener);
                }
            }
        }
    };

    //请求回调
    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {

            Logger2.debug("onStart what:" + what);
            // Skipped while the activity is finishing. A dialog that is already showing is reused,
            // so one dialog covers back-to-back requests.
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

            Logger2.debug("result == " + result);

            // The what codes match the ones passed when each command was issued: 2002 resolution,
            // 2003 segment, 2011 G-sensor, 2015 status. The dialog opened in onStart is closed in
            // onFinish, whatever the reply.
            if (what == 2002) {
                // Success is recognised only by the literal text <Status>0</Status> in the reply;
                // any other reply shows the failure toast.
                if (result.contains("<Status>0</Status>")) {
                    showToast(getString(R.string.setting_suc));
                } else {
                    showToast(getString(R.string.setting_fail));
                }
                // The stored index is taken from the adapter whatever the reported status, so the
                // list keeps the tapped row as current.
                AppConstants.videoSizeIndex = adapter.getSelectedPosition();

            } else if (what == 2003) {
                if (result.contains("<Status>0</Status>")) {
                    showToast(getString(R.string.setting_suc));
                } else {
                    showToast(getString(R.string.setting_fail));
                }
                // Adds one to turn the list position back into a segmentOptions index.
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

        //错误回调
        @Override
        public void onFailed(int what, Response<String> response) {
            Logger2.error("onResponseListener Error:" + response.getException().getMessage());
            // Rebuilds the list from the stored indices so it shows the setting still in effect.
            setupViews();
            showToast(getString(R.string.setting_fail));
        }

        @Override
        public void onFinish(int what) {
            Logger2.debug("onFinish what:" + what);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Cancels the previous toast first, so a new result replaces the old message instead of
     * waiting behind it.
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
