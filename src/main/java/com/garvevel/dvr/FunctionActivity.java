/*
 * Shows the fixed function introduction layout under its toolbar title; onBackKeyPress closes the
 * screen without a result.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class FunctionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.function_introduction));
    }

    public void onBackKeyPress(View view) {
        finish();
    }
}
