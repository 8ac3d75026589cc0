/*
 * Shows an about screen with a toolbar titled from resources, a back button that finishes the
 * activity, and a line giving the app's version name as read from the package manager.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class AboutActivity extends BaseActivity {
	
	private TextView titleView;
	private ImageButton backButton;
	
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.about));
        
        backButton = (ImageButton) findViewById(R.id.left_btn);
        
        versionText = (TextView) findViewById(R.id.tv_app_version);
        // The text is the localized label, a colon, then the version name; if the package lookup
        // fails, only the label and colon show.
        versionText.setText(getString(R.string.app_version)+":"+ getAppVersion(AboutActivity.this));
        
        backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Asks the package manager for this package's info with no flags and returns versionName; on
	 * NameNotFoundException it prints the stack trace and returns the empty string.
	 */
	public String getAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		String version = "";
		try {
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(),
					0);
			version = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
