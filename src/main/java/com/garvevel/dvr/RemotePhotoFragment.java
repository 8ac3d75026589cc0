/*
 * Shows the camera's remote photos in a three-column grid backed by a MediaFile list that the host
 * passes in and shares with the adapter. When the host is MediaActivity, a tap in edit mode
 * toggles the item's selection. Otherwise, a tap opens the downloaded copy in ImageDetailActivity
 * or asks whether to download it. Scrolling to the last item and stopping asks MediaActivity for
 * more items, guarded by its remoteLoading and remotePhotoAvailable flags. After the host changes
 * the list it calls updateList, refresh, refreshItem or removeItem so the grid redraws.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.media.ui.OnItemClickListener;
import app.media.ui.RemotePhotoAdapter;

import app.net.Logger2;

import dialog.ConfirmDialog;

import com.garvevel.cckit.CameraConfig;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class RemotePhotoFragment extends Fragment {
	private ArrayList<MediaFile> mediaFiles = null;
	private SwipeMenuRecyclerView recyclerView;
	private RelativeLayout emptyLayout;
	private GridLayoutManager gridLayoutManager;
	private RemotePhotoAdapter adapter;
	/**
	 * Stays -1 until the first onScrolled; -1 counts as being at the end, so an idle event before
	 * any scroll can also trigger loading.
	 */
	private int lastVisibleItem = -1;
	private boolean loadEnabled = true;

	public RemotePhotoFragment() {
	}

	/**
	 * The list is kept by reference, so changes the host makes to it show up here once the adapter
	 * is notified.
	 */
	public RemotePhotoFragment(ArrayList<MediaFile> mediaFiles) {
		this.mediaFiles = mediaFiles;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_remote_photo, container,
				false);
		recyclerView = (SwipeMenuRecyclerView) v
				.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);

		emptyLayout = (RelativeLayout) v.findViewById(R.id.layout_none);
		TextView textView = (TextView) v.findViewById(R.id.txt_none);
		textView.setText(getString(R.string.none_photo));
		ImageView imageView = (ImageView) v.findViewById(R.id.img_none);
		imageView.setImageResource(R.mipmap.ic_no_image);

		// Three spans per row: ordinary items take one span each, giving three photos per row.
		gridLayoutManager = new GridLayoutManager(getActivity(), 3);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				MediaFile mediaFile = mediaFiles.get(position);
				int type = mediaFile.type;
				// Items of type 5 span the whole row
				if (type == 5) {
					return 3;
				} else {
					return 1;
				}
			}
		});

		recyclerView.setLayoutManager(gridLayoutManager);
		// The adapter is given the same list object the span lookup and click handler read from.
		adapter = new RemotePhotoAdapter(this, mediaFiles);
		adapter.setOnItemClickListener(mOnItemClickListener);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(mOnScrollListener);
		return v;
	}

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(int position) {
			Logger2.debug("mOnItemClickListener position:" + position);
			final MediaFile mediaFile = mediaFiles.get(position);
			// RemoteActivity shows these lists too; taps and pulls there are not handled here.
			if (!(getActivity() instanceof MediaActivity))
				return;
			MediaActivity mMedia = (MediaActivity) getActivity();
			// In edit mode a tap only flips selection, redraws that one cell and lets the activity
			// update its select-all label.
			if (mMedia.editMode) {
				mediaFile.selected = !mediaFile.selected;
				refreshItem(position);
				mMedia.updateSelectAllLabel();
			} else {
				// The downloaded copy is looked for as a file named after the item inside the
				// CameraConfig.thirdKey directory; whether it exists decides download versus view.
				final File file = new File(CameraConfig.thirdKey, mediaFile.name);
				if (!file.exists()) {
					// The dialog is skipped while the activity is finishing, since it is built on
					// that activity.
					if (!mMedia.isFinishing()) {
						ConfirmDialog confirmDialog = new ConfirmDialog(
								getActivity(), null,
								getString(R.string.download_photo_confirm),
								getString(R.string.cancel),
								getString(R.string.ok));
						confirmDialog
								.setConfirmListener(new ConfirmDialog.ConfirmListener() {
									public void onConfirm(DialogInterface dialog) {
										// The activity is looked up again when the user confirms,
										// not taken from the tap.
										MediaActivity mMedia = (MediaActivity) getActivity();
										mMedia.showDownloadProgress(mediaFile);
									}

									public void onCancel(DialogInterface dialog) {
									}
								});
						confirmDialog.show();
					}
				} else {
					// The viewer gets isLocal=false, the list position, date, time and the local
					// file path.
					Bundle data = new Bundle();
					data.putBoolean("isLocal", false);
					data.putInt("pos", position);
					data.putString("date", mediaFile.date);
					data.putString("time", mediaFile.time);
					data.putString("path", file.getAbsolutePath());
					Intent intent = new Intent(getActivity(),
							ImageDetailActivity.class);
					intent.putExtras(data);
					// Started from the activity, so the result with request code 1 goes to the
					// activity's onActivityResult, not to this fragment's.
					getActivity().startActivityForResult(intent, 1);
				}
			}
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger2.debug("RemotePhotoFragment onActivityResult");
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			Logger2.debug("===Photo onScrollStateChanged newState:" + newState);
			// RemoteActivity shows these lists too; taps and pulls there are not handled here.
			if (!(getActivity() instanceof MediaActivity))
				return;
			MediaActivity mMedia = (MediaActivity) getActivity();
			// The flag is set to true below before each request; this fragment never clears it, so
			// loading resumes only after the activity resets it.
			if (mMedia.remoteLoading) {
				return;
			}
			Logger2.debug("===Photo onScrollStateChanged lastVisibleItem:"
					+ lastVisibleItem + ", size:" + mediaFiles.size());
			// For example, with 30 items and lastVisibleItem 29, stopping the scroll loads more;
			// with lastVisibleItem 20 nothing happens.
			if (newState == RecyclerView.SCROLL_STATE_IDLE
					&& (lastVisibleItem == -1 || lastVisibleItem == mediaFiles
							.size() - 1)) {
				if (mMedia.remotePhotoAvailable) {
					mMedia.remoteLoading = true;
					Logger2.debug("Photo onScrollStateChanged load more");
					Toast.makeText(getActivity(),
							getString(R.string.load_more), Toast.LENGTH_SHORT)
							.show();
					mMedia.requestRemotePhotoList();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.load_complete),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Recorded on each scroll so the idle check above can tell whether the last item is
			// showing.
			lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
			Logger2.debug("===Photo onScrolled lastVisibleItem:" + lastVisibleItem
					+ ", dx:" + dx + ", dy:" + dy);
		}
	};

	public void updateList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The placeholder with the "no photo" text is shown only when the shared list is empty.
		if (mediaFiles.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	public void refreshItem(int position) {
		if (adapter != null) {
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Only notifies the adapter; the caller removes the item from the shared list first, as
	 * RecyclerView expects the data to change before notifyItemRemoved.
	 */
	public void removeItem(int position) {
		if (adapter != null) {
			adapter.notifyItemRemoved(position);
		}
	}
}
