/*
 * Screen for a connected device's GPS switch, GPS stamp switch and speed unit, which all go
 * through the CCKit singleton. onCreate reads the "mode", "value" and "gps_setup" extras, shows a
 * loading dialog, registers this activity as the result callback and asks for three settings.
 * handle() takes each reply on the UI thread, updates the matching switch, rows or unit buttons,
 * and dismisses the dialog. onClick updates the UI at once and sends the new value with
 * setSetting. On back, the "value" extra is handed back to the caller as the result.
 */
package com.garvevel.amdaDvr;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.samoon.c004.cardvr.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSSettingActivity extends BaseActivity implements View.OnClickListener, ResultCallback {
    private ImageButton gpsButton;
    private ImageButton gpsStampButton;
    private RelativeLayout speedLayout;
    private RelativeLayout stampLayout;
    private Button kmhButton;
    private Button mphButton;

    private LoadingDialog loadingDialog;
    private Resources resources;

    /**
     * Taken from the "mode" extra, default 0; only the value 1007 makes refreshGpsStamp build a
     * stamp command.
     */
    private int mode = 0;
    /**
     * Taken from the "value" extra; it is returned unchanged as the activity result and, for
     * result 11, searched for option names.
     */
    private String value = null;
    /**
     * Holds "On" or "Off" as the local GPS switch state; it starts from the "gps_setup" extra and
     * flips on each tap of the GPS button.
     */
    private String gpsSetup = null;
    /**
     * Mirrors the stamp switch; it is set from gps_stamp replies and inverted on each tap before
     * refreshGpsStamp sends it.
     */
    private boolean gpsStampOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps);

        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setText(R.string.gps);

        speedLayout = (RelativeLayout) findViewById(R.id.layout_gps_speed);
        stampLayout = (RelativeLayout) findViewById(R.id.layout_gps_stamp);
        gpsButton = (ImageButton) findViewById(R.id.gps_btn);
        gpsStampButton = (ImageButton) findViewById(R.id.gps_stamp_btn);
        kmhButton = (Button) findViewById(R.id.kmh);
        mphButton = (Button) findViewById(R.id.mph);

        gpsStampButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);

        kmhButton.setOnClickListener(this);
        mphButton.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.processing));
        // The dialog stays up until the first call to handle(), which dismisses it whatever the
        // reply holds.
        loadingDialog.show();

        mode = getIntent().getIntExtra("mode", 0);
        value = getIntent().getStringExtra("value");
        gpsSetup = getIntent().getStringExtra("gps_setup");

        // The callback is registered before the three queries so that their replies reach
        // handle(). Each getSetting call asks for one setting, and the answer arrives as result
        // 140.
        CCKit.getInstance().setResultCallback(this);
        CCKit.getInstance().getSetting("gps_stamp");
        CCKit.getInstance().getSetting("gps");
        CCKit.getInstance().getSetting("speed_unit");

        resources = getResources();

    }

    /**
     * Puts the "value" extra in the result with RESULT_OK and closes the screen; onBackPressed
     * calls it with a null view.
     */
    public void onBackKeyPress(View view) {
        Intent intent = new Intent();
        intent.putExtra("value", value);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set here, before super.onBackPressed closes the activity.
        onBackKeyPress(null);
        super.onBackPressed();
    }

    /**
     * Sends the current GPS stamp state to the device.
     */
    public void refreshGpsStamp() {
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(R.string.processing));
            loadingDialog.show();
        }

        String cmdJson = null;
        // For any mode other than 1007, cmdJson stays null and null is what gets passed to
        // setSetting.
        if (mode == 1007) {
            // With gpsStampOn true this builds "type":"gps_stamp","param":"On"; the dialog shown
            // above is dismissed by the next handle() call.
            cmdJson = "\"type\":\"gps_stamp\",\"param\":\"" + (gpsStampOn ? "On" : "Off") + "\"";
        }

        CCKit.getInstance().setSetting(cmdJson);
    }

    private void sendSpeedUnit(String unit) {
        // Sends the unit without showing the dialog; for "KMH" the string is
        // "type":"speed_unit","param":"KMH".
        String cmdJson = "\"type\":\"speed_unit\",\"param\":\"" + unit + "\"";
        CCKit.getInstance().setSetting(cmdJson);
    }

    private void setSwitchBackground(View view, boolean on) {
        view.setBackgroundResource(on ? R.mipmap.btn_switch_on : R.mipmap.btn_switch_off);
    }

    @Override
    public void handle(final int what, final Object data, String... jsons) {
        // Every branch touches views, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {

            public void run() {
                if (what == 11) {
                    try {
                        JSONArray optionsArray = ((JSONObject) data).getJSONArray("options");

                        for (int i = 0; i < optionsArray.length(); i++) {
                            String name = optionsArray.getString(i);
                            // String.contains is a substring test, so a value of "gps_stamp" also
                            // matches "gps" and turns gpsStampOn on. This branch can only set the
                            // flag, never clear it, and a null value throws here and is caught
                            // below.
                            if (value.contains(name)) {
                                switch (name) {
                                    case "gps":
                                        gpsStampOn = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        setSwitchBackground(gpsButton, gpsStampOn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (what == 140) {

                    // Replies with no "type" key change nothing but still dismiss the dialog
                    // below.
                    if (data != null && ((JSONObject) data).has("type")) {
                        try {
                            String type = ((JSONObject) data).getString("type");
                            switch (type) {
                                case "gps_stamp": {
                                    String param = ((JSONObject) data).getString("param");
                                    // Any param other than exactly "On", including "on", shows the
                                    // switch as off.
                                    setSwitchBackground(gpsStampButton, param.equals("On"));

                                    if (param.equals("On")) {
                                        gpsStampOn = true;
                                    } else {
                                        gpsStampOn = false;
                                    }
                                }
                                break;
                                case "gps": {
                                    String param = ((JSONObject) data).getString("param");
                                    setSwitchBackground(gpsButton, param.equals("On"));

                                    // The speed and stamp rows are shown only while the device
                                    // reports GPS as "On".
                                    if (!param.equals("On")) {
                                        speedLayout.setVisibility(View.GONE);
                                        stampLayout.setVisibility(View.GONE);
                                    } else {
                                        speedLayout.setVisibility(View.VISIBLE);
                                        stampLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;
                                case "speed_unit": {
                                    String param = ((JSONObject) data).getString("param");
                                    // Any param other than "KMH" selects the MPH look.
                                    if (param.equals("KMH")) {
                                        updateSpeedUnitButtons(true);
                                    } else {
                                        updateSpeedUnitButtons(false);
                                    }
                                }
                                break;

                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs for every result code, so the first of the three replies asked for in
                // onCreate closes the dialog. The dismiss is skipped once the activity is
                // finishing.
                if (!isFinishing() && loadingDialog != null &&
                        loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gps_btn:
                // Precondition: the "gps_setup" extra was supplied, since equals is called on
                // gpsSetup.
                if (gpsSetup.equals("On"))
                    gpsSetup = "Off";
                else
                    gpsSetup = "On";

                setSwitchBackground(gpsButton, gpsSetup.equals("On"));
                // Switch and rows change before any reply arrives; a later gps reply in handle()
                // sets them again from the device's value.
                String cmdJson = "\"type\":\"gps\",\"param\":\"" + gpsSetup + "\"";
                CCKit.getInstance().setSetting(cmdJson);

                // Local setting
                if (!gpsSetup.equals("On")) {
                    speedLayout.setVisibility(View.GONE);
                    stampLayout.setVisibility(View.GONE);
                } else {
                    speedLayout.setVisibility(View.VISIBLE);
                    stampLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.gps_stamp_btn:
                // Flipped first so that refreshGpsStamp sends the new state.
                gpsStampOn = !gpsStampOn;
                setSwitchBackground(gpsStampButton, gpsStampOn);
                refreshGpsStamp();
                break;
            case R.id.kmh:
                // Same styling as updateSpeedUnitButtons(true), applied at once rather than after
                // the device's reply.
                mphButton.setTextColor(getResources().getColor(R.color.button_blue));
                mphButton.setBackgroundResource(R.color.transparent);
                kmhButton.setTextColor(getResources().getColor(R.color.color_white));
                kmhButton.setBackgroundResource(R.drawable.bg_stamp_l);

                sendSpeedUnit("KMH");
                break;
            case R.id.mph:
                // Same styling as updateSpeedUnitButtons(false).
                mphButton.setTextColor(getResources().getColor(R.color.color_white));
                mphButton.setBackgroundResource(R.drawable.bg_stamp_r);
                kmhButton.setTextColor(getResources().getColor(R.color.button_blue));
                kmhButton.setBackgroundResource(R.color.transparent);

                sendSpeedUnit("MPH");
                break;
        }

    }

    /**
     * The chosen unit gets white text and its background (bg_stamp_l for KMH, bg_stamp_r for MPH);
     * the other gets blue text on a transparent background.
     */
    private void updateSpeedUnitButtons(boolean isKmh) {
        mphButton.setTextColor(getResources().getColor(isKmh ? R.color.button_blue : R.color.color_white));
        mphButton.setBackgroundResource(isKmh ? R.color.transparent : R.drawable.bg_stamp_r);
        kmhButton.setTextColor(getResources().getColor(isKmh ? R.color.color_white : R.color.button_blue));
        kmhButton.setBackgroundResource(isKmh ? R.drawable.bg_stamp_l : R.color.transparent);
    }
}
