/*
 * Shows a swipeable viewer for one or more photos and lets the user share, delete or register the
 * photo on screen with the media scanner. onCreate reads the intent extras into mediaFiles,
 * currentPosition and currentFile, builds a small pool of PhotoView objects, and then calls
 * initViews. initViews wires the buttons, a page listener that keeps currentPosition and
 * currentFile in step with the pager, and an adapter that fills pooled views with bitmaps from
 * loadBitmap. The orientation field is read by isPortrait, toggleBars, the bar helpers and
 * updateBarsRunnable; onCreate sets it first and onConfigurationChanged updates it. Confirming
 * delete ends the activity with RESULT_OK and the position, plus the path when the list is local.
 */
package com.garvevel.amdaDvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialog;

import app.net.Logger2;
import app.net.ShareUtils;
import app.net.WifiUtils;

import com.garvevel.BaseActivity;
import com.garvevel.model.MediaFile;
import com.garvevel.utils.MediaScanHelper;
import com.garvevel.view.photoview.PhotoView;
import com.garvevel.view.photoview.ViewPagerFixed;
import com.garvevel.view.photoview.PhotoViewAttacher;
import com.samoon.c004.cardvr.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick handles all five clickable views by switching on the view id.
 */
public class ImageDetailActivity extends BaseActivity implements View.OnClickListener {
	private ViewPagerFixed viewPager = null;
	private ImageButton leftButton = null, rightButton = null;
	private RelativeLayout titleBar = null, bottomBar = null;
	private TextView shareText = null, deleteText = null, syncText = null, titleText = null, nameText = null, resolutionText = null, sizeText = null;


	private ConfirmDialog confirmDialog;

	/**
	 * The file whose details are shown and which share and sync act on.
	 */
	private MediaFile currentFile = null;
	private ArrayList<MediaFile> mediaFiles = new ArrayList<>();
	/**
	 * Index into mediaFiles, not into the list passed in; delete returns it to the caller as pos.
	 */
	private int currentPosition = 0;
	/**
	 * Set from isLocal; it decides which extras are read, whether sync and share are shown, and
	 * whether delete removes the file from disk.
	 */
	private boolean local = false;
	/**
	 * Read only for local lists; when true the share button is hidden.
	 */
	private boolean connected = false;
	private boolean pendingShare = false;
	private ArrayList<PhotoView> photoViews = new ArrayList<>();
	/**
	 * Cached orientation, so isPortrait reports the last configuration this activity recorded
	 * rather than querying resources.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);

		Bundle bundle = getIntent().getExtras();
		// isLocal chooses between two extra layouts: a list with curPos, or a single path, date
		// and time with pos.
		local = bundle.getBoolean("isLocal");
		if (local) {
			connected = bundle.getBoolean("isConnected");
			currentPosition = bundle.getInt("curPos");
			ArrayList<MediaFile> all = bundle.getParcelableArrayList("list");
			mediaFiles.clear();
			// keep only photos and map the position into the filtered list
			for (int i = 0; i < all.size(); i++) {
				MediaFile mediaFile = all.get(i);
				if (mediaFile.type == 1) {
					mediaFiles.add(all.get(i));
					// The original index is compared, so the chosen entry must itself have type 1.
					// Example: entries with types other, 1, 1 and curPos 2 give a filtered list of
					// two, with currentPosition 1.
					if (i == currentPosition) {
						currentPosition = mediaFiles.size() - 1;
						currentFile = mediaFiles.get(currentPosition);
					}
				}
			}
		} else {
			currentFile = new MediaFile();
			currentFile.path = bundle.getString("path");
			currentFile.date = bundle.getString("date");
			currentFile.time = bundle.getString("time");
			mediaFiles.add(currentFile);
			currentPosition = bundle.getInt("pos");
		}

		// pool of views reused by the pager
		for (int i = 0; i < 4; i++) {
			PhotoView photoView = new PhotoView(this);
			photoViews.add(photoView);
		}
		// Must be read before initViews, whose fullscreen choice depends on isPortrait.
		orientation = getResources().getConfiguration().orientation;
		initViews();
	}

	private void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);

		shareText = (TextView) findViewById(R.id.tv_share);
		deleteText = (TextView) findViewById(R.id.tv_delete);
		titleText = (TextView) findViewById(R.id.toolbar_title);
		syncText = (TextView) findViewById(R.id.tv_sync);
		if (!local) {
			syncText.setVisibility(View.INVISIBLE);
		}

		titleText.setText(getString(R.string.photo));
		nameText = (TextView) findViewById(R.id.tv_name);
		resolutionText = (TextView) findViewById(R.id.tv_resolution);
		sizeText = (TextView) findViewById(R.id.tv_size);
		showFileInfo(currentFile);

		if (local) {
			if (!connected) {
				shareText.setVisibility(View.VISIBLE);
			} else {
				shareText.setVisibility(View.INVISIBLE);
			}
		} else {
			shareText.setVisibility(View.INVISIBLE);
		}

		leftButton = (ImageButton) findViewById(R.id.bar_left_imgBtn);
		rightButton = (ImageButton) findViewById(R.id.bar_right_btn);

		shareText.setOnClickListener(this);
		deleteText.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		syncText.setOnClickListener(this);

		viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Keeping these in step is what makes share, sync and delete act on the visible
				// page.
				currentPosition = arg0;
				titleText.setText(getString(R.string.photo));
				currentFile = mediaFiles.get(arg0);

				showFileInfo(currentFile);
			}
		});

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mediaFiles.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages map to pool slots by position modulo 4. Example: position 5 uses slot 1,
				// the same view as position 1. reset runs before the new bitmap because the view
				// may have held another page.
				int layoutPosition = position % 4;
				final PhotoView photoView;
				photoView = photoViews.get(layoutPosition);
				photoView.reset();
				// The bitmap is decoded synchronously each time a page is instantiated.
				photoView.setImageBitmap(loadBitmap(mediaFiles.get(position).path));
				photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View arg0, float arg1, float arg2) {
						toggleBars();
					}
				});

				photoView.setOnDoubleTouchListener(new PhotoViewAttacher.OnDoubleTouchListener() {
					@Override
					public void onDoubleTouchStart() {
						Logger2.log("double touch start");
						// Only hides the bars; calling toggleBars while they are hidden would show
						// them instead.
						if (titleBar.getVisibility() == View.VISIBLE) {
							toggleBars();
						}
					}

					@Override
					public void onDoubleTouchEnd() {
						Logger2.log("double touch end");
					}
				});

				// The view is both added and returned as the page key, and isViewFromObject
				// matches it by identity.
				container.addView(photoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				int layoutPosition = position % 4;
				// Uses the same modulo mapping as instantiateItem to find the view to remove.
				container.removeView(photoViews.get(layoutPosition));
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		});

		// Follows setAdapter so the pager has pages to select and opens at the chosen photo.
		viewPager.setCurrentItem(currentPosition);
		if (isPortrait()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			// In landscape the activity starts fullscreen, and the bar layout is settled 250 ms
			// later by updateBarsRunnable.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			titleBar.postDelayed(updateBarsRunnable, 250);
		}
	}

	// decodes the image downsampled to roughly the screen size
	private Bitmap loadBitmap(String path) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode returns no pixels and only fills outWidth and
		// outHeight.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// Integer division gives the downsample factor per axis. Example: a 4000x3000 image on a
		// 1080x1920 screen gives 3 and 1, so inSampleSize becomes 3. When neither factor exceeds
		// 1, inSampleSize keeps its default and the image decodes at full size.
		int inSampleSizeW = options.outWidth / displayMetrics.widthPixels;
		int inSampleSizeH = options.outHeight / displayMetrics.heightPixels;
		// A tie goes to the width factor.
		if (inSampleSizeW >= inSampleSizeH && inSampleSizeW > 1) {
			options.inSampleSize = inSampleSizeW;
		} else if (inSampleSizeH > inSampleSizeW && inSampleSizeH > 1) {
			options.inSampleSize = inSampleSizeH;
		}
		// The second decode must clear the bounds-only flag to get real pixels.
		options.inJustDecodeBounds = false;

		bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	private void showFileInfo(MediaFile file) {
		// Nothing changes for a null file, and each text view is filled only once it has been
		// looked up.
		if (file != null) {
			if (nameText != null) {
				nameText.setText(formatDateTime(file));
			}
			if (resolutionText != null) {
				// Both the resolution and the size are read from the file on disk on every page
				// change.
				resolutionText.setText(formatResolution(file.path));
			}
			if (sizeText != null) {
				sizeText.setText(formatFileSize(file.path));
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger2.log("I newConfig.orientation " + newConfig.orientation);
		// An open confirm dialog is dismissed on a configuration change unless the activity is
		// finishing.
		if (confirmDialog != null) {
			if (confirmDialog.isShowing() && !isFinishing()) {
				confirmDialog.dismiss();
			}
		}

		orientation = newConfig.orientation;

		// Portrait shows the title bar at once and landscape hides the bottom bar at once; both
		// then schedule updateBarsRunnable after 250 ms, which sets the final bar state and the
		// rotate button.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleBar.setVisibility(View.VISIBLE);
			titleBar.postDelayed(updateBarsRunnable, 250);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			bottomBar.setVisibility(View.GONE);
			titleBar.postDelayed(updateBarsRunnable, 250);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The superclass is called after the orientation field and window flags are updated.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Only a back press in portrait finishes; in landscape it clears fullscreen and requests
		// sensor portrait instead.
		if (isPortrait()) {
			finish();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		}
	}

	private void toggleBars() {
		// The title bar's visibility decides the direction. In landscape only the top bar is
		// toggled, because the bottom bar stays hidden there.
		if (isPortrait()) {
			if (titleBar.getVisibility() == View.GONE) {
				setBottomBarShown(true);
				setTopBarShown(true);
			} else {
				setTopBarShown(false);
				setBottomBarShown(false);
			}
		} else {
			if (titleBar.getVisibility() == View.GONE) {
				setTopBarShown(true);
			} else {
				setTopBarShown(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bar_left_imgBtn:
				Logger2.log("CCCC", "bar_left_imgBtn");
				onBackPressed();
				break;
			case R.id.bar_right_btn:
				// The right bar button rotates the screen to landscape and follows the sensor
				// between the two landscape sides.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case R.id.tv_share:
				// While connected to the camera, sharing first asks the user; confirming sets
				// pendingShare and opens the Wi-Fi picker through WifiUtils. Otherwise the image
				// is shared at once.
				if (WifiUtils.isConnectedToCamera(ImageDetailActivity.this)) {
					confirmDialog = new ConfirmDialog(this, null, getString(R.string.share_need_network), getString(R.string.cancel),
							getString(R.string.ok));

					confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}

						@Override
						public void onConfirm(DialogInterface dialog) {
							pendingShare = true;
							WifiUtils.enableWifiAndOpenPicker(ImageDetailActivity.this);
						}
					});
					confirmDialog.show();
				} else {
					shareImage();
				}
				break;
			case R.id.tv_sync:
				File file = new File(currentFile.path);
				// The file is announced twice, once by a scan broadcast and once through
				// MediaScanHelper with the MIME type for jpg.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(file));
				sendBroadcast(intent);
				MediaScanHelper mediaScanHelper = new MediaScanHelper(this);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
				mediaScanHelper.scanFiles(new String[]{file.getAbsolutePath()},
						new String[]{type});
				mediaScanHelper.setListener(new MediaScanHelper.MediaScanListener() {
					@Override
					public void onScanCompleted() {
						// runOnUiThread makes the toast show from the UI thread, whichever thread
						// the listener runs on.
						ImageDetailActivity.this.runOnUiThread(new Runnable() {
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.sync_album, Toast.LENGTH_SHORT).show();
							}
						});

					}
				});
				break;
			case R.id.tv_delete:
				confirmDialog = new ConfirmDialog(this, null, getString(R.string.del_photo_confirm), getString(R.string.cancel),
						getString(R.string.ok));
				confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

					}

					@Override
					public void onConfirm(DialogInterface dialog) {
						// A local delete removes the file and returns both its path as deleteItem
						// and pos; otherwise only pos is returned.
						if (local) {
							deleteLocalFile(mediaFiles.get(currentPosition).path);
							Intent data = new Intent();
							data.putExtra("deleteItem", mediaFiles.get(currentPosition).path);
							data.putExtra("pos", currentPosition);

							setResult(RESULT_OK, data);
							ImageDetailActivity.this.finish();
						} else {
							Intent data = new Intent();
							data.putExtra("pos", currentPosition);

							setResult(RESULT_OK, data);
							ImageDetailActivity.this.finish();
						}
					}
				});
				confirmDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * A path with no file is skipped.
	 */
	private void deleteLocalFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	private boolean isPortrait() {
		// Both landscape and undefined count as not portrait.
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private String formatDateTime(MediaFile file) {
		return file.date + " " + file.time;
	}

	private String formatResolution(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode gives the dimensions without loading pixels.
		BitmapFactory.decodeFile(filePath, options);
		return options.outWidth + "x" + options.outHeight;
	}

	private String formatFileSize(String filePath) {
		File file = new File(filePath);
		// A missing file yields an empty string.
		if (!file.exists()) return "";
		DecimalFormat df = new DecimalFormat("0.00");//格式化小数，不足的补0
		// Example: 3,145,728 bytes divided by 1024 twice gives 3.0, formatted as 3.00MB.
		String filesize = df.format(file.length() / 1024F / 1024F) + "MB";//返回的是String类型
		return filesize;
	}

	private void setTopBarShown(boolean shown) {
		// Showing in landscape brings back the title bar but hides the name, resolution and size
		// texts. Hiding hides all four views in both orientations.
		if (shown) {
			if (isPortrait()) {
				titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
				titleBar.setVisibility(View.VISIBLE);

				nameText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_show));
				nameText.setVisibility(View.VISIBLE);

				resolutionText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_show));
				resolutionText.setVisibility(View.VISIBLE);

				sizeText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_show));
				sizeText.setVisibility(View.VISIBLE);
			} else {
				titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
				titleBar.setVisibility(View.VISIBLE);

				nameText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				nameText.setVisibility(View.GONE);

				resolutionText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				resolutionText.setVisibility(View.GONE);

				sizeText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				sizeText.setVisibility(View.GONE);
			}

		} else {
			if (isPortrait()) {
				titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
				titleBar.setVisibility(View.GONE);

				nameText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				nameText.setVisibility(View.GONE);

				resolutionText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				resolutionText.setVisibility(View.GONE);

				sizeText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				sizeText.setVisibility(View.GONE);
			} else {
				titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
				titleBar.setVisibility(View.GONE);

				nameText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				nameText.setVisibility(View.GONE);

				resolutionText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				resolutionText.setVisibility(View.GONE);

				sizeText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_alpha_hide));
				sizeText.setVisibility(View.GONE);
			}
		}
	}

	private void setBottomBarShown(boolean shown) {
		// In landscape the bottom bar is always set to GONE without animation, whatever shown is.
		if (shown) {
			if (isPortrait()) {
				bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
				bottomBar.setVisibility(View.VISIBLE);
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		} else {
			if (isPortrait()) {
				bottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
				bottomBar.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		}
	}

	private void shareImage() {
		List<String> fileList = new ArrayList<>();
		fileList.add(currentFile.path);
		ShareUtils.shareMultiple(ImageDetailActivity.this, "image", "share", "photo share", fileList, "image/*");
	}

	/**
	 * Sets the final bar layout for the cached orientation. The rotate button and bottom bar are
	 * visible only in portrait.
	 */
	private Runnable updateBarsRunnable = new Runnable() {
		@Override
		public void run() {
			if (isPortrait()) {
				rightButton.setVisibility(View.VISIBLE);
				setTopBarShown(true);
				setBottomBarShown(true);
			} else {
				rightButton.setVisibility(View.GONE);
				setTopBarShown(true);
				setBottomBarShown(false);
			}
		}
	};

	private Runnable sensorOrientationRunnable = new Runnable() {
		@Override
		public void run() {
			// Hands orientation back to the sensor.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	};

	Handler handler = new Handler();
}
