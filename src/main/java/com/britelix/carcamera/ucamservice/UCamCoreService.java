/*
 * Runs as a sticky, bound Android service that drives an external camera device through the
 * UCamDevice singleton. It starts the device when storage is mounted, the screen turns on or a
 * retry is due, and once the device reports onBegin it pushes the stored settings in a timed
 * sequence; onEnd reverses this. Four main-thread handlers split the work: mHandler sends device
 * commands and refreshes status, mClientHandler syncs settings and network, mServiceHandler runs
 * periodic checks and background update downloads, and mDogHandler voices speed-camera alarms from
 * UCamSuperDog. GPS fixes supply the speed that gates ADAS and alarm prompts and feed the
 * recording overlay.
 */
package com.britelix.carcamera.ucamservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.britelix.carcamera.server.DaoCheActivity;
import com.britelix.carcamera.server.ServerActivity;
import com.britelix.carcamera.server.UpdateActivity;
import com.britelix.carcamera.utils.BitmapUtils;
import com.britelix.carcamera.utils.HttpUtils;
import com.britelix.carcamera.utils.ImageMemoryCache;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;
import com.britelix.carcamera.utils.UCamWiFiManager;
import com.britelix.ucam_car.R;
import com.britelix.video.VideoManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UCamCoreService extends Service implements UCamDevice.UCamDevcieStatusCallback, UCamDevice.UCamDevcieDownLoadCallback, UCamSuperDog.UCamSuperDogStatusCallback {
	/**
	 * Gates the verbose log lines; when false only the unconditional Log calls print.
	 */
	private static boolean DEBUG = false;
	static final String TAG = "Hz-server";

	/**
	 * Set true in onBegin and false in onEnd. The HANDEL_UPDATESTATUS case shows the foreground
	 * notification only while this is true and removes it otherwise.
	 */
	private boolean mbAddedNotification = false;

	// location manager
	private LocationManager mLocationManager;
	/**
	 * Seeded from the provider's last known fix in addLocation, then replaced on every
	 * onLocationChanged.
	 */
	private Location mLastLocation;
	private UCamGpsTrack mGpsTrack;

	private UCamPreference mPreference;

	private RecorderPool mRecorderPool;
	private UCamServiceNet mServiceNet;
	private UCamServiceWindow mServiceWindow;
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	/**
	 * Maximum index of the music stream, read once in onCreate. Playback divides the current index
	 * by it to get a 0..1 SoundPool volume: index 9 of 15 plays at 0.6.
	 */
	private int mMaxVolume;
	private SoundPool mDogSoundPool;
	/**
	 * Speed in km/h, rounded up from the fix's m/s value. isOpenDog, isOpenLdw, the overspeed
	 * check and the TTS text all read it; it stays 0 until the first fix.
	 */
	private int mLastGpsSpeed = 0;
	/**
	 * True while location updates are registered, so addLocation does not register twice and
	 * removeLocation only unregisters what was added.
	 */
	private boolean mbAddGps = false;

	/**
	 * SoundPool sample ids for the three ADAS prompts, -1 when not loaded. They are loaded only
	 * while sound type is 1; play_pz falls back to MediaPlayer when its id is negative.
	 */
	private int msy_pz = -1;
	private int msy_cdpy = -1;
	private int msy_pztx = -1;
	/**
	 * Sample id of the merged alarm clip last loaded into mDogSoundPool; it is unloaded before the
	 * next clip is loaded.
	 */
	private int msy_lastdog = -1;
	/**
	 * Created on demand by startAdasPlayer and released and set to null when a clip completes, so
	 * each prompt after a completed one gets a fresh player.
	 */
	private MediaPlayer mAdasPlayer = null;
	/**
	 * Created on demand for sound type 0 alarms; the completion listeners at the end of some
	 * chains release it and set it back to null.
	 */
	private MediaPlayer mDogPlayer;
	/**
	 * Last alarm type passed on to mDogHandler. onAlarmMsg only queues a sound when the type
	 * differs, and HANDEL_UPDATE_RSETDOGSOUND resets it to -1 two seconds after the latest alarm.
	 */
	private int mDogLastType;
	/**
	 * Last ADAS state sent to the device; isOpenLdw sends setAdas only when the computed state
	 * differs from this.
	 */
	public boolean mbOpenAdas = false;
	/**
	 * Last reversing-tip state seen from the device. In HANDEL_UPDATESTATUS a change to true
	 * launches DaoCheActivity and a change to false broadcasts ACTION_DAOCHE.
	 */
	public boolean mbOpenDaoche = false;
	/**
	 * Blocks lockFile from sending another lock command until the next status update clears it.
	 */
	private boolean mbUserLockFile = false;
	/**
	 * Notification type currently shown; updateNotification returns early for the same type and
	 * removeNotification resets it to -1.
	 */
	private int mLastStatustype = -1;

	public final static String ACTION_DEBUG = "com.britelix.ucam_car.DEBUG";
	public final static String ACTION_USER = "com.britelix.ucam_car.USER";
	/**
	 * Broadcast from the head unit about reverse gear. Its byte extra is 1 to hide the floating
	 * window and 0 to show it again.
	 */
	public final static String ACTION_BACKCAR_STATE_CHANGE = "com.android.action.ACTION_BACKCAR_STATE_CHANGE";
	public static final String EXTRA_BACKCAR_STATE = "extra_back_state";
	/**
	 * Broadcast carrying text to speak, used when sound type is 2.
	 */
	public static final String ACTION_SPEAK_TTS = "com.nwd.ACTION_SPEAK_TTS";
	public static final String EXTRA_TTS_TEXT = "extra_tts_text";
	public static final String ACTION_DAOCHE = "com.britelix.carcamera.STOP_DAOCHE";

	/**
	 * Actions handled by mSoundOpReceiver, each mapped to a device command or a settings setter.
	 */
	public static final String SOUND_OPEN_TAKEPICTURE = "com.britelix.carcamera.ACTION_TAKEPICTURE";
	public static final String SOUND_OPEN_VIDEORECORDING = "com.britelix.carcamera.ACTION_OPENVIDEO";
	public static final String SOUND_CLOSE_VIDEORECORDING = "com.britelix.carcamera.ACTION_CLOSEVIDEO";
	public static final String SOUND_OPEN_RECORDING = "com.britelix.carcamera.ACTION_OPENRECORDING";
	public static final String SOUND_CLOSE_RECORDING = "com.britelix.carcamera.ACTION_CLOSERECORDING";
	public static final String SOUND_OPEN_LOCKFILE = "com.britelix.carcamera.ACTION_LOCKFILE";
	public static final String SOUND_OPEN_SWITCHFRONT = "com.britelix.carcamera.ACTION_SWITCHFRONT";
	public static final String SOUND_OPEN_SWITCHREAR = "com.britelix.carcamera.ACTION_SWITCHREAR";

	/**
	 * One binder per service instance; every bound client receives this same object.
	 */
	private UCamCoreBinder mBinder = new UCamCoreBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// The order of steps matters: reloadSound reads mPreference and loads into mSoundPool, so
		// both must exist before it runs.
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mServiceNet = new UCamServiceNet(this);
		mPreference = new UCamPreference(this);
		mGpsTrack = new UCamGpsTrack(this);
		mRecorderPool = new RecorderPool(this);
		// Asks the recorder pool to delete its temporary files before any recording can start.
		mRecorderPool.delTmpFile();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Up to five streams for the short ADAS prompts. Alarm clips use their own three-stream
		// pool, so loading or unloading one never touches the other's ids.
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		mDogSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		reloadSound();

		// After this the device calls onBegin, onEnd, onVersion and the other status callbacks on
		// this service.
		UCamDevice.get().addStatusCallback(this);
		UCamDevice.get().addDownLoadCallback(this);

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, mFilter);

		IntentFilter mFilter2 = new IntentFilter();
		mFilter2.addAction(Intent.ACTION_MEDIA_EJECT);
		mFilter2.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mFilter2.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// The media intents carry file: URIs, and an IntentFilter without a matching data scheme
		// would not receive them.
		mFilter2.addDataScheme("file");
		registerReceiver(mMediaReceiver, mFilter2);

		IntentFilter mFilter3 = new IntentFilter();
		mFilter3.addAction(Intent.ACTION_SCREEN_ON);
		mFilter3.addAction(ACTION_BACKCAR_STATE_CHANGE);
		registerReceiver(mOtherReceiver, mFilter3);
		// the debug commands (log file and address, GPS replay) only from senders holding DUMP:
		// adb's shell and the system, not any app
		registerReceiver(mOtherReceiver, new IntentFilter(ACTION_DEBUG), android.Manifest.permission.DUMP, null);

		IntentFilter mFilter4 = new IntentFilter();
		mFilter4.addAction(Intent.ACTION_DATE_CHANGED);
		mFilter4.addAction(Intent.ACTION_TIME_CHANGED);
		mFilter4.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTimeReceiver, mFilter4);

		IntentFilter mFilter5 = new IntentFilter();
		mFilter5.addAction(SOUND_OPEN_TAKEPICTURE);
		mFilter5.addAction(SOUND_OPEN_VIDEORECORDING);
		mFilter5.addAction(SOUND_CLOSE_VIDEORECORDING);
		mFilter5.addAction(SOUND_OPEN_RECORDING);
		mFilter5.addAction(SOUND_CLOSE_RECORDING);
		mFilter5.addAction(SOUND_OPEN_LOCKFILE);
		mFilter5.addAction(SOUND_OPEN_SWITCHFRONT);
		mFilter5.addAction(SOUND_OPEN_SWITCHREAR);
		registerReceiver(mSoundOpReceiver, mFilter5);

		mServiceNet.startWiFiManager();
		// Starts the network check loop, which then reschedules itself every 10 s.
		mServiceHandler.sendEmptyMessageDelayed(HANDEL_CHECK_NETWORK, 10000);

		// The stored begin time is replaced only when it is more than 300000 ms (5 min) old. A
		// restart 2 min after the previous start keeps the old value.
		long time = mPreference.getAppBeginTime();
		long curtime = System.currentTimeMillis();
		if(curtime>time+300000) {
			mPreference.setAppBeginTime(curtime);
		}
		// Starts the self-rescheduling run-time and datagram-server checks, and HANDEL_START makes
		// the first attempt to open the device.
		mServiceHandler.sendEmptyMessage(HANDEL_CHECK_APPRUNTIME);
		mServiceHandler.sendEmptyMessage(HANDEL_CHECK_DATASERVER);
		mHandler.sendEmptyMessage(HANDEL_START);
		// The thread only schedules mMonitorTimer; the timer's own thread then runs the check
		// every 5 s.
		mMonitorThread.start();

		// Created after the handlers and receivers; every later use still checks it for null.
		mServiceWindow = new UCamServiceWindow(this);
		mGpsTrack.register();
		
		// The alarm engine starts now only when a level above 0 is stored. setDogLevel starts it
		// later if the level is raised.
		if(mPreference.getDogQysdLevel()>0) {
			UCamSuperDog.get().startSuperDog(this, false, null);	
		}
		UCamSuperDog.get().addStatusCallback(this);
		// -1 matches no alarm type, so the first alarm always plays.
		mDogLastType = -1;
		
		// Until a time sync has saved a year through HANDEL_SENDTIMEINFO, the GPS overlay setting
		// is stored as off.
		if(TextUtils.isEmpty(mPreference.getYear())) {
			mPreference.setGpsStatus(0);
		}
		// In WiFi mode 1 with WiFi not yet open, the network is set up 3 s later through
		// HANDEL_UPDATE_NETWORK with arg1 1.
		if(mServiceNet.getWiFiMode()==1&&!mServiceNet.isOpenWiFi()) {
			Message msg = Message.obtain();
			msg.what = HANDEL_UPDATE_NETWORK;
			msg.arg1 = 1;
			mClientHandler.sendMessageDelayed(msg, 3000);
		}
	}
	
	/**
	 * Gives bound clients the same UCamPreference instance the service uses, so their reads and
	 * writes are shared.
	 */
	public UCamPreference getPreference() {
		return mPreference;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void onDestroy() {
		// Undoes onCreate: the window, location, network and receivers are released first, so no
		// new event can queue work while the handlers are being drained.
		if (mServiceWindow != null)mServiceWindow.hideWindow();
		removeLocation();
		mGpsTrack.unregister();
		mServiceNet.stopWiFiManager();

		unregisterReceiver(mUsbReceiver);
		unregisterReceiver(mMediaReceiver);
		unregisterReceiver(mOtherReceiver);
		unregisterReceiver(mTimeReceiver);
		unregisterReceiver(mSoundOpReceiver);

		// Pending delayed commands are removed so none reach the device after it is destroyed
		// below.
		mHandler.removeMessages(HANDEL_START);
		mHandler.removeMessages(HANDEL_UPDATESTATUS);
		mHandler.removeMessages(HANDEL_GETVERSION);
		mHandler.removeMessages(HANDEL_SETGPSENABLE);
		mHandler.removeMessages(HANDEL_SETIMAGESTATUS);
		mHandler.removeMessages(HANDEL_SETGSENSOR);
		mHandler.removeMessages(HANDEL_SETENABLEAUDIO);
		mHandler.removeMessages(HANDEL_SETPARKJIANKONG);
		mHandler.removeMessages(HANDEL_SENDTIMEINFO);
		mHandler.removeMessages(HANDEL_SENDRECOEDTIME);
		mHandler.removeMessages(HANDEL_STARTRECODE);
		mHandler.removeMessages(HANDEL_SETSSLY);
		mHandler.removeMessages(HANDEL_GETBATTERYINFO);
		mHandler.removeMessages(HANDEL_GETDEVICESTATUS2);
		mHandler.removeMessages(HANDEL_UPDATEDEVICEBEGIN);
		mHandler.removeMessages(HANDEL_UPDATEDEVICEEND);

		mClientHandler.removeMessages(HANDEL_SENDSETTINGS);
		mClientHandler.removeMessages(HANDEL_UPDATESETTINGS);
		mClientHandler.removeMessages(HANDEL_UPDATE_NETWORK);
		mClientHandler.removeMessages(HANDEL_UPDATE_CONNECTCLIENT);
		mClientHandler.removeMessages(HANDEL_UPDATE_DATASERVER);
		mServiceHandler.removeMessages(HANDEL_CHECK_APPRUNTIME);
		mServiceHandler.removeMessages(HANDEL_CHECK_DATASERVER);
		mServiceHandler.removeMessages(HANDEL_CHECK_NETWORK);
		mServiceHandler.removeMessages(HANDEL_CHECK_DOWNLOAD);
		mServiceHandler.removeMessages(HANDEL_CHECK_SENDMEDIAFILE);
		mServiceHandler.removeMessages(HANDLE_UPDATE_LIBVIDEO);
		mServiceHandler.removeMessages(HANDEL_CHECK_SERVERCLIENT);
		mServiceHandler.removeMessages(HANDLE_UPLOAD_VIDEO);
		mServiceHandler.removeMessages(HANDLE_UPDATE_APP);
		mServiceHandler.removeMessages(HANDLE_UPDATE_STARTIMAGE);
		mServiceHandler.removeMessages(HANDLE_UPDATE_LIBDOG);
		
		// Callbacks are removed before destroyUCamDevice so the teardown cannot call back into
		// this service.
		UCamDevice.get().removeStatusCallback(this);
		UCamDevice.get().removeDownLoadCallback(this);
		UCamDevice.get().destoryUCamDevice();
		
		UCamSuperDog.get().removeStatusCallback(this);
		UCamSuperDog.get().stopSuperDog();
		// Stops the 5 s check; without this the timer thread would keep restarting the main
		// service after this one is gone.
		mMonitorTimer.cancel();
		// A null token removes every pending message and callback, including the 1 s overspeed
		// polling.
		mDogHandler.removeCallbacksAndMessages(null);
		mSoundPool.release();
		mDogSoundPool.release();
		if (mAdasPlayer != null) mAdasPlayer.release();
		if (mDogPlayer != null) mDogPlayer.release();

		// FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get this broadcast too.
		Intent killintent = new Intent("com.britelix.carcamera.MAINSERVICE");
		killintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		sendBroadcast(killintent);
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request pushes the app update check 5 s out; several quick starts lead to a
		// single check.
		checkUpdateApp();
		// The service keeps START_STICKY; the returned mode itself comes from
		// Service.onStartCommand.
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale may have changed, and reloadSound picks the Chinese or other prompt files by
		// locale.
		reloadSound();
		mHandler.removeMessages(HANDEL_UPDATESTATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATESTATUS);
	}
	
	/**
	 * Opens the asset as a descriptor and loads it into mSoundPool at priority 1, returning the
	 * sample id. try-with-resources closes the descriptor once load returns; a missing asset
	 * throws IOException to the caller.
	 */
	private int loadAssetSound(String name) throws IOException {
		try (AssetFileDescriptor fd = getResources().getAssets().openFd(name)) {
			return mSoundPool.load(fd, 1);
		}
	}

	/**
	 * Sound type 1 plays prompts from preloaded SoundPool samples; every other type unloads them
	 * so their ids are -1. Outside Chinese locales both warning ids load the same file. An
	 * exception is only logged, leaving any ids loaded before it in place.
	 */
	public void reloadSound() {
		if(mPreference.getSoundType()==1) {
			try {
				// Only positive ids are unloaded, and each is reset to -1 so a failed reload
				// cannot leave a stale id behind.
				if(msy_pz>0){mSoundPool.unload(msy_pz);msy_pz=-1;}
				if(msy_cdpy>0){mSoundPool.unload(msy_cdpy);msy_cdpy=-1;}
				if(msy_pztx>0){mSoundPool.unload(msy_pztx);msy_pztx=-1;}
				msy_pz = loadAssetSound("sica_pz.ogg");
				if (UCamUtils.isZh(this)) {
					msy_cdpy = loadAssetSound("sica_cdpy.wav");
					msy_pztx = loadAssetSound("sica_pztx.ogg");
				} else {
					msy_cdpy = loadAssetSound("sica_yw_pztx.ogg");
					msy_pztx = loadAssetSound("sica_yw_pztx.ogg");
				}
			} catch (Exception e) {
				Log.d(TAG, " UCamCoreService load sound error = " + e.toString());
			}
		} else {
			try {
				if(msy_pz>0){mSoundPool.unload(msy_pz);msy_pz=-1;}
				if(msy_cdpy>0){mSoundPool.unload(msy_cdpy);msy_cdpy=-1;}
				if(msy_pztx>0){mSoundPool.unload(msy_pztx);msy_pztx=-1;}
			} catch (Exception e) {
				Log.d(TAG, " UCamCoreService load sound error = " + e.toString());
			}
		}
	}

	/**
	 * Level 1 always allows alarms; levels 2 to 5 need at least 60, 80, 100 or 120 km/h; level 0
	 * or any other value never does. For example, level 3 at 75 km/h returns false and at 80
	 * returns true.
	 */
	public boolean isOpenDog() {
		int level = mPreference.getDogQysdLevel();
		if ((level == 5 && mLastGpsSpeed >= 120) || (level == 4 && mLastGpsSpeed >= 100) || (level == 3 && mLastGpsSpeed >= 80) || (level == 2 && mLastGpsSpeed >= 60) || (level == 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs from HANDEL_UPDATEDEVICEBEGIN. A disabled GPS provider only raises a toast; the best
	 * enabled provider matching the criteria is still used. Updates arrive at most every 2000 ms
	 * or 1 m.
	 */
	private void addLocation() {
		if (mbAddGps) return;
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, "gps not open", Toast.LENGTH_SHORT).show();
			Log.d(TAG, "gps not open ");
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly true, null means no enabled provider fits, and mbAddGps then stays
		// false.
		String provider = mLocationManager.getBestProvider(criteria, true);
		if (!TextUtils.isEmpty(provider)) {
			mLastLocation = mLocationManager.getLastKnownLocation(provider);
			mLocationManager.requestLocationUpdates(provider, 2000L, 1, mLocationListener);
			mbAddGps = true;
			Log.d(TAG, "addLocation ");
		} else {
			mbAddGps = false;
			Log.e(TAG, "location provider is null");
		}
		// Reset on every call, so the first fix after each registration schedules a time sync from
		// GPS time.
		bFristLocation = false;
	}

	private void removeLocation() {
		// removeUpdates runs only when updates were registered.
		if (mbAddGps) {
			mLocationManager.removeUpdates(mLocationListener);
			mbAddGps = false;
		}
		Log.d(TAG, "removeLocation ");
	}

	/**
	 * Uses the same speed thresholds as isOpenDog, but with the ADAS level. As a side effect, it
	 * tells the device to turn ADAS on or off whenever the result changes, so the status handler
	 * keeps the device in step with speed.
	 */
	public boolean isOpenLdw() {
		int level = mPreference.getAdasQysdLevel();
		boolean bresult = true;
		if (!((level == 5 && mLastGpsSpeed >= 120) || (level == 4 && mLastGpsSpeed >= 100) || (level == 3 && mLastGpsSpeed >= 80) || (level == 2 && mLastGpsSpeed >= 60) || (level == 1))) {
			bresult = false;
		}
		if (mbOpenAdas != bresult) {
			mbOpenAdas = bresult;
			UCamDevice.get().setAdas(mbOpenAdas);
		}
		return bresult;
	}

	/**
	 * Only clears the flag; if the device still reports the tip, the next status update sees a
	 * change and opens DaoCheActivity again.
	 */
	public void CloseDaoche() {
		mbOpenDaoche = false;
	}

	/**
	 * Plays one alarm file and hands control to the listener when it ends. If the file is missing
	 * or the player is null nothing plays and the listener never runs, so the rest of the chain
	 * stops there. Exceptions are printed and also end the chain.
	 */
	private void startDogPlayer(String path, OnCompletionListener listener) {
		if (new File(path).exists() && mDogPlayer != null) {
			try {
				requestFocus();
				// reset returns the reused player to its idle state so a new data source can be
				// set.
				mDogPlayer.reset();
				mDogPlayer.setOnCompletionListener(listener);
				mDogPlayer.setDataSource(path);
				mDogPlayer.prepare();
				mDogPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when the release is granted; any exception yields false.
	 */
	public boolean abandonFocus() {
		try {
			int result = mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean requestFocus() {
		try {
			// Transient focus with ducking lets other audio keep playing at lower volume during
			// the prompt.
			int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void checkUpdateApp() {
		// Removing first debounces calls: only the last call within 5 s runs the check.
		mServiceHandler.removeMessages(HANDLE_UPDATE_APP);
		mServiceHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 5000);
	}

	/**
	 * Cancels only a pending check; a download thread already running goes on.
	 */
	public void cancleCheckUpdateApp() {
		mServiceHandler.removeMessages(HANDLE_UPDATE_APP);
	}

	/**
	 * Staggers the three checks 1 s apart. The start-image check reschedules itself, so this call
	 * also restarts that loop; the other two run once.
	 */
	public void checkUpdateAll() {
		mServiceHandler.removeMessages(HANDLE_UPDATE_STARTIMAGE);
		mServiceHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_STARTIMAGE, 1000);
		mServiceHandler.removeMessages(HANDLE_UPDATE_LIBDOG);
		mServiceHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_LIBDOG, 2000);
		mServiceHandler.removeMessages(HANDLE_UPDATE_LIBVIDEO);
		mServiceHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_LIBVIDEO, 3000);
	}


	private void updateNotification(String info, int type) {
		// Skips a rebuild when the type is unchanged, so an identical status does not repost the
		// notification.
		if (mLastStatustype == type) return;
		mLastStatustype = type;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.service_status);
		contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.statustitle, getString(R.string.app_name));
		contentView.setTextViewText(R.id.statusinfo, info);

		Notification cNotification = new Notification();
		cNotification.contentView = contentView;
		cNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		cNotification.icon = R.drawable.ic_status_normal;
		// Only type 4 (recording) uses the recording icon; every other type keeps the normal one.
		switch (type) {
			case 1:
				cNotification.icon = R.drawable.ic_status_normal;
				break;
			case 2:
				cNotification.icon = R.drawable.ic_status_normal;
				break;
			case 3:
				cNotification.icon = R.drawable.ic_status_normal;
				break;
			case 4:
				cNotification.icon = R.drawable.ic_status_rec;
				break;
		}

		Intent newintent = new Intent(this, ServerActivity.class);
		// Tapping the notification opens ServerActivity.
		newintent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, newintent, 0);

		cNotification.contentIntent = mPendingIntent;
		// Makes the service a foreground service; each call with id 543 replaces the notification
		// shown.
		startForeground(543, cNotification);
	}

	private void removeNotification() {
		// Leaves foreground and cancels id 543; the type is reset so the next status update posts
		// the notification again.
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(543);
		mLastStatustype = -1;
	}

	@Override
	public void onBegin() {
		mbAddedNotification = true;
		mbOpenAdas = false;
		mbOpenDaoche = false;
		// Thumbnails cached for a previous device are dropped.
		ImageMemoryCache.get().clearCache();
		mHandler.removeMessages(HANDEL_GETDEVICE);
		mHandler.sendEmptyMessageDelayed(HANDEL_GETDEVICE, 2);
		mHandler.removeMessages(HANDEL_GETVERSION);
		mHandler.sendEmptyMessageDelayed(HANDEL_GETVERSION, 100);
		mHandler.removeMessages(HANDEL_SENDRECOEDTIME);
		mHandler.sendEmptyMessageDelayed(HANDEL_SENDRECOEDTIME, 150);
		mHandler.removeMessages(HANDEL_SETENABLEAUDIO);
		mHandler.sendEmptyMessageDelayed(HANDEL_SETENABLEAUDIO, 300);
		mHandler.removeMessages(HANDEL_SETGPSENABLE);
		mHandler.sendEmptyMessageDelayed(HANDEL_SETGPSENABLE, 450);
		mHandler.removeMessages(HANDEL_SETPARKJIANKONG);
		mHandler.sendEmptyMessageDelayed(HANDEL_SETPARKJIANKONG, 600);
		mHandler.removeMessages(HANDEL_SETGSENSOR);
		mHandler.sendEmptyMessageDelayed(HANDEL_SETGSENSOR, 700);
		mHandler.removeMessages(HANDEL_STARTRECODE);
		mHandler.sendEmptyMessageDelayed(HANDEL_STARTRECODE, 800);
		mHandler.removeMessages(HANDEL_SETSSLY);
		mHandler.sendEmptyMessageDelayed(HANDEL_SETSSLY, 900);
		mHandler.removeMessages(HANDEL_GETBATTERYINFO);
		mHandler.sendEmptyMessageDelayed(HANDEL_GETBATTERYINFO, 1000);
		mHandler.removeMessages(HANDEL_GETDEVICESTATUS2);
		// Posts three status requests at (i+2)*1100 ms, that is 2200, 3300 and 4400 ms; the
		// removeMessages above clears any left from an earlier begin.
		for (int i = 0; i < 3; i++)mHandler.sendEmptyMessageDelayed(HANDEL_GETDEVICESTATUS2, (i + 2) * 1100);
		mHandler.removeMessages(HANDEL_UPDATESTATUS);
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATESTATUS, 1500);
		mHandler.removeMessages(HANDEL_UPDATEDEVICEBEGIN);
		// Location, floating window and server start 2 s in, after the status refresh at 1500 ms.
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATEDEVICEBEGIN, 2000);
		// A second version request 30 s later, added without removing the one at 100 ms, so both
		// are sent.
		mHandler.sendEmptyMessageDelayed(HANDEL_GETVERSION, 30000);
		if (mServiceWindow != null)mServiceWindow.onBegin();
		// Shared recording resumes with the device only when that option is stored as on.
		if (mPreference.getShareRecordType() == 1) {
			mRecorderPool.start();
		}
	}

	@Override
	public void onVersion() {
		mHandler.removeMessages(HANDEL_UPDATEVERSION);
		mHandler.sendEmptyMessage(HANDEL_UPDATEVERSION);
		if (mServiceWindow != null)mServiceWindow.onVersion();
	}

	@Override
	public void onUpdateStatus() {
		mHandler.removeMessages(HANDEL_UPDATESTATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATESTATUS);
		if (mServiceWindow != null)mServiceWindow.onUpdateStatus();
	}

	@Override
	public void onConnectClientReady() {
		mClientHandler.removeMessages(HANDEL_UPDATE_CONNECTCLIENT);
		mClientHandler.sendEmptyMessage(HANDEL_UPDATE_CONNECTCLIENT);
		sendSettings();
	}

	@Override
	public void onClientChanged(String ip) {
		Message msg = Message.obtain();
		msg.what = HANDEL_CHECK_SERVERCLIENT;
		msg.obj = ip;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public void onUpdateUserStatus(int statuscode, int arg1, String obj) {
		if (statuscode == UCamDevice.TCP_USER_SETTINGS) {
			Message msg = Message.obtain();
			msg.what = HANDEL_UPDATESETTINGS;
			msg.obj = obj;
			msg.arg1 = arg1;
			mClientHandler.sendMessage(msg);
		}
	}

	@Override
	public void onEnd() {
		mbAddedNotification = false;
		mHandler.removeMessages(HANDEL_GETVERSION);
		mHandler.removeMessages(HANDEL_SETIMAGESTATUS);
		mHandler.removeMessages(HANDEL_SENDTIMEINFO);
		mHandler.removeMessages(HANDEL_SETGSENSOR);
		mHandler.removeMessages(HANDEL_SENDRECOEDTIME);
		mHandler.removeMessages(HANDEL_SETENABLEAUDIO);
		mHandler.removeMessages(HANDEL_SETPARKJIANKONG);
		mHandler.removeMessages(HANDEL_STARTRECODE);
		mHandler.removeMessages(HANDEL_SETSSLY);
		mHandler.removeMessages(HANDEL_SETGPSENABLE);
		mHandler.removeMessages(HANDEL_GETBATTERYINFO);
		mHandler.removeMessages(HANDEL_GETDEVICESTATUS2);
		mHandler.removeMessages(HANDEL_UPDATESTATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATESTATUS);
		mHandler.removeMessages(UCamCoreService.HANDEL_UPDATEDEVICEEND);
		mHandler.sendEmptyMessage(UCamCoreService.HANDEL_UPDATEDEVICEEND);
		if (mServiceWindow != null)mServiceWindow.onEnd();
		// After 5 s the service tries to start the device again; startUcam failing then retries
		// every 30 s.
		mHandler.removeMessages(HANDEL_START);
		mHandler.sendEmptyMessageDelayed(HANDEL_START, 5000);
		// Shared recording stops together with the device.
		mRecorderPool.stop();
	}

	@Override
	public void onDownLoad(String result, int type) {
		Message msg = Message.obtain();
		msg.what = HANDEL_CHECK_DOWNLOAD;
		msg.obj = result;
		msg.arg1 = type;
		mServiceHandler.sendMessage(msg);
	}

	@Override
	public void onDownMediaFile(String result, int type, int errorcode) {
		Message msg = Message.obtain();
		msg.what = HANDEL_CHECK_SENDMEDIAFILE;
		msg.obj = result;
		msg.arg1 = type;
		msg.arg2 = errorcode;
		mServiceHandler.sendMessage(msg);
	}

	public void checkNetTime() {
		// The connectivity probe blocks, so it runs on a new thread; only the resulting message
		// goes back to mHandler.
		new Thread() {
			@Override
			public void run() {
				// When the check URL is reachable, a time sync with arg1 2 (system clock) is sent
				// 1 s later.
				if (UCamUtils.checkInternet("http://sns.service.example/checkon.html")) {
					mHandler.removeMessages(HANDEL_SENDTIMEINFO);
					Message msg = Message.obtain();
					msg.what = HANDEL_SENDTIMEINFO;
					msg.arg1 = 2;
					mHandler.sendMessageDelayed(msg, 1000);
				}

			}
		}.start();
	}

	public void sendSettings() {
		// Debounced by 500 ms, so several setters called in a row send one settings string.
		mClientHandler.removeMessages(HANDEL_SENDSETTINGS);
		mClientHandler.sendEmptyMessageDelayed(HANDEL_SENDSETTINGS, 500);
	}

	public boolean isShowFloatWindow() {
		if (mServiceWindow != null) return mServiceWindow.isShowWindow();
		return false;
	}
	
	public void hideFloatWindow() {
		if (mServiceWindow != null) mServiceWindow.hideWindow();
	}

	/**
	 * With delay true the window appears 300 ms later through mHandler; mServiceWindow was checked
	 * once, before posting.
	 */
	public void showFloatWindow(boolean delay) {
		if (mServiceWindow != null){
			if(delay) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mServiceWindow.showWindow(true);
					}
				},300);
			} else {
				mServiceWindow.showWindow(true);
			}
		}
	}

	public void play_pz() {
		// Sample not loaded means sound type is not 1 or the load failed, so the asset plays
		// through MediaPlayer instead.
		if (msy_pz < 0)startAdasPlayer("sica_pz.ogg");
		else {
			float curVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) mMaxVolume;
			curVolume /= maxVolume;
			// Same volume on both channels, priority 1, no loop, normal rate 1.0.
			mSoundPool.play(msy_pz, curVolume, curVolume, 1, 0, 1f);
		}
	}

	/**
	 * Plays one asset clip through a shared MediaPlayer and releases it when the clip ends. A clip
	 * already playing is stopped first, so a new prompt cuts off the old one. Audio focus is
	 * requested before playback and given up on completion.
	 */
	private void startAdasPlayer(String filename) {
		try {
			if (mAdasPlayer == null) {
				mAdasPlayer = new MediaPlayer();
				mAdasPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if (mAdasPlayer.isPlaying()) mAdasPlayer.stop();
			AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(filename);
			// openFd throws IOException for a missing asset, which the IOException catch below
			// handles.
			if (fileDescriptor == null) return;
			requestFocus();
			mAdasPlayer.reset();
			mAdasPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					abandonFocus();
					mAdasPlayer.release();
					mAdasPlayer = null;
				}
			});
			mAdasPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// The descriptor is closed as soon as setDataSource has taken it, and before prepare.
			fileDescriptor.close();
			mAdasPlayer.prepare();
			mAdasPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void play_cdpy() {
		// Sound type 0 plays the asset file by locale, type 1 plays the preloaded sample (silent
		// if it never loaded), type 2 asks another app to speak the text, and any other type does
		// nothing.
		int type = mPreference.getSoundType();
		if (type == 0) {
			if (UCamUtils.isZh(this))
				startAdasPlayer("sica_cdpy.wav");
			else startAdasPlayer("sica_yw_pztx.ogg");
		} else if (type == 1) {
			if (msy_cdpy > 0) {
				float curVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = (float) mMaxVolume;
				curVolume /= maxVolume;
				mSoundPool.play(msy_cdpy, curVolume, curVolume, 1, 0, 1f);
			}
		} else if(type == 2) {
			String text = getResources().getString(R.string.tts_adas_gdpy);
			Intent intent = new Intent(ACTION_SPEAK_TTS);
			intent.putExtra(EXTRA_TTS_TEXT, text);
			sendBroadcast(intent);
		}
	}

	public void play_pztx() {
		// Follows the same three sound types as play_cdpy but with the other warning text and
		// files.
		int type = mPreference.getSoundType();
		if (type == 0) {
			if (UCamUtils.isZh(this))
				startAdasPlayer("sica_pztx.ogg");
			else startAdasPlayer("sica_yw_pztx.ogg");
		} else if (type == 1) {
			if (msy_pztx > 0) {
				float curVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = (float) mMaxVolume;
				curVolume /= maxVolume;
				mSoundPool.play(msy_pztx, curVolume, curVolume, 1, 0, 1f);
			}
		} else if(type == 2) {
			String text = getResources().getString(R.string.tts_adas_zypz);
			Intent intent = new Intent(ACTION_SPEAK_TTS);
			intent.putExtra(EXTRA_TTS_TEXT, text);
			sendBroadcast(intent);
		}
	}

	public void takePicture() {
		// The shutter prompt plays before command 3 is sent, so it comes with the capture even if
		// the command is slow.
		play_pz();
		UCamDevice.get().sendCmdData(3, 0);
	}

	public void switchCamera() {
		UCamDevice.get().switchCamera();
	}

	public void switchRec() {
		// Command 2 stops recording and command 1 starts it, picked from the device's current
		// state.
		if (UCamDevice.get().isRecord()) UCamDevice.get().sendCmdData(2, 0);
		else UCamDevice.get().sendCmdData(1, 0);
	}

	public void lockFile() {
		// Locks only with a normal SD card, no lock already active and no earlier user lock
		// waiting; the next status update clears mbUserLockFile.
		if (UCamDevice.get().getSDStatus() == UCamDevice.SD_STATE_NORMAL && !UCamDevice.get().isLockFile() && !mbUserLockFile) {
			mbUserLockFile = true;
			UCamDevice.get().sendCmdData(4, 0);
		}
	}

	/**
	 * Stores the ADAS level only; no device command is sent here, and isOpenLdw reads the new
	 * level on the next status update. Returns false when the level is unchanged.
	 */
	public boolean setAdasLevel(int level) {
		if (mPreference.getAdasQysdLevel() != level) {
			mPreference.setAdasQysdLevel(level);
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * These setters only store the flag; the ADAS prompts read it in HANDEL_UPDATESTATUS.
	 */
	public boolean setAdasGdpy(int enable) {
		if (mPreference.getAdasGdpy() != enable) {
			mPreference.setAdasGdpy(enable);
			return true;
		}
		return false;
	}

	public boolean setAdasPztx(int enable) {
		if (mPreference.getAdasPztx() != enable) {
			mPreference.setAdasPztx(enable);
			return true;
		}
		return false;
	}

	/**
	 * The device counts record-time levels from 1, so stored level 0 is sent as 1 and level 2 as
	 * 3.
	 */
	public boolean setRecordTimeLevel(int level) {
		if (mPreference.getRecordTimeLevel() != level) {
			UCamDevice.get().sendCmdData(12, level + 1);
			mPreference.setRecordTimeLevel(level);
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * Sent raw as command 26; the same value is resent on every onBegin.
	 */
	public boolean setSensorLevel(int level) {
		if (mPreference.getSensorLevle() != level) {
			UCamDevice.get().sendCmdData(26, level);
			mPreference.setSensorLevle(level);
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * Accepts only 0 or 1, and only when different from the stored value; the command goes out
	 * before the value is stored.
	 */
	public boolean setRecordAudioStatus(int type) {
		if (type >= 0 && type <= 1 && mPreference.getRecordAudioStatus() != type) {
			UCamDevice.get().sendCmdData(13, type);
			mPreference.setRecordAudioStatus(type);
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * Parking monitoring as command 27, with the same 0/1 and change-only rules.
	 */
	public boolean setParkStatus(int type) {
		if (type >= 0 && type <= 1 && mPreference.getParkStatus() != type) {
			UCamDevice.get().sendCmdData(27, type);
			mPreference.setParkStatus(type);
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * GPS overlay as command 33. The location listener sends GPS text only while this is 1.
	 */
	public boolean setGpsStatus(int type) {
		if (type >= 0 && type <= 1 && mPreference.getGpsStatus() != type) {
			UCamDevice.get().sendCmdData(33, type);
			mPreference.setGpsStatus(type);
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * Image rotation as command 37. It is not part of the settings string, so no settings
	 * broadcast follows.
	 */
	public boolean setImageRotate(int type) {
		if (type >= 0 && type <= 1 && mPreference.getImageStatus() != type) {
			mPreference.setImageStatus(type);
			UCamDevice.get().sendCmdData(37, type);
			return true;
		}
		return false;
	}

	/**
	 * These view options are only stored; no device command is sent.
	 */
	public boolean setPopWindowStatus(int type) {
		if (type >= 0 && type <= 1 && mPreference.getPopWindowStatus() != type) {
			mPreference.setPopWindowStatus(type);
			return true;
		}
		return false;
	}

	public boolean setPicInPicStatus(int type) {
		if (type >= 0 && type <= 1 && mPreference.getPicInPicStatus() != type) {
			mPreference.setPicInPicStatus(type);
			return true;
		}
		return false;
	}

	public boolean setDualscreenStatus(int d) {
		if (d >= 0 && d <= 1 && mPreference.getDualscreenStatus() != d) {
			mPreference.setDualscreenStatus(d);
			return true;
		}
		return false;
	}

	/**
	 * Returns the same value as getWiFiMode.
	 */
	public int getWIFIMode() {
		return mServiceNet.getWiFiMode();
	}

	/**
	 * Posted to mClientHandler, which calls retNetWork with the mode and true.
	 */
	public void setWIFIMode(int arg1) {
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_NETWORK;
		msg.arg1 = arg1;
		mClientHandler.sendMessage(msg);
	}

	public int getUDPPort() {
		return mServiceNet.getUDPPort();
	}

	public void setUDPPort(int port) {
		// The datagram server restarts only when mServiceNet accepts the new port.
		if (mServiceNet.setUDPPort(port)) mClientHandler.sendEmptyMessage(HANDEL_UPDATE_DATASERVER);
	}
	
	/**
	 * Raising the level above 0 starts the alarm engine if it is not running. Lowering to 0 does
	 * not stop it; isOpenDog then returns false, so alarms stay silent.
	 */
	public boolean setDogLevel(int level) {
		if(mPreference.getDogQysdLevel()!=level) {
			mPreference.setDogQysdLevel(level);
			if(level>0&&!UCamSuperDog.get().isStarted()) {
				UCamSuperDog.get().startSuperDog(this, false, null);	
			}
			return true;
		}
		return false;
	}
	
	public boolean setDogGdcsd(int enable) {
		if(mPreference.getDogGdcsd()!=enable) {
			mPreference.setDogGdcsd(enable);
			return true;
		}
		return false;
	}
	
	public boolean setDogAqxxd(int enable) {
		if(mPreference.getDogAqxxd()!=enable) {
			mPreference.setDogAqxxd(enable);
			return true;
		}
		return false;
	}
	
	/**
	 * Choosing type 2 shows a warning toast on every call, even when unchanged. A real change
	 * reloads the SoundPool samples for the new type.
	 */
	public boolean setSoundType(int type) {
		if(type==2) {
			Toast.makeText(this, "模式三为诺威达车机专用，非诺威达车机请选其他选项", Toast.LENGTH_SHORT).show();
		}
		if(mPreference.getSoundType()!=type) {
			mPreference.setSoundType(type);
			reloadSound();
			return true;
		}
		return false;
	}
	
	public void addSoundType() {
		// Cycles 0, 1, 2, then back to 0.
		int type = mPreference.getSoundType()+1;
		setSoundType(type>2?0:type);
	}

	public int getWiFiMode() {
		return mServiceNet.getWiFiMode();
	}

	public String getWiFiName() {
		return mServiceNet.getWiFiName();
	}

	public String getWiFiIP() {
		return mServiceNet.getWiFiIP();
	}

	public int getServerPort() {
		return UCamDevice.get().getServerPort();
	}

	public void addRecordTimeLevel() {
		// Cycles 0 to 2 and stores the value directly, without the command setRecordTimeLevel
		// sends. Two seconds later HANDEL_SENDRECOEDTIME with arg1 1 restarts recording if needed
		// so the new length applies. For example, stored level 2 becomes 0 and the device receives
		// 1.
		int level = mPreference.getRecordTimeLevel() + 1;
		if (level > 2) level = 0;
		mPreference.setRecordTimeLevel(level);
		sendSettings();
		mHandler.removeMessages(HANDEL_SENDRECOEDTIME);
		Message msg = Message.obtain();
		msg.what = HANDEL_SENDRECOEDTIME;
		msg.arg1 = 1;
		mHandler.sendMessageDelayed(msg, 2000);
	}

	public void addSensorLevel() {
		// Cycles the g-sensor level through 0 to 3.
		int level = mPreference.getSensorLevle() + 1;
		if (level > 3) level = 0;
		setSensorLevel(level);
	}

	public void addAdasQysdLevel() {
		// Cycles through 0 to 4, so level 5 in isOpenLdw is reached only through setAdasLevel.
		int level = mPreference.getAdasQysdLevel() + 1;
		if (level > 4) level = 0;
		setAdasLevel(level);
	}

	public void addRecordAudioStatus() {
		// The toggles below flip 0 and 1 and go through the matching setter so the device command
		// is sent.
		int level = mPreference.getRecordAudioStatus() + 1;
		if (level > 1) level = 0;
		setRecordAudioStatus(level);
	}

	public void addParkStatus() {
		int level = mPreference.getParkStatus() + 1;
		if (level > 1) level = 0;
		setParkStatus(level);
	}

	public void addGpsStatus() {
		int level = mPreference.getGpsStatus() + 1;
		if (level > 1) level = 0;
		setGpsStatus(level);
	}

	public void addPopWindowStatus() {
		int level = mPreference.getPopWindowStatus() + 1;
		if (level > 1) level = 0;
		setPopWindowStatus(level);
	}

	public void addWIFIMode() {
		// Flips the WiFi mode between 0 and 1 and applies it through mClientHandler.
		int level = mServiceNet.getWiFiMode() + 1;
		if (level > 1) level = 0;
		setWIFIMode(level);
	}

	public void addImageStatus() {
		int level = mPreference.getImageStatus() + 1;
		if (level > 1) level = 0;
		setImageRotate(level);
	}
	
	public void addDogQysdLevel() {
		// Cycles through 0 to 4; level 5 in isOpenDog is reached only through setDogLevel.
		int level = mPreference.getDogQysdLevel() + 1;
		if (level > 4) level = 0;
		setDogLevel(level);
	}

	// 设置省省流量的参数
	private void setSsly() {
		// Packs three settings into one value: the level in bits 0 to 3, ydzc from bit 4 and pzzc
		// from bit 8. For example, level 2, ydzc 1 and pzzc 1 give 2 + 16 + 256 = 274, sent as
		// command 40. Fields only stay apart while the first two are below 16.
		int level = mPreference.getSslyQyzlLevel() | mPreference.getSslyYdzc() << 4 | mPreference.getSslyPzzc() << 8;
		UCamDevice.get().sendCmdData(40, level);
	}

	// 省省流量
	public boolean setSslyQyzlLevel(int level) {
		// Turning the feature on from 0 also sends the advanced settings, and turning it to 0
		// sends the power-off command. Each extra command waits 100 ms after the packed one,
		// blocking the calling thread.
		int oldLevel = mPreference.getSslyQyzlLevel();
		if (oldLevel != level) {
			mPreference.setSslyQyzlLevel(level);
			setSsly();
			if (oldLevel == 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				setSslyGJSZ();
			}
			if (level == 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				setAccPowerOff();
			}
			sendSettings();
			return true;
		}
		return false;
	}

	/**
	 * Changing either flag resends the whole packed value through setSsly.
	 */
	public boolean setSslyYdzc(int ydzc) {
		if (mPreference.getSslyYdzc() != ydzc) {
			mPreference.setSslyYdzc(ydzc);
			setSsly();
			return true;
		}
		return false;
	}

	public boolean setSslyPzzc(int pzzc) {
		if (mPreference.getSslyPzzc() != pzzc) {
			mPreference.setSslyPzzc(pzzc);
			setSsly();
			return true;
		}
		return false;
	}

	/**
	 * Only stores the choice; no device command is sent.
	 */
	public boolean setUploadPic(int type) {
		if (mPreference.getSharepicture() != type) {
			mPreference.setSharepicture(type);
			return true;
		}
		return false;
	}

	public void addSslyQyzlLevel() {
		// Cycles 0 to 2 through the setter, so the on/off side commands still fire.
		int level = mPreference.getSslyQyzlLevel() + 1;
		if (level > 2) level = 0;
		setSslyQyzlLevel(level);
	}

	public void setAccPowerOff() {
		// Command 52 carries this fixed value; setSslyGJSZ uses the same command with a computed
		// value.
		UCamDevice.get().sendCmdData(52, 0xFF10);
	}

	// 高级省省流量高级设置
	public void setSslyGJSZ() {
		// Adds a base value for the Gjdy index to a multiple of 1024 for the Gjsj index. Gjdy 0 to
		// 4 gives 16 to 20; Gjsj 0 to 5 gives 3, 6, 12, 18, 24 or 30 times 1024. For example, Gjdy
		// 2 and Gjsj 1 give 18 + 6144 = 6162. An index out of range adds 0.
		int sj = 0;
		switch (mPreference.getSslyGjdy()) {
		case 0:
			sj = 16;
			break;
		case 1:
			sj = 17;
			break;
		case 2:
			sj = 18;
			break;
		case 3:
			sj = 19;
			break;
		case 4:
			sj = 20;
			break;

		}

		int cx = mPreference.getSslyGjsj();
		int time = 0;
		switch (cx) {
		case 0:
			time = 3 * 1024;
			break;
		case 1:
			time = 6 * 1024;
			break;
		case 2:
			time = 12 * 1024;
			break;
		case 3:
			time = 18 * 1024;
			break;
		case 4:
			time = 24 * 1024;
			break;
		case 5:
			time = 30 * 1024;
			break;

		}
		sj = sj + time;
		UCamDevice.get().sendCmdData(52, sj);
	}

	public boolean setSslyGjdy(int level) {
		// A change resends the advanced value at once.
		if (mPreference.getSslyGjdy() != level) {
			mPreference.setSslyGjdy(level);
			setSslyGJSZ();
			return true;
		}
		return false;
	}

	public void addSslyGjdy() {
		// Cycles 0 to 4, matching the cases in setSslyGJSZ.
		int level = mPreference.getSslyGjdy() + 1;
		if (level > 4) level = 0;
		setSslyGjdy(level);
	}

	public boolean setSslyGjsj(int level) {
		if (mPreference.getSslyGjsj() != level) {
			mPreference.setSslyGjsj(level);
			setSslyGJSZ();
			return true;
		}
		return false;
	}

	public void addSslyGjsj() {
		// Cycles 0 to 5, matching the cases in setSslyGJSZ.
		int level = mPreference.getSslyGjsj() + 1;
		if (level > 5) level = 0;
		setSslyGjsj(level);
	}

	public boolean uploadVideo(long time) {
		// The recorder pool finds the video for the given time; a false return is shown as a
		// failure toast by HANDLE_UPLOAD_VIDEO.
		return mRecorderPool.pubVideoFileFromTime(time);
	}

	public int getVideoUploadNum() {
		return mRecorderPool.getPubVideoFileNum();
	}

	public void setShareRecordType(int type) {
		// Type 1 starts the pool now only if the device is running; otherwise onBegin starts it.
		// The type is stored either way.
		if (type == 1) {
			if (UCamDevice.get().isStartedUcam()) {
				mRecorderPool.start();
			}
		} else {
			mRecorderPool.stop();
		}
		mPreference.setShareRecordType(type);
	}

	public void addShareRecordType() {
		int type = mPreference.getShareRecordType() + 1;
		if (type > 1) type = 0;
		setShareRecordType(type);
	}

	public void addShareRecordTime() {
		// Flips the share record time between 0 and 1.
		int time = mPreference.getShareRecordTime() + 1;
		if (time > 1) time = 0;
		setSharerecordTime(time);
	}

	public void setSharerecordTime(int time) {
		mPreference.setSharerecordTime(time);
	}

	/**
	 * These pass straight through to the recorder pool.
	 */
	public boolean recordOneVideo(int t) {
		return mRecorderPool.startOneRecord(t);
	}

	public void exitrecordOneVideo() {
		mRecorderPool.stopOneRecord();
	}

	public boolean isRecordOneVideo() {
		return mRecorderPool.isStartOneTecord();
	}

	public int getPicUploadNum() {
		return mRecorderPool.getPubPictureFileNum();
	}

	public boolean uploadPicture(byte[] data, int type) {
		return mRecorderPool.pubjpgdata(data, type);
	}

	/**
	 * Turns the value into a bucket that selects the sound_gap_ file and TTS number: values from
	 * 150 upward are rounded down to a multiple of 50 and capped at 950, and anything below 150
	 * gives 100. For example, 437 gives 400 and 120 gives 100. The starting 250 is always
	 * overwritten.
	 */
	private int getGap(int speed) {
		int gap = 250;
		if (speed >= 950) {
			gap = 950;
		} else if (speed >= 900 && speed < 950) {
			gap = 900;
		} else if (speed >= 850 && speed < 900) {
			gap = 850;
		} else if (speed >= 800 && speed < 850) {
			gap = 800;
		} else if (speed >= 750 && speed < 800) {
			gap = 750;
		} else if (speed >= 700 && speed < 750) {
			gap = 700;
		} else if (speed >= 650 && speed < 700) {
			gap = 650;
		} else if (speed >= 600 && speed < 650) {
			gap = 600;
		} else if (speed >= 550 && speed < 600) {
			gap = 550;
		} else if (speed >= 500 && speed < 550) {
			gap = 500;
		} else if (speed >= 450 && speed < 500) {
			gap = 450;
		} else if (speed >= 400 && speed < 450) {
			gap = 400;
		} else if (speed >= 350 && speed < 400) {
			gap = 350;
		} else if (speed >= 300 && speed < 350) {
			gap = 300;
		} else if (speed >= 250 && speed < 300) {
			gap = 250;
		} else if (speed >= 200 && speed < 250) {
			gap = 200;
		} else if (speed >= 150 && speed < 200) {
			gap = 150;
		} else {
			gap = 100;
		}
		return gap;
	}

	private static boolean isInsideDir(File dir, File file) {
		// Canonical paths resolve ".." parts and symlinks before comparing. The base gets a
		// trailing separator, so a sibling such as "dirX" does not match and dir itself does not
		// count as inside it. An IOException returns false.
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onGpsMsg(int type, int speed) {

	}

	@SuppressLint("NewApi")
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// On attach the device name is kept only while the camera is not yet running. On detach
		// the camera stops only when the detached device has that kept name, which is then
		// cleared.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (DEBUG) Log.d(TAG, "usb attached ");
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					if (!UCamDevice.get().isStartedUcam()) {
						usbname = device.getDeviceName();
					}
					if (DEBUG) Log.d(TAG, "usb attached name " + device.getDeviceName());
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				if (DEBUG) Log.d(TAG, "usb detached ");
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					if (DEBUG) Log.d(TAG, "usb detached name " + device.getDeviceName());
					if (usbname != null && usbname.equals(device.getDeviceName())) {
						UCamDevice.get().stopUcam();
						usbname = null;
					}
				}
			}
		}
	};

	private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		// A mount posts HANDEL_START after 500 ms with the device path derived from the URI,
		// replacing any pending start. An unmount or eject only cancels a pending start and does
		// not stop a running device.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				if (DEBUG) Log.d(TAG, "usb mounted ");
				mHandler.removeMessages(HANDEL_START);
				Message msg = Message.obtain();
				msg.what = HANDEL_START;
				Uri uri = intent.getData();
				if (uri != null) {
					msg.obj = UCamUtils.getReceiverDevicePath(uri.getPath());
					if (DEBUG) Log.d(TAG, "usb mounted " + msg.obj);
				}else {
					// A null path makes HANDEL_START fall back to the stored device path and then
					// the mounted path.
					msg.obj = null;
				}
				mHandler.sendMessageDelayed(msg, 500);

			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
				Log.v(TAG, "usb unmounted ");
				mHandler.removeMessages(HANDEL_START);
			}
		}
	};

	private final BroadcastReceiver mOtherReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Screen-on starts the device at once, replacing any delayed start.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mHandler.removeMessages(HANDEL_START);
				mHandler.sendEmptyMessage(HANDEL_START);
			} else if (ACTION_DEBUG.equals(action)) {
				// A missing type defaults to 0, which matches no case. Type 1 sets the log level
				// (default 10), type 2 toggles the file log, type 3 toggles the network log and
				// needs a port above 0 plus an address, and type 4 replays a GPS file.
				int type = intent.getIntExtra("type", 0);
				if (type == 1) {
					int level = intent.getIntExtra("level", 10);
					UCamDevice.get().setLogLevel(level);
				} else if (type == 2) {
					String path = intent.getStringExtra("path");
					if (!TextUtils.isEmpty(path)) {
						UCamDevice.get().startFileLog(path);
					} else {
						UCamDevice.get().stopFileLog();
					}
				} else if (type == 3) {
					int port = intent.getIntExtra("port", -1);
					String addr = intent.getStringExtra("addr");
					if (port > 0 && !TextUtils.isEmpty(addr)) {
						UCamDevice.get().startNetLog(port, addr);
					} else {
						UCamDevice.get().stopNetLog();
					}
				} else if (type == 4) {
					final String path = intent.getStringExtra("path");
					// Playing the prompt and reading the GPS file run off the main thread, so the
					// replay does not block this receiver.
					Thread thread = new Thread() {
						@Override
						public void run() {
							play_cdpy();
							UCamSuperDog.get().readGpsFile(path); 
						}
					};
					thread.start();
				}
			} else if (ACTION_BACKCAR_STATE_CHANGE.equals(action)) {
				// Byte 1 hides the floating window; byte 0 shows it again only when the pop-up
				// setting is 1 and the device allows it; other values are ignored.
				byte backstate = intent.getByteExtra(EXTRA_BACKCAR_STATE, (byte) 0);
				if (backstate == 0x01) {
					if (mServiceWindow != null) mServiceWindow.hideWindow();
				} else if (backstate == 0x00 && mPreference.getPopWindowStatus() == 1) {
					if (UCamDevice.get().isShowFloat()) showFloatWindow(false);
				}
			}
		}
	};

	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any clock change resends the time, except to devices whose version starts with
			// "BTY"; those get command 14 in HANDEL_UPDATEVERSION instead.
			if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)) {
				if (DEBUG) Log.d(TAG, "mTimeReceiver change " + action);
				if (!UCamDevice.get().getVersion().startsWith("BTY")) {
					mHandler.removeMessages(HANDEL_SENDTIMEINFO);
					Message msg = Message.obtain();
					msg.what = HANDEL_SENDTIMEINFO;
					msg.arg1 = 1;
					mHandler.sendMessageDelayed(msg, 100);
				}
			}
		}

	};

	private final BroadcastReceiver mSoundOpReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "SoundOpReceiver  " + action);
			// Start and stop first check the current recording state, so a repeated request does
			// not toggle it. Command 34 selects the camera, 0 front and 1 rear, and is sent only
			// when it would change the camera.
			if (UCamCoreService.SOUND_OPEN_TAKEPICTURE.equals(action)) {
				takePicture();
			} else if (UCamCoreService.SOUND_OPEN_VIDEORECORDING.equals(action)) {
				if (!UCamDevice.get().isRecord()) {
					UCamDevice.get().sendCmdData(1, 0);
				}
			} else if (UCamCoreService.SOUND_CLOSE_VIDEORECORDING.equals(action)) {
				if (UCamDevice.get().isRecord()) {
					UCamDevice.get().sendCmdData(2, 0);
				}
			} else if (UCamCoreService.SOUND_OPEN_RECORDING.equals(action)) {
				setRecordAudioStatus(1);
			} else if (UCamCoreService.SOUND_CLOSE_RECORDING.equals(action)) {
				setRecordAudioStatus(0);
			} else if (UCamCoreService.SOUND_OPEN_LOCKFILE.equals(action)) {
				lockFile();
			} else if (UCamCoreService.SOUND_OPEN_SWITCHFRONT.equals(action)) {
				if (!UCamDevice.get().isFrontCamera()) {
					UCamDevice.get().sendCmdData(34, 0);
				}
			} else if (UCamCoreService.SOUND_OPEN_SWITCHREAR.equals(action)) {
				if (UCamDevice.get().isFrontCamera()) {
					UCamDevice.get().sendCmdData(34, 1);
				}
			}
		}
	};

	/**
	 * False until the first fix with a time after each addLocation; only that fix schedules a time
	 * sync.
	 */
	private boolean bFristLocation = false;

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The first fix with a usable time schedules a sync with arg1 3 and the GPS time 5 s
			// later, after the earlier setup commands.
			if (location == null) return;
			long time = location.getTime();
			if (!bFristLocation && time > 0) {
				bFristLocation = true;
				mHandler.removeMessages(HANDEL_SENDTIMEINFO);
				Message msg = Message.obtain();
				msg.what = HANDEL_SENDTIMEINFO;
				msg.arg1 = 3;
				msg.obj = Long.valueOf(time);
				mHandler.sendMessageDelayed(msg, 5000);
			}
			mLastLocation = location;
			// getSpeed is in m/s; times 3.6 gives km/h, rounded up below. For example, 10 m/s
			// gives 36 and 10.01 m/s gives 37.
			double speed = mLastLocation.getSpeed() * 3.6f;
			double lat = mLastLocation.getLatitude();
			double lon = mLastLocation.getLongitude();

			mLastGpsSpeed = (int) Math.ceil(speed);
			// Overlay text goes to the device only while the GPS setting is 1 and it is recording.
			// Speeds of 3 km/h or less are sent as 0, and a 0/0 fix sends the fixed zero text.
			if (mPreference.getGpsStatus() == 1 && UCamDevice.get().isRecord()) {
				String gpsinfo = UCamUtils.changeLon(lon) + " " + UCamUtils.changeLat(lat) + " " + (mLastGpsSpeed > 3 ? mLastGpsSpeed : 0);
				if (lat == 0 && lon == 0)
					gpsinfo = "E000.00.00 N00.00.00 0";
				Log.e(TAG, " gps " + lon + "   " + lat);
				Log.e(TAG, "send gps " + gpsinfo);
				UCamDevice.get().sendCmdData(32, 0, gpsinfo);
			}
			// The alarm engine gets every fix while started, whatever the overlay setting.
			if (UCamSuperDog.get().isStarted()) {
				UCamSuperDog.get().sendGps(lon, lat, mLastGpsSpeed, location.getBearing());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * Local binder; clients in the same process call getService on it.
	 */
	public class UCamCoreBinder extends Binder {
		public UCamCoreService getService() {
			return UCamCoreService.this;
		}
	}

	/**
	 * Name of the USB device seen while the camera was not running; only a detach of this same
	 * device stops the camera.
	 */
	private String usbname = null;

	// mHandler messages
	private static final int HANDEL_START = 1;
	private static final int HANDEL_GETDEVICE = 2;
	private static final int HANDEL_GETVERSION = 3;
	private static final int HANDEL_SETIMAGESTATUS = 4;
	private static final int HANDEL_SETGSENSOR = 5;
	private static final int HANDEL_SETENABLEAUDIO = 6;
	private static final int HANDEL_SETPARKJIANKONG = 7;
	private static final int HANDEL_SETGPSENABLE = 8;
	private static final int HANDEL_SENDRECOEDTIME = 9;
	private static final int HANDEL_SENDTIMEINFO = 10;
	private static final int HANDEL_STARTRECODE = 11;
	private static final int HANDEL_SETSSLY = 12;
	private static final int HANDEL_UPDATESTATUS = 13;
	private static final int HANDEL_UPDATEDEVICEBEGIN = 14;
	private static final int HANDEL_UPDATEDEVICEEND = 15;
	private static final int HANDEL_UPDATEVERSION = 16;
	private static final int HANDEL_GETBATTERYINFO = 17;
	private static final int HANDEL_GETDEVICESTATUS2 = 18;
	private static final int HANDEL_GETSDSIZE = 19;

	// mClientHandler messages
	private static final int HANDEL_SENDSETTINGS = 1;
	private static final int HANDEL_UPDATESETTINGS = 2;
	private static final int HANDEL_UPDATE_NETWORK = 3;
	private static final int HANDEL_UPDATE_DATASERVER = 4;
	private static final int HANDEL_UPDATE_CONNECTCLIENT = 5;

	// mServiceHandler messages
	private static final int HANDEL_CHECK_APPRUNTIME = 1;
	private static final int HANDEL_CHECK_DATASERVER = 2;
	private static final int HANDEL_CHECK_SERVERCLIENT = 3;
	private static final int HANDEL_CHECK_NETWORK = 4;
	private static final int HANDEL_CHECK_DOWNLOAD = 5;
	private static final int HANDEL_CHECK_SENDMEDIAFILE = 7;
	private static final int HANDLE_UPLOAD_VIDEO = 8;
	private static final int HANDLE_UPDATE_APP = 9;
	private static final int HANDLE_UPDATE_STARTIMAGE = 10;
	private static final int HANDLE_UPDATE_LIBVIDEO = 11;
	private static final int HANDLE_UPDATE_LIBDOG = 12;

	// mDogHandler messages
	private static final int HANDEL_UPDATE_DOGSOUND = 1;
	private static final int HANDEL_UPDATE_RSETDOGSOUND = 2;
	private static final int HANDEL_UPDATE_CHAOSUSOUND = 4;
	
	// restarts the main service whenever it is not running
	Timer mMonitorTimer = new Timer();
	/**
	 * The monitoring runs on the timer's thread, not this one.
	 */
	Thread mMonitorThread = new Thread(new Runnable() {

		@Override
		public void run() {
			mMonitorTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!UCamUtils.isServiceWorked(UCamCoreService.this, UCamMainService.class.getName())) {
						Intent intent = new Intent(UCamCoreService.this, UCamMainService.class);
						startService(intent);
						if(DEBUG)Log.d(TAG, "Start MainService");
					}
				}
			}, 0, 5000);
		}
	});
	
	/**
	 * Created in a field initializer on the main thread, so all its cases run there; the sleeps in
	 * some cases block that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDEL_START:
				// The path comes from the message, then the stored device file path, then the
				// mounted path. A failed start retries every 30 s until one succeeds.
				String path = null;
				if (msg.obj != null) {
					path = (String) msg.obj;
				}
				if (path == null) {
					path = UCamUtils.getDeviceFilePath(UCamCoreService.this);
				}

				if (path == null) path = UCamUtils.getMountedPath();

				if (DEBUG) Log.d(TAG, "start Ucam path " + path);
				if (!UCamDevice.get().startUcam(path, UCamUtils.getDataPath(UCamCoreService.this))) {
					Log.e(TAG, "start Ucam failed!");
					mHandler.sendEmptyMessageDelayed(HANDEL_START, 30000);
				} else {
					Log.v(TAG, "start Ucam successfully");
				}
				break;
			case HANDEL_GETDEVICE:
				UCamDevice.get().sendCmdData(0, 0);
				break;
			case HANDEL_STARTRECODE:
				UCamDevice.get().sendCmdData(1, 0);
				break;
			case HANDEL_SENDTIMEINFO:
				// arg1 1 or 2 sends the system time and arg1 3 the GPS time, both as whole
				// seconds, and saves the year. For example, 1234567 ms is sent as "1234". Any
				// other arg1 sends command 19 without text.
				if (msg.arg1 == 1 || msg.arg1 == 2) {
					Date date = new Date();
					UCamDevice.get().sendCmdData(19, 0, "" + (date.getTime() / 1000));
					mPreference.saveYear(UCamUtils.getYear(date.getTime()));
				} else if (msg.arg1 == 3) {
					if (msg.obj != null) {
						long time = (Long) msg.obj;
						if (time > 0) {
							UCamDevice.get().sendCmdData(19, 0, "" + (time / 1000));
							mPreference.saveYear(UCamUtils.getYear(time));
						}
					}
				} else {
					UCamDevice.get().sendCmdData(19, 0);
				}
				break;
			case HANDEL_SENDRECOEDTIME:
				// Changing the length while recording stops it, sends the new level plus 1, and
				// starts it again. The 100 ms pauses between commands block the main thread for
				// about 200 ms.
				if (msg.arg1 == 1) {
					if (UCamDevice.get().isRecord()) {
						UCamDevice.get().sendCmdData(2, 0);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						UCamDevice.get().sendCmdData(12, mPreference.getRecordTimeLevel() + 1);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						UCamDevice.get().sendCmdData(1, 0);
					} else {
						UCamDevice.get().sendCmdData(12, mPreference.getRecordTimeLevel() + 1);
					}
				} else {
					UCamDevice.get().sendCmdData(12, mPreference.getRecordTimeLevel() + 1);
				}

				break;
			case HANDEL_UPDATESTATUS:
				// Only a change in the device's reversing tip opens or closes the reversing
				// screen.
				boolean opendaoche = UCamDevice.get().isDaoCheTip();
				if (opendaoche != mbOpenDaoche) {
					mbOpenDaoche = opendaoche;
					if (mbOpenDaoche) {
						Intent intent = new Intent();
						intent.setClass(UCamCoreService.this, DaoCheActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					} else {
						Intent newIntent = new Intent(ACTION_DAOCHE);
						sendBroadcast(newIntent);
					}
				}
				if (UCamDevice.get().isStartedUcam()) {
					if (UCamDevice.get().isShowAdas()) {
						// The lane-departure prompt needs ADAS enabled for the current speed, its
						// option on and any of the three warnings. The collision prompt checks its
						// own warning and option the same way.
						if (isOpenLdw() && mPreference.getAdasGdpy() == 1 && (UCamDevice.get().isLdwWarning() || UCamDevice.get().isLdwLeftWarning() || UCamDevice.get().isLdwRightWarning())) {
							play_cdpy();
						}
						if (UCamDevice.get().isPZTXWarning() && isOpenLdw() && mPreference.getAdasPztx() == 1) {
							play_pztx();
						}
					}
				}
				// Cleared on every status update, so lockFile can send again once the device has
				// reported.
				mbUserLockFile = false;
				// When the SD card is not normal, cached thumbnails are cleared from memory and
				// the files directly in the thumb folder are deleted; subfolders are left alone.
				if(UCamDevice.get().isSupportThumb()&&UCamDevice.get().getSDStatus()!=UCamDevice.SD_STATE_NORMAL) {
					ImageMemoryCache.get().clearCache();
					File thumbDir = new File(UCamUtils.getDataPath(UCamCoreService.this)+"/thumb");
					File[] cachefiles = thumbDir.listFiles();
					if(cachefiles!=null) {
						for(int i=0;i<cachefiles.length;i++) {
							if(cachefiles[i].isFile()) {
								cachefiles[i].delete();
							}
						}
					}
				}
				if (mbAddedNotification) {
					String status = null;
					int type = 0;
					// Notification types: 0 no device, 1 no card, 2 card full, 5 card error, 4
					// recording, 3 not recording.
					if (UCamDevice.get().isStartedUcam()) {
						int sdstatus = UCamDevice.get().getSDStatus();
						if (sdstatus == UCamDevice.SD_STATE_NULL) {
							status = getString(R.string.status_storage_state_null);
							type = 1;
						} else if (sdstatus == UCamDevice.SD_STATE_FULL) {
							status = getString(R.string.status_storage_state_full);
							type = 2;
						} else if (sdstatus == UCamDevice.SD_STATE_ERROR) {
							status = getString(R.string.status_storage_state_error);
							type = 5;
						} else {
							if (UCamDevice.get().isRecord()) {
								status = getString(R.string.status_record);
								type = 4;
							} else {
								status = getString(R.string.status_norecord);
								type = 3;
							}
						}
					} else {
						status = getString(R.string.status_nodevices);
						type = 0;
					}
					updateNotification(status, type);
				} else {
					removeNotification();
				}

				break;
			// These cases resend the stored value, so the device follows the preferences after
			// each onBegin.
			case HANDEL_SETGPSENABLE:
				UCamDevice.get().sendCmdData(33, mPreference.getGpsStatus());
				break;
			case HANDEL_SETIMAGESTATUS:
				UCamDevice.get().sendCmdData(37, mPreference.getImageStatus());
				break;
			case HANDEL_SETGSENSOR:
				UCamDevice.get().sendCmdData(26, mPreference.getSensorLevle());
				break;
			case HANDEL_SETPARKJIANKONG:
				UCamDevice.get().sendCmdData(27, mPreference.getParkStatus());
				break;
			case HANDEL_SETENABLEAUDIO:
				UCamDevice.get().sendCmdData(13, mPreference.getRecordAudioStatus());
				break;
			case HANDEL_SETSSLY:
				setSsly();
				break;
			case HANDEL_GETVERSION:
				UCamDevice.get().sendCmdData(29, 0);
				break;
			case HANDEL_UPDATEDEVICEBEGIN:
				// Runs 2 s after onBegin: GPS, floating window if allowed, then the device's
				// server.
				addLocation();
				if (mPreference.getPopWindowStatus() == 1 && UCamDevice.get().isShowFloat()) {
					showFloatWindow(false);
				}
				UCamDevice.get().startServer();
				break;
			case HANDEL_UPDATEDEVICEEND:
				// Undoes HANDEL_UPDATEDEVICEBEGIN and also closes every activity that belongs to
				// the device.
				removeLocation();
				hideFloatWindow();
				UCamDevice.get().closeAllActivity();
				UCamDevice.get().stopServer();
				break;
			case HANDEL_UPDATEVERSION:
				// Devices whose version starts with "BTY" get command 14 with 1; others get a
				// system-time sync 100 ms later.
				String version = UCamDevice.get().getVersion();
				if (!TextUtils.isEmpty(version)) {
					if (version.startsWith("BTY")) {
						UCamDevice.get().sendCmdData(14, 1);
					} else {
						mHandler.removeMessages(HANDEL_SENDTIMEINFO);
						Message msg1 = Message.obtain();
						msg1.what = HANDEL_SENDTIMEINFO;
						msg1.arg1 = 1;
						mHandler.sendMessageDelayed(msg1, 100);
					}
					// A new firmware version resets the start-image slot to 0, so the next
					// start-image check fetches even within the same 4-minute slot.
					if (!version.equals(mPreference.getDeviceVersion())) {
						SharedPreferences spf = getSharedPreferences(getPackageName() + "_spftime", MODE_PRIVATE);
						SharedPreferences.Editor editor = spf.edit();
						editor.putLong("checkstartimgtime", 0);
						editor.commit();
					}
					mPreference.setDeviceVersion(version);
				}
				// The device id is stored even when the version is empty.
				mPreference.setDeviceID(UCamDevice.get().getDeviceId());
				break;
			case HANDEL_GETDEVICESTATUS2:
				UCamDevice.get().sendCmdData(53, 0);
				break;
			case HANDEL_GETBATTERYINFO:
				UCamDevice.get().sendCmdData(50, 0);
				break;
			case HANDEL_GETSDSIZE:
				UCamDevice.get().sendCmdData(56, 0);
				break;
			}
		}

	};

	private Handler mClientHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDEL_SENDSETTINGS:
				// Six fields in a fixed order: ADAS level, record time, g-sensor, GPS, parking,
				// audio. For example, "2,1,0,1,0,1".
				String settings = mPreference.getAdasQysdLevel() + "," + mPreference.getRecordTimeLevel() + "," + mPreference.getSensorLevle() + "," + mPreference.getGpsStatus() + "," + mPreference.getParkStatus() + "," + mPreference.getRecordAudioStatus();
				UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_SETTINGS, 0, settings);
				break;
			case HANDEL_UPDATESETTINGS:
				if (msg.obj != null) {
					String status = (String) msg.obj;
					// Parsed in the same order as HANDEL_SENDSETTINGS and only when exactly six
					// fields arrive. The values are only stored; no device command is sent.
					String[] data = status.split(",");
					if (data.length == 6) {
						mPreference.setAdasQysdLevel(Integer.parseInt(data[0]));
						mPreference.setRecordTimeLevel(Integer.parseInt(data[1]));
						mPreference.setSensorLevle(Integer.parseInt(data[2]));
						mPreference.setGpsStatus(Integer.parseInt(data[3]));
						mPreference.setParkStatus(Integer.parseInt(data[4]));
						mPreference.setRecordAudioStatus(Integer.parseInt(data[5]));
					}
				}
				break;
			case HANDEL_UPDATE_DATASERVER:
				mServiceNet.restartDatagramServer();
				break;
			case HANDEL_UPDATE_NETWORK:
				mServiceNet.retNetWork(msg.arg1, true);
				break;
			case HANDEL_UPDATE_CONNECTCLIENT:
				if (UCamDevice.get().isStartServerClient()) {
					UCamDevice.get().closeOtherActivity();
				}
				break;
			}

		}
	};

	private Handler mDogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case HANDEL_UPDATE_DOGSOUND:
					// Silent when the speed is too low for the level or the level is 0. alarm is
					// the type from obj, arg1 picks the gap bucket and arg2 is the speed limit.
					if(!isOpenDog()) return;
					int alarm = (Integer) msg.obj;
					int gap = getGap(msg.arg1);
					int limit = msg.arg2;
					int type = mPreference.getSoundType();
					if (type == 0) {
						String alarmSound = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_type_" + alarm + ".mp3";
						String sgapg = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_gap_" + gap + ".mp3";
						String limitSound = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_limit_" + limit + ".mp3";
						if (DEBUG) Log.e(TAG, "onAlarmMsg " + alarmSound + " \n " + limitSound);
						
						if (mDogPlayer == null) {
							mDogPlayer = new MediaPlayer();
							mDogPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						}
						// Stops a clip still playing so the new alarm replaces it.
						if (mDogPlayer.isPlaying()) mDogPlayer.stop();
						// Alarm types below 20 play gap, then type, then limit, and then check for
						// overspeeding. Types above 20 play gap then type and release the player.
						// Type 20 plays nothing.
						if (mPreference.getDogGdcsd() == 1 && alarm < 20) {
							OnCompletionListener completionListener3 = new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									abandonFocus();
									mDogHandler.removeMessages(HANDEL_UPDATE_CHAOSUSOUND);
									Message newMsg = Message.obtain();
									newMsg.what = HANDEL_UPDATE_CHAOSUSOUND;
									newMsg.arg1 = limit;
									mDogHandler.sendMessage(newMsg);
								}
							};
							OnCompletionListener completionListener2 = new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									abandonFocus();
									startDogPlayer(limitSound, completionListener3);
								}
							};
							OnCompletionListener completionListener1 = new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
										abandonFocus();
										startDogPlayer(alarmSound, completionListener2);
								}
							};
							startDogPlayer(sgapg, completionListener1);
						} else if (mPreference.getDogAqxxd() == 1 && alarm > 20) {
							OnCompletionListener completionListener2 = new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									abandonFocus();
									mDogPlayer.release();
									mDogPlayer = null;
								}
							};
							OnCompletionListener completionListener1 = new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									abandonFocus();
									startDogPlayer(alarmSound, completionListener2);
								}
							};
							startDogPlayer(sgapg, completionListener1);
						}
					} else if(type == 1) {
						String alarmSound = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_type_" + alarm + ".mp3";
						String sgapg = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_gap_" + gap + ".mp3";
						String limitSound = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_limit_" + limit + ".mp3";
						// Sound type 1 joins the three clips into one cached file named by gap,
						// type and limit, so each combination is merged only once.
						String hebingSound = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "dog_" + gap + "-" + alarm + "-" +limit +".mp3";
						if (DEBUG) Log.e(TAG, "onAlarmMsg " + alarmSound + " \n " + limitSound);
						File hebingFile = new File(hebingSound);
						try {
							if(!hebingFile.exists()) {
								UCamUtils.hebingMp3(sgapg, alarmSound, limitSound, hebingSound);
							}
							if (msy_lastdog > 0) mDogSoundPool.unload(msy_lastdog);
							final int msy_dog = mDogSoundPool.load(hebingSound, 1);
							msy_lastdog = msy_dog;
							// The listener is replaced on each alarm and plays once the loaded
							// sample is ready.
							mDogSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
									if(msy_dog>0) {
										float curVolume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
										float maxVolume = (float) mMaxVolume;
										curVolume /= maxVolume;
										mDogSoundPool.play(msy_dog, curVolume, curVolume, 1, 0, 1f);
									}
								}
							});
							
						} catch(Exception e) {
							Log.d(TAG, " UCamCoreService load sound error = " + e.toString());
						}
					} else if(type == 2) {
						String tts = "";
						if (mPreference.getDogGdcsd() == 1 && alarm < 20) {
							// Types below 20 index the first text array directly. Types above 20
							// are offset by 224, so type 225 picks entry 1.
							String[] alarmtypes = getResources().getStringArray(R.array.tts_dog_type_1);
							tts = getString(R.string.tts_dog_data_2, gap,alarmtypes[alarm],limit);
							// An overspeed phrase is added when the limit is below the current
							// speed.
							if(limit<mLastGpsSpeed) {
								tts += getString(R.string.tts_dog_data_3);
							}
						} else if (mPreference.getDogAqxxd() == 1 && alarm > 20) {
							String[] alarmtypes = getResources().getStringArray(R.array.tts_dog_type_2);
							tts = getString(R.string.tts_dog_data_1, gap,alarmtypes[alarm-224]);
						}
						Log.e("Hz","----  " + tts);
						if(!TextUtils.isEmpty(tts)) {
							Intent intent = new Intent(ACTION_SPEAK_TTS);
							intent.putExtra(EXTRA_TTS_TEXT, tts);
							sendBroadcast(intent);
						}
					}
					break;
				case HANDEL_UPDATE_RSETDOGSOUND:
					// Two seconds without an alarm let the same type play again.
					mDogLastType = -1;
					break;
				case HANDEL_UPDATE_CHAOSUSOUND:
					// Waits in 1 s steps until the limit clip ends, then plays the overspeed clip
					// only if the speed is still above the limit. For example, limit 60 at 72 km/h
					// plays it and at 55 km/h does not.
					if (mDogPlayer.isPlaying()) {
						Message newMsg = Message.obtain();
						newMsg.what = HANDEL_UPDATE_CHAOSUSOUND;
						newMsg.arg1 = msg.arg1;
						mDogHandler.sendMessageDelayed(newMsg, 1000);
					} else {
						Log.e(TAG, "limit " + msg.arg1 + "  " + mLastGpsSpeed);
						if (msg.arg1 < mLastGpsSpeed) {
							String limitSound = UCamUtils.getSuperDogPath(UCamCoreService.this) + File.separator + "sound_chaosu.mp3";
							OnCompletionListener completionListener = new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mDogPlayer.release();
									mDogPlayer = null;
								}
							};
							startDogPlayer(limitSound, completionListener);
						}
					}
					break;
			}
		}
	};

	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// On a permanent loss of focus the service gives up its own focus request.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				abandonFocus();
			}
		}
	};

	private Handler mServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Every 5 min the stored begin time is replaced when more than 9000000 ms (2.5 h) old.
			case HANDEL_CHECK_APPRUNTIME:
				long time = mPreference.getAppBeginTime();
				long curtime = System.currentTimeMillis();
				if(curtime>time+9000000f) {
					mPreference.setAppBeginTime(curtime);
				}
				mServiceHandler.sendEmptyMessageDelayed(HANDEL_CHECK_APPRUNTIME, 300000);
				break;
			case HANDEL_CHECK_DATASERVER:
				// Every 90 s the datagram server is started again if it stopped.
				if(!mServiceNet.isDatagramServerRunning()) {
					mServiceNet.startDatagramServer();	
				}
				mServiceHandler.sendEmptyMessageDelayed(HANDEL_CHECK_DATASERVER, 90000);
				break;
			case HANDEL_CHECK_NETWORK:
				// Every 10 s, with automatic WiFi enabled, the network is rebuilt when WiFi is off
				// or the device reports server port 0.
				if (mServiceNet.isAutoOpenWifi() && (!mServiceNet.isOpenWiFi() || UCamDevice.get().getServerPort() == 0)) {
					mServiceNet.retNetWork(mServiceNet.getWiFiMode(), false);
				}
				mServiceHandler.sendEmptyMessageDelayed(HANDEL_CHECK_NETWORK, 10000);
				break;
			case HANDEL_CHECK_DOWNLOAD:
				switch (msg.arg1) {
				// Type -1 serves the data folder over a GPS file server and waits 500 ms for it to
				// come up, blocking the main thread. It then answers the device with the URL, or
				// with -1 and no text if none is available.
				case -1:
					mServiceNet.StartGpsFileServer(UCamUtils.getDataPath(UCamCoreService.this), 0);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String url = mServiceNet.getGpsFileServerInfo();
					if (!TextUtils.isEmpty(url)) {
						UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_ANSDOWNFILE, 1, url);
					} else {
						UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_ANSDOWNFILE, -1, null);
					}
					break;
				// download
				case 11:
				// Types 11 and 12 download the URL in obj into the update folder.
				case 12:
					if (msg.obj != null) {
						mServiceNet.DownLoadFile((String) msg.obj, UCamUtils.getUpdatePath(UCamCoreService.this), null);
					}
					break;
				// Type 1003 downloads the same way but passes an ACTION_USER intent flagged as the
				// user icon.
				case 1003:
					// user icon
					if (msg.obj != null) {
						Intent userIntent = new Intent(ACTION_USER);
						userIntent.putExtra("usericon", true);
						mServiceNet.DownLoadFile((String) msg.obj, UCamUtils.getUpdatePath(UCamCoreService.this), userIntent);
					}
					break;
				}

				break;
			case HANDEL_CHECK_SERVERCLIENT:
				String ip = (String) msg.obj;
				// Codes "0", "1" and "2" each show their own message; other strings are ignored.
				if ("0".equals(ip)) {
					Toast.makeText(UCamCoreService.this, R.string.user_not_add, Toast.LENGTH_SHORT).show();
				} else if ("1".equals(ip)) {
					Toast.makeText(UCamCoreService.this, R.string.user_add, Toast.LENGTH_SHORT).show();
				} else if ("2".equals(ip)) {
					Toast.makeText(UCamCoreService.this, R.string.user_login, Toast.LENGTH_SHORT).show();
				}
				break;
			case HANDEL_CHECK_SENDMEDIAFILE:
				// arg1 1 starts the media server for the file in obj with arg2. arg1 2 reports the
				// server info when arg2 is 0 and otherwise only the code. arg1 0 reports "error"
				// and arg1 3 only the code.
				switch (msg.arg1) {
				case 1:
					if (msg.obj != null) {
						String file = (String) msg.obj;
						mServiceNet.StartMediaServer(file, msg.arg2);
					}
					break;
				case 2:
					if (msg.arg2 == 0) {
						String mediainfo = mServiceNet.getMediaServerInfo();
						UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_SENDMEDIA, msg.arg2, mediainfo);
					} else {
						UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_SENDMEDIA, msg.arg2);
					}
					break;
				case 0:
					UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_SENDMEDIA, msg.arg2, "error");
					break;
				case 3:
					UCamDevice.get().sendCmdData(UCamDevice.TCP_USER_SENDMEDIA, msg.arg2);
					break;
				}
				break;
			case HANDLE_UPLOAD_VIDEO:
				// Only arg1 1 uploads; on success a message with arg1 2 is posted after 10 s, and
				// that arg1 does nothing here.
				if (msg.arg1 == 1) {
					if (!uploadVideo((Long) msg.obj)) {

						Toast.makeText(UCamCoreService.this, "上传失败！", Toast.LENGTH_SHORT).show();
					} else {
						Message newmsg = new Message();
						newmsg.what = HANDLE_UPLOAD_VIDEO;
						newmsg.arg1 = 2;
						mServiceHandler.sendMessageDelayed(newmsg, 10000);
					}
				}
				break;
			// Reschedules itself every 301000 ms. Each run checks on a new thread and needs a
			// network. The slot is the time divided by 240000 ms, so slots change every 4 minutes.
			// A request is made when the image folder is missing or empty, or the slot has
			// changed.
			case HANDLE_UPDATE_STARTIMAGE:
				Thread newthread = new Thread() {
					public void run() {
						if (!UCamWiFiManager.isNetworkAvailable(UCamCoreService.this)) return;
						SharedPreferences spf = getSharedPreferences(getPackageName() + "_spftime", MODE_PRIVATE);
						long oldTime = spf.getLong("checkstartimgtime", 0);
						long curTime = System.currentTimeMillis() / (1000 * 60 * 4);
						boolean bdown = false;
						File updir = new File(UCamUtils.getStartImagePath(UCamCoreService.this));
						if (!updir.exists() || curTime != oldTime || updir.listFiles() == null || updir.listFiles().length == 0) {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("productid", "YOUR_PRODUCT_ID");
							data.put("deviceid", mPreference.getDeviceID());
							String result = HttpUtils.submitText("http://sns.service.example/api/ucam/new_start_image.php", data);
							if (!TextUtils.isEmpty(result)) {
								try {
									String oldVerCode = mPreference.getStartImageVersion();
									JSONObject obj = new JSONObject(result);
									String verCode = obj.getString("version");
									// A new version clears the files in the folder, then fetches
									// entries "0", "1" and so on up to num, stopping at the first
									// missing key.
									if (!oldVerCode.equals(verCode)) {
										if (updir.exists()) {
											File[] files = updir.listFiles();
											if (files != null && files.length > 0) {
												for (int i = 0; i < files.length; i++) {
													if (files[i].isFile()) {
														files[i].delete();
													}
												}
											}
										}
										int num = obj.optInt("num");
										for (int i = 0; i < num && obj.has("" + i); i++) {
											JSONObject dataobj = obj.getJSONObject("" + i);
											if (dataobj != null) {
												String fileName = dataobj.getString("name");
												String url = dataobj.getString("url");
												if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(url)) {
													String filepath = UCamUtils.getStartImagePath(UCamCoreService.this) + File.separator + fileName;
													File imageFile = new File(filepath);
													// Skips names whose path resolves outside the image
													// folder, and files that already exist.
													if (isInsideDir(updir, imageFile) && !imageFile.exists()) {
														Bitmap bmap = HttpUtils.getBitmap(url);
														if (bmap != null) {
															boolean bpng = false;
															// Saved as PNG when the last URL segment contains
															// "PNG" in any case; otherwise saveBitmap gets
															// false.
															String cc = url.substring(url.lastIndexOf("/") + 1).toUpperCase();
															if (cc.contains("PNG")) {
																bpng = true;
															}
															BitmapUtils.saveBitmap(filepath, bmap, bpng);
															bdown = true;
														}
													}
												}
											}
										}
									}

									// Slot and version are recorded only when at least one image
									// was saved, so a run that saves nothing asks again next time.
									if (bdown) {

										SharedPreferences.Editor editor = spf.edit();
										editor.putLong("checkstartimgtime", curTime);
										editor.commit();
										mPreference.setStartImageVersion(verCode);

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				newthread.start();
				mServiceHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_STARTIMAGE, 5 * 60 * 1000 + 1000);
				break;
			case HANDLE_UPDATE_APP:
				// At most once per hour slot (time / 3600000 ms) and only with a network. The best
				// version is the higher of the remote one and any downloaded APK; other APKs are
				// deleted. UpdateActivity opens only for a forced update newer than the installed
				// app.
				Thread appthread = new Thread() {
					@Override
					public void run() {
						if (!UCamWiFiManager.isNetworkAvailable(UCamCoreService.this)) return;
						SharedPreferences spf = getSharedPreferences(getPackageName() + "_spftime", MODE_PRIVATE);
						long oldTime = spf.getLong("checkapptime", 0);
						long curTime = System.currentTimeMillis() / (1000 * 60 * 60);
						if (curTime == oldTime) return;
						UCamUtils.AppInfo apkinfo = UCamUtils.getAppInfo(UCamCoreService.this);
						if (apkinfo != null) {
							int newvercode = apkinfo.vercode;
							String newfilename = apkinfo.filename;
							File updir = new File(UCamUtils.getUpdatePath(UCamCoreService.this));
							if (updir.exists()) {
								File[] files = updir.listFiles();
								if (files != null) {
									for (int i = 0; i < files.length; i++) {
										if (files[i].isFile()) {
											String filename = files[i].getName();
											if (filename.endsWith(".apk")) {
												int vercode = UCamUtils.getVersionCodeFromApk(UCamCoreService.this, files[i].getAbsolutePath(), getPackageName());
												if (vercode > newvercode) {
													newvercode = vercode;
													newfilename = filename;
												}
											}
										}
									}
									for (int i = 0; i < files.length; i++) {
										if (files[i].isFile()) {
											String filename = files[i].getName();
											if (filename.endsWith(".apk") && !filename.equals(newfilename)) {
												files[i].delete();
											}
										}
									}
								}
							}
							int curVerCode = UCamUtils.getVersionCode(UCamCoreService.this);
							if (apkinfo.bforce && newvercode > curVerCode) {
								Intent intent = new Intent();
								intent.setClass(UCamCoreService.this, UpdateActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							// The hour slot is recorded only when app info came back, so a failed
							// request is retried on the next run.
							SharedPreferences.Editor editor = spf.edit();
							editor.putLong("checkapptime", curTime);
							editor.commit();
						}
					}
				};
				appthread.start();
				break;
			case HANDLE_UPDATE_LIBVIDEO:
				// Slots last 30 min (time / 1800000 ms); a same-slot run is skipped only when the
				// library is already present. The slot is recorded before downloading. A
				// non-forced update is skipped when the library exists, and the run stops whenever
				// VideoManager.bDownLoad is set.
				Thread libvideothread = new Thread() {
					@Override
					public void run() {
						if (!UCamWiFiManager.isNetworkAvailable(UCamCoreService.this)) return;
						SharedPreferences spf = getSharedPreferences(getPackageName() + "_spftime", MODE_PRIVATE);
						long oldTime = spf.getLong("checklibvideotime", 0);
						long curTime = System.currentTimeMillis() / (1000 * 60 * 30);
						if (curTime == oldTime && VideoManager.get().isExistLibVideo(UCamCoreService.this)) return;
						UCamUtils.AppModuleInfo appInfo = UCamUtils.getAppModulInfo(UCamCoreService.this, 1000, "libvideo_1000", VideoManager.getVideoVerCode(UCamCoreService.this));
						if (appInfo != null) {
							SharedPreferences.Editor editor = spf.edit();
							editor.putLong("checklibvideotime", curTime);
							editor.commit();
							if (!appInfo.bforce && VideoManager.get().isExistLibVideo(UCamCoreService.this)) return;
							if(VideoManager.bDownLoad) return;
							String libpath = UCamUtils.getUpdatePath(UCamCoreService.this) + File.separator + "libvideo.zip";
							if (UCamUtils.downLoadFromUrl(appInfo.downurl, libpath)) {
								if(VideoManager.bDownLoad) return;
								// A checksum mismatch deletes the zip; a match starts the library
								// from it.
								if (!UCamUtils.checkMd5(libpath, appInfo.md5)) {
									File libfile = new File(libpath);
									if (libfile.exists()) {
										libfile.delete();
									}
								} else {
									if(VideoManager.bDownLoad) return;
									VideoManager.get().startLibVideo(UCamCoreService.this, true, null);
								}
							}
						}
					}
				};
				libvideothread.start();
				break;
			case HANDLE_UPDATE_LIBDOG:
				// Also 30-minute slots, but the run is skipped for the whole slot and only forced
				// updates are downloaded. A matching checksum restarts the alarm engine with the
				// new package.
				Thread libdogthread = new Thread() {
					@Override
					public void run() {
						if (!UCamWiFiManager.isNetworkAvailable(UCamCoreService.this)) return;
						SharedPreferences spf = getSharedPreferences(getPackageName() + "_spftime", MODE_PRIVATE);
						long oldTime = spf.getLong("checklibdogtime", 0);
						long curTime = System.currentTimeMillis() / (1000 * 60 * 30);
						if (curTime == oldTime) return;
						UCamUtils.AppModuleInfo appInfo = UCamUtils.getAppModulInfo(UCamCoreService.this, 1001, "libdog_1001", UCamSuperDog.getDogVerCode(UCamCoreService.this));
						if (appInfo != null) {
							SharedPreferences.Editor editor = spf.edit();
							editor.putLong("checklibdogtime", curTime);
							editor.commit();
							if (!appInfo.bforce) return;
							String libpath = UCamUtils.getUpdatePath(UCamCoreService.this) + File.separator + "sicadog.zip";
							if (UCamUtils.downLoadFromUrl(appInfo.downurl, libpath)) {
								if (!UCamUtils.checkMd5(libpath, appInfo.md5)) {
									File libfile = new File(libpath);
									if (libfile.exists()) {
										libfile.delete();
									}
								} else {
									UCamSuperDog.get().startSuperDog(UCamCoreService.this, true, null);
								}
							}
						}
					}
				};
				libdogthread.start();
				break;
			}
		}
	};

	@Override
	public void onConnectClientBegin() {
		
	}

	@Override
	public void onConnectClientEnd() {

	}

	@Override
	public void onCurBattery(float value) {
		
	}
	
	@Override
	public void onAlarmMsg(int alarm, int speed, int limit) {
		if(DEBUG)Log.d(TAG, "onAlarmMsg ---" + alarm + " - " + mDogLastType + "  " + limit);
		if (mDogLastType != alarm) {
			mDogLastType = alarm;
			Message msg = Message.obtain();
			msg.what = HANDEL_UPDATE_DOGSOUND;
			msg.obj = alarm;
			msg.arg1 = speed;
			msg.arg2 = limit;
			mDogHandler.sendMessage(msg);
		}
		mDogHandler.removeMessages(HANDEL_UPDATE_RSETDOGSOUND);
		mDogHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_RSETDOGSOUND, 2000);
	}

}
