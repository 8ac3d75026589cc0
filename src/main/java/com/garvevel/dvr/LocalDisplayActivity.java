/*
 * Displays a single image full screen. The image is looked up by the "name" extra inside the
 * folder held in CameraConfig.thirdKey, decoded at full size on the main thread and set on the
 * ImageView. The back button finishes the activity, and onDestroy recycles the decoded bitmap.
 */
package com.garvevel.dvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import java.io.File;

/**
 * Shows one image named by the "name" extra, loaded from the photo folder CameraConfig.thirdKey.
 */
public class LocalDisplayActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton backButton;
	private ImageView imageView;
	private Bitmap bitmap = null;
	private String filePath = null;
	private LoadingDialog helper;
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_display);
		String name = "";
		Bundle extras = this.getIntent().getExtras();
		this.filePath = extras.getString("fPath", "");
		name = extras.getString("name", "");
		extras.getString("date", "");
		extras.getString("time", "");
		this.position = extras.getInt("pos", 0);

		helper = new LoadingDialog(this);

		backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.imgView);

		// If no file with that name exists, the ImageView stays empty and no bitmap is kept.
		File file = new File(CameraConfig.thirdKey, name);
		if (file.exists()) {
			this.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			Drawable drawable = new BitmapDrawable(this.getResources(), this.bitmap);
			imageView.setImageDrawable(drawable);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is null when nothing was decoded, so it is checked before recycling. The
		// isRecycled check keeps recycle from running twice.
		if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
			this.bitmap.recycle();
		}
	}

}
