/*
 * Shows the static common-problems screen from activity_problem under a toolbar title set in
 * onCreate. onBackKeyPress simply finishes the activity.
 */
package com.garvevel.amdaDvr;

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

        TextView tv = (TextView)findViewById(R.id.toolbar_title);
        tv.setText(getString(R.string.common_problem));
    }

    public void onBackKeyPress(View view) {
		finish();
	}
}
