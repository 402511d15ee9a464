/*
 * Main camera screen: it shows the live picture in a UCamGLView and binds to UCamCoreService,
 * whose reference stays null until the binding is delivered and again after a disconnect or
 * destroy. Its buttons open the file list or settings, take a picture (and upload a copy when
 * sharing is set), or hand recording to the service. While the screen is up, the service's float
 * window is hidden; on destroy it is shown again if the preference and the device allow it.
 */
package com.britelix.carcamera.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.britelix.carcamera.ucamservice.Log;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamGLView;
import com.britelix.ucam_car.R;

import java.util.Arrays;

public class ServerActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "Hz-server";
	private static boolean DEBUG = false;

	/**
	 * Set only in onServiceConnected; each use checks for null, so taps before the binding arrives
	 * do nothing.
	 */
	private UCamCoreService mCoreServices = null;
	private UCamGLView mCamGLView;

	private ServiceConnection mSConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (DEBUG) Log.d(TAG, "ServerActivity onServiceConnected");
			// The binder is the service's own local binder, so the service object is reached
			// directly.
			mCoreServices = ((UCamCoreService.UCamCoreBinder) service).getService();
			if (mCoreServices == null) return;
			mCoreServices.hideFloatWindow();
			mCoreServices.checkUpdateAll();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (DEBUG) Log.d(TAG, "ServerActivity onServiceDisconnected");
			if (mCoreServices != null) {
				mCoreServices = null;
			}
			// Without the service the screen has nothing to control, so it closes.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		UCamDevice.get().addActivity(this);

		mCamGLView = (UCamGLView) findViewById(R.id.server_glview_server);
		findViewById(R.id.ctrl_replay).setOnClickListener(this);
		findViewById(R.id.ctrl_settings).setOnClickListener(this);
		findViewById(R.id.ctrl_takepic).setOnClickListener(this);
		findViewById(R.id.ctrl_takevideo).setOnClickListener(this);

		Intent it = new Intent(getApplicationContext(), UCamCoreService.class);
		// The connection arrives later through mSConn; BIND_AUTO_CREATE creates the service if it
		// is not running.
		bindService(it, mSConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UCamDevice.get().removeActivity(this);
		// Reads the service before unbindService below, while the reference is still set.
		if (mCoreServices != null && mCoreServices.getPreference().getPopWindowStatus() == 1
				&& UCamDevice.get().isShowFloat()) {
			mCoreServices.showFloatWindow(true);
		}
		unbindService(mSConn);
		mCoreServices = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCamGLView.stopRender();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamGLView.startRender();
		if (mCoreServices != null) {
			mCoreServices.hideFloatWindow();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ctrl_replay:
			intent = new Intent(this, FileListActivity.class);
			startActivity(intent);
			break;
		case R.id.ctrl_settings:
			intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.ctrl_takepic:
			if (mCoreServices == null) break;
			// Photos are taken only while ucam runs and SD status is 1.
			if (UCamDevice.get().isStartedUcam() && UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_NORMAL) {
				mCoreServices.takePicture();
				if (mCoreServices.getPreference().getSharepicture() == 1) {
					// getJpegData fills this fixed buffer and returns the byte count; copyOf trims
					// the upload to that length.
					byte[] jpgdata = new byte[307200];
					int[] jpginfo = new int[3];
					int len = UCamDevice.get().getJpegData(jpgdata, jpginfo);
					if (len > 0) {
						// jpginfo[0] is the frame width.
						mCoreServices.uploadPicture(Arrays.copyOf(jpgdata, len), jpginfo[0]);
					}
				}
			}
			break;
		case R.id.ctrl_takevideo:
			if (mCoreServices != null) mCoreServices.switchRec();
			break;
		default:
			break;
		}
	}
}
