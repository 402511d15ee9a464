/*
 * Plays the video at the "url" intent extra in a window three fifths of the screen's width and
 * height, with nothing dimmed behind it. onCreate checks the intent, the network and the URL in
 * turn, and on each failure shows a toast and finishes. Playback then follows the lifecycle: it
 * pauses in onPause, resumes in onResume and closes in onDestroy. An end or error status from the
 * player exits through onBackPressed.
 */
package com.britelix.carcamera.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.britelix.carcamera.utils.UCamWiFiManager;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoPlayerView;

public class PlayerActivity extends Activity implements VideoPlayerView.OnVidePlayerListener{
	private VideoPlayerView mVideoPlayerView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		
		Window window = getWindow(); 
		WindowManager.LayoutParams param = window.getAttributes();
		param.screenBrightness = 1.0f;
		param.alpha = 1.0f;
		param.dimAmount = 0.0f;
		// Multiplying before dividing keeps the integer result: a 1080-pixel width gives 1080*3 =
		// 3240, then 3240/5 = 648, whereas 3/5 on its own would be 0.
		param.width = getResources().getDisplayMetrics().widthPixels * 3/5;
		param.height = getResources().getDisplayMetrics().heightPixels * 3/5;
		window.setAttributes(param);
		
		mVideoPlayerView = (VideoPlayerView)findViewById(R.id.video_playerview);
		mVideoPlayerView.initVideoView(false);
		mVideoPlayerView.setOnVidePlayerListener(this);
		Intent intent = getIntent();
		if(intent == null){
			finish();
			return;
		}
		if(!UCamWiFiManager.isNetworkConnected(this)){
			Toast.makeText(this, "未连接网络，无法观看视频教程， 请连接到英特网后观看！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		String url = intent.getStringExtra("url");
		if(TextUtils.isEmpty(url)){
			Toast.makeText(this, "播放地址为空！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if(!mVideoPlayerView.open(url, "video_hwaccel=0;open_datamode=1")){
			Toast.makeText(this, "视频打开失败！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVideoPlayerView.close();
	}


	@Override
	protected void onPause() {
		super.onPause();
		if(mVideoPlayerView.isPlay())
			mVideoPlayerView.pause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so this call starts playback of the URL opened
		// there.
		if(!mVideoPlayerView.isPlay())
			mVideoPlayerView.play();
	}


	@Override
	public void onStatus(int iEvent, long iParameter) {
		// Close the player on these player status events
		if(iEvent == VideoPlayerView.STATUS_END || iEvent == VideoPlayerView.STATUS_ERROR){
			// The guard skips statuses that arrive while the activity is already closing.
			if(!isFinishing() && !isDestroyed())
				onBackPressed();
		}
	}

}
