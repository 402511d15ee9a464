/*
 * Runs a settings screen that swaps one of five tab panels into a shared container, shows stored
 * values from the two preference stores and applies changes through the bound UCamCoreService.
 * That service is null until onServiceConnected runs, so many change handlers do nothing before
 * then. Value rows open a DialogListAdapter list; on OK the highlighted index goes to a service
 * setter and the row label is re-read. Update checks run on background threads or through device
 * replies to onDownLoad, and their results pass through mHandler, which starts an HTTP
 * DownloadTask or a socket DownFileTask.
 */
package com.britelix.carcamera.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamservice.Log;
import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.ucamservice.UCamDevice;
import com.britelix.carcamera.ucamservice.UCamServicePreference;
import com.britelix.carcamera.ucamservice.UCamSuperDog;
import com.britelix.carcamera.utils.HttpUtils;
import com.britelix.carcamera.utils.ImageMemoryCache;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.carcamera.utils.UCamWiFiManager;
import com.britelix.carcamera.view.HzScrollPageView;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every row and tab, as the checked-change listener for every
 * Switch in the panels, and as a UCamDevice download callback that is registered in onResume and
 * removed in onPause.
 */
public class SettingsActivity extends Activity 
implements View.OnClickListener, 
	CompoundButton.OnCheckedChangeListener,
	UCamDevice.UCamDevcieDownLoadCallback
{
	private final static String TAG = "Hz-server";
	/**
	 * Gates the Log calls in the service connection, onDownLoad and the dog-data handler; while
	 * false those calls are skipped.
	 */
	private static boolean DEBUG = false;
	/**
	 * Source of the current values shown in most rows; after each service setter the row label is
	 * read back from here rather than from the chosen index.
	 */
	private UCamPreference mPreference;
	/**
	 * Holds the Wi-Fi mode, UDP port and auto-open-Wi-Fi values; the auto-open switch writes to it
	 * directly instead of going through the service.
	 */
	private UCamServicePreference mServicePreference;
	/**
	 * Sub-tab header inside the security panel; reassigned each time addAnquanView inflates a new
	 * panel, so it only refers to the panel currently shown.
	 */
	private TextView mtvAdas;
	private TextView mtvDog;
	/**
	 * Container whose single child is the current tab panel; lookups made through it find only
	 * views of that panel and return null for rows of other panels.
	 */
	private LinearLayout mllSettings;
	/**
	 * The five tab headers; each add...View method clears all five and then selects exactly one,
	 * so selection state always marks the panel in mllSettings.
	 */
	private LinearLayout mtvTongyong;
	private LinearLayout mtvHulian;
	private LinearLayout mtvCloud;
	private LinearLayout mtvAnquan;
	private LinearLayout mtvSsly;
	/**
	 * Loading spinner shared by the format, update-check and download-check flows;
	 * showProgressDialog replaces any earlier one so at most one is tracked here.
	 */
	private AlertDialog mProgressDialog = null;
	/**
	 * Created by showDownLoadingDialog from a task's onPreExecute; the handler attaches a cancel
	 * listener to it right after execute so backing out cancels that task, and the tasks write
	 * progress into mDownProgress.
	 */
	private AlertDialog mDownDialog = null;
	private ProgressBar mDownProgress = null;
	
	/**
	 * Kept so onPause and the CloudLoginThread success path can dismiss the QR login dialog;
	 * dismissing it runs the listener that stops the polling thread.
	 */
	private AlertDialog mCloudLoginDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Adjusts the activity window before the content is set: full brightness, and in portrait
		// a 16:9 box as wide as the screen, e.g. a 1080-pixel-wide screen gives 1080 × 9 / 16 =
		// 607 pixels of height.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = 1.0f;
		if(dm.heightPixels > dm.widthPixels)
		{
			lp.width = dm.widthPixels;
			lp.height = dm.widthPixels * 9 / 16;
		}
		window.setAttributes(lp);
		// Full-screen and keep-screen-on are both set on the window before super.onCreate and
		// setContentView run.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// Registers this activity with the UCamDevice singleton; onDestroy removes it again, so
		// the two calls must stay paired.
		UCamDevice.get().addActivity(this);
		
		mPreference = new UCamPreference(this);
		mServicePreference = new UCamServicePreference(this);
		mtvTongyong = (LinearLayout)findViewById(R.id.settings_main_tongyong_ll);
		mtvTongyong.setOnClickListener(this);
		
		mtvHulian = (LinearLayout)findViewById(R.id.settings_main_hulian_ll);
		mtvHulian.setOnClickListener(this);
		
		mtvCloud = (LinearLayout)findViewById(R.id.settings_main_cloud_ll);
		mtvCloud.setOnClickListener(this);
		
		mtvAnquan = (LinearLayout)findViewById(R.id.settings_main_anquan_ll);
		mtvAnquan.setOnClickListener(this);
		
		mtvSsly = (LinearLayout)findViewById(R.id.settings_main_ssly_ll);
		mtvSsly.setOnClickListener(this);
		
		
		mllSettings = (LinearLayout)findViewById(R.id.settings_area);

		findViewById(R.id.setting_back).setOnClickListener(this);
		
		// The fifth tab is shown only when the device reports time-lapse video or battery support;
		// otherwise it is GONE and addSslyView is never reached by a click.
		if(UCamDevice.get().isTimelapsevideo() 
		|| UCamDevice.get().isBatterySsly()) {
		    mtvSsly.setVisibility(View.VISIBLE);
		}
		else mtvSsly.setVisibility(View.GONE);
		// The general panel is the initial content, so its listeners and labels are in place
		// before the service is bound.
		addTongyongView();
		
		// Binding is asynchronous; mCoreServices is assigned later in mSConn, and handlers that
		// check it for null do nothing until that happens.
		Intent intent = new Intent(this.getApplicationContext(),UCamCoreService.class);
		bindService(intent, mSConn,Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		// Drops a pending auto-hide message so the handler does not try to touch the progress
		// dialog after the activity is gone.
		mHandler.removeMessages(HANDEL_HIDE_PROGRESS);
		
		// 解除绑定
		unbindService(mSConn);
		// Cleared after unbinding so any late dialog or switch callback sees no service and skips
		// its setter.
		mCoreServices = null;
		super.onDestroy();
		UCamDevice.get().removeActivity(this);
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // Dismissing the login dialog fires its OnDismissListener, which sets the stop flag of the
	    // polling CloudLoginThread.
	    if(mCloudLoginDialog!=null && mCloudLoginDialog.isShowing()) {
	    	mCloudLoginDialog.dismiss();
	    	mCloudLoginDialog = null;
	    }
		hideDownLoadingDialog();
		hideProgressDialog();
		// Unregisters the receiver registered in onResume; the pause/resume pair keeps
		// registration balanced across visibility changes.
		unregisterReceiver(mWIFIReceiver);
        // After removal onDownLoad no longer receives device replies, so a pending update check
        // can only end through its timeout message.
        UCamDevice.get().removeDownLoadCallback(this);
		// Sends device command 24 on every pause, then command 1 only when the device is started,
		// not recording and the SD card state is normal.
		UCamDevice.get().sendCmdData(24, 0);
		if(UCamDevice.get().isStartedUcam()
		&& !UCamDevice.get().isRecord()
		&& UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_NORMAL
		) {
			UCamDevice.get().sendCmdData(1, 0);
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Sends device command 2 on resume only while the device reports that it is recording.
		if(UCamDevice.get().isRecord())
		{
			UCamDevice.get().sendCmdData(2, 0);
		}
		
        UCamDevice.get().addDownLoadCallback(this);
		
		// Listens for Wi-Fi and hotspot state changes so the Wi-Fi mode label can be refreshed
		// once the new mode is active.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		registerReceiver(mWIFIReceiver, filter);
	}
	
	@SuppressLint("ResourceType")
	@Override
	public void onClick(View v) 
	{
		// Tab ids swap the panel; every other id belongs to a row inside a panel, whose listener
		// was attached by the matching add...View method, so those cases only fire while that
		// panel is shown.
		switch(v.getId())
		{
		case R.id.setting_back:
			onBackPressed();
			break;
		case R.id.settings_main_tongyong_ll:
			addTongyongView();
			break;
		case R.id.settings_main_hulian_ll:
			addHulianView();
			break;
		case R.id.settings_main_cloud_ll:
			addCloudView();
			break;
		case R.id.settings_main_anquan_ll:
			addAnquanView();
			break;
		case R.id.settings_main_ssly_ll:
			addSslyView();
			break;
		case R.id.adas_check:
			// Stores 1 as the ADAS check flag and closes the settings screen.
			mPreference.setAdasCheck(1);
			finish();
			break;
		
		case R.id.time_ctrl_ll:
		    // Sends device command 19 and confirms with a toast, but only once the device reports
		    // it has started; otherwise the click does nothing.
		    if(UCamDevice.get().isStartedUcam()) {
		        UCamDevice.get().sendCmdData(19, 0);
		        Toast.makeText(SettingsActivity.this, R.string.settings_time_update, Toast.LENGTH_SHORT).show();
		    }
			break;
		case R.id.formatsd_ctrl_ll:
		{
		    // Without an SD card the format is refused with a toast and no dialog is shown.
		    if(!UCamDevice.get().isHasSD()) {
		        Toast.makeText(SettingsActivity.this, R.string.status_storage_state_null, Toast.LENGTH_SHORT).show();
		        break;
		    }
			View msgDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
			final AlertDialog msg_dialog = new AlertDialog.Builder(this).create();
			// show() comes before setContentView because AlertDialog installs its own layout when
			// first shown; setting the custom view afterwards replaces it. Every custom dialog in
			// this class follows this order.
			msg_dialog.show();
			msg_dialog.setContentView(msgDialogView);
			TextView msgDialogTV = (TextView)msgDialogView.findViewById(R.id.message_msg);
			msgDialogTV.setText(R.string.settings_isformatsd);
			msgDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					msg_dialog.dismiss();
					// On confirmation a non-cancelable spinner is shown with a 10-second
					// auto-hide, command 17 is sent, and local thumbnails are dropped from the
					// memory cache and from the thumb directory.
					showProgressDialog();
					mHandler.removeMessages(HANDEL_HIDE_PROGRESS);
					mHandler.sendEmptyMessageDelayed(HANDEL_HIDE_PROGRESS, 10000); //10秒
					UCamDevice.get().sendCmdData(17, 0);
					
					// 删除所有缩略图
					ImageMemoryCache.get().clearCache();
					File fDir = new File(UCamUtils.getDataPath(SettingsActivity.this)+"/thumb");
					if (fDir.exists()) {
						// Only plain files in the thumb directory are deleted; subdirectories are
						// left, and a null listing (unreadable directory) is skipped.
						File files[] = fDir.listFiles();
						if(files!=null){
							for (int i = 0; i < files.length; i++) {
								if (files[i].isFile()) {
									files[i].delete();
								}
							}
						}
					}
				}
			});
			msgDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					msg_dialog.dismiss();
				}
			});
			WindowManager.LayoutParams params = msg_dialog.getWindow().getAttributes();
			// getFraction with base 1 returns the raw fraction, so the width is that share of the
			// screen width, e.g. a fraction of 0.5 on a 1280-pixel screen gives 640 pixels.
			params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			msg_dialog.getWindow().setAttributes(params);
			break;
		}
		case R.id.update_app_ctrl_ll:
		    // With the server client running, the request goes to the device with key 1001 and the
		    // installed version code, and a 5-second HANDEL_CHECK_UPDATE message acts as a
		    // timeout; a reply arrives through onDownLoad, which replaces that message. Without
		    // the server client the check is done over the network by downUpdateAppFile.
		    if(UCamDevice.get().isStartServerClient()) {
		        showProgressDialog();

                final int versionCode = UCamUtils.getVersionCode(this);
                UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_GETFILE, 1001, versionCode+"");
                mHandler.removeMessages(HANDEL_CHECK_UPDATE);
                mHandler.sendEmptyMessageDelayed(HANDEL_CHECK_UPDATE, 5*1000);
		    }
			else downUpdateAppFile();
			break;
			
		case R.id.update_dog_data_ctrl_ll:
		    downSuperDogFile();
		    break;
			
		case R.id.dog_ctrl_ll:
			if(mCoreServices != null) {
			    // Requires both a bound service and installed super dog data; without the data a
			    // toast is shown and no dialog opens.
			    if(!UCamSuperDog.get().isExistSuperDog(SettingsActivity.this)) {
                    Toast.makeText(this, R.string.update_data_download, Toast.LENGTH_SHORT).show();
			        break;
			    }
				View dogDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView recordLV = (ListView)dogDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter recordAdp = new DialogListAdapter(this);
				recordLV.setAdapter(recordAdp);
				
				Resources res = getResources();
				recordAdp.setArray(res.getStringArray(R.array.sudu_level));
				// Must follow setArray: the highlight is clamped to the list size, so on an empty
				// list a stored level would become -1.
				recordAdp.setHighLightPosition(mPreference.getDogQysdLevel());
				
				TextView tv = (TextView)dogDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_dog_qy_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(dogDialogView);
				dogDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						// The chosen index is passed to the service, then the label shows whatever
						// level the preference holds afterwards, indexed into sudu_level; the
						// stored value must lie within that array.
						mCoreServices.setDogLevel(recordAdp.getHighLightPosition());
						TextView dogSetTV = (TextView)findViewById(R.id.dog_ctrl);
						if(dogSetTV!=null)dogSetTV.setText(getResources().getStringArray(R.array.sudu_level)[mPreference.getDogQysdLevel()]);
					}
				});
				dogDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h4, 1, 1));
				dialog.getWindow().setAttributes(params);
				// A dim amount of 0 leaves the settings screen behind the dialog undimmed; the
				// list dialogs use this and differ only in their array, preference value, setter
				// and height fraction.
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
		case R.id.adas_ctrl_ll:
			if(mCoreServices != null) {
				View adasDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView recordLV = (ListView)adasDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter recordAdp = new DialogListAdapter(this);
				recordLV.setAdapter(recordAdp);
				
				Resources res = getResources();
				recordAdp.setArray(res.getStringArray(R.array.sudu_level));
				// Same flow as the dog level dialog, without the super dog data check; both rows
				// share the sudu_level array.
				recordAdp.setHighLightPosition(mPreference.getAdasQysdLevel());
				
				TextView tv = (TextView)adasDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_adas_qy_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(adasDialogView);
				adasDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						mCoreServices.setAdasLevel(recordAdp.getHighLightPosition());
						TextView adasTextView = (TextView)findViewById(R.id.adas_ctrl);
						if(adasTextView!=null)adasTextView.setText(getResources().getStringArray(R.array.sudu_level)[mPreference.getAdasQysdLevel()]);
					}
				});
				adasDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h4, 1, 1));
				dialog.getWindow().setAttributes(params);
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
		case R.id.rotate_ctrl_ll:
			if(mCoreServices != null)
			{
				View rotateDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView recordLV = (ListView)rotateDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter recordAdp = new DialogListAdapter(this);
				recordLV.setAdapter(recordAdp);
				
				Resources res = getResources();
				recordAdp.setArray(res.getStringArray(R.array.image_rotate_op));
				// The rotation dialog uses the image status as its index into image_rotate_op and
				// the dialog_h1 height fraction.
				recordAdp.setHighLightPosition(mPreference.getImageStatus());
				
				TextView tv = (TextView)rotateDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_rotate_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(rotateDialogView);
				rotateDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						mCoreServices.setImageRotate(recordAdp.getHighLightPosition());
						TextView rotateTV = (TextView)findViewById(R.id.rotate_ctrl);
						if(rotateTV!=null)rotateTV.setText(getResources().getStringArray(R.array.image_rotate_op)[mPreference.getImageStatus()]);
					}
				});
				rotateDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h1, 1, 1));
				dialog.getWindow().setAttributes(params);
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
			
		case R.id.collision_ctrl_ll:
			if(mCoreServices != null)
			{
				View gsensorDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView gsensorLV = (ListView)gsensorDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter gsensorAdp = new DialogListAdapter(this);
				gsensorLV.setAdapter(gsensorAdp);
				
				Resources res = getResources();
				gsensorAdp.setArray(res.getStringArray(R.array.gsensor_level));
				// Collision sensitivity: the index into gsensor_level comes from getSensorLevle
				// and the dialog uses the dialog_h3 height.
				gsensorAdp.setHighLightPosition(mPreference.getSensorLevle());
				
				TextView tv = (TextView)gsensorDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_collision_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(gsensorDialogView);
				gsensorDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						mCoreServices.setSensorLevel(gsensorAdp.getHighLightPosition());
						TextView gsensorTV = (TextView)findViewById(R.id.collision_ctrl);
						if(gsensorTV!=null)gsensorTV.setText(getResources().getStringArray(R.array.gsensor_level)[mPreference.getSensorLevle()]);
					}
				});
				gsensorDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h3, 1, 1));
				dialog.getWindow().setAttributes(params);
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
		case R.id.record_ctrl_ll:
			if(mCoreServices != null)
			{
				View recordDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView recordLV = (ListView)recordDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter recordAdp = new DialogListAdapter(this);
				recordLV.setAdapter(recordAdp);
				
				Resources res = getResources();
				recordAdp.setArray(res.getStringArray(R.array.recoder_time_level));
				// Recording time level, shown from recoder_time_level with the dialog_h2 height.
				recordAdp.setHighLightPosition(mPreference.getRecordTimeLevel());
				
				TextView tv = (TextView)recordDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_record_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(recordDialogView);
				recordDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						mCoreServices.setRecordTimeLevel(recordAdp.getHighLightPosition());
						TextView recordTV = (TextView)findViewById(R.id.record_ctrl);
						if(recordTV!=null)recordTV.setText(getResources().getStringArray(R.array.recoder_time_level)[mPreference.getRecordTimeLevel()]);
					}
				});
				recordDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h2, 1, 1));
				dialog.getWindow().setAttributes(params);
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
		case R.id.soundmode_ctrl_ll:
			if(mCoreServices != null)
			{
				View sndDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView sndLV = (ListView)sndDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter sndAdp = new DialogListAdapter(this);
				sndLV.setAdapter(sndAdp);
				
				Resources res = getResources();
				sndAdp.setArray(res.getStringArray(R.array.soundmode_level));
				// Sound type, shown from soundmode_level; it uses the same dialog_h2 height as the
				// recording dialog.
				sndAdp.setHighLightPosition(mPreference.getSoundType());
				
				TextView tv = (TextView)sndDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_sound_mode_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(sndDialogView);
				sndDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						mCoreServices.setSoundType(sndAdp.getHighLightPosition());
						TextView sndTV = (TextView)findViewById(R.id.soundmode_ctrl);
						if(sndTV!=null)sndTV.setText(getResources().getStringArray(R.array.soundmode_level)[mPreference.getSoundType()]);
					}
				});
				sndDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h2, 1, 1));
				dialog.getWindow().setAttributes(params);
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
		case R.id.wifi_mode_ctrl_ll:
			if(mCoreServices != null)
			{
				View wifiDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
				ListView wifiLV = (ListView)wifiDialogView.findViewById(R.id.message_list);
				
				final DialogListAdapter wifiAdp = new DialogListAdapter(this);
				wifiLV.setAdapter(wifiAdp);
				// The list is built by hand with two entries, so index 0 is plain Wi-Fi and index
				// 1 the hotspot, matching the value compared against 1 when labels are set.
				wifiAdp.addString((String)getResources().getText(R.string.settings_wifi_type_wifi));
				wifiAdp.addString((String)getResources().getText(R.string.settings_wifi_type_wifihotspot));
				wifiAdp.setHighLightPosition(mCoreServices.getWIFIMode());
				// Tapping an item first moves the highlight inside the adapter, then this listener
				// opens a tip dialog with the car image for position 1 and the phone image
				// otherwise.
				wifiAdp.setClickDialogItemListener(new OnClickDialogItemListener(){
					@Override
					public void onItem(int position)
					{
						View operationView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.operation_tips_info, null);
						ImageView iv = (ImageView)operationView.findViewById(R.id.tip_image);
						if(position == 1)iv.setImageResource(R.drawable.ic_hulian_car);
						else iv.setImageResource(R.drawable.ic_hulian_phone);
						
						final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this).create();
						dialog.show();
						dialog.setContentView(operationView);
						WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
						lp.width = (int)SettingsActivity.this.getResources().getDimension(R.dimen.dialog_pop_widht);
						lp.height = (int)SettingsActivity.this.getResources().getDimension(R.dimen.dialog_pop_height);
						dialog.getWindow().setAttributes(lp);
					}
				});
				
				TextView tv = (TextView)wifiDialogView.findViewById(R.id.message_msg);
				tv.setText(getResources().getString(R.string.settings_wifi_title));
				
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.show();
				dialog.setContentView(wifiDialogView);
				wifiDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
						mCoreServices.setWIFIMode(wifiAdp.getHighLightPosition());
						TextView wifiTV = (TextView)findViewById(R.id.wifi_mode_ctrl);
						if(wifiTV!=null){
							// If the service already reports the chosen mode the label is set from
							// the stored mode; otherwise it shows the loading text until
							// mWIFIReceiver refreshes it after the Wi-Fi or hotspot state changes.
							if(wifiAdp.getHighLightPosition() == mCoreServices.getWIFIMode()){
								if(mServicePreference.getWIFIMode() == 1)wifiTV.setText(R.string.settings_wifi_type_wifihotspot);
								else wifiTV.setText(R.string.settings_wifi_type_wifi);
							}else wifiTV.setText(R.string.prompt_loading);
						}
						// Clearing the first-time flag makes addHulianView show the mode name
						// instead of the user_settings prompt from then on.
						mPreference.setFristWifiMode(false);
						
						// Restarts the device server only when the device is started, so it picks
						// up the new Wi-Fi mode.
						if(UCamDevice.get().isStartedUcam()) UCamDevice.get().startServer();
					}
				});
				wifiDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						dialog.dismiss();
					}
				});
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
				params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h1, 1, 1));
				dialog.getWindow().setAttributes(params);
				dialog.getWindow().setDimAmount(0.0f);
			}
			break;
		case R.id.netport_ctrl_ll:
			new AlertDialog.Builder(this)
					.setTitle(R.string.settings_netport_title)
					.setItems(R.array.net_port_list, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which) {
							String[] netPorts = getResources().getStringArray(R.array.net_port_list);
							// The selected entry is parsed as the port number, so every entry of
							// net_port_list must be a decimal integer; the dialog is dismissed
							// even when no service is bound and nothing is applied.
							int port = Integer.parseInt(netPorts[which]);
							if(mCoreServices != null)
							{
								mCoreServices.setUDPPort(port);
								TextView portTV = (TextView)findViewById(R.id.netport_ctrl);
								if(portTV != null)portTV.setText(""+mServicePreference.getUDPPort());
							}
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.cloud_ctrl_ll:
		{
		    UCamIniUtils iniutils = new UCamIniUtils(UCamUtils.getNetParamFile(this));
		    // In the ini file, "1" marks a missing account value; if either the name or the token
		    // is "1" the user is sent to login, otherwise to the cloud space dialog.
		    String username = (String)iniutils.get("sys", "uname", "1");
            String usertoken = (String)iniutils.get("sys", "utoken", "1");
		    if("1".equals(username) || "1".equals(usertoken)) {
		        showCloudLogin();
		    }else {
                showUpdateCloudSpace();
            }
		    break;
		}
		case R.id.sharerecord_time_ctrl_ll:
		    if(mCoreServices != null)
		    {
		        if(!VideoManager.get().isExistLibVideo(SettingsActivity.this)) {
                    Toast.makeText(this, R.string.update_data_download, Toast.LENGTH_SHORT).show();
                    break;
                }
		        View shareDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
		        ListView sndLV = (ListView)shareDialogView.findViewById(R.id.message_list);
		        
		        final DialogListAdapter sndAdp = new DialogListAdapter(this);
		        sndLV.setAdapter(sndAdp);
		        
		        Resources res = getResources();
		        sndAdp.setArray(res.getStringArray(R.array.sharerecordtime_level));
		        sndAdp.setHighLightPosition(mPreference.getShareRecordTime());
		        
		        TextView tv = (TextView)shareDialogView.findViewById(R.id.message_msg);
		        tv.setText(getResources().getString(R.string.settings_sharerecord_time_title));
		        
		        final AlertDialog dialog = new AlertDialog.Builder(this).create();
		        dialog.show();
		        dialog.setContentView(shareDialogView);
		        shareDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v){
		                dialog.dismiss();
		                mCoreServices.setSharerecordTime(sndAdp.getHighLightPosition());
		                TextView sndTV = (TextView)findViewById(R.id.sharerecord_time_ctrl);
		                if(sndTV!=null)sndTV.setText(getResources().getStringArray(R.array.sharerecordtime_level)[mPreference.getShareRecordTime()]);
		            }
		        });
		        shareDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v){
		                dialog.dismiss();
		            }
		        });
		        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		        params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
		        params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h1, 1, 1));
		        dialog.getWindow().setAttributes(params);
		        dialog.getWindow().setDimAmount(0.0f);
		    }
		    break;
		    
		case R.id.wifi_unbind_ctrl_ll:
		{
		    UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(this));
		    String username = (String)iniUtils.get("sys", "uname", "1");
		    String usertoken = (String)iniUtils.get("sys", "utoken", "1");
		    // Unlike the cloud-space row, this branch treats the account as unbound only when both
		    // name and token are "1"; then login needs network access and installed video library
		    // data.
		    if("1".equals(username) && "1".equals(usertoken)) {
		        if(UCamWiFiManager.isNetworkAvailable(this)) {
		            if(VideoManager.get().isExistLibVideo(SettingsActivity.this)) {
    		            showCloudLogin();
    		        }
    		        else Toast.makeText(this, R.string.update_data_download, Toast.LENGTH_SHORT).show();
		        }
		        else {
                    Toast.makeText(this, getResources().getText(R.string.user_upload_net_noused), Toast.LENGTH_SHORT).show();
                }
		        break;
		    }
		    View msgDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
		    final AlertDialog msgdialog = new AlertDialog.Builder(this).create();
		    msgdialog.show();
		    msgdialog.setContentView(msgDialogView);
		    TextView msgDialogTV = (TextView)msgDialogView.findViewById(R.id.message_msg);
		    msgDialogTV.setText(R.string.user_isunbind);
		    msgDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v){
		            msgdialog.dismiss();
                    // Unbinding writes the "1" markers back, resets the cloud size to "0M", saves,
                    // updates both labels, stops the server client, deletes the cached user image
                    // and broadcasts the USER action with usericon set to true.
                    UCamIniUtils utils = new UCamIniUtils(UCamUtils.getNetParamFile(SettingsActivity.this));
                    utils.set("sys", "uname", "1");
                    utils.set("sys", "utoken", "1");
                    utils.set("sys", "uicon", "1");
		            utils.set("sys", "usernick", "1");
                    utils.set("sys", "cloudsize", "0M");
                    utils.save();
                    TextView wifiTV = (TextView)mllSettings.findViewById(R.id.wifi_unbind_ctrl);
                    wifiTV.setText(R.string.user_unbind);
                    wifiTV = (TextView)mllSettings.findViewById(R.id.cloud_ctrl);
                    wifiTV.setText("0M");
                    
                    UCamDevice.get().stopServerClient();
                    
                    String userFile = UCamUtils.getUpdatePath(SettingsActivity.this) + File.separator + "user_img.jpg";
                    File file = new File(userFile);
                    if(file.exists()) {
                        file.delete();
                    }
                    Intent intent = new Intent("com.britelix.ucam_car.USER");
                    intent.putExtra("usericon", true);
                    SettingsActivity.this.sendBroadcast(intent);
                    
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(SettingsActivity.this, R.string.user_deleted, 0).show();
		        }
		    });
		    msgDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v){
		            msgdialog.dismiss();
		        }
		    });
		    WindowManager.LayoutParams params = msgdialog.getWindow().getAttributes();
		    params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		    msgdialog.getWindow().setAttributes(params);
		    break;
		}
		case R.id.sharerecord_mode_ctrl_ll:
		    if(mCoreServices != null) {
		        // No dialog here: each tap asks the service to step the share record type, then
		        // the label is read back from sharerecordmode_level.
		        mCoreServices.addShareRecordType();
		        TextView shareTV = (TextView)findViewById(R.id.sharerecord_mode_ctrl);
                if(shareTV != null)shareTV.setText(getResources().getStringArray(R.array.sharerecordmode_level)[mPreference.getShareRecordType()]);
		    }
		    break;
		case R.id.sharerecord_update_libvideo_ll:
		    downLibVideoFile();
		    break;
		case R.id.ssly_qyzl_ctrl_ll:
		    if(mCoreServices != null)
            {
                View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
                ListView qyzlLV = (ListView)dialogView.findViewById(R.id.message_list);
                
                final DialogListAdapter qyzlAdp = new DialogListAdapter(this);
                qyzlLV.setAdapter(qyzlAdp);
                
                Resources res = getResources();
                qyzlAdp.setArray(res.getStringArray(R.array.ssly_level));
                // Time-lapse level from ssly_level with the dialog_h3 height; the next two dialogs
                // use ssly_gjdy_list and ssly_gjsj_list with dialog_h5.
                qyzlAdp.setHighLightPosition(mPreference.getSslyQyzlLevel());
                
                TextView tv = (TextView)dialogView.findViewById(R.id.message_msg);
                tv.setText(getResources().getString(R.string.settings_ssly_qyzl_title));
                
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.show();
                dialog.setContentView(dialogView);
                dialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        dialog.dismiss();
                        mCoreServices.setSslyQyzlLevel(qyzlAdp.getHighLightPosition());
                        TextView qyzlTV = (TextView)findViewById(R.id.ssly_qyzl_ctrl);
                        if(qyzlTV!=null) {
                            qyzlTV.setText(getResources().getStringArray(R.array.ssly_level)[mPreference.getSslyQyzlLevel()]);
                        }
                    }
                });
                dialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        dialog.dismiss();
                    }
                });
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
                params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h3, 1, 1));
                dialog.getWindow().setAttributes(params);
                dialog.getWindow().setDimAmount(0.0f);
            }
            break;
		case 	R.id.ssly_gjdy_ctrl_ll:
		    if(mCoreServices != null)
		    {
		        View gjdyDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
		        ListView gjdyLV = (ListView)gjdyDialogView.findViewById(R.id.message_list);
		        
		        final DialogListAdapter gjdyAdp = new DialogListAdapter(this);
		        gjdyLV.setAdapter(gjdyAdp);
		        
		        Resources res = getResources();
		        gjdyAdp.setArray(res.getStringArray(R.array.ssly_gjdy_list));
		        gjdyAdp.setHighLightPosition(mPreference.getSslyGjdy());
		        
		        TextView tv = (TextView)gjdyDialogView.findViewById(R.id.message_msg);
		        tv.setText(getResources().getString(R.string.settings_ssly_gjdy_title));
		        
		        final AlertDialog dialog = new AlertDialog.Builder(this).create();
		        dialog.show();
		        dialog.setContentView(gjdyDialogView);
		        gjdyDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v){
		                dialog.dismiss();
		                mCoreServices.setSslyGjdy(gjdyAdp.getHighLightPosition());
		                TextView gjdyTV = (TextView)findViewById(R.id.ssly_gjdy_ctrl);
		                if(gjdyTV!=null)gjdyTV.setText(getResources().getStringArray(R.array.ssly_gjdy_list)[mPreference.getSslyGjdy()]);
		            }
		        });
		        gjdyDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v){
		                dialog.dismiss();
		            }
		        });
		        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		        params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
		        params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h5, 1, 1));
		        dialog.getWindow().setAttributes(params);
		        dialog.getWindow().setDimAmount(0.0f);
		    }
		    break;
		case 	R.id.ssly_gjsj_ctrl_ll:
		    if(mCoreServices != null)
		    {
                View gjsjDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list, null);
                ListView gjsjLV = (ListView)gjsjDialogView.findViewById(R.id.message_list);
                
                final DialogListAdapter gjsjAdp = new DialogListAdapter(this);
                gjsjLV.setAdapter(gjsjAdp);
                
                Resources res = getResources();
                gjsjAdp.setArray(res.getStringArray(R.array.ssly_gjsj_list));
                gjsjAdp.setHighLightPosition(mPreference.getSslyGjsj());
                
                TextView tv = (TextView)gjsjDialogView.findViewById(R.id.message_msg);
                tv.setText(getResources().getString(R.string.settings_ssly_gjsj_title));
                
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.show();
                dialog.setContentView(gjsjDialogView);
                gjsjDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        dialog.dismiss();
                        mCoreServices.setSslyGjsj(gjsjAdp.getHighLightPosition());
                        TextView gjsjTV = (TextView)findViewById(R.id.ssly_gjsj_ctrl);
                        if(gjsjTV!=null)gjsjTV.setText(getResources().getStringArray(R.array.ssly_gjsj_list)[mPreference.getSslyGjsj()]);
                    }
                });
                gjsjDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        dialog.dismiss();
                    }
                });
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
                params.height = (int)(getResources().getDisplayMetrics().heightPixels * getResources().getFraction(R.dimen.dialog_h5, 1, 1));
                dialog.getWindow().setAttributes(params);
                dialog.getWindow().setDimAmount(0.0f);
            }
            break;
		}
	}
	
    /**
     * Shows a fixed-size tip dialog whose button opens UpdateCloudActivity; without network the
     * button only shows a toast and the dialog stays open.
     */
    public void showUpdateCloudSpace() {
        View shareView = LayoutInflater.from(this).inflate(R.layout.share_tips_update, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setContentView(shareView);
        
        View btn = shareView.findViewById(R.id.share_update_bt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UCamWiFiManager.isNetworkAvailable(SettingsActivity.this)) {
                    Toast.makeText(SettingsActivity.this, R.string.user_upload_net_noused, 0).show();
                    return;
                }
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, UpdateCloudActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
            }
        });
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int)getResources().getDimension(R.dimen.dialog_pop_widht);
        lp.height = (int)getResources().getDimension(R.dimen.dialog_pop_height);
        dialog.getWindow().setAttributes(lp);
    }
	
	/**
	 * Builds the QR login dialog, then fetches the QR target on the shared HTTP pool. The polling
	 * thread object exists from the start so the dismiss listener can stop it, but it is only
	 * started after a successful response.
	 */
	private void showCloudLogin() {
	    final float density = getResources().getDisplayMetrics().density;
	    final CloudLoginThread cloudthread = new CloudLoginThread();
        View shareView = LayoutInflater.from(this).inflate(R.layout.dialog_cloud_login, null);
        final HzScrollPageView qrpageview = (HzScrollPageView)shareView.findViewById(R.id.qr_pageview);
        final ImageView imqrcode = (ImageView)shareView.findViewById(R.id.qr_image);
        
        mCloudLoginDialog = new AlertDialog.Builder(this, R.style.activity_transdialog).create();
        mCloudLoginDialog.show();
        mCloudLoginDialog.setContentView(shareView);
        View preview = shareView.findViewById(R.id.qr_pre);
        preview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				qrpageview.snapToPrevPage();
			}
        });
        preview = shareView.findViewById(R.id.qr_next);
        preview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				qrpageview.snapToNextPage();
			}
		});
        // stopThread only sets the flag; if the dialog is dismissed before startThread runs, the
        // thread still starts but its loop sees the flag and exits at once.
        mCloudLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                cloudthread.stopThread();
            }
        });
        WindowManager.LayoutParams lp = mCloudLoginDialog.getWindow().getAttributes();
        lp.width = (int)getResources().getDimension(R.dimen.dialog_pop_widht);
        lp.height = (int)getResources().getDimension(R.dimen.dialog_pop_height);
        mCloudLoginDialog.getWindow().setAttributes(lp);
        
        HttpUtils.sThreadPool.execute(new Runnable(){
            @Override
            public void run() {
                HashMap<String, String> posts = new HashMap<String, String>();
                posts.put("type", "1");
                // Posts type=1 to the QR auth service; a reply that is not JSON leaves code at 0,
                // so no QR code is drawn and no polling starts.
                String resp = HttpUtils.submitText("http://service.example/api/ucam/qr-auth.php", posts);
                JSONObject userinfo = null;
                int code = 0;
                String urlpath = null;
                try {
                    userinfo = new JSONObject(resp);
                    code = userinfo.optInt("code");
                    urlpath = userinfo.optString("url");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if(code == 1) {
                    // The QR bitmap is 200 dp square in pixels, e.g. density 2.0 gives 400 × 400.
                    int width = (int)(200*density);
                    int height = (int)(200*density);
                    final Bitmap qrBitmap = UCamUtils.generateBitmap(urlpath, width, height);
                    // The bitmap is applied on the UI thread through mHandler, and the page view
                    // moves to the next page 500 ms later to reveal it.
                    mHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            imqrcode.setImageBitmap(qrBitmap);
                            mHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									qrpageview.snapToNextPage();
								}
							}, 500);
                        }
                    });
                    // Starts polling the URL returned with the QR code; startThread refuses an
                    // empty URL and returns false.
                    cloudthread.startThread(urlpath);  
                }
            }
        });
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Each switch maps to a service setter taking 1 or 0; every case does nothing while the
		// service is unbound. Panels attach this listener before calling setChecked, so a stored
		// value of 1 fires this method once while the panel is built and pushes the same value
		// back.
		switch (buttonView.getId()) //通过CompoundButton的Id来做分支
		{
		case R.id.switch_aqxxd:
			if(mCoreServices != null)
			{
			    if(!UCamSuperDog.get().isExistSuperDog(SettingsActivity.this)) {
			        // Without super dog data the switch is flipped back; the nested setChecked
			        // happens while the button is already broadcasting, so CompoundButton does not
			        // call this method again for it.
			        buttonView.setChecked(!isChecked);
			        break;
			    }
				mCoreServices.setDogAqxxd(isChecked ? 1:0);
			}
			break;
		case R.id.switch_gdcsd:
			if(mCoreServices != null)
			{
			    if(!UCamSuperDog.get().isExistSuperDog(SettingsActivity.this)) {
                    buttonView.setChecked(!isChecked);
                    break;
                }
			    mCoreServices.setDogGdcsd(isChecked ? 1:0);
			}
			break;
		case R.id.switch_gdpy:
			if(mCoreServices != null)mCoreServices.setAdasGdpy(isChecked ? 1:0);
			break;
		case R.id.switch_pztx:
			if(mCoreServices != null)mCoreServices.setAdasPztx(isChecked ? 1:0);
			break;
		case R.id.switch_videosound:
			if(mCoreServices != null)mCoreServices.setRecordAudioStatus(isChecked ? 1:0);
			break;
		case R.id.switch_gps:
			if(mCoreServices != null)mCoreServices.setGpsStatus(isChecked ? 1:0);
			break;
		case R.id.switch_park:
			if(mCoreServices != null)mCoreServices.setParkStatus(isChecked ? 1:0);
			break;
		case R.id.switch_picinpic:
			if(mCoreServices != null)mCoreServices.setPicInPicStatus(isChecked ? 1:0);
			break;
		case R.id.switch_floatwin:
			if(mCoreServices != null) mCoreServices.setPopWindowStatus(isChecked ? 1:0);
			break;
		case R.id.switch_autoopen_wifi:
		    // Written straight to the service preference, yet still only while the service is
		    // bound.
		    if(mCoreServices != null) mServicePreference.setAutoOpenWifi(isChecked ? 1:0);
		    break;
		case R.id.switch_sharerecord_uploadpic:
		    if(mCoreServices != null)
		    {
		        if(!VideoManager.get().isExistLibVideo(SettingsActivity.this)) {
		            // Uploading pictures needs the video library data; without it the switch is
		            // reverted the same way as the dog switches.
		            buttonView.setChecked(!isChecked);
		            break;
		        }
		        mCoreServices.setUploadPic(isChecked ? 1:0);
		    }
		    break;
		case R.id.switch_ssly_ydzc:
		    if(mCoreServices != null) mCoreServices.setSslyYdzc(isChecked? 1:0);
		    break;
		case R.id.switch_ssly_pzzc:
		    if(mCoreServices != null) mCoreServices.setSslyPzzc(isChecked? 1:0);
		    break;
		default:
			break;
		}
	}
	
	private void addTongyongView() 
	{
		// Every add...View method starts the same way: deselect all tabs, select its own, and
		// remove the old panel so row ids cannot be found twice.
		mtvTongyong.setSelected(false);
		mtvHulian.setSelected(false);
		mtvCloud.setSelected(false);
		mtvAnquan.setSelected(false);
		mtvSsly.setSelected(false);
		
		mtvTongyong.setSelected(true);
		mllSettings.removeAllViews();
		
		Resources res = getResources();
		View tongyongView = LayoutInflater.from(this).inflate(R.layout.activity_settings_tongyong, null);
		mllSettings.addView(tongyongView);
		Switch sw = null;
		TextView tv = null;
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_floatwin);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getPopWindowStatus() == 1)?true:false);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_picinpic);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getPicInPicStatus() == 1)?true:false);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_gps);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getGpsStatus() == 1)?true:false);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_videosound);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getRecordAudioStatus() == 1)?true:false);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_park);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getParkStatus() == 1)?true:false);
		
		tv = (TextView)mllSettings.findViewById(R.id.record_ctrl);
		mllSettings.findViewById(R.id.record_ctrl_ll).setOnClickListener(this);
		// Row labels index string arrays by the stored level, so a stored value outside the array
		// range would throw here while the panel is built.
		tv.setText(res.getStringArray(R.array.recoder_time_level)[mPreference.getRecordTimeLevel()]);
		
		tv = (TextView)mllSettings.findViewById(R.id.collision_ctrl);
		mllSettings.findViewById(R.id.collision_ctrl_ll).setOnClickListener(this);
		tv.setText(res.getStringArray(R.array.gsensor_level)[mPreference.getSensorLevle()]);
		
		tv = (TextView)mllSettings.findViewById(R.id.rotate_ctrl);
		mllSettings.findViewById(R.id.rotate_ctrl_ll).setOnClickListener(this);
		tv.setText(res.getStringArray(R.array.image_rotate_op)[mPreference.getImageStatus()]);
		
		tv = (TextView)mllSettings.findViewById(R.id.soundmode_ctrl);
		mllSettings.findViewById(R.id.soundmode_ctrl_ll).setOnClickListener(this);
		tv.setText(res.getStringArray(R.array.soundmode_level)[mPreference.getSoundType()]);
		
	    tv = (TextView)mllSettings.findViewById(R.id.time_ctrl);
        mllSettings.findViewById(R.id.time_ctrl_ll).setOnClickListener(this);
        tv.setText(R.string.settings_time_update);
		
		tv = (TextView)mllSettings.findViewById(R.id.formatsd_ctrl);
		mllSettings.findViewById(R.id.formatsd_ctrl_ll).setOnClickListener(this);
		tv.setText(R.string.settings_formatsd);
		
		tv = (TextView)mllSettings.findViewById(R.id.version_ctrl);
	    // Shows the device version reported by UCamDevice next to the installed app version.
	    tv.setText(UCamDevice.get().getVersion());
	    
	    tv = (TextView)mllSettings.findViewById(R.id.appversion_ctrl);
        tv.setText(UCamUtils.getVersion(this));
        
	    tv = (TextView)mllSettings.findViewById(R.id.update_app_ctrl);
	    mllSettings.findViewById(R.id.update_app_ctrl_ll).setOnClickListener(this);
	    
	    // These lookups go through the activity and hide the collision row without a G-sensor and
	    // the picture-in-picture row unless the device reports the same-screen feature.
	    if(!UCamDevice.get().isGsensor()) {
	        findViewById(R.id.collision_ctrl_ll).setVisibility(View.GONE);
	    }
	    if(!UCamDevice.get().isSameScreen()) {
	        findViewById(R.id.picinpic_ll).setVisibility(View.GONE);
	    }
	}
	
	private void addHulianView()
	{
		mtvTongyong.setSelected(false);
		mtvHulian.setSelected(false);
		mtvCloud.setSelected(false);
		mtvAnquan.setSelected(false);
		mtvSsly.setSelected(false);
		
		mtvHulian.setSelected(true);
		mllSettings.removeAllViews();
		
		View hulianView = LayoutInflater.from(this).inflate(R.layout.activity_settings_hulian, null);
		mllSettings.addView(hulianView);
		//auto open wifi 
		Switch sw = null;
		sw = (Switch)mllSettings.findViewById(R.id.switch_autoopen_wifi);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mServicePreference.getAutoOpenWifi() == 1)?true:false);
		
	    TextView tv = (TextView)mllSettings.findViewById(R.id.wifi_mode_ctrl);
	    mllSettings.findViewById(R.id.wifi_mode_ctrl_ll).setOnClickListener(this);
	    // Until a Wi-Fi mode has been confirmed once, the row shows the user_settings prompt;
	    // afterwards it shows the mode stored in the service preference, where 1 means hotspot.
	    if(mPreference.isFristSetWifiMode()) {
	        tv.setText(R.string.user_settings);
	    }
	    else {
	        if(mServicePreference.getWIFIMode() == 1)tv.setText(R.string.settings_wifi_type_wifihotspot);
	        else tv.setText(R.string.settings_wifi_type_wifi);
	    }
	    tv = (TextView)mllSettings.findViewById(R.id.netport_ctrl);
	    mllSettings.findViewById(R.id.netport_ctrl_ll).setOnClickListener(this);
		// The port is an int, so it is concatenated with an empty string to reach the CharSequence
		// overload instead of the resource-id overload of setText.
		tv.setText(""+mServicePreference.getUDPPort());
		
		tv = (TextView)mllSettings.findViewById(R.id.sharerecord_mode_ctrl);
		mllSettings.findViewById(R.id.sharerecord_mode_ctrl_ll).setOnClickListener(this);
		tv.setText(getResources().getStringArray(R.array.sharerecordmode_level)[mPreference.getShareRecordType()]);
	}

	private void addCloudView() 
	{
	    mtvTongyong.setSelected(false);
        mtvHulian.setSelected(false);
        mtvCloud.setSelected(false);
        mtvAnquan.setSelected(false);
        mtvSsly.setSelected(false);
        
        mtvCloud.setSelected(true);
        mllSettings.removeAllViews();
        
		View cloudView = LayoutInflater.from(this).inflate(R.layout.activity_settings_cloud, null);
		// This row's listener is attached on the inflated view before it is added; the other rows
		// are looked up through mllSettings after adding.
		View libVideoView = cloudView.findViewById(R.id.sharerecord_update_libvideo_ll);
		libVideoView.setOnClickListener(this);
		mllSettings.addView(cloudView);
		Switch sw = null;
		sw = (Switch)mllSettings.findViewById(R.id.switch_sharerecord_uploadpic);
        sw.setOnCheckedChangeListener(this);
        sw.setChecked((mPreference.getSharepicture() == 1)?true:false);
        TextView tv = (TextView)mllSettings.findViewById(R.id.sharerecord_time_ctrl);
        mllSettings.findViewById(R.id.sharerecord_time_ctrl_ll).setOnClickListener(this);
        tv.setText(getResources().getStringArray(R.array.sharerecordtime_level)[mPreference.getShareRecordTime()]);
        tv = (TextView)mllSettings.findViewById(R.id.wifi_unbind_ctrl);
        mllSettings.findViewById(R.id.wifi_unbind_ctrl_ll).setOnClickListener(this);
        final UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(this));
        String nick = (String)iniUtils.get("sys", "usernick", "1");        
        // A nickname that is empty or the "1" marker counts as not bound and shows the unbind
        // prompt text.
        if(!TextUtils.isEmpty(nick) && !"1".equals(nick)) {
            tv.setText(nick);
        }else tv.setText(R.string.user_unbind);
        tv = (TextView)mllSettings.findViewById(R.id.cloud_ctrl);
        mllSettings.findViewById(R.id.cloud_ctrl_ll).setOnClickListener(this);
        String cloudSize = (String)iniUtils.get("sys", "cloudsize", "0M");
        tv.setText(cloudSize);
        
        final TextView libVideoVersion = (TextView)mllSettings.findViewById(R.id.libvideo_data_version);
        // The version label is "v" followed by the installed video library version code.
        libVideoVersion.setText("v"+VideoManager.get().getVideoVerCode(this));
	}

	private void addAnquanView() 
	{
		mtvTongyong.setSelected(false);
		mtvHulian.setSelected(false);
		mtvCloud.setSelected(false);
		mtvAnquan.setSelected(false);
		mtvSsly.setSelected(false);
		
		mtvAnquan.setSelected(true);
		mllSettings.removeAllViews();
		
		// The security panel has its own two sub-tabs; ADAS is selected first, and each header
		// click shows its frame, hides the other and moves the background and selection.
		final View anquanView = LayoutInflater.from(this).inflate(R.layout.activity_settings_anquan, null);
		mtvAdas = (TextView)anquanView.findViewById(R.id.adas_main);
		mtvAdas.setSelected(true);
		mtvAdas.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				View adasView = anquanView.findViewById(R.id.adas_frame);
				adasView.setVisibility(View.VISIBLE);
				View dogView = anquanView.findViewById(R.id.dog_frame);
				dogView.setVisibility(View.GONE);
				
				mtvAdas.setBackgroundResource(R.drawable.ic_settings_top);
				mtvAdas.setSelected(true);
				mtvDog.setBackground(null);
				mtvDog.setSelected(false);
				
			}
		});
		mtvDog = (TextView)anquanView.findViewById(R.id.dog_main);
		// mtvDog is assigned after the ADAS listener is created; that works because the listener
		// only reads it when clicked, after this method has finished.
		mtvDog.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				View adasView = anquanView.findViewById(R.id.adas_frame);
				adasView.setVisibility(View.GONE);
				View dogView = anquanView.findViewById(R.id.dog_frame);
				dogView.setVisibility(View.VISIBLE);
				
				mtvDog.setBackgroundResource(R.drawable.ic_settings_top);
				mtvDog.setSelected(true);
				mtvAdas.setBackground(null);
				mtvAdas.setSelected(false);
			}
		});
		
		mllSettings.addView(anquanView);
		Switch sw = null;
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_gdcsd);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getDogGdcsd() == 1)?true:false);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_aqxxd);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getDogAqxxd() == 1)?true:false);
		
		TextView tv = null;
		tv = (TextView)mllSettings.findViewById(R.id.dog_ctrl);
		mllSettings.findViewById(R.id.dog_ctrl_ll).setOnClickListener(this);
		// Dog and ADAS speed levels share sudu_level, so one array serves both labels.
		String[] str = getResources().getStringArray(R.array.sudu_level);
		tv.setText(str[mPreference.getDogQysdLevel()]);
		tv = (TextView)mllSettings.findViewById(R.id.dog_data_version);
        // Shows the installed super dog data version; HANDEL_UPDATE_DOGDATA rewrites this label
        // after a new download.
        tv.setText("v"+UCamSuperDog.get().getDogVerCode(this));
        tv = (TextView)mllSettings.findViewById(R.id.update_dog_data_ctrl);
        mllSettings.findViewById(R.id.update_dog_data_ctrl_ll).setOnClickListener(this);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_gdpy);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getAdasGdpy() == 1)?true:false);
		
		sw = (Switch)mllSettings.findViewById(R.id.switch_pztx);
		sw.setOnCheckedChangeListener(this);
		sw.setChecked((mPreference.getAdasPztx() == 1)?true:false);
		
		tv = (TextView)mllSettings.findViewById(R.id.adas_ctrl);
		mllSettings.findViewById(R.id.adas_ctrl_ll).setOnClickListener(this);
		tv.setText(str[mPreference.getAdasQysdLevel()]);
		tv = (TextView)mllSettings.findViewById(R.id.adas_check);
		tv.setOnClickListener(this);
	}
	
	private void addSslyView()
	{
	    mtvTongyong.setSelected(false);
        mtvHulian.setSelected(false);
        mtvCloud.setSelected(false);
        mtvAnquan.setSelected(false);
        mtvSsly.setSelected(true);
        
        mllSettings.removeAllViews();
        
        View sslyView = LayoutInflater.from(this).inflate(R.layout.activity_settings_ssly, null);
        mllSettings.addView(sslyView);
        Switch sw = null;
        
        sw = (Switch)mllSettings.findViewById(R.id.switch_ssly_ydzc);
        sw.setOnCheckedChangeListener(this);
        sw.setChecked((mPreference.getSslyYdzc() == 1)?true:false);
        
        sw = (Switch)mllSettings.findViewById(R.id.switch_ssly_pzzc);
        sw.setOnCheckedChangeListener(this);
        sw.setChecked((mPreference.getSslyPzzc() == 1)?true:false);
        
        TextView tv = (TextView)mllSettings.findViewById(R.id.ssly_qyzl_ctrl);
        mllSettings.findViewById(R.id.ssly_qyzl_ctrl_ll).setOnClickListener(this);
        tv.setText(getResources().getStringArray(R.array.ssly_level)[mPreference.getSslyQyzlLevel()]);
        
        
        tv = (TextView)mllSettings.findViewById(R.id.ssly_gjdy_ctrl);
        mllSettings.findViewById(R.id.ssly_gjdy_ctrl_ll).setOnClickListener(this);
        tv.setText(getResources().getStringArray(R.array.ssly_gjdy_list)[mPreference.getSslyGjdy()]);
        tv = (TextView)mllSettings.findViewById(R.id.ssly_gjsj_ctrl);
        mllSettings.findViewById(R.id.ssly_gjsj_ctrl_ll).setOnClickListener(this);
        tv.setText(getResources().getStringArray(R.array.ssly_gjsj_list)[mPreference.getSslyGjsj()]);
        
        // Hides the collision-recording switch without a G-sensor and both voltage and time rows
        // when battery time-lapse is unsupported; the lookups go through the activity.
        if(!UCamDevice.get().isGsensor()) {
            findViewById(R.id.switch_ssly_pzzc_ll).setVisibility(View.GONE);
        }
        if(!UCamDevice.get().isBatterySsly()) {
            findViewById(R.id.ssly_gjdy_ctrl_ll).setVisibility(View.GONE);
            findViewById(R.id.ssly_gjsj_ctrl_ll).setVisibility(View.GONE);
        }
		
	}
	
	public void showProgressDialog()
	{
		// Any spinner already showing is dismissed first, so only the newest is tracked.
		hideProgressDialog();
		View progressView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
		TextView tv = (TextView)progressView.findViewById(R.id.message_msg);
		tv.setText(getResources().getString(R.string.prompt_loading));
		mProgressDialog = new AlertDialog.Builder(this).create();
		mProgressDialog.show();
		mProgressDialog.setContentView(progressView);
		// Not cancelable, so it goes away only through hideProgressDialog, either called directly
		// or from the HANDEL_HIDE_PROGRESS and check messages.
		mProgressDialog.setCancelable(false);
		Window window = mProgressDialog.getWindow(); // 得到对话框  
        WindowManager.LayoutParams params = window.getAttributes();
		params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
        window.setAttributes(params);
        mProgressDialog.getWindow().setDimAmount(0.0f);
	}
	
	public void hideProgressDialog()
	{
		// Nothing happens while the activity is finishing or the dialog is not showing; in those
		// cases the reference is kept.
		if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	public void showDownLoadingDialog()
	{
		// Called from each task's onPreExecute; the dialog stays cancelable, and cancelling it
		// runs the listener that mHandler attaches to cancel the running task.
		hideDownLoadingDialog();
		View progressView = LayoutInflater.from(this).inflate(R.layout.dialog_download, null);
		mDownDialog = new AlertDialog.Builder(this).create();
		mDownDialog.show();
		mDownDialog.setContentView(progressView);
		TextView tv = (TextView)progressView.findViewById(R.id.message_msg);
		tv.setText(getResources().getString(R.string.prompt_download_title));
		// Stored so onProgressUpdate of either task can set the bar; it is cleared together with
		// the dialog.
		mDownProgress = (ProgressBar)progressView.findViewById(R.id.message_progressbar);
	}
	
	public void hideDownLoadingDialog()
	{
		if(mDownDialog != null && mDownDialog.isShowing() && !isFinishing())
		{
			mDownDialog.dismiss();
			mDownDialog = null;
			mDownProgress = null;
		}
	}
	
	/**
	 * Message codes for mHandler: auto-hide spinner, app update result, dog data result, dog
	 * version refresh, video library result, video version refresh and account refresh.
	 */
	private static final int HANDEL_HIDE_PROGRESS = 1;
	private static final int HANDEL_CHECK_UPDATE = 2;
	private static final int HANDEL_CHECK_DOGDATA = 3;
	private static final int HANDEL_UPDATE_DOGDATA = 4;
	private static final int HANDEL_CHECK_LIBVIDEODATA = 5;
	private static final int HANDEL_UPDATE_LIBVIDEODATA = 6;
	private static final int HANDEL_UPDATE_USER = 7;
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * these messages run on the UI thread even when background threads send them.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) {
			case HANDEL_HIDE_PROGRESS:
				hideProgressDialog();
				break;
			case HANDEL_CHECK_UPDATE:
				// Reached either by the 5-second timeout (no obj, shows the prompt_new_version
				// toast) or by a result: arg1 1 carries an AppInfo from the network, arg1 2 a
				// device location string for DownFileTask.
				hideProgressDialog();
				if(mCoreServices != null) {
                    mCoreServices.cancleCheckUpdateApp();
                }
				mHandler.removeMessages(HANDEL_CHECK_UPDATE);
				if(msg.obj != null){
				    if(msg.arg1 == 1) {
				        final UCamUtils.AppInfo appinfo = (UCamUtils.AppInfo)msg.obj;
	                    String uri = UCamUtils.getUpdatePath(SettingsActivity.this) + File.separator + appinfo.filename;
	                    // execute runs onPreExecute synchronously on this thread, which creates
	                    // mDownDialog, so the cancel listener can be set on it on the next line.
	                    final DownloadTask down = new DownloadTask(SettingsActivity.this, uri, 1);
	                    down.execute(new String[]{appinfo.downurl});
	                    mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
	                            down.cancel(true);                      
	                        }
	                    });
	                }else if(msg.arg1 == 2) {
	                    final String downuri = (String) msg.obj;
	                    String base = UCamUtils.getUpdatePath(SettingsActivity.this);
	                    final DownFileTask dectask = new DownFileTask(SettingsActivity.this, base, 1);
	                    dectask.execute(new String[]{downuri});
	                    mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
	                            dectask.cancel(true);                      
	                        }
	                    });
	                }
				}
				else{
					Toast.makeText(SettingsActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
				}
				break;
			case HANDEL_CHECK_DOGDATA:
                hideProgressDialog();
                mHandler.removeMessages(HANDEL_CHECK_DOGDATA);
                // Same routing for dog data: arg1 1 downloads sicadog.zip over HTTP as type 2,
                // arg1 2 fetches from the device socket as type 2.
                if(msg.obj != null){
                    if(msg.arg1 == 1) {
                        final UCamUtils.AppModuleInfo appinfo = (UCamUtils.AppModuleInfo)msg.obj;
                        String uri = UCamUtils.getUpdatePath(SettingsActivity.this) + File.separator + "sicadog.zip";
                        final DownloadTask down = new DownloadTask(SettingsActivity.this, uri, 2);
                        down.execute(new String[]{appinfo.downurl});
                        mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                down.cancel(true);                      
                            }
                        });
                    }else if(msg.arg1 == 2) {
                        final String downuri = (String) msg.obj;
                        String base = UCamUtils.getUpdatePath(SettingsActivity.this);
                        final DownFileTask dectask = new DownFileTask(SettingsActivity.this, base, 2);
                        dectask.execute(new String[]{downuri});
                        mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dectask.cancel(true);                      
                            }
                        });
                    }
                }
                else {
                    Toast.makeText(SettingsActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
                }
                break;
			case HANDEL_CHECK_LIBVIDEODATA:
			    hideProgressDialog();
                mHandler.removeMessages(HANDEL_CHECK_LIBVIDEODATA);
                // Video library data has only the HTTP path; it is saved as libvideo.zip and
                // handled as type 3.
                if(msg.obj != null){
                    final UCamUtils.AppModuleInfo appinfo = (UCamUtils.AppModuleInfo)msg.obj;
                    String uri = UCamUtils.getUpdatePath(SettingsActivity.this) + File.separator + "libvideo.zip";
                    final DownloadTask down = new DownloadTask(SettingsActivity.this, uri, 3);
                    down.execute(new String[]{appinfo.downurl});
                    mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            down.cancel(true);                      
                        }
                    });
                }
                else {
                    Toast.makeText(SettingsActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
                }
                break;
			case HANDEL_UPDATE_DOGDATA:
			    UCamSuperDog.get();
		        // The label exists only while the security panel is shown; otherwise the lookup
		        // returns null and only the version is read.
		        int ver = UCamSuperDog.getDogVerCode(SettingsActivity.this);
                TextView libTV = (TextView)mllSettings.findViewById(R.id.dog_data_version);
                if(libTV!=null)libTV.setText("v"+ver);
			    if(DEBUG)Log.e(TAG, "HANDEL_UPDATE_DOGDATA ");
			    break;
			case HANDEL_UPDATE_LIBVIDEODATA:
			    VideoManager.get();
                int version = VideoManager.getVideoVerCode(SettingsActivity.this);
                TextView sdkTV = (TextView)mllSettings.findViewById(R.id.libvideo_data_version);
                if(sdkTV!=null)sdkTV.setText("v"+version);
                break;
			case HANDEL_UPDATE_USER:
			    // Sent by CloudLoginThread after it saves credentials, so updateUser runs on the
			    // UI thread and starts its own background request.
			    updateUser();
			    break;
			default:
				break;
			}
		};
	};
	
	private ServiceConnection mSConn = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
            if(DEBUG)
    			{
    				Log.d(TAG, "SettingsActivity onServiceConnected");
    			}

			// The binder is cast to UCamCoreBinder to reach the service object; once it is set the
			// float window is hidden while this screen is up.
			mCoreServices = ((UCamCoreService.UCamCoreBinder)service).getService();
			if(mCoreServices == null)
			{
				return;
			}
			
			mCoreServices.hideFloatWindow();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			if (DEBUG) 
			{
				Log.d(TAG, "SettingsActivity onServiceDisconnected");
			}

			if(mCoreServices != null)
			{
				mCoreServices = null;
			}
			// Losing the service closes the screen, since most rows depend on it.
			SettingsActivity.this.finish();
		}
	};
	
	private UCamCoreService mCoreServices = null;
	
	/**
	 * On Wi-Fi enabled, or the hotspot state value 13, the Wi-Fi mode label is refreshed from the
	 * service preference after a 500 ms delay.
	 */
	final BroadcastReceiver mWIFIReceiver = new BroadcastReceiver() 
	{
  		@Override
  		public void onReceive(Context context, Intent intent) 
  		{
  			String action = intent.getAction();
  			
  			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) 
  			{
  				if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED)
  				{
  				    mHandler.postDelayed(updateModeRunable, 500);
  				}
  			}else if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)){
  				if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == 13)
  				{
  				    mHandler.postDelayed(updateModeRunable, 500);
  				}
  			}
  		}
  		
  		private Runnable updateModeRunable = new Runnable(){
          @Override
          public void run() {
            // Returns null unless the interconnection panel is shown, in which case nothing is
            // updated.
            TextView wifiTV = (TextView)findViewById(R.id.wifi_mode_ctrl);
            if(wifiTV != null) {
                if(mServicePreference.getWIFIMode() == 1) {
                  wifiTV.setText(R.string.settings_wifi_type_wifihotspot);
              }else {
                  wifiTV.setText(R.string.settings_wifi_type_wifi);
              }
            }
          }	    
  		};
  	};
	
	/**
	 * Polls the login URL with type=2 once per second until login succeeds or stopThread is
	 * called. A reply with code 1 and non-empty name and token is saved to the ini file; failures
	 * and malformed replies just wait another second.
	 */
	private class CloudLoginThread extends Thread 
	{
	    private String url;
	    /**
	     * Volatile so the stop request made on the UI thread by the dismiss listener is seen by
	     * the polling loop.
	     */
	    private volatile boolean bExist = false;
	    @Override
        public void run() 
	    {
	        Map<String, String> posts = new HashMap<String, String>();
	        posts.put("type", "2");
	        while(!bExist){
    	        String resp = HttpUtils.submitText(url, posts);
    	        int code = 0;
    	        String username = null;
    	        String usertoken = null;
    	        String avatar = null;
                String userid = null;
                String nick = null;
	    		try {
	    			JSONObject json = new JSONObject(resp);
	    			code = json.optInt("code");
	    			if(code == 1) {
	    			    usertoken = json.optString("usertoken");
	    			    username = json.optString("username");
	    			    avatar = json.optString("avatar");
	    			    userid = json.optString("user_id");
	    			    nick = json.optString("usernick");
	    			    if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(usertoken)) {
                            UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(SettingsActivity.this));
                            // Saves name, token, avatar, user id and nickname under the sys
                            // section before signalling, so updateUser reads the new credentials.
                            iniUtils.set("sys", "uname", username);
                            iniUtils.set("sys", "utoken", usertoken);
                            iniUtils.set("sys", "uicon", avatar);
                            iniUtils.set("sys", "userid", userid);
                            iniUtils.set("sys", "usernick", nick);
                            iniUtils.save();
                            
                            bExist = true;

                            mHandler.sendEmptyMessage(HANDEL_UPDATE_USER);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mCloudLoginDialog!=null && mCloudLoginDialog.isShowing()) {
                                        mCloudLoginDialog.dismiss();
                                        mCloudLoginDialog = null;
                                    }
                                }});
                            // The flag is set before the break, so a later stopThread call from
                            // the dismissed dialog has no further effect.
                            break;
                        }
	    				} 
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
	        }
	    }
	    
	    /**
	     * A Thread can be started once, so calling this twice on the same object throws
	     * IllegalThreadStateException.
	     */
	    public boolean startThread(String url) {
	        if(TextUtils.isEmpty(url)) return false;
	        this.url = url;
	        start();
	        return true;
	    }
	    
	    public void stopThread() {
	        bExist = true;
	    }
	};
	
    /**
     * Does nothing while either credential is the "1" marker. Otherwise it posts name and token to
     * the user info service on the shared pool and, on code 1, saves cloud size, nickname and
     * avatar and updates the cloud panel labels on the UI thread.
     */
    public void updateUser() {
        final UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(this));
        final String username = (String)iniUtils.get("sys", "uname", "1");
        final String usertoken = (String)iniUtils.get("sys", "utoken", "1");
        final String defaultname = (String)iniUtils.get("sys", "usernick", "UCam User");
        if("1".equals(username) || "1".equals(usertoken)) {
        }else {
            HttpUtils.sThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> posts = new HashMap<String, String>();
                    posts.put("username", username);
                    posts.put("usertoken", usertoken);
                    String resqSt = HttpUtils.submitText("https://service.example/api/new/userinfo.php", posts);
                    int code = 0;
                    JSONObject json = null;
                    String imgurl = null;
                    String nickname = null;
                    double cloudsize = 0;
                    try {
                        json = new JSONObject(resqSt);
                        code = json.optInt("code");
                        if (code == 1) {
                            try {
                                imgurl = json.getString("author_avatar");
                                // An avatar URL starting with https is stored with http in its
                                // place.
                                if (!imgurl.isEmpty() && imgurl.startsWith("https")) {
                                    imgurl = imgurl.replace("https", "http");
                                }
                            } catch (Exception e) {
                            }
                            try {
                                nickname = json.getString("author_name");
                            } catch (Exception e) {
                            }
                            try {
                                // A missing or unparsable volume leaves 0; any value below 50 is
                                // replaced by count_size when that field parses.
                                cloudsize = Double.valueOf(json.getString("volume"));
                            } catch (Exception e) {
                            }

                            if (cloudsize < 50) {
                                try {
                                    cloudsize = Double.valueOf(json
                                            .getString("count_size"));
                                } catch (Exception e) {
                                }
                            }
                            if(json.has("current_size")) {
                                try {
                                    Double.valueOf(json
                                            .getString("current_size"));
                                } catch (Exception e) {
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Writes to the ini file only for code 1; the labels are updated through
                    // mHandler because this runs on a pool thread.
                    if(code == 1) {
                        UCamIniUtils iniUtils = new UCamIniUtils(UCamUtils.getNetParamFile(SettingsActivity.this));
                        iniUtils.set("sys", "cloudsize", formatDataSize(cloudsize));
                        iniUtils.set("sys", "usernick", nickname);
                        iniUtils.set("sys", "uicon", imgurl);
                        iniUtils.save();
                        final String fusernick = nickname;
                        final double ftotalsize = cloudsize;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView wifiTV = (TextView)findViewById(R.id.wifi_unbind_ctrl);
                                if(wifiTV!=null)wifiTV.setText(fusernick);
                                wifiTV = (TextView)findViewById(R.id.cloud_ctrl);
                                if(wifiTV!=null)wifiTV.setText(formatDataSize(ftotalsize));
                            }});
                    }
                    
                }});
        }
    }
    
    /**
     * Values below 1 MiB are shown as a fraction of M, e.g. 524288 gives "0.5M". Larger values are
     * divided by 1024 while above 1024, e.g. 5242880 becomes 5120 then 5 with two steps, giving
     * "5.0M"; 3221225472 takes three steps to "3.0G".
     */
    public static String formatDataSize(double size) {
        final String[] units = new String[] { "B", "K", "M", "G", "T", "PB", "EB", "ZB", "YB" };
        if(size < 1024*1024) {
            return String.format("%.1fM", size / (1024*1024));
        }
        int i = 0;
        while (size > 1024) {
            size /= 1024;
            i++;
        }
        return String.format("%.1f%s", size, units[i]);
    }
	
	/**
	 * Holds the list items and one highlighted index. A row tap moves the highlight and notifies
	 * the optional listener; the dialogs read getHighLightPosition when OK is pressed.
	 */
	public class DialogListAdapter extends BaseAdapter {
        private Context mContext;
		private LayoutInflater mLayoutInflater;
		private List<String> mListItems = new ArrayList<String>();
		private int mHighLightPosition = 0;
		private OnClickDialogItemListener mDialogItemListener = null;
		
        public DialogListAdapter(Context context) {
            mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
        }
        
        public void addString(String item) {
        	mListItems.add(item);
			notifyDataSetChanged();
        }
        
        /**
         * Appends to any existing items rather than replacing them.
         */
        public void setArray(String[] array) {
        	for(int i = 0; i < array.length; i ++) {
        		mListItems.add(array[i]);
        	}
			notifyDataSetChanged();
        }
        
        /**
         * Clamps into the current list, e.g. 7 on a four-item list becomes 3 and -2 becomes 0; an
         * empty list turns any value into -1.
         */
        public void setHighLightPosition(int position) {
        	mHighLightPosition = position;
        	if(mHighLightPosition < 0) {
        		mHighLightPosition = 0;
        	}
        	if(mHighLightPosition >= mListItems.size()) {
        		mHighLightPosition = mListItems.size()-1;
        	}
			notifyDataSetChanged();
        }
        
        public int getHighLightPosition() {
            return mHighLightPosition;
        }
        
        public void setClickDialogItemListener(OnClickDialogItemListener listener) {
        	mDialogItemListener = listener;
        }

        /** 
		 * How many items are in the data set represented by this Adapter.
		 *  
		 * @return Count of items. 
		 */
		@Override  
		public int getCount() {
			return mListItems.size();
		}

		/** 
		 * Get the data item associated with the specified position in the data set. 
		 *  
		 * @param position Position of the item whose data we want within the adapter's 
		 *        data set. 
		 * @return The data at the specified position. 
		 */
		@Override  
		public Object getItem(int position) {
			  
			return mListItems.get(position);  
		}

		/** 
		 * Get the row id associated with the specified position in the list. 
		 *  
		 * @param position The position of the item within the adapter's data set whose row id we want. 
		 * @return The id of the item at the specified position. 
		 */
		@Override  
		public long getItemId(int position) {
			  
			return position;  
		}

		/** 
		 * Get a View that displays the data at the specified position in the data set. 
		 * You can either create a View manually or inflate it from an XML layout defined. 
		 *  
		 * @param position The position of the item within the adapter's data set of the item whose view we want. 
		 * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. 
		 *        If it is not possible to convert this view to display the correct data, this method can create a new view. 
		 * @param parent The parent that this view will eventually be attached to. 
		 * @return A View corresponding to the data at the specified position. 
		 */
		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {
			// The click listener is attached once per new row view, and the row's position is read
			// from the tag set on mName at every bind, so recycled rows report their current
			// position.
			try {
				ViewHolder holder = null;

				if (convertView == null) 
				{
					convertView = mLayoutInflater.inflate(R.layout.dialog_list_item, parent, false);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int position = (Integer)((ViewHolder)view.getTag()).mName.getTag();
							setHighLightPosition(position);
							if(mDialogItemListener != null) {
								mDialogItemListener.onItem(position);
							}
						}
					});
					holder = new ViewHolder();
					holder.mName = (TextView) convertView.findViewById(R.id.message_name);
					holder.mSelect = (ImageView) convertView.findViewById(R.id.message_select);
					convertView.setTag(holder);
				} 
				else 
				{
					holder = (ViewHolder) convertView.getTag();
				}

				String item = mListItems.get(position);
				holder.mName.setText(item);
				// Re-tagging on every bind is what keeps the click listener's position correct
				// after the view is reused.
				holder.mName.setTag(position);
				if(position == mHighLightPosition) 
				{
					holder.mSelect.setImageResource(R.drawable.ic_dialog_item_seled);
				} 
				else 
				{
					holder.mSelect.setImageResource(R.drawable.ic_dialog_item_unsel);
				}
			} catch (IndexOutOfBoundsException e) {

			}
			return convertView;  
		}
		
		class ViewHolder {

			TextView mName;
			ImageView mSelect;
		}
    }
	
	public interface OnClickDialogItemListener {
        public void onItem(int position);
    }
	
	/**
	 * Device replies for key 1001 (app) and 1002 (dog data) replace the pending timeout message
	 * with one that carries the reply string and arg1 2, which routes it to DownFileTask.
	 */
	@Override
	public void onDownLoad(String message, int key) {
	    if(DEBUG)Log.d(TAG, "SettingsActivity onDownLoad " + message + " " + key);
	    if(key == 1001){
            mHandler.removeMessages(HANDEL_CHECK_UPDATE);
            Message msg = Message.obtain();
            msg.what = HANDEL_CHECK_UPDATE;
            msg.obj = message;
            msg.arg1 = 2;
            mHandler.sendMessage(msg);
        }else if(key == 1002){
            mHandler.removeMessages(HANDEL_CHECK_DOGDATA);
            Message msg = Message.obtain();
            msg.what = HANDEL_CHECK_DOGDATA;
            msg.obj = message;
            msg.arg1 = 2;
            mHandler.sendMessage(msg);
        }
	}
	
	@Override
    public void onDownMediaFile(String file, int size, int leng) {
    }
	
    /**
     * Downloads a URL over HTTP to mFilePath, holding a partial wake lock and showing progress;
     * type 1 installs the app, 2 starts super dog data and 3 starts the video library.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> 
    {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String mFilePath;
        private int mType = 1; // 1 update, 2 dog data, 3 libvideo
        
        public DownloadTask(Context context, String filePath, int type) 
        {
            this.context = context;
            mFilePath = filePath;
            mType = type;
        }

        @Override
        protected String doInBackground(String... sUrl) 
        {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try 
            {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) 
                {
                    // Any status other than 200 returns a message, which onPostExecute treats as
                    // an error: the file is deleted and a toast shows it.
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(mFilePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) 
                {
                    // allow canceling with back button
                    if (isCancelled()) 
                    {
                        input.close();
                        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // this string is never shown.
                        return "foce cancelled";
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                    	// Percent of the reported length, reduced by 2 above 50, e.g. 75% shows as
                    	// 73 and a complete file as 98; with an unknown length (-1) no progress is
                    	// published.
                    	int progress = (int) (total * 100 / fileLength);
                    	if(progress > 50) progress -= 2;
                    	publishProgress(progress);
                    }
                    output.write(data, 0, count);
                }
            } 
            catch (Exception e) 
            {
                return e.toString();
            } 
            finally 
            {
                try 
                {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } 
                catch (IOException ignored) 
                {
                }

                if (connection != null) connection.disconnect();
            }
            
            // Runs only after a complete transfer; for type 2 a missing sicadog.mdb, and for type
            // 3 a missing libvideo.zip, under the super dog path triggers the matching checkout.
            if(mType == 2) {
                if(!new File(UCamUtils.getSuperDogPath(context)+File.separator+"sicadog.mdb").exists()) {
                    UCamSuperDog.checkoutSuperDog(context, null);
                }
            }
            else if(mType == 3) {
                if(!new File(UCamUtils.getSuperDogPath(context)+File.separator+"libvideo.zip").exists()) {
                    VideoManager.get().checkoutLibVideo(context, null);
                }
            }
            
            return null;
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user 
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running if the screen is turned off
            // mid-download; it is released in onPostExecute or onCancelled.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            showDownLoadingDialog();
            // Type 3 marks the video library download as in progress; onPostExecute clears the
            // flag.
            if(mType == 3) VideoManager.bDownLoad = true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
            super.onProgressUpdate(progress);
            if(mDownProgress != null)
            {
                mDownProgress.setMax(100);
                mDownProgress.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) 
        {
            if(mType == 3) VideoManager.bDownLoad = false;
            String msg = "";
            if (result != null) {
                File file = new File(mFilePath);
                if(file.exists())
                {
                    file.delete();
                }
                msg = "Download error: "+result;
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            else
            {
                if(mType == 1) {
                    // Success hands off by type; dog and video data each schedule a version-label
                    // refresh one second after starting.
                    installUpateApp();
                } else if(mType == 2) {
                    UCamSuperDog.get().startSuperDog(SettingsActivity.this, true, null);
                    mHandler.removeMessages(HANDEL_UPDATE_DOGDATA);
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_DOGDATA, 1000);
                } else if(mType == 3) {
                	VideoManager.get().startLibVideo(SettingsActivity.this, true, null);
                	mHandler.removeMessages(HANDEL_UPDATE_LIBVIDEODATA);
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_LIBVIDEODATA, 1000);
                }
            }
            mWakeLock.release();
            hideDownLoadingDialog();
        }
        
        @Override
        protected void onCancelled() 
        {
            if(mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            hideDownLoadingDialog();
        }
    }
    
    private class DownFileTask extends AsyncTask<String, Integer, String> 
    {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String mFilePath;
        private int mType = 1; // 1 update, 2 dog data
        private File mTarget;
        /**
         * Read buffer of 8 KiB per socket read.
         */
        private final static int Buffer = 8 * 1024;
        
        public DownFileTask(Context context, String filePath, int type) 
        {
            this.context = context;
            mFilePath = filePath;
            mType = type;
        }
        
        /**
         * Sends the file name as one text line, then reads the 8-byte big-endian length that
         * precedes the file bytes; the streams stay open because closing them would close the
         * socket.
         */
        private long request(Socket socket, String file) throws IOException
        {
            DataInputStream inputStream = null;
            PrintWriter writer = null;
            long fileLength = 0;
            inputStream = new DataInputStream(socket.getInputStream());
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            writer.println(file);
            writer.flush();
            fileLength = inputStream.readLong();
            return fileLength;
        }
        
        /**
         * Canonical paths make "../x.apk" resolve outside the base and fail with an IOException.
         * The trailing separator stops a sibling such as "/data/update2" from matching a base of
         * "/data/update".
         */
        private File resolveTarget(String name) throws IOException
        {
            File base = new File(mFilePath).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            if(!basePath.endsWith(File.separator)) basePath += File.separator;
            if(!target.getPath().startsWith(basePath)) {
                throw new IOException("invalid file name: " + name);
            }
            return target;
        }
        
        @Override
        protected String doInBackground(String... sUrl) 
        {
            String location = sUrl[0];
            if(TextUtils.isEmpty(location) || TextUtils.isEmpty(mFilePath))return "params error";
            String[] serinfo = location.split("@");
            // Fewer than three parts, or any empty part, ends the task with an error string; the
            // port part must be decimal.
            if(serinfo.length < 3 || TextUtils.isEmpty(serinfo[0]) || TextUtils.isEmpty(serinfo[1]) || TextUtils.isEmpty(serinfo[2]))return "server info error";
            String serHost = serinfo[0];
            int serPort = Integer.valueOf((serinfo[1]));
            String fileName = serinfo[2];
            String error = null;
            FileOutputStream output = null;
            try {
                File target = resolveTarget(fileName);
                mTarget = target;
                Socket sc = new Socket(serHost,serPort);
                try {
                    long fileLength = request(sc, fileName);
                    // A length of zero or less skips the transfer; error stays null, so
                    // onPostExecute reports success.
                    if(fileLength > 0) {
                        BufferedInputStream inputstream = new BufferedInputStream(sc.getInputStream());
                        output = new FileOutputStream(target);
                        byte buffbuff[] = new byte[Buffer];  
                        long write = 0; 
                        int leng;
                        // Reads until the server closes the stream; the cancel check comes after
                        // each chunk has been written.
                        while((leng = inputstream.read(buffbuff)) >= 0){
                            output.write(buffbuff, 0, leng);
                            output.flush();
                            if(isCancelled()) {
                                inputstream.close();
                                output.close();
                                return "foce cancelled";
                            }
                            // progress in percent of the announced file length
                            write += leng;  
                            // Long division happens before the float cast, e.g. 4096 of 16384
                            // bytes gives 25.
                            float count = (float) (write * 100 / fileLength);
                            publishProgress((int)count);
                        }
                        output.close();
                        inputstream.close();
                    }
                }
                catch(Exception e) 
                {
                    e.printStackTrace();
                    error = e.toString();
                } finally
                {
                    if(output != null) output.close();
                    sc.close();
                }
                
                // Runs after the inner try whether or not it recorded an error; it checks for
                // sicadog.mdb like DownloadTask does.
                if(mType == 2) {
                    if(!new File(UCamUtils.getSuperDogPath(context)+File.separator+"sicadog.mdb").exists()) {
                        UCamSuperDog.checkoutSuperDog(context, null);
                    }
                }
            }catch(Exception e) 
            {
                e.printStackTrace();
                error = e.toString();
            } 
            
            return error;
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user 
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            showDownLoadingDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
            super.onProgressUpdate(progress);
            if(mDownProgress != null)
            {
                mDownProgress.setMax(100);
                mDownProgress.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) 
        {
            if(mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            hideDownLoadingDialog();
            String msg = "";
            if (result != null) {
                // mTarget is null when the name was rejected, so only a file that resolveTarget
                // accepted is deleted.
                File file = mTarget;
                if(file != null && file.exists())
                {
                    file.delete();
                }
                msg = "Downfile error: "+result;
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(context, "File downfile success", Toast.LENGTH_SHORT).show();
                if(mType == 1) {
                    installUpateApp();
                } else if(mType == 2) {
                    UCamSuperDog.get().startSuperDog(SettingsActivity.this, true, null);
                    mHandler.removeMessages(HANDEL_UPDATE_DOGDATA);
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_DOGDATA, 1000);
                }
            }
        }
        
        @Override
        protected void onCancelled() 
        {
            if(mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            hideDownLoadingDialog();
        }
    }
    
    /**
     * Fetches app info on a new thread. If nothing comes back it shows the download-failed toast;
     * if the remote version is not newer it shows prompt_new_version. Otherwise it writes the
     * release notes, then either installs a matching cached APK or asks mHandler to download one.
     */
    private void downUpdateAppFile() {
        showProgressDialog();
        new Thread(new Runnable(){
            @Override
            public void run() {
                hideProgressDialog();
                UCamUtils.AppInfo info = UCamUtils.getAppInfo(SettingsActivity.this);
                if(info != null) {
                    int code = UCamUtils.getVersionCode(SettingsActivity.this);
                    if(info.vercode <= code) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
                            }});
                        return;
                    }
                    if(!TextUtils.isEmpty(info.updateinfo))
                    {
                        try
                        {
                        	String path = UCamUtils.getUpdatePath(SettingsActivity.this) + File.separator + "updateinfo";
                        	File file = new File(path);
                        	if(file.exists()){
                        		file.delete();
                        	}
                            FileWriter fw = new FileWriter(path);
                            fw.flush();
                            String msg = info.updateinfo;
                            // Turns the two-character sequence backslash-n in the server text into
                            // real line breaks before writing the updateinfo file.
                            msg = msg.replace("\\n", "\n");
                            fw.write(msg);
                            fw.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    boolean bDown = true;
                    String base = UCamUtils.getUpdatePath(SettingsActivity.this);
                    File apkFile = new File(base+File.separator+info.filename);
                    // A cached APK is reused only if its version code can be read (non-zero) and
                    // its MD5 matches the server value; otherwise it is downloaded again.
                    if(apkFile.exists())
                    {
                    	String filePath = apkFile.getAbsolutePath();
                        int fileCode = UCamUtils.getVersionCodeFromApk(SettingsActivity.this, filePath, SettingsActivity.this.getPackageName());
                        if(fileCode != 0) {
                            if(UCamUtils.checkMd5(apkFile.getAbsolutePath(), info.md5)) {
                                bDown = false;
                            }
                        }
                    }
                    if(bDown){
                        mHandler.removeMessages(HANDEL_CHECK_UPDATE);
                        Message msg = Message.obtain();
                        msg.what = HANDEL_CHECK_UPDATE;
                        msg.obj = info;
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                    }else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                installUpateApp();
                            }});
                    }
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingsActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
                        }});
                }
            }}).start();
    }
    
    private void downLibVideoFile() {
        showProgressDialog();
        new Thread(new Runnable(){
            @Override
            public void run() {
                int code = VideoManager.getVideoVerCode(SettingsActivity.this);
                // Asks for module 1000 with the installed version code; only a newer version posts
                // HANDEL_CHECK_LIBVIDEODATA, and a null result shows the download-failed toast.
                UCamUtils.AppModuleInfo info = UCamUtils.getAppModulInfo(SettingsActivity.this, 1000, "libvideo_1000", code);
                hideProgressDialog();
                if(info != null) {
                    if(info.vercode > code) {
                        mHandler.removeMessages(HANDEL_CHECK_LIBVIDEODATA);
                        Message msg = Message.obtain();
                        msg.what = HANDEL_CHECK_LIBVIDEODATA;
                        msg.obj = info;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
                            }});
                    }
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingsActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
                        }});
                }
            }}).start();
    }
    
    private void downSuperDogFile() {
        showProgressDialog();
        new Thread(new Runnable(){
            @Override
            public void run() {
                int code = UCamSuperDog.getDogVerCode(SettingsActivity.this);
                // Same check for module 1001; a newer version is sent with arg1 1, which selects
                // the HTTP download in the handler.
                UCamUtils.AppModuleInfo info = UCamUtils.getAppModulInfo(SettingsActivity.this, 1001, "libdog_1001", code);
                hideProgressDialog();
                if(info != null) {
                    if(info.vercode > code) {
                        mHandler.removeMessages(HANDEL_CHECK_DOGDATA);
                        Message msg = Message.obtain();
                        msg.what = HANDEL_CHECK_DOGDATA;
                        msg.arg1 = 1;
                        msg.obj = info;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingsActivity.this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
                            }});
                    }
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingsActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
                        }});
                }
            }}).start();
    }
    
    /**
     * Picks the APK with the highest version code in the update directory, deletes every other APK
     * there, and offers to install the one it kept if it is newer than the installed app. For
     * example, installed 20 with files at 21 and 23 keeps 23 and prompts; APKs whose code reads as
     * 0 are never chosen and get deleted.
     */
    private void installUpateApp()
    {
        File dir = new File(UCamUtils.getUpdatePath(this));
        if(!dir.exists())
        {
            // A missing directory is created and the method returns, since there is nothing to
            // install yet.
            dir.mkdirs();
            return;
        }
        int version = UCamUtils.getVersionCode(this);
        int nVersion = 0;
        String filePath = null;
        File[] files = dir.listFiles();
        if(files != null)
        {
            for(int i = 0;  i < files.length; i++)
            {
                if(files[i].isFile())
                {
                    String file = files[i].getAbsolutePath();
                    if(file.endsWith(".apk"))
                    {
                        int code = UCamUtils.getVersionCodeFromApk(this, file, this.getPackageName());
                        if(code > nVersion)
                        {
                            nVersion = code;
                            filePath = file;
                        }
                    }
                }
            }
            
            for(int i = 0; i < files.length; i++)
            {
                if(files[i].isFile())
                {
                    String file = files[i].getAbsolutePath();
                    if(file.endsWith(".apk"))
                    {
                        if(!file.equals(filePath))
                        {
                            files[i].delete();
                        }
                    }
                }
            }
        }
        // Without a newer APK the prompt_new_version toast is shown instead of the install dialog.
        if(version < nVersion && !TextUtils.isEmpty(filePath))
        {
            View msgDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
            final String updatefile = filePath;
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.show();
            dialog.setContentView(msgDialogView);
            TextView msgDialogTV = (TextView)msgDialogView.findViewById(R.id.message_msg);
            msgDialogTV.setText(R.string.prompt_update);
            msgDialogView.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    UCamUtils.installApk(SettingsActivity.this, updatefile);
                    dialog.dismiss();
                }
            });
            msgDialogView.findViewById(R.id.message_cancel).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    dialog.dismiss();
                }
            });
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int)(getResources().getDisplayMetrics().widthPixels * getResources().getFraction(R.dimen.dialog_w1, 1, 1));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
        else
        {
            Toast.makeText(this, R.string.prompt_new_version, Toast.LENGTH_SHORT).show();
        }
        
    }

}
