/*
 * Shows photos in a swipeable, zoomable pager and shows a date, pixel size and file size for the
 * photo on screen. In local mode the list comes from the intent extras, keeping only items of type
 * 1. Otherwise a single item is built from the path, date and time extras. Four PhotoViews are
 * reused across pages, and each page decodes its bitmap at a reduced sample size. The
 * `orientation` field is set on create and on each configuration change, and every bar animation
 * reads it. The bottom-bar actions share, sync or delete the current file, and delete hands a
 * result back to the caller.
 */
package com.garvevel.dvr;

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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.garvevel.utils.FileNameUtils;
import com.garvevel.utils.MediaScanHelper;
import com.garvevel.view.photoview.PhotoView;
import com.garvevel.view.photoview.PhotoViewAttacher;
import com.garvevel.view.photoview.ViewPagerFixed;
import com.samoon.c004.cardvr.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImageDetailActivity extends BaseActivity implements
		View.OnClickListener {
	// View
	private ViewPagerFixed viewPager;
	private ImageButton leftButton = null, rightButton = null;
	private RelativeLayout titleBar = null, bottomBar = null;
	private TextView shareText = null, deleteText = null, syncText = null;
	private TextView toolbarTitle = null;
	private TextView nameText, resolutionText, sizeText;
	private ConfirmDialog confirmDialog;

	// Data
	private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
	/**
	 * The file whose info is shown and acted on; onPageSelected keeps it in step with currentPos.
	 */
	private MediaFile currentFile;
	/**
	 * Index into the filtered mediaFiles list, not into the list passed in the extras.
	 */
	private int currentPos = 0;
	// 是预览还是本地文件
	private boolean isLocal = false;
	/**
	 * Only read in local mode; the share action is shown only when this is false.
	 */
	private boolean isConnected = false;
	private boolean shareRequested = false;
	// Cache for PhotoView, for reuse
	private ArrayList<PhotoView> photoViews = new ArrayList<PhotoView>();

	// UI
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	// Runnable
	private Runnable updateBarsRunnable = new Runnable() {
		@Override
		public void run() {
			// Portrait shows both bars and the rotate button. Landscape hides the rotate button
			// and the bottom bar, and shows the title bar without the info texts. It is posted 250
			// ms after the initial layout and after each orientation change.
			if (isPortrait()) {
				rightButton.setVisibility(View.VISIBLE);
				animateTopBar(true);
				animateBottomBar(true);
			} else {
				rightButton.setVisibility(View.GONE);
				animateTopBar(true);
				animateBottomBar(false);
			}
		}
	};

	// Runnable
	private Runnable unlockOrientationRunnable = new Runnable() {
		@Override
		public void run() {
			ImageDetailActivity.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	};

	Handler handler = new Handler();

	// =====================================LifeCycle===============================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);

		Intent mIntent = getIntent();
		Bundle mBundle = mIntent.getExtras();
		// The extras choose between the local-list mode and the single-file mode.
		isLocal = mBundle.getBoolean("isLocal");
		if (isLocal) {
			isConnected = mBundle.getBoolean("isConnected");
			currentPos = mBundle.getInt("curPos");
			ArrayList<MediaFile> listPf = mBundle
					.getParcelableArrayList("list");

			mediaFiles.clear();
			// Keeps only type-1 items and remaps the position. Example: types [2,1,1] with curPos
			// 2 keeps two items, and at i == 2 currentPos becomes 1. If curPos points at a dropped
			// item, currentFile stays null (showFileInfo skips null) and currentPos keeps the raw
			// index.
			for (int i = 0; i < listPf.size(); i++) {
				if (listPf.get(i).type == 1) {
					mediaFiles.add(listPf.get(i));
					if (i == currentPos) {
						currentPos = mediaFiles.size() - 1;
						currentFile = mediaFiles.get(currentPos);
					}
				}
			}
		} else {
			currentFile = new MediaFile();
			currentFile.path = mBundle.getString("path");
			currentFile.date = mBundle.getString("date");
			currentFile.time = mBundle.getString("time");
			mediaFiles.add(currentFile);
			// Taken from the extras rather than 0, and sent back unchanged in the delete result.
			currentPos = mBundle.getInt("pos");
		}

		// The pool of four views is shared by position modulo 4, so it must outnumber the pages
		// the pager holds at once (three with ViewPager's default offscreen limit). Otherwise two
		// live pages would use the same view.
		for (int i = 0; i < 4; i++) {
			this.photoViews.add(new PhotoView(this));
		}

		initViews();

		// Set only after initViews, so isPortrait() is false while initViews runs. The
		// updateBarsRunnable it posts sees this value 250 ms later.
		orientation = getResources().getConfiguration().orientation;
	}

	private void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
		shareText = (TextView) findViewById(R.id.tv_share);
		deleteText = (TextView) findViewById(R.id.tv_delete);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

		syncText = (TextView) findViewById(R.id.tv_sync);
		// Syncing to the gallery is offered only for local files.
		if (!isLocal) {
			syncText.setVisibility(View.INVISIBLE);
		}

		toolbarTitle.setText(getString(R.string.photo));

		nameText = (TextView) findViewById(R.id.tv_name);
		resolutionText = (TextView) findViewById(R.id.tv_resolution);
		sizeText = (TextView) findViewById(R.id.tv_size);

		showFileInfo(currentFile);

		// Sharing is offered only for local files while not connected.
		if (isLocal && !isConnected) {
			shareText.setVisibility(View.VISIBLE);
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
			public void onPageSelected(int position) {
				// Resets the title and info so they follow the swipe; later actions use currentPos
				// and currentFile.
				currentPos = position;
				toolbarTitle.setText(getString(R.string.photo));

				currentFile = mediaFiles.get(position);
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
				// Picks a pooled view by position, for example position 5 uses view 1.
				int cacheViewIndex = position % photoViews.size();

				PhotoView photoView = photoViews.get(cacheViewIndex);
				// Clears any zoom left from the page that used this view before.
				photoView.reset();
				// Decoded again each time the page is instantiated; nothing caches the bitmap.
				photoView
						.setImageBitmap(decodeSampledBitmap(mediaFiles
								.get(position).path));
				photoView
						.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
							@Override
							public void onPhotoTap(View view, float x, float y) {
								toggleBars();
							}
						});
				photoView
						.setOnDoubleTouchListener(new PhotoViewAttacher.OnDoubleTouchListener() {
							@Override
							public void onDoubleTouchStart() {
								Logger2.log("double touch start");
								// Only hides the bars, so a double tap never brings them back.
								if (titleBar.getVisibility() == View.VISIBLE) {
									toggleBars();
								}
							}

							@Override
							public void onDoubleTouchEnd() {
								Logger2.log("double touch end");
							}
						});
				container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removes the same pooled view chosen in instantiateItem; the view stays in the
				// pool for reuse.
				int cacheViewIndex = position % photoViews.size();
				container.removeView(photoViews.get(cacheViewIndex));
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The PhotoView itself serves as the page key.
				return view == object;
			}

		});
		// Must follow setAdapter, since there are no pages to select before it.
		viewPager.setCurrentItem(currentPos);

		if (isPortrait()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			titleBar.postDelayed(updateBarsRunnable, 250);
		}
	}

	private Bitmap decodeSampledBitmap(String path) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 读取图片尺寸
		BitmapFactory.decodeFile(path, options);
		// 计算需要缩小的比例
		int scaleW, scaleH;
		// Integer ratios of image to screen size, in the current orientation. Example: a 4000x3000
		// image on a 1080x1920 screen gives scaleW 3 and scaleH 1, so inSampleSize is 3, which the
		// decoder may round down to a power of two. With both ratios at 1 or less, the image is
		// decoded at full size. An unreadable file gives negative bounds, so no sample size is
		// set.
		scaleW = options.outWidth / dm.widthPixels;
		scaleH = options.outHeight / dm.heightPixels;
		// The larger ratio (either one when equal) becomes the sample size when it exceeds 1.
		if (scaleW >= scaleH && scaleW > 1) {
			options.inSampleSize = scaleW;
		} else if (scaleH > scaleW && scaleH > 1) {
			options.inSampleSize = scaleH;
		}
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}

	private void showFileInfo(MediaFile file) {
		// The null checks let it run with the null currentFile left by an unmatched position.
		if (file != null) {
			if (nameText != null) {
				nameText.setText(buildDateText(file));
			}
			if (resolutionText != null) {
				resolutionText.setText(readResolution(file.path));
			}
			if (sizeText != null) {
				sizeText.setText(readFileSize(file.path));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs when the activity handles the rotation itself instead of being recreated.
		Logger2.log("I newConfig.orientation " + newConfig.orientation);

		// An open confirm dialog is dismissed on rotation instead of being kept.
		if (confirmDialog != null) {
			if (confirmDialog.isShowing() && !this.isFinishing()) {
				confirmDialog.dismiss();
			}
		}

		// Must be updated before posting updateBarsRunnable, because the animations read it
		// through isPortrait().
		orientation = newConfig.orientation;

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The title bar is made visible at once; the bars animate in 250 ms later, when
			// fullscreen has been cleared.
			titleBar.setVisibility(View.VISIBLE);
			titleBar.postDelayed(updateBarsRunnable, 250);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// The bottom bar is hidden at once, without animation, because landscape never shows
			// it.
			bottomBar.setVisibility(View.GONE);
			titleBar.postDelayed(updateBarsRunnable, 250);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// In landscape, back does not leave; it rotates to portrait, and the activity then stays
		// limited to sensor portrait.
		if (isPortrait()) {
			finish();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	// =====================================Transition===============================
	private void toggleBars() {
		// The title bar's visibility stands for the state of both bars. Landscape toggles only the
		// top bar, because the bottom bar stays gone there.
		if (isPortrait()) {
			if (titleBar.getVisibility() == View.GONE) {
				animateBottomBar(true);
				animateTopBar(true);
			} else {
				animateTopBar(false);
				animateBottomBar(false);
			}
		} else {
			if (titleBar.getVisibility() == View.GONE) {
				animateTopBar(true);
			} else {
				animateTopBar(false);
			}
		}
	}

	// =====================================Interaction===============================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_right_btn:
			// The new orientation arrives through onConfigurationChanged, which lays out the bars
			// again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case R.id.bar_left_imgBtn:
			Log.i("CCCC", "bar_left_imgBtn");
			onBackPressed();
			break;
		case R.id.tv_share:
			// While the phone is on the camera's network, the user is asked first. On confirm, the
			// flag is set and WifiUtils is asked to switch networks. Otherwise the image is shared
			// at once.
			if (WifiUtils.isConnectedToCamera(this)) {
				confirmDialog = new ConfirmDialog(this, null,
						getString(R.string.share_need_network),
						getString(R.string.cancel), getString(R.string.ok));
				confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

					@Override
					public void onConfirm(DialogInterface dialog) {
						shareRequested = true;
						WifiUtils.enableWifiAndOpenPicker(ImageDetailActivity.this);
					}

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				confirmDialog.show();
			} else {
				shareImage();
			}
			break;

		case R.id.tv_sync:
			// Sends the legacy scan broadcast and also runs MediaScanHelper on the same path,
			// using the jpg MIME type.
			File file = new File(currentFile.path);
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file));
			sendBroadcast(intent);
			MediaScanHelper mediaScanHelper = new MediaScanHelper(this);
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension("jpg");
			mediaScanHelper.scanFiles(
					new String[] { file.getAbsolutePath() },
					new String[] { mimeType });
			mediaScanHelper
					.setListener(new MediaScanHelper.MediaScanListener() {
						@Override
						public void onScanCompleted() {
							// Moved onto the UI thread because a Toast must be shown there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											ImageDetailActivity.this.getApplicationContext(),
											R.string.sync_album,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
			break;
		case R.id.tv_delete:
			confirmDialog = new ConfirmDialog(ImageDetailActivity.this, null,
					getString(R.string.del_photo_confirm),
					getString(R.string.cancel), getString(R.string.ok));
			confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(DialogInterface dialog) {
					// Local mode deletes the file, then returns its path and position. The other
					// mode deletes nothing here and returns only the position. The result is set
					// in both cases, even when the delete did not happen.
					if (isLocal) {
						deleteLocalFile(mediaFiles.get(currentPos).path);

						Intent mIntent = new Intent();
						mIntent.putExtra("deleteItem",
								mediaFiles.get(currentPos).path);
						mIntent.putExtra("pos", currentPos);
						ImageDetailActivity.this.setResult(RESULT_OK, mIntent);
						ImageDetailActivity.this.finish();
					} else {
						Intent intent = new Intent();
						intent.putExtra("pos", currentPos);
						ImageDetailActivity.this.setResult(RESULT_OK, intent);
						ImageDetailActivity.this.finish();
					}
				}

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			confirmDialog.show();
			break;
		}
	}

	// =====================================Utils===============================
	private void deleteLocalFile(String FileName) {
		File file = new File(FileName);
		// A missing file is a no-op, and the boolean from delete() is not checked.
		if (file.exists()) {
			file.delete();
		}
	}

	private boolean isPortrait() {
		// Landscape and ORIENTATION_UNDEFINED both count as not portrait.
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private String buildDateText(MediaFile file) {
		StringBuilder builder = new StringBuilder();

		if (isLocal) {
			// In local mode the text comes from file.name; otherwise it comes from the date and
			// time fields. A 16-character timestamp such as "AAAA_BBCC_DDEEFF" becomes "AAAA/BB/CC
			// DD:EE:FF", dropping the separators at index 4 and 9. A null or shorter value gives
			// an empty string.
			String name = FileNameUtils.extractTimestamp(file.name, ".JPG");
			if (name != null && name.length() >= 16) {
				builder.append(name.substring(0, 4));
				builder.append("/");
				builder.append(name.substring(5, 7));
				builder.append("/");
				builder.append(name.substring(7, 9));
				builder.append(" ");
				builder.append(name.substring(10, 12));
				builder.append(":");
				builder.append(name.substring(12, 14));
				builder.append(":");
				builder.append(name.substring(14, 16));
			}
		} else {
			// Null date or time fields are appended as the text "null".
			builder.append(file.date);
			builder.append(" ");
			builder.append(file.time);
		}

		return builder.toString();
	}

	private String readResolution(String path) {
		String resolution = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the header; an unreadable file leaves the sizes at -1 and gives "-1x-1".
		BitmapFactory.decodeFile(path, options);

		resolution = options.outWidth + "x" + options.outHeight;

		return resolution;
	}

	private String readFileSize(String path) {
		String returnSize = "";

		File f = new File(path);
		if (f.exists()) {
			long fileS = f.length();
			DecimalFormat df = new DecimalFormat("0.00");
			// Bytes divided by 1024 twice, to two decimals. Example: 3,145,728 bytes gives
			// "3.00MB". A missing file gives an empty string.
			returnSize = df.format(fileS / 1024.0F / 1024.0F) + "MB";
		}

		return returnSize;
	}

	private void animateTopBar(boolean show) {
		if (show) {
			// Each view starts its animation and then gets its final visibility at once. Showing
			// in landscape brings back the title bar but fades the info texts out, so landscape
			// never shows them. Hiding removes everything in both orientations.
			if (isPortrait()) {
				titleBar.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this,
						R.anim.topbar_translate_show));
				titleBar.setVisibility(View.VISIBLE);

				nameText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_show));
				nameText.setVisibility(View.VISIBLE);
				resolutionText
						.startAnimation(AnimationUtils.loadAnimation(
								ImageDetailActivity.this,
								R.anim.view_alpha_show));
				resolutionText.setVisibility(View.VISIBLE);
				sizeText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_show));
				sizeText.setVisibility(View.VISIBLE);
			} else {
				titleBar.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this,
						R.anim.topbar_translate_show));
				titleBar.setVisibility(View.VISIBLE);

				nameText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_hide));
				nameText.setVisibility(View.GONE);
				resolutionText
						.startAnimation(AnimationUtils.loadAnimation(
								ImageDetailActivity.this,
								R.anim.view_alpha_hide));
				resolutionText.setVisibility(View.GONE);
				sizeText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_hide));
				sizeText.setVisibility(View.GONE);
			}
		} else {
			if (isPortrait()) {
				titleBar.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this,
						R.anim.topbar_translate_hide));
				titleBar.setVisibility(View.GONE);

				nameText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_hide));
				nameText.setVisibility(View.GONE);
				resolutionText
						.startAnimation(AnimationUtils.loadAnimation(
								ImageDetailActivity.this,
								R.anim.view_alpha_hide));
				resolutionText.setVisibility(View.GONE);
				sizeText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_hide));
				sizeText.setVisibility(View.GONE);
			} else {
				titleBar.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this,
						R.anim.topbar_translate_hide));
				titleBar.setVisibility(View.GONE);

				nameText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_hide));
				nameText.setVisibility(View.GONE);
				resolutionText
						.startAnimation(AnimationUtils.loadAnimation(
								ImageDetailActivity.this,
								R.anim.view_alpha_hide));
				resolutionText.setVisibility(View.GONE);
				sizeText.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this, R.anim.view_alpha_hide));
				sizeText.setVisibility(View.GONE);
			}
		}
	}

	private void animateBottomBar(boolean show) {
		if (show) {
			// Only portrait animates the bottom bar; in landscape it is set gone in both cases.
			if (isPortrait()) {
				bottomBar.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this,
						R.anim.bottombar_translate_show));
				bottomBar.setVisibility(View.VISIBLE);
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		} else {
			if (isPortrait()) {
				bottomBar.startAnimation(AnimationUtils.loadAnimation(
						ImageDetailActivity.this,
						R.anim.bottombar_translate_hide));
				bottomBar.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		}
	}
	
	private void shareImage() {
		List<String> imgList = new ArrayList<String>();
		// Only the current file is shared, wrapped in a one-item list.
		imgList.add(currentFile.path);
		ShareUtils.shareMultiple(this, "image", "share", "photo share",
				imgList, "image/*");		
	}
}
