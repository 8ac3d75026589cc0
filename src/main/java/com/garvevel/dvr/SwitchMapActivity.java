/*
 * Lets the user choose between Google and Baidu map modes and stores the choice as the
 * "isGoogleMode" flag in the "map_setting" preferences. On creation the views are wired first,
 * then the stored flag (default Google) is loaded and applied. Each tap on a mode row shows the
 * matching check icon and saves the choice straight away. The offline-map row, which opens
 * OfflineMapActivity, is shown only in Baidu mode.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class SwitchMapActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout offlineMapLayout;
    private ImageView googleIcon;
    private ImageView baiduIcon;
    /**
     * Assigned only in loadMapMode; setMapMode writes through it, so it must be set before any
     * mode change.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_map);
        // Order matters: setMapMode uses the icon and layout fields that initViews assigns.
        initViews();
        loadMapMode();
    }

    private void initViews() {
        TextView titleTv = (TextView) findViewById(R.id.toolbar_title);
        ImageButton leftBtn = (ImageButton) findViewById(R.id.left_btn);
        RelativeLayout googleLayout = (RelativeLayout) findViewById(R.id.layout_google);
        RelativeLayout baiduLayout = (RelativeLayout) findViewById(R.id.layout_baidu);
        offlineMapLayout = (RelativeLayout) findViewById(R.id.layout_offline_map);
        googleIcon = (ImageView) findViewById(R.id.iv_google);
        baiduIcon = (ImageView) findViewById(R.id.iv_baidu);
        titleTv.setText(getString(R.string.switch_map));
        leftBtn.setOnClickListener(this);
        googleLayout.setOnClickListener(this);
        baiduLayout.setOnClickListener(this);
        offlineMapLayout.setOnClickListener(this);
    }

    private void loadMapMode() {
        prefs = getSharedPreferences("map_setting", MODE_PRIVATE);
        // Applying the loaded value also writes it back, so a first launch stores true.
        boolean isGoogleMode = prefs.getBoolean("isGoogleMode", true);
        setMapMode(isGoogleMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_google:
                setMapMode(true);
                break;
            case R.id.layout_baidu:
                setMapMode(false);
                break;
            case R.id.layout_offline_map:
                Intent i = new Intent(this, OfflineMapActivity.class);
                startActivity(i);
                break;
            case R.id.left_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private void setMapMode(boolean isGoogleMode) {
        googleIcon.setVisibility(isGoogleMode ? View.VISIBLE : View.INVISIBLE);
        // The two icons are always set opposite, so exactly one mode appears selected.
        baiduIcon.setVisibility(isGoogleMode ? View.INVISIBLE : View.VISIBLE);
        // INVISIBLE hides the offline row but keeps its space in the layout.
        offlineMapLayout.setVisibility(isGoogleMode ? View.INVISIBLE : View.VISIBLE);
        // commit writes synchronously, so the flag is stored before the method returns.
        prefs.edit().putBoolean("isGoogleMode", isGoogleMode).commit();
    }

}
