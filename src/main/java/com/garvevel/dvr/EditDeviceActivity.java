/*
 * Settings screen for the camera. Some rows open other screens (password, video settings with a
 * mode extra, device info, upgrade). Others send camera commands through CameraCommands, all
 * answered by one shared listener that dispatches on `what`. The switch states live in static
 * AppConstants fields: the listener flips a flag when the camera accepts a change, and
 * refreshSettings redraws the switches and labels from those fields on every resume. Format and
 * factory reset first ask through a ConfirmDialog, then show a LoadingDialog held in
 * progressDialog, which the reply or failure handler closes.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import settings.AppConstants;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.CameraCommands;
import app.net.Logger2;

import com.garvevel.BaseActivity;
import com.garvevel.utils.DeviceActionHelper;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Locale;

/**
 * 设备设置页,包括：
 * 1.无线配置密码
 * 2.摄像头硬件升级
 * 3.TF卡格式化
 * 4.所有设置恢复出场设置
 * 5.查看设备信息
 *
 */
public class EditDeviceActivity extends BaseActivity implements  View.OnClickListener {

    /**
     * Switch buttons whose background image shows their state; updateSwitch sets it from the
     * matching AppConstants flag.
     */
    private ImageButton audioButton = null;
    private ImageButton circularButton = null;

    private TextView currentResolutionView = null;
    private TextView currentSectionView = null;

    /**
     * Because it is final with a constant initializer, this field counts as a constant, so it can
     * serve as a case label in the reply switch.
     */
    private final int pendingCode = 10;  //请求码
    /**
     * Shared by the format and reset flows. A new one is created only when none is showing, so a
     * second confirm does not stack two dialogs.
     */
    private LoadingDialog progressDialog;

    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            Logger2.debug("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            final int responseCode = response.getHeaders().getResponseCode();
            final String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis());
            final String result = response.get();
            Logger2.debug("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);

            switch (what) {
                // A reply with `what` equal to pendingCode leads straight into a 2001 command sent
                // through the same listener.
                case pendingCode:
                    CameraCommands.sendCommandWithParam(1, 2001, 1, responseListener);
                    break;

                // The SD status reply also closes any loading dialog, because it follows a format
                // attempt.
                case 3024://查询SD卡状态
                      if (progressDialog != null && progressDialog.isShowing()) {
                           progressDialog.dismiss();
                         }
                      if (result.contains("<Status>0</Status>")) {
                          // The number 7 is the length of "<Value>", so the substring is the text
                          // between the last opening tag and the first closing tag. For
                          // "<Status>0</Status><Value>1</Value>" the status is 1. Text that is not
                          // a number makes Integer.valueOf throw NumberFormatException.
                          int status = Integer.valueOf(result.substring(result.lastIndexOf("<Value>") + 7, result.indexOf("</Value>")));
                          Logger2.debug("status == " + status);
                          // Mode 0 is private storage; commit writes synchronously, so the stored
                          // value is there as soon as this returns.
                          SharedPreferences preferences = getSharedPreferences("editDevice", 0);
                          preferences.edit().putInt("sd_status", status).commit();

                     }
                   break;



                   case 3010: //格式化SD卡
                       if (progressDialog != null && progressDialog.isShowing()) {
                             progressDialog.dismiss();
                           }

                         if (result.contains("<Status>0</Status>")) {
                            Toast.makeText(EditDeviceActivity.this, getString(R.string.format_suc), Toast.LENGTH_SHORT).show();
                            // The 3021 reply matches no case here, so the listener only logs it.
                            CameraCommands.sendCommand(3021, 3021, responseListener);
                         } else {
                            // Status -52 and -63 each get their own message; any other non-zero
                            // status falls back to the general format failure text.
                            if (result.contains("<Status>-52</Status>")) {
                                   Toast.makeText(EditDeviceActivity.this, getString(R.string.sd_card_removed), Toast.LENGTH_LONG).show();
                              } else if (result.contains("<Status>-63</Status>")) {
                                   Toast.makeText(EditDeviceActivity.this, getString(R.string.sd_card_locked), Toast.LENGTH_LONG).show();
                                  } else {
                                   Toast.makeText(EditDeviceActivity.this, getString(R.string.format_fail), Toast.LENGTH_LONG).show();
                              }
                   }
                         // Sent after both success and failure, so the stored SD status is
                         // refreshed after every format reply.
                         CameraCommands.sendCommand(3024, 3024, responseListener);
                     break;
                case 2007:
                    // The click sent the opposite of audioEnabled, so flipping the flag on success
                    // makes it match what the camera was told.
                    if (result.contains("<Status>0</Status>")) {
                        AppConstants.audioEnabled = !AppConstants.audioEnabled;
                    }
                    updateSwitch(audioButton, AppConstants.audioEnabled);
                    break;


                case 2004:
                    if (result.contains("<Status>0</Status>")) {
                        // The flag is flipped only on success; the switch is redrawn from it in
                        // every case.
                        AppConstants.recordingState = !AppConstants.recordingState;
                    }
                    updateSwitch(circularButton, AppConstants.recordingState);
                    break;

                // On success, the settings are read back from the camera before the switches and
                // labels are redrawn. On failure, the loading dialog is closed.
                case 3011:  //恢复出场设置
                    if (result.contains("<Status>0</Status>")) {
                        // Sent next to the settings sync; as with format, its reply is only
                        // logged.
                        CameraCommands.sendCommand(3021, 3021, responseListener);
                        DeviceActionHelper.syncSettings(EditDeviceActivity.this, new DeviceActionHelper.ActionCallback() {
                            @Override
                            public void onSuccess() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                refreshSettings();
                                Toast.makeText(EditDeviceActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int reason) {
                                // The dialog is closed on failure and the labels are redrawn.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                refreshSettings();
                            }
                        });
                    } else if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 1:
                    // Waits 500 ms off the UI thread, then closes the dialog and the screen on the
                    // UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the work if the screen is already closing during
                                        // the delay.
                                        if (isFinishing()) {
                                            return;
                                        }
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            // The screen closes only if the dialog was still
                                            // showing, so a dialog already dismissed keeps the
                                            // screen open.
                                            finish();
                                        }
                                    }
                                });

                            }catch (InterruptedException e){
                                // If the sleep is interrupted, the UI step is skipped and the
                                // dialog stays up.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            Logger2.error("onResponseListener Error:" + response.getException().getMessage());
            // Only format and reset failures close the dialog. Failed switch commands are just
            // logged, and their flags and switches stay unchanged.
            if (what == 3010 || what == 3011) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (what == 3010) {
                    Toast.makeText(EditDeviceActivity.this, getString(R.string.format_fail), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFinish(int what) {
            Logger2.debug("onFinish what:" + what);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        initViews();
    }

    /**
     * Every row uses this activity as its click listener, and onClick tells them apart by view id.
     * This must run before refreshSettings, which onResume calls after onCreate.
     */
    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.setting_title));

        View backButton = findViewById(R.id.left_btn);
        backButton.setOnClickListener(this);

        ImageButton settingPassword = (ImageButton) findViewById(R.id.wifi_btn);
        settingPassword.setOnClickListener(this);

        ImageButton pixelRate = (ImageButton)findViewById(R.id.resolution_btn);
        pixelRate.setOnClickListener(this);

        audioButton = (ImageButton) findViewById(R.id.audio_btn);
        audioButton.setOnClickListener(this);

        circularButton = (ImageButton) findViewById(R.id.circular_btn);
        circularButton.setOnClickListener(this);

        ImageButton segment = (ImageButton)findViewById(R.id.movie_section_btn);
        segment.setOnClickListener(this);

        ImageButton deviceInfoButton =(ImageButton)findViewById(R.id.device_info_btn);
        deviceInfoButton.setOnClickListener(this);

        ImageButton hardProcessButton = (ImageButton)findViewById(R.id.ota_btn);
        hardProcessButton.setOnClickListener(this);

        ImageButton formatButton = (ImageButton) findViewById(R.id.format_btn);
        formatButton.setOnClickListener(this);

        ImageButton restoreSetting = (ImageButton) findViewById(R.id.reset_btn);
        restoreSetting.setOnClickListener(this);

        currentResolutionView = (TextView) findViewById(R.id.cur_resolution_tv);
        currentSectionView = (TextView) findViewById(R.id.cur_section_tv);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                exitPage();
                break;


             /**
             * 无线密码设置
             */
            case R.id.wifi_btn:
                Intent passwordIntent = new Intent(getApplicationContext(), ModifyPasswordActivity.class);
                // Request codes such as this one are not read back, because onActivityResult only
                // calls super. New values appear through refreshSettings in onResume.
                startActivityForResult(passwordIntent, 1001);
                break;


            // The switches send the other state; the replies (2007, 2004) flip the flags.
            case R.id.audio_btn:
                CameraCommands.sendCommandWithFlag(2007, 2007, !AppConstants.audioEnabled, responseListener);
                break;

            case R.id.circular_btn:
                CameraCommands.sendCommandWithFlag(2004, 2004, !AppConstants.recordingState, responseListener);
                break;

            /**
             * 分辨率设置
             */
            case R.id.resolution_btn:
                Intent resolutionIntent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle resolutionBundle = new Bundle();
                // The mode extra has the same value as the request code, and VideoSettingActivity
                // receives it to choose which setting to edit.
                resolutionBundle.putInt("mode", 1002);
                resolutionIntent.putExtras(resolutionBundle);
                startActivityForResult(resolutionIntent, 1002);
                break;


            /**
             * 录像分段
             */
            case R.id.movie_section_btn:
                Intent sectionIntent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle sectionBundle = new Bundle();
                sectionBundle.putInt("mode", 1003);
                sectionIntent.putExtras(sectionBundle);
                startActivityForResult(sectionIntent, 1003);
                break;

            /**
             * 硬件设备信息
             */
            case R.id.device_info_btn:
                // Opened without a request code, because the info screen returns nothing.
                Intent deviceIntent = new Intent(getApplicationContext(), DeviceInfoActivity.class);
                startActivity(deviceIntent);
                break;


            /**
             * 升级
             */
            case R.id.ota_btn:
               Intent hardProcessIntent=new Intent(this,UpgradeActivity.class);
               startActivityForResult(hardProcessIntent,1006);
                break;

            /**
             *sd卡格式化操作
             */
            case R.id.format_btn:
                ConfirmDialog formatDialog = new ConfirmDialog(EditDeviceActivity.this, null, getString(R.string.format_remove_data_confirm), getString(R.string.cancel), getString(R.string.ok));
                formatDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new LoadingDialog(EditDeviceActivity.this);
                            progressDialog.setMessage(getString(R.string.processing));
                            progressDialog.show();
                        }
                        // The flag argument true goes with the format command; the reply is
                        // handled under 3010 in the listener.
                        CameraCommands.sendCommandWithFlag(3010, 3010, true, responseListener);
                    }

                });
                formatDialog.show();


                break;

            /**
             * 恢复出场设置
             */
            case R.id.reset_btn:
                ConfirmDialog restoreDialog = new ConfirmDialog(EditDeviceActivity.this, null, getString(R.string.restore_setting_confirm), getString(R.string.cancel), getString(R.string.ok));
                restoreDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new LoadingDialog(EditDeviceActivity.this);
                            progressDialog.setMessage(getString(R.string.processing));
                            progressDialog.show();
                        }
                        CameraCommands.sendCommand(3011, 3011, responseListener);
                    }

                });
                restoreDialog.show();


                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSettings();
    }

    /**
     * Reads only the static AppConstants values and sends nothing to the camera, so it shows
     * whatever was last stored there.
     */
    private void refreshSettings() {
        updateSwitch(audioButton, AppConstants.audioEnabled);
        updateSwitch(circularButton, AppConstants.recordingState);
        currentSectionView.setText(AppConstants.segmentOptions.get(AppConstants.segmentIndex));
        // When videoSizeIndex is not below the list size, the label gets null, which a TextView
        // shows as empty.
        currentResolutionView.setText(AppConstants.videoSizeIndex < AppConstants.videoSizes.size() ? (String) AppConstants.videoSizes.get(AppConstants.videoSizeIndex) : null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
       // Skips super, so the back key always goes through exitPage, the same path as the toolbar
       // back button.
       exitPage();
    }

    /**
     * Picks the on or off image from the flag alone; the click itself never changes the image.
     */
    private void updateSwitch(View view, boolean on) {
        view.setBackgroundResource(on ? R.mipmap.btn_switch_on : R.mipmap.btn_switch_off);
    }




    private void exitPage() {
        finish();
    }
}
