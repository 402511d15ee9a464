/*
 * Bridges a native camera library to Android code through one lazily created UCamDevice. Calls go
 * out through public wrappers that forward to private native methods. Events come back through
 * private static hooks ending in Native, which pass them to registered status, download, file and
 * media listeners, or queue audio chunks for polling. Listener lists, the file-name list, the
 * audio queue and the tracked activities are static, so they are shared by every instance and
 * outlive destoryUCamDevice. get() must run first, because its constructor calls the native init.
 */
package com.britelix.carcamera.ucamservice;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.britelix.carcamera.server.ServerActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UCamDevice {
	final static String TAG = "Hz-server";
	private static boolean DEBUG = true;
	static {
		// Runs once when the class is initialized; if the library cannot be loaded, an
		// UnsatisfiedLinkError is thrown here, before any native method can be used.
		System.loadLibrary("ucamserver3_jni");
	}

	/**
	 * sendFileCmd turns these modes into high bits of the select value: front video adds nothing,
	 * front image 0x8000, rear video 0x4000, rear image 0xC000.
	 */
	public static final int FILE_MODE_FRONT_VIDEO = 0; // 前置录像视频
	public static final int FILE_MODE_FRONT_IMAGE = 1; // 前置拍照图片
	public static final int FILE_MODE_REAR_VIDEO = 2; // 后置录像视频
	public static final int FILE_MODE_REAR_IMAGE = 3; // 后置拍照图片
	
	public static final int SD_STATE_NULL = 0; //无卡
	public static final int SD_STATE_NORMAL = 1; //正常
	public static final int SD_STATE_FULL = 2; //满卡
	public static final int SD_STATE_ERROR = 3; //错误

	public static final int TCP_USER_SETTINGS = 70020;
	public static final int TCP_USER_SENDFILE = 70021;
	public static final int TCP_USER_VIEWSTATUS = 70022;
	public static final int TCP_USER_GETFILE = 70023;
	public static final int TCP_USER_DOWNMEDIA = 70024;
	public static final int TCP_USER_SENDMEDIA = 70025;
	public static final int TCP_USER_VIDEMODE = 70026;
	public static final int TCP_USER_ASKDOWNFILE = 70027;
	public static final int TCP_USER_ANSDOWNFILE = 70028;
	public static final int TCP_USER_ASKDELFILE = 70029;
	public static final int TCP_USER_ANSDELFILE = 70030;

	private static final String SICA_LICENSE = "YOUR_SICA_LICENSE";

	/**
	 * Each method is fired by the matching Native hook below for every registered listener, for
	 * example onBegin from onStartNative and onCurBattery from onCurBatInfoNative.
	 */
	public interface UCamDevcieStatusCallback {
		public void onUpdateStatus();

		public void onBegin();

		public void onEnd();

		public void onVersion();

		public void onConnectClientBegin();

		public void onConnectClientReady();

		public void onConnectClientEnd();

		public void onClientChanged(String permission);

		public void onUpdateUserStatus(int viewcamera, int recodestate, String tempImage);
		
		public void onCurBattery(float bat);
	}

	/**
	 * Kept free of duplicates and nulls by addStatusCallback; iterated in insertion order when
	 * events are dispatched.
	 */
	private static ArrayList<UCamDevcieStatusCallback> mStatusCallbackList = new ArrayList<UCamDevcieStatusCallback>();

	public interface UCamDevcieFileCallback {
		public void onFileList(List<String> fileList, int sort);

		public void onDownFile(int pos, int totalSize);
	}

	private static UCamDevcieFileCallback mFileCallback;
	public interface UCamDevcieMediaCallback {
		public void onUpdateAudioTotalTime(int time);
		public void onUpdateAudioSeekTime(int time);
	}

	private static UCamDevcieMediaCallback mMediaCallback;

	public interface UCamDevcieDownLoadCallback {
		public void onDownLoad(String filename, int type);
		
		public void onDownMediaFile(String filename, int type, int size);
	}

	private static ArrayList<UCamDevcieDownLoadCallback> mDownLoadCallbackList = new ArrayList<UCamDevcieDownLoadCallback>();
	
	/**
	 * FIFO of audio chunks filled by onAudioDataNative and drained one chunk at a time by
	 * getAudioBuffer.
	 */
	private static Queue<byte[]> mAudioList = new LinkedList<byte[]>();
	
	/**
	 * Accumulates names across onFileListNative calls and is cleared only when sendFileCmd is
	 * called with isRefresh true.
	 */
	private static List<String> mFileList = new ArrayList<String>();

	/**
	 * Activities registered through addActivity; isShowFloat treats an empty list as no visible
	 * screen.
	 */
	private static List<Activity> mActivities = new ArrayList<Activity>();
	private static UCamDevice mUCamDevice = null;
	private static String mDeviceName;

	/**
	 * Entry point for the native library; like the other Native hooks here, it only forwards the
	 * event to the current listeners.
	 */
	private static void onStartNative() {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onStartNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onBegin();
		}
	}

	private static void onStopNative() {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onStopNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onEnd();
		}
	}

	private static void onVersionNative() {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onVersionNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onVersion();
		}
	}

	/**
	 * The state value is only logged; listeners get onUpdateStatus without it and must query the
	 * getters for details.
	 */
	private static void onStatusChangeNative(int state) {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onStatusChangeNative "+state);
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onUpdateStatus();
		}
	}

	private static void onUpdateCameraNative() {

	}

	private static void onGetJPGNative(int length) {

	}

	/**
	 * Does nothing for null or empty input. A payload containing ".avi" or ".jpg" anywhere is
	 * split on newlines and appended, and listeners get the whole accumulated list. A payload
	 * containing "done" re-sends that list unchanged. For example, "a.avi\nb.jpg" adds two
	 * entries. The listener receives the shared list object itself, so a later refresh clears what
	 * it holds.
	 */
	private static void onFileListNative(String fileNames, int mode) {
		// 0:前置录像视频；1：前置拍照图片；2：后置录像视频；3:后置拍照图片
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onFileListNative " + fileNames);
		if (!TextUtils.isEmpty(fileNames)) {
			if (fileNames.contains(".avi") || fileNames.contains(".jpg")) {
				String[] names = fileNames.split("\n");
				for (int i = 0; i < names.length; i++) {
					mFileList.add(names[i]);
				}
				if(mFileCallback != null)
					mFileCallback.onFileList(mFileList, mode);
			} else if (fileNames.contains("done")) {
				if(mFileCallback != null)
					mFileCallback.onFileList(mFileList, mode);
			}
		}
	}

	/**
	 * Copies only the first length bytes into a new array, so the queued chunk does not share the
	 * caller's buffer. A length of zero or less queues nothing. A length larger than data makes
	 * System.arraycopy throw.
	 */
	private static void onAudioDataNative(byte[] data, int length) {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onAudioDataNative "+length);
		if(length > 0){
			byte[] audioData = new byte[length];
			System.arraycopy(data, 0, audioData, 0, length);
			mAudioList.offer(audioData);
		}
	}

	private static void onAudioTotalTimeNative(int time) {
		if (DEBUG)
			android.util.Log.e(TAG, "--UCamDevice onAudioTotalTimeNative "+time);
		if(mMediaCallback != null)
			mMediaCallback.onUpdateAudioTotalTime(time);
	}

	private static void onAudioSeekTimeNative(int time) {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onAudioSeekTimeNative "+time);
		if(mMediaCallback != null)
			mMediaCallback.onUpdateAudioSeekTime(time);
	}

	/**
	 * Only the single file listener set by setFileCallback is told; nothing happens when it is
	 * null.
	 */
	private static void onDownFileSizeNative(int pos, int totalSize) {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onDownFileSizeNative "+totalSize);
		if(mFileCallback != null)
			mFileCallback.onDownFile(pos, totalSize);
	}
	
	/**
	 * Passes path, camera and type, in that order, as the three arguments of onDownMediaFile.
	 */
	private static void onDownFileBeginNative(String path, int camera, int type) {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onDownFileBeginNative type "+camera+" data "+type);
		for (int i = 0; i < mDownLoadCallbackList.size(); i++) {
			mDownLoadCallbackList.get(i).onDownMediaFile(path, camera, type);
		}
	}

	private static void onConnectClientBeginNative() {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice onConnectClientBeginNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onConnectClientBegin();
		}
	}

	private static void onConnectClientReadyNative() {
		if (DEBUG)
			Log.d(TAG, "--UCamDevice onConnectClientReadyNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onConnectClientReady();
		}
	}

	private static void onConnectClientEndNative() {
		if (DEBUG)
			Log.d(TAG, "--UCamDevice onConnectClientEndNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onConnectClientEnd();
		}
	}

	private static void onClientChangedNative(String permission) {
		if (DEBUG)
			Log.d(TAG, "--UCamDevice onClientChangedNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onClientChanged(permission);
		}
	}

	private static void onUserStatusChangeNative(int viewcamera, int recodestate, String tempImage) {
		if (DEBUG)
			Log.d(TAG, "--UCamDevice onUserStatusChangeNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onUpdateUserStatus(viewcamera, recodestate, tempImage);
		}
	}

	
	private static void onDownLoadNative(String strFileName, int type) {
		if (DEBUG)
			Log.d(TAG, "--UCamDevice onDownLoadNative "+strFileName + " type "+type);
		for (int i = 0; i < mDownLoadCallbackList.size(); i++) {
			mDownLoadCallbackList.get(i).onDownLoad(strFileName, type);
		}
	}
	
	/**
	 * Converts the raw reading before dispatch as bat / 10 + 10, for example 25 becomes 12.5 and 0
	 * becomes 10.0.
	 */
	private static void onCurBatInfoNative(int bat) {
		if (DEBUG)
			Log.d(TAG, "--UCamDevice onCurBatInfoNative  bat "+bat);
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onCurBattery(bat / 10.0f + 10.0f);
		}
	}

	/**
	 * Lazy singleton with no locking: the first call builds the instance, which runs native init,
	 * and later calls return the same object until destoryUCamDevice clears it.
	 */
	public static UCamDevice get() {
		if (mUCamDevice == null) {
			mUCamDevice = new UCamDevice();
			if (DEBUG)
				Log.d(TAG, "UCamDevice new!");
		}
		return mUCamDevice;
	}

	/**
	 * A failed init is only logged; the instance is still created and returned by get().
	 */
	UCamDevice() {
		boolean bool = init(SICA_LICENSE);
		if (!bool) {
			android.util.Log.d(TAG, "UCamDevice init failed!");
		}
	}

	public void setLogLevel(int level) {
		setloglevel(level);
	}

	public void sendLog(int priority, String tag, String msg) {
		sendlog(priority, tag, msg);
	}

	public boolean startNetLog(int maxLevel, String netLogStr) {
		return initnetlog(maxLevel, netLogStr);
	}

	public void stopNetLog() {
		uninitnetlog();
	}

	public boolean startFileLog(String netLogStr) {
		return initfilelog(netLogStr);
	}

	public void stopFileLog() {
		uninitfilelog();
	}

	/**
	 * Releases the native side and drops the singleton, so the next get() builds a new instance
	 * and calls init again. Static listeners and lists are kept.
	 */
	public void destoryUCamDevice() {
		uninit();
		mUCamDevice = null;
	}

	/**
	 * Null and already registered listeners are ignored. A newly added one gets onUpdateStatus
	 * right away, so it can read the current state without waiting for an event.
	 */
	public void addStatusCallback(UCamDevcieStatusCallback statusCallback) {
		if (statusCallback == null)
			return;
		if (!mStatusCallbackList.contains(statusCallback)) {
			if (mStatusCallbackList.add(statusCallback)) {
				if (DEBUG)
					Log.v(TAG, "--UCamDevice addStatusCallback " + statusCallback.toString());
				statusCallback.onUpdateStatus();
			}
		}
	}

	public void removeStatusCallback(UCamDevcieStatusCallback statusCallback) {
		if (statusCallback == null)
			return;
		mStatusCallbackList.remove(statusCallback);
		if (DEBUG)
			Log.v(TAG, "--UCamDevice removeStatusCallback " + statusCallback.toString());
	}

	/**
	 * Replaces any previous file listener; passing null stops file-list and download-progress
	 * delivery.
	 */
	public void setFileCallback(UCamDevcieFileCallback fileCallback) {
		mFileCallback = fileCallback;
		if (DEBUG)
			Log.v(TAG, "--UCamDevice setFileCallback " + (mFileCallback != null ? mFileCallback.toString() : "null"));
	}

	public void setMediaCallback(UCamDevcieMediaCallback mediaCallback) {
		mMediaCallback = mediaCallback;
		if (DEBUG)
			Log.v(TAG, "--UCamDevice setMediaCallback " + (mMediaCallback != null ? mMediaCallback.toString() : "null"));
	}
	
	public void addDownLoadCallback(UCamDevcieDownLoadCallback downLoadCallback) {
		if (DEBUG)
			Log.v(TAG, "--UCamDevice addDownLoadCallback " + (downLoadCallback != null ? downLoadCallback.toString() : "null"));
		if (downLoadCallback == null)
			return;
		if (!mDownLoadCallbackList.contains(downLoadCallback)) {
			mDownLoadCallbackList.add(downLoadCallback);
		}
	}

	public void removeDownLoadCallback(UCamDevcieDownLoadCallback downLoadCallback) {
		if (downLoadCallback == null)
			return;
		mDownLoadCallbackList.remove(downLoadCallback);
		if (DEBUG)
			Log.d(TAG, "--UCamDevice removeDownLoadCallback " + downLoadCallback.toString());
	}

	public void addActivity(Activity activity) {
		if (activity == null)
			return;
		if (!mActivities.contains(activity)) {
			mActivities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		if (activity == null)
			return;
		mActivities.remove(activity);
	}

	/**
	 * Finishes every tracked activity not already finishing, then forgets all of them.
	 */
	public void closeAllActivity() {
		for (int j = 0; j < mActivities.size(); j++) {
			Activity act = mActivities.get(j);
			if (!act.isFinishing())
				act.finish();
		}
		mActivities.clear();
	}

	/**
	 * Leaves ServerActivity instances running and keeps every entry in the list, including the
	 * ones just finished.
	 */
	public void closeOtherActivity() {
		for (int j = 0; j < mActivities.size(); j++) {
			Activity act = mActivities.get(j);
			if (!act.isFinishing() && !(act instanceof ServerActivity))
				act.finish();

		}
	}

	/**
	 * True only when no activity is registered and the native device reports it has started.
	 */
	public boolean isShowFloat() {
		return (mActivities.size() == 0) && isstarteddevice();
	}

	/**
	 * Returns false without touching native code when deviceName is null or empty. The stored name
	 * is the text after the last slash, for example "/dev/video0" gives "video0". When there is no
	 * slash, or only one at position 0, mDeviceName keeps its previous value, which starts as
	 * null. The full path is still passed to startdevice.
	 */
	public boolean startUcam(String deviceName, String mediaDir) {
		if (TextUtils.isEmpty(deviceName))
			return false;
		int index = deviceName.lastIndexOf("/");
		if (index > 0) {
			mDeviceName = deviceName.substring(index + 1);
		}
		return startdevice(deviceName, mediaDir);
	}
	
	public String getDeviceName() {
		return mDeviceName;
	}

	public void stopUcam() {
		stopdevice();
	}

	public boolean isStartedUcam() {
		return isstarteddevice();
	}

	public void sendCmdData(int index, int viewCamera, String username) {
		sendcommand(index, viewCamera, username);
		if (DEBUG)
			Log.d(TAG,"sendCmdData "+index+" - "+viewCamera+" / "+username);
	}

	/**
	 * Same command with a null user name.
	 */
	public void sendCmdData(int index, int iData) {
		sendCmdData(index, iData, null);
	}

	public boolean startServer() {
		if (DEBUG)
			Log.e(TAG, "StartServer ");
		return startserver();
	}

	public void stopServer() {

		stopserver();
	}

	public boolean isStartedServer() {

		return isstartedserver();
	}

	public int getServerPort() {

		return getserverport();
	}

	public boolean isStartServerClient() {

		return isstartedserverclient();
	}

	public void stopServerClient() {

		stopserverclient();
	}

	public void restSurface() {

		cleansurface();
	}

	public void onSurfaceChanged(int width, int height, GLSurfaceView.Renderer renderer) {
		setupsurface(width, height);
	}

	/**
	 * Returns false and renders nothing while the device is not started.
	 */
	public boolean onDrawFrame(GLSurfaceView.Renderer renderer) {
		if (!isstarteddevice())
			return false;
		return rendersurface();
	}

	public void restTwoSurface() {

		cleantwosurface();
	}

	public void setupTwoSurface(int width, int height) {
		setuptwosurface(width, height);
	}

	public boolean onTwoDrawFrame() {
		if (!isstarteddevice())
			return false;
		return rendertwosurface();
	}

	/**
	 * The two JPEG getters differ only in the isRecord flag passed to the native call: false here,
	 * true in getReCodeJpegData.
	 */
	public int getJpegData(byte[] jpegBuffer, int[] jpegInfo) {
		return getjpegdata(jpegBuffer, jpegInfo, false);
	}

	public int getReCodeJpegData(byte[] jpegBuffer, int[] jpegInfo) {
		return getjpegdata(jpegBuffer, jpegInfo, true);
	}

	public int getYuvData(byte[] yuvBuffer, int[] yuvInfo) {
		return getyuvdata(yuvBuffer, yuvInfo);
	}

	public String getVersion() {

		return getversion();
	}

	public String getDeviceId() {
		return getdeviceid();
	}

	public boolean isDoubleCamera() {
		return isdoublecamera();
	}
	
	public boolean isLockFile() {
		return islockfile();
	}
	
	public boolean isHasSD() {
		return ishassd();
	}
	
	public int getSDStatus() {
		return getsdstatus();
	}
	
	public int getSDSize() {
		return getsdsize();
	}
	
	public boolean isRecord() {
		return isrecord();
	}
	
	public boolean isMic() {
		return ismic();
	}
	
	public boolean isFrontCamera() {
		return isfrontcamera();
	}
	
	public boolean isLdwWarning() {
		return isldwwarning();
	}
	
	public boolean isPZTXWarning() {
		return ispztxwarning();
	}
	
	public boolean isKDPrompt() {
		return islightdarkwarning();
	}
	
	public boolean isShowAdas() {
		return isshowadas();
	}
	
	public boolean isOperateFile() {
		return isprocessfile();
	}
	
	public boolean isDaoCheTip() {
		return isdaoche();
	}
	
	public boolean isGsensor() {
		return isgsensor();
	}
	
	public boolean isLdwLeftWarning() {
		return isldwleftwarning();
	}
	
	public boolean isLdwRightWarning() {
		return isldwrightwarning();
	}
	

	public boolean isTimelapsevideo() {
		return istlvssly();
	}
	
	public boolean isBatterySsly() {
		return isbatssly();
	}
	
	public int getBatteryInfo(byte[] info) {
		return getsslybatinfo(info);
	}
	
	public boolean isSameScreen() {
		return issamescreen();
	}
	
	public boolean isSupportThumb(){
		return issupportthumb();
	}
	
	/**
	 * Returns the oldest queued chunk, or null when the queue is empty.
	 */
	public byte[] getAudioBuffer() {
		try {
			return mAudioList.poll();
		} catch (Exception e) {
			return null;
		}
	}
	
	public void clearAudioBuffer() {
		mAudioList.clear();
	}
	
	/**
	 * With isRefresh true, the accumulated list is emptied first, so the next onFileListNative
	 * result starts fresh. The mode selects which high bits are ORed into select, for example
	 * select 5 in rear-image mode sends 5 | 0xC000 = 49157. Any other mode sends nothing.
	 */
	public void sendFileCmd(int mode, int index, int select, String filename, boolean isRefresh) {
		if(isRefresh){
			mFileList.clear();
		}
		// 0:前置录像视频；1：前置拍照图片；2：后置录像视频；3:后置拍照图片
		if(mode == FILE_MODE_FRONT_VIDEO){
			sendCmdData(index, select, filename);
		} else if(mode == FILE_MODE_REAR_VIDEO){
			sendCmdData(index, select | 0x4000, filename);
		} else if(mode == FILE_MODE_FRONT_IMAGE){
			sendCmdData(index, select | 0x8000, filename);
		} else if(mode == FILE_MODE_REAR_IMAGE){
			sendCmdData(index, select | 0xC000, filename);
		}
	}
	
	/**
	 * Same mode-to-bits mapping as sendFileCmd, but sends no file name and leaves the file list
	 * alone.
	 */
	public void sendFileThumbCmd(int mode, int index, int select) {
		// 0:前置录像视频；1：前置拍照图片；2：后置录像视频；3:后置拍照图片
		if(mode == FILE_MODE_FRONT_VIDEO){
			sendCmdData(index, select);
		} else if(mode == FILE_MODE_REAR_VIDEO){
			sendCmdData(index, select | 0x4000);
		} else if(mode == FILE_MODE_FRONT_IMAGE){
			sendCmdData(index, select | 0x8000);
		} else if(mode == FILE_MODE_REAR_IMAGE){
			sendCmdData(index, select | 0xC000);
		}
	}
	
	/**
	 * Sends command 34 with 1 while the native side reports the front camera, and with 0
	 * otherwise.
	 */
	public void switchCamera() {
		if(isFrontCamera()) {
			sendCmdData(34, 1);
		} else  {
			sendCmdData(34, 0);
		}
	}
	
	/**
	 * Sends command 38 with 1 to enable and 0 to disable.
	 */
	public void setAdas(boolean isadas) {
		if(isadas) {
			sendCmdData(38, 1);
		} else {
			sendCmdData(38, 0);
		}
	}


	/**
	 * Native methods below are resolved from the library loaded in the static block; each public
	 * wrapper above forwards to one of them.
	 */
	private native boolean init(String license);

	private native void uninit();

	private native void setloglevel(int level);

	private native boolean initnetlog(int level, String netLogStr);

	private native void uninitnetlog();

	private native boolean initfilelog(String netLogStr);

	private native void uninitfilelog();

	private native void sendlog(int priority, String tag, String msg);

	private native boolean startdevice(String device, String recordPath);

	private native void stopdevice();

	private native boolean isstarteddevice();

	private native void sendcommand(int index, int viewCamera, String username);

	private native boolean startserver();

	private native void stopserver();

	private native boolean isstartedserver();

	private native int getserverport();

	private native boolean isstartedserverclient();

	private native void stopserverclient();

	private native boolean rendersurface();

	private native void setupsurface(int width, int height);

	private native void cleansurface();

	private native boolean rendertwosurface();

	private native void setuptwosurface(int width, int height);

	private native void cleantwosurface();

	private native int getjpegdata(byte[] jpegBuffer, int[] jpegInfo, boolean isRecord);

	private native int getyuvdata(byte[] yuvBuffer, int[] yuvInfo);

	private native String getversion();

	private native String getdeviceid();

	private native boolean islockfile();

	private native boolean ishassd();

	private native int getsdstatus();

	private native int getsdsize();
	
	private native boolean isrecord();

	private native boolean ismic();

	private native boolean isfrontcamera();

	private native boolean isdoublecamera();

	private native boolean isldwwarning();

	private native boolean ispztxwarning();

	private native boolean islightdarkwarning();

	private native boolean isshowadas();

	private native boolean isprocessfile();

	private native boolean isdaoche();

	private native boolean isgsensor();

	private native boolean isldwleftwarning();

	private native boolean isldwrightwarning();
	
	private native boolean istlvssly();

	private native boolean isbatssly();

	private native int getsslybatinfo(byte[] info);

	private native boolean issamescreen();
	
	private native boolean issupportthumb();
}
