/*
 * Shows the function introduction layout under a titled toolbar; its only action closes the
 * screen.
 */
package com.garvevel.amdaDvr;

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
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.function_introduction));

    }

    /**
     * Takes a View so it can be bound as a click handler; it closes the screen.
     */
    public void onBackKeyPress(View view) {
        finish();
    }
}
