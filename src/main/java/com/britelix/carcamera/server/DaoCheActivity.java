/*
 * Shows the camera picture in a GL view while bound to UCamCoreService, hiding the service's float
 * window while the activity is up. The binding is asynchronous, so the service reference stays
 * null until onServiceConnected runs. onResume starts rendering and sends command 34 with 1.
 * onPause stops rendering, restores the float window, calls CloseDaoche, and sends command 34 with
 * 0 only for a front camera. The activity finishes on a STOP_DAOCHE broadcast or when the service
 * disconnects.
 */
package com.britelix.carcamera.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.britelix.carcamera.ucamservice.Log;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamGLView;
import com.britelix.ucam_car.R;

public class DaoCheActivity extends Activity {

	private static final String TAG = "Hz-server";
	private static boolean DEBUG;

	/**
	 * Float window state captured on connect, so onPause shows the window again only if it was
	 * visible before.
	 */
	private boolean m_bShowFloatWindow;
	/**
	 * Refreshed on every resume; onPause uses it to decide whether to send command 34 with 0.
	 */
	private boolean m_bFrontCamera;

	private UCamCoreService mCoreServices = null;
	private UCamGLView mCamGLView;

	private ServiceConnection mSConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cName, IBinder service) {
			if (DEBUG) Log.d(TAG, "DaoCheActivity onServiceConnected");
			// The binder must be a UCamCoreBinder, or this cast throws ClassCastException.
			mCoreServices = ((UCamCoreService.UCamCoreBinder) service).getService();
			if (mCoreServices == null) return;
			// Read before hiding, so the state from before this activity is what gets restored
			// later.
			m_bShowFloatWindow = mCoreServices.isShowFloatWindow();
			mCoreServices.hideFloatWindow();
		}

		@Override
		public void onServiceDisconnected(ComponentName cName) {
			if (DEBUG) Log.d(TAG, "DaoCheActivity onServiceDisconnected");
			if (mCoreServices != null) {
				mCoreServices = null;
			}
			// Without the service the screen cannot work, so losing the connection closes it.
			finish();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.screenBrightness = 1.0f;
		// In portrait, shrink the window to a 16:9 area across the screen width
		if (dm.heightPixels > dm.widthPixels) {
			layoutParams.width = dm.widthPixels;
			// Integer division truncates, e.g. width 1080 gives height 1080*9/16 = 607.
			layoutParams.height = dm.widthPixels * 9 / 16;
		}
		window.setAttributes(layoutParams);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_daoche);

		mCamGLView = (UCamGLView)findViewById(R.id.daoche_glview_server);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.britelix.carcamera.STOP_DAOCHE");
		// Unregistered in onDestroy; the pair must stay balanced.
		registerReceiver(mDaocheReceiver, filter);
		
		UCamDevice.get().addActivity(DaoCheActivity.this);
		Intent serviceIntent = new Intent(getApplicationContext(), UCamCoreService.class);
		// Until the connection arrives, mCoreServices is null, so onPause may run without touching
		// the service.
		bindService(serviceIntent, mSConn, Context.BIND_AUTO_CREATE);
		if (DEBUG) Log.d(TAG, "DaoCheActivity onCreate");
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDaocheReceiver);
		UCamDevice.get().removeActivity(DaoCheActivity.this);
		unbindService(mSConn);
		mCoreServices = null;
		if (DEBUG) Log.d(TAG, "DaoCheActivity onDestroy");
	}

	protected void onPause() {
		super.onPause();
		if (DEBUG) Log.d(TAG, "DaoCheActivity onPause");
		mCamGLView.stopRender();
		if (m_bFrontCamera) {
			UCamDevice.get().sendCmdData(34, 0);
		}
		if (mCoreServices != null) {
			if (m_bShowFloatWindow) {
				mCoreServices.showFloatWindow(false);
			}
			// Only reached after the service has connected; otherwise the service is left
			// untouched.
			mCoreServices.CloseDaoche();
		}
	}

	protected void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, "DaoCheActivity onResume");
		mCamGLView.startRender();
		m_bFrontCamera = UCamDevice.get().isFrontCamera();
		// Sent on every resume, whereas the matching 0 in onPause depends on m_bFrontCamera.
		UCamDevice.get().sendCmdData(34, 1);
	}

	private final BroadcastReceiver mDaocheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Comparing from the constant side avoids a NullPointerException when the intent has
			// no action.
			if ("com.britelix.carcamera.STOP_DAOCHE".equals(action)) {
				finish();
			}
		}
	};
}
