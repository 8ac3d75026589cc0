/*
 * Help menu screen: its two rows open FunctionActivity and ProblemActivity, and the back handler
 * just finishes it.
 */
package com.garvevel.amdaDvr;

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
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        tv.setText(getString(R.string.help));

        // Both rows share this activity as their click listener, and onClick tells them apart by
        // view id.
        RelativeLayout functionLy = (RelativeLayout) findViewById(R.id.layout_function);
        RelativeLayout questionLy = (RelativeLayout) findViewById(R.id.layout_question);
        functionLy.setOnClickListener(this);
        questionLy.setOnClickListener(this);
    }

    public void onBackKeyPress(View view) {
        // No result is set, so a caller that started this screen for a result gets
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each choice starts a new activity on top, and this screen stays in the back stack.
        switch (v.getId()) {
            case R.id.layout_function:
                startActivity(new Intent(this, FunctionActivity.class));
                break;
            case R.id.layout_question:
                startActivity(new Intent(this, ProblemActivity.class));
                break;
        }
    }
}
