/*
 * Builds the "me" menu and routes every tap through one click handler by view id. Entries that
 * belong to the home screen finish this screen with a result code for the caller to act on. The
 * others start their screens with startActivity and leave this one in the back stack, so back
 * returns here.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

/**
 * The "me" screen of the home page, one entry a screen. Add device and album close this screen
 * with result 1 and 2, which MainActivity turns into its own add-device and album paths; the other
 * entries open their screens on top of this one. Language is reached through the settings and
 * offline maps through the map choice.
 */
public class MeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        initViews();
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.me));
        ((RelativeLayout) findViewById(R.id.layout_add_device)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layout_album)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layout_setting)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layout_switch_map)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layout_help)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layout_about)).setOnClickListener(this);
    }

    /**
     * Called from the layout's back button; closes the screen with no result.
     */
    public void onBackKeyPress(View view) {
        // finish without setResult gives the caller the platform's default RESULT_CANCELED, so
        // neither the code 1 path nor the code 2 path runs.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_add_device:
                // The result is set before finish so that the caller receives it with the closing
                // screen.
                setResult(1);
                finish();
                break;
            case R.id.layout_album:
                setResult(2);
                finish();
                break;
            case R.id.layout_setting:
                // These screens are opened on top of this one, so there is no result and nothing
                // here waits for them.
                startActivity(new Intent(this, CommonSettingActivity.class));
                break;
            case R.id.layout_switch_map:
                startActivity(new Intent(this, SwitchMapActivity.class));
                break;
            case R.id.layout_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.layout_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }
}
