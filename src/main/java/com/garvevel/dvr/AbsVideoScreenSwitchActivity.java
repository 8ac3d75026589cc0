/*
 * Base activity that wraps each subclass layout inside a shared video layout and passes one
 * full-size VideoPlayView, built in onCreate, to the subclass through onPlayerReady. On every
 * start the player is removed from whatever parent holds it and offered again, so the subclass can
 * put it into its own container. On pause, a playing view is paused and a per-class flag is
 * written to preferences. On destroy the player is stopped, released and destroyed. The base
 * context is wrapped with the saved language before anything else runs.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.net.LanguageUtils;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.samoon.c004.cardvr.R;

public abstract class AbsVideoScreenSwitchActivity extends FragmentActivity {
	protected VideoPlayView videoPlayView;// 预览窗口
	private FrameLayout videoContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVideoPlayer();
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		//app内修改语言
		super.attachBaseContext(LanguageUtils.applySavedLanguage(newBase));
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// The given id is not set directly: the shared video layout becomes the content, and the
		// subclass layout is inflated into its container frame, so subclass ids are still found
		// with findViewById.
		super.setContentView(R.layout.activity_video_layout);
		
		FrameLayout videoActLayoutContainer = (FrameLayout) findViewById(R.id.video_act_layout_container);
		LayoutInflater.from(this).inflate(layoutResID,videoActLayoutContainer); 
	}
	
	@Override
	public void setContentView(View view) {
		// The same wrapping for a ready-made view: the shared layout is inflated with no parent,
		// the view is added to its container, and then the whole root is set as the content.
		View rootView = LayoutInflater.from(this).inflate(R.layout.activity_video_layout,null);
		
		FrameLayout videoActLayoutContainer = (FrameLayout) rootView.findViewById(R.id.video_act_layout_container);
		videoActLayoutContainer.addView(view);
		
		super.setContentView(rootView);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		View rootView = LayoutInflater.from(this).inflate(R.layout.activity_video_layout,null);
		
		FrameLayout videoActLayoutContainer = (FrameLayout) rootView.findViewById(R.id.video_act_layout_container);
		videoActLayoutContainer.addView(view);
		
		super.setContentView(rootView, params);
	}

	/**
	 * 初始化播放器
	 */
	private void initVideoPlayer() {
		videoPlayView = new VideoPlayView(this);
		// The controller starts hidden, and match-parent params let the player fill whichever
		// container receives it.
		videoPlayView.setShowContoller(false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoPlayView.setLayoutParams(params);
	}

	/**
	 * 方法：将播放器放到指定的容器中
	 */
	protected void showPlayer() {
		// 隐藏全屏容器
		if (videoContainer != null) {
			videoContainer.setVisibility(View.GONE);
		}
		onPlayerReady(videoPlayView);
	}

	/**
	 * Subclasses must add the given player to a container; on each onStart call it has no parent,
	 * because onStart detaches it first.
	 */
	public abstract void onPlayerReady(VideoPlayView player);
	
	/**
	 * 将播放器从跟布局中移除
	 */
	public void detachVideoPlayer(VideoPlayView player) {
		if (player != null) {
			ViewGroup parent = (ViewGroup) player.getParent();
			if (parent != null) {
				parent.removeView(player);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Detaching first is required because addView throws on a view that already has a parent,
		// and the same instance is offered again on every start.
		detachVideoPlayer(videoPlayView);
		showPlayer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearPlayState();
		// State is cleared first and saved again only when isPlaying() is true, so the stored flag
		// shows only the most recent pause.
		if (videoPlayView.isPlaying()) {
			savePlayState();
			videoPlayView.pause();
		} else if (!videoPlayView.isPaused()) {
			// A view that is neither playing nor paused is released rather than paused.
			videoPlayView.release();
		}
	}

	private void savePlayState() {
		// The preferences file and the key share one name per concrete class, so each subclass
		// keeps its own flag, and clearPlayState wipes just that file.
		String key = "ABsVideo_play_"+this.getClass().getName();
		this.getSharedPreferences(key, 0).edit().putBoolean(key, 
				videoPlayView.isPlaying()).commit();
	}
	
	private void clearPlayState() {
		String key = "ABsVideo_play_"+this.getClass().getName();
		this.getSharedPreferences(key, 0).edit().clear().commit();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoPlayView.stop();
		videoPlayView.release();
		videoPlayView.destroy();
		videoPlayView = null;
		clearPlayState();
		detachVideoPlayer(videoPlayView);
	}
}
