/*
 * Shows a contact screen with a titled toolbar and email, web and Facebook text views whose links
 * respond to taps, plus a back handler that finishes the activity.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class ContactActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		TextView tvTitle = (TextView)findViewById(R.id.toolbar_title);
		tvTitle.setText(getString(R.string.contact));
		
		TextView tvEmail = (TextView) findViewById(R.id.text_contact_email);
		TextView tvWeb = (TextView) findViewById(R.id.text_contact_web);
		TextView tvFacebook = (TextView) findViewById(R.id.text_contact_facebook);
		// LinkMovementMethod lets taps on link spans in these texts open their targets; without
		// it, the links still render but do nothing.
		tvEmail.setMovementMethod(LinkMovementMethod.getInstance());
		tvWeb.setMovementMethod(LinkMovementMethod.getInstance());
		tvFacebook.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Has the View-parameter signature an XML onClick attribute needs.
	 */
	public void onBackKeyPress(View v) {
		finish();
	}
}
