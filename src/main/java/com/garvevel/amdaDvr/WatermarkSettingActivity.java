/*
 * Shows on/off switches for logo, time and GPS watermarks and keeps them in step with the camera
 * through the CCKit singleton. On create it registers itself as the result callback, asks for the
 * logo_stamp and time_stamp settings and the stamp options, and keeps the loading dialog up until
 * a reply reaches handle, which runs on the UI thread. The logo and time switches send their own
 * setting as soon as they are tapped. The GPS switch only flips a local flag until the confirm
 * button sends the combined stamp value. Leaving the screen returns the last stamp value to the
 * caller.
 */
package com.garvevel.amdaDvr;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.samoon.c004.cardvr.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相机水印设置
 */

public class WatermarkSettingActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

    private ImageButton logoButton;
    private ImageButton timeButton;
    private ImageButton gpsButton;

    private LoadingDialog progressDialog;

    private int mode = 0;
    /**
     * Stamp text from the Intent's "value" extra; sendStampSettings replaces it with names joined
     * by "|", and it is handed back when the screen closes.
     */
    private String stampValue = null;

    /**
     * Switch states, set from camera replies in handle and flipped by onClick.
     */
    private boolean logoOn = false;
    private boolean timeOn = false;
    private boolean gpsOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp);

        //设置相机图标水印 标题 Watermarks for camera icons
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(R.string.watermark);

        logoButton = (ImageButton) findViewById(R.id.logo_btn);
        timeButton = (ImageButton) findViewById(R.id.time_btn);
        gpsButton = (ImageButton) findViewById(R.id.gps_btn);

        logoButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.show();
        //获取意图中的mode类型
        mode = this.getIntent().getIntExtra("mode", 0);
        //获取意图中的时间或者logo水印参数
        stampValue = this.getIntent().getStringExtra("value");
        //设置回调
        CCKit.getInstance().setResultCallback(this);
        // The second call replaces the first if getSetting keeps a single value.
        CCKit.getInstance().getSetting("logo_stamp");
        CCKit.getInstance().getSetting("time_stamp");
        // The stamp setting's options (event 11) turn on the switches its value names.
        CCKit.getInstance().getOptions("stamp");
    }

    /**
     * Also called with a null view from onBackPressed; result code -1 is Activity.RESULT_OK.
     */
    public void onBackKeyPress(View view) {
        //返回时把当前水印参数带回
        Intent intent = new Intent();
        intent.putExtra("value", stampValue);
        setResult(-1, intent);
        this.finish();
    }


    //重写返回键事件
    @Override
    public void onBackPressed() {
        onBackKeyPress(null);
        super.onBackPressed();
    }


    public void sendStampSettings() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.show();
        }

        //获取哪个值为true 重新组合
        String value = (logoOn ? "logo" : "") + ((logoOn && timeOn) ? "|" : "") + ((logoOn && gpsOn && !timeOn) ? "|" : "")
                + (timeOn ? "time" : "") + ((gpsOn && timeOn) ? "|" : "") + (gpsOn ? "gps" : "");

        Log.d("------------",value);
        stampValue = value;

        String fileName = null;
        // For any other mode fileName stays null when it is passed to setSetting.
        if (mode == 1007) {
            fileName = "\"type\":\"stamp\",\"param\":\"" + this.stampValue + "\"";
        }
        CCKit.getInstance().setSetting(fileName);

    }

    /**
     * Picks the on or off switch image for the given flag; nothing is stored here.
     */
    private void setToggleState(View button, boolean mode) {
        button.setBackgroundResource(mode?R.mipmap.btn_switch_on:R.mipmap.btn_switch_off);
    }

    @Override
    public void handle(final int what, final Object data, final String... params) {
        runOnUiThread(new  Runnable(){

            @Override
            public void run() {
                // Event 11 carries an options array. An option turns its flag on when it appears
                // anywhere in stampValue as a substring. Flags are only ever set here, never
                // cleared, and any exception leaves the switches as they were.
                if (what == 11) {
                    try {
                        JSONArray resultArray = ((JSONObject)data).getJSONArray("options");
                        String result = null;
                        for (int i = 0; i < resultArray.length(); i++) {
                            result = resultArray.getString(i);
                            if (!stampValue.contains(result)) continue;
                            switch (result) {
                                case "logo":
                                    logoOn = true;
                                    break;
                                case "time":
                                    timeOn = true;
                                    break;
                                case "gps":
                                    gpsOn = true;
                                    break;

                            }
                        }

                        setToggleState(logoButton, logoOn);
                        setToggleState(timeButton, timeOn);
                        setToggleState(gpsButton, gpsOn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (what == 140) {
                    JSONObject json = (JSONObject) data;
                    if (json != null && json.has("type")) {
                        try {
                            String type = json.getString("type");
                            String param;
                            switch (type) {
                                case "logo_stamp":
                                    param = json.getString("param");
                                    setToggleState(logoButton, param.equals("On"));
                                    logoOn = param.equals("On") ? true : false;
                                    break;
                                case "time_stamp":
                                    param = json.getString("param");
                                    setToggleState(timeButton, param.equals("On"));
                                    timeOn = param.equals("On") ? true : false;
                                    break;

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Every event, handled or not, closes the dialog opened in onCreate or in
                // sendStampSettings.
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logo_btn:
                logoOn = !logoOn;
                setToggleState(logoButton, logoOn);
                // Each tap sends the new state at once; turning logo on sends
                // "type":"logo_stamp","param":"On".
                String logoValue = "\"type\":\"logo_stamp\",\"param\":\"" + (logoOn ? "On" : "Off") + "\"";
                CCKit.getInstance().setSetting(logoValue);
                break;
            case R.id.time_btn:
                timeOn = !timeOn;
                setToggleState(timeButton, timeOn);
                String timeValue = "\"type\":\"time_stamp\",\"param\":\"" + (timeOn ? "On" : "Off") + "\"";
                CCKit.getInstance().setSetting(timeValue);
                break;
            case R.id.gps_btn:
                // GPS has no setting of its own here; its flag reaches the camera only inside the
                // combined value sent by btn_sure.
                gpsOn = !gpsOn;
                setToggleState(gpsButton, gpsOn);
                break;


            case R.id.btn_sure:
               sendStampSettings();
                break;
        }
    }

}
