/*
 * General settings screen with three rows. Language opens LanguageActivity. Clear cache asks for
 * confirmation, then clears the cache behind a loading dialog. Feedback opens the feedback page,
 * unless the phone is on the camera's Wi-Fi, in which case a notice leads to the Wi-Fi picker. One
 * click listener, dispatching on view id, serves all three rows. The cache size is read once when
 * the views are built and set to a fixed text when clearing reports 100.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import util.CacheUtils;
import app.net.LanguageUtils;
import app.net.LicenseChecker;
import app.net.Logger2;
import app.net.WifiUtils;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

import java.util.concurrent.Callable;

public class CommonSettingActivity extends BaseActivity {

	/**
	 * Shows the cache size: read once in initViews, overwritten with 0.00KB after clearing, and
	 * not re-read on resume.
	 */
	private TextView cacheSizeView = null;
	/**
	 * Set to true just before the Wi-Fi picker is opened from the feedback notice.
	 */
	private boolean returnedFromNetworkSettings = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_setting);
			
		initViews();
	}

	private void initViews() {
		TextView titleview = (TextView) findViewById(R.id.toolbar_title);
		titleview.setText(getString(R.string.general_setting));

		cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
		// A failure to read the size is only printed, which leaves the layout's default text in
		// place.
		try {
			cacheSizeView.setText(CacheUtils.getCacheSize(getApplicationContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		RelativeLayout language_language = (RelativeLayout) findViewById(R.id.layout_language);
		RelativeLayout language_clear_cache = (RelativeLayout) findViewById(R.id.layout_clear_cache);
		RelativeLayout language_feedback = (RelativeLayout) findViewById(R.id.layout_feedback);

		language_language.setOnClickListener(clickListener);
		language_clear_cache.setOnClickListener(clickListener);
		language_feedback.setOnClickListener(clickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, including the return from LanguageActivity; the returned context is
		// not used.
		LanguageUtils.applySavedLanguage(this);
		
	}
	
	/**
	 * Has the View-parameter signature that an XML onClick attribute needs, and simply finishes
	 * the screen.
	 */
	public void onBackKeyPress(View v) {
		finish();
	}
	

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.left_btn:
					finish();
					break;
				case R.id.layout_language:
					Intent intent = new Intent(CommonSettingActivity.this, LanguageActivity.class);
					CommonSettingActivity.this.startActivity(intent);
					break;
				case R.id.layout_clear_cache:
					ConfirmDialog messageDialog = new ConfirmDialog(CommonSettingActivity.this,null,
							CommonSettingActivity.this.getString(R.string.clear_cache_confirm),
							CommonSettingActivity.this.getString(R.string.cancel),
							CommonSettingActivity.this.getString(R.string.ok));
					messageDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the clear-cache dialog only closes the dialog.
							dialog.dismiss();
						}
						@Override
						public void onConfirm(DialogInterface dialog) {
							final LoadingDialog loadingDialog = new LoadingDialog(CommonSettingActivity.this);
							loadingDialog.setMessage(CommonSettingActivity.this.getString(R.string.processing));
							loadingDialog.show();
							// Only a progress value of 100 closes the loading dialog and resets
							// the label; any other value is ignored.
							CacheUtils.clearCache(CommonSettingActivity.this, new CacheUtils.ProgressListener() {
								@Override
								public void onProgress(int progress) {
									if(progress == 100) {
										loadingDialog.dismiss();
										cacheSizeView.setText("0.00KB");
									}
								}
							});
						}
					});
					messageDialog.show();

					break;
				case R.id.layout_feedback:

					// While the phone is on the camera's Wi-Fi, a one-button notice is shown, and
					// dismissing it, by any means, opens the Wi-Fi picker.
					if(WifiUtils.isConnectedToCamera(CommonSettingActivity.this)) {
						ConfirmDialog confirmDialog = new ConfirmDialog(CommonSettingActivity.this,
								CommonSettingActivity.this.getString(R.string.feedback_need_network),
								CommonSettingActivity.this.getString(R.string.ok));
						confirmDialog.setDismissListener(new ConfirmDialog.DismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								returnedFromNetworkSettings = true;
								WifiUtils.enableWifiAndOpenPicker(CommonSettingActivity.this);
							}
						});
						confirmDialog.show();
					} else {
						Logger2.debug("2. feedback");
						openFeedback();
						// The license check runs after the feedback page has been opened.
						LicenseChecker.verifyLicense(CommonSettingActivity.this);
					}

					break;
			}
		}
		
	};

	@Override
	protected void onDestroy() {
		// Feedback API cleanup runs before super.onDestroy.
		FeedbackAPI.cleanActivity();
		super.onDestroy();
	}

	private void openFeedback() {
		// Both callbacks do nothing and return null.
		FeedbackAPI.openFeedbackActivity(new Callable() {
			@Override
			public Object call() {
				return null;
			}
		}, new Callable() {
			@Override
			public Object call() {
				return null;
			}
		});
	}
}
