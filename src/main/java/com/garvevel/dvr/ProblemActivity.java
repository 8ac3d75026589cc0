/*
 * Shows the common-problems screen with its toolbar title; onBackKeyPress finishes it.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class ProblemActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);

        TextView titleTextView = (TextView)findViewById(R.id.toolbar_title);
        titleTextView.setText(getString(R.string.common_problem));

    }

    /**
     * Closes this screen; the View argument is unused.
     */
    public void onBackKeyPress(View view){
        finish();
    }

}
