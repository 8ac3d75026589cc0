/*
 * Help menu whose rows open the function introduction and problem screens. The contact row is
 * hidden when the screen is built.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }

    private void initViews() {
        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.help));
        RelativeLayout functionLayout = (RelativeLayout) findViewById(R.id.layout_function);
        RelativeLayout questionLayout = (RelativeLayout) findViewById(R.id.layout_question);
        RelativeLayout contactLayout = (RelativeLayout) findViewById(R.id.layout_contact);
        // The row is hidden but keeps its click listener, so its case in onClick can only run if
        // something makes the row visible again.
        contactLayout.setVisibility(View.GONE);
        functionLayout.setOnClickListener(this);
        questionLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
    }

    public void onBackKeyPress(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each row starts its screen on top of this one, so returning from it comes back to the
        // help menu.
        switch (v.getId()) {
            case R.id.layout_function:
                startActivity(new Intent(this, FunctionActivity.class));
                break;
            case R.id.layout_question:
                startActivity(new Intent(this, ProblemActivity.class));
                break;
            case R.id.layout_contact:
                startActivity(new Intent(this, ContactActivity.class));
                break;
        }
    }
}
