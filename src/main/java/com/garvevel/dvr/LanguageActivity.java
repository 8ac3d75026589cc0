/*
 * Lists the names from a string-array resource and marks the saved language, or one derived from
 * the system locale when none is saved. Tapping a row moves the mark, and confirm is enabled only
 * when the tapped row differs from the saved index. Confirm saves the tapped index, starts
 * MainActivity in a new, cleared task and ends the current process. The adapter reports taps
 * through itemListener and redraws every row from its own selectedIndex.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.ui.OnItemClickListener;

import app.net.LanguageUtils;
import app.net.Logger2;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {

	private RecyclerView recyclerView;
	private LanguageAdapter adapter = null;
	private String[] languages = null;
	/**
	 * -1 means no saved choice; detectDefaultLanguage then replaces it.
	 */
	private int languageIndex = -1;// 实际索引
	/**
	 * Confirm stays disabled until a tap sets this, so its starting 0 is never saved without a
	 * tap.
	 */
	private int selectedIndex = 0;
	
	private Button confirmButton;

	private OnItemClickListener itemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(int position) {
			Logger2.log("mOnItemClickListener position:" + position);
			// Tapping the language already in use disables confirm again.
			if (position == languageIndex) {
				confirmButton.setEnabled(false);
			} else {
				confirmButton.setEnabled(true);
			}
			selectedIndex = position;
			adapter.setSelectedIndex(position);
			// Redraws every row, so the old mark is cleared and the new one shown.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		
		languages = getResources().getStringArray(R.array.array_language);

		languageIndex = LanguageUtils.getLanguageCode(this);
		detectDefaultLanguage();

		((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.language_setting));
		((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);
		
		confirmButton = (Button) findViewById(R.id.btn_sure);
		confirmButton.setOnClickListener(this);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setEnabled(false);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new LanguageAdapter(languages);
		adapter.setItemListener(itemListener);
		adapter.setSelectedIndex(languageIndex);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			Logger2.log("Lang select:" + selectedIndex);
			// Saves the index, clears the task, starts MainActivity and then kills the process, so
			// nothing of the old process remains.
			LanguageUtils.saveLanguageCode(this, selectedIndex);

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			break;

		case R.id.left_btn:
			closeActivity();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void detectDefaultLanguage() {
		if (languageIndex == -1) {
			String lang;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				lang = this.getResources().getConfiguration().getLocales()
						.get(0).getLanguage();
			} else {
				lang = this.getResources().getConfiguration().locale
						.getLanguage();
			}

			Logger2.log("Language default:" + lang);
			// Index 1 is the fallback for any unmatched locale; the others are checked in order
			// with contains(), for example "fr" gives 2. These indices must match the order of
			// array_language.
			languageIndex = 1;
			if (lang.contains("zh")) {
				languageIndex = 0;
			} else if (lang.contains("fr")) {
				languageIndex = 2;
			} else if (lang.contains("de")) {
				languageIndex = 3;
			} else if (lang.contains("es")) {
				languageIndex = 4;
			} else if (lang.contains("it")) {
				languageIndex = 5;
			}
		}
	}

	private void closeActivity() {
		finish();
	}

	private static class LanguageAdapter extends
			RecyclerView.Adapter<LanguageViewHolder> {

		private String[] items = null;
		private int selectedIndex = 0;

		private LayoutInflater inflater;
		private OnItemClickListener itemListener;

		public LanguageAdapter(String[] items) {
			this.items = items;
		}

		public void setItemListener(OnItemClickListener listener) {
			this.itemListener = listener;
		}

		public void setSelectedIndex(int index) {
			this.selectedIndex = index;
		}

		@Override
		public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (inflater == null) {
				inflater = LayoutInflater.from(parent.getContext());
			}
			View view = inflater.inflate(R.layout.item_language, parent, false);
			LanguageViewHolder holder = new LanguageViewHolder(view);
			holder.listener = itemListener;
			return holder;
		}

		@Override
		public void onBindViewHolder(LanguageViewHolder holder, int position) {
			// The selected row shows its flag, and every row but the last shows a divider. With
			// six items, position 5 has none.
			holder.bind(items[position], position == selectedIndex,
					position != (items.length - 1));
		}

		@Override
		public int getItemCount() {
			// A null array counts as zero rows.
			return items == null ? 0 : items.length;
		}
	}

	static class LanguageViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		private TextView labelView;
		private ImageView flagView;
		private View dividerView;

		private OnItemClickListener listener;

		private LanguageViewHolder(View v) {
			super(v);

			flagView = (ImageView) v.findViewById(R.id.img_flag);
			dividerView = v.findViewById(R.id.line);
			labelView = (TextView) v.findViewById(R.id.txt);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				// getAdapterPosition() can be NO_POSITION (-1) during a layout pass; it is passed
				// on unchanged.
				listener.onItemClick(getAdapterPosition());
			}
		}

		public void bind(String text, boolean visible, boolean showDivider) {
			labelView.setText(text);
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the row is
			// marked.
			if (visible) {
				flagView.setVisibility(View.VISIBLE);
			} else {
				flagView.setVisibility(View.INVISIBLE);
			}

			if (showDivider) {
				dividerView.setVisibility(View.VISIBLE);
			} else {
				dividerView.setVisibility(View.INVISIBLE);
			}
		}
	}

}
