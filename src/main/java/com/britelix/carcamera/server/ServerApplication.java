/*
 * Prepares app storage each time the process starts, then launches the core service. It empties
 * the log folder and wipes the superdog folder when the preference asks for it. It then recreates
 * every working folder and records device identity and version in the network parameter ini. Last,
 * it starts UCamCoreService and sends the MAINSERVICE action broadcast.
 */
package com.britelix.carcamera.server;

import android.app.Application;
import android.content.Intent;

import com.britelix.carcamera.ucamservice.UCamCoreService;
import com.britelix.carcamera.utils.UCamIniUtils;
import com.britelix.carcamera.utils.UCamPreference;
import com.britelix.carcamera.utils.UCamUtils;

import java.io.File;

public class ServerApplication extends Application {
	private Process mLogProcess;
	private static final boolean DEBUG = false;
	public ServerApplication() {
	}
	@Override
	public void onCreate() {
		super.onCreate();
		String logSavePath = "/sdcard/UCamLog/";
		File logDir = new File(logSavePath);
		if(logDir.exists()){
			File[] logFiles = logDir.listFiles();
			if(logFiles != null){
				// Only plain files are deleted; subfolders and their contents stay.
				for(int i = 0; i < logFiles.length; ++i){
					if(logFiles[i].isFile()) 
						logFiles[i].delete();
				}
			}
		}
		
		UCamPreference mUCamPreference = new UCamPreference(getApplicationContext());
		if(mUCamPreference.isWillCleanCache()){
			File superDogPath = new File(UCamUtils.getSuperDogPath(getApplicationContext()));
			UCamUtils.deleteFile(superDogPath);
			// Clearing the flag makes the wipe happen once per request rather than on every start.
			mUCamPreference.setCleanCache(false);
		}
		File downloadPath = new File(UCamUtils.getDownLoadPath(this));
		if(!downloadPath.exists()){
			downloadPath.mkdirs();
		}
		File tmpDir = new File(UCamUtils.getDownLoadPath(this) + File.separator + "tmp");
		if(!tmpDir.exists())
			tmpDir.mkdirs();
		File updatePath = new File(UCamUtils.getUpdatePath(this));
		if(!updatePath.exists())
			updatePath.mkdirs();
		// This runs after the optional wipe above, so the superdog folder exists again even when
		// it was just deleted.
		File superdog = new File(UCamUtils.getSuperDogPath(this));
		if(!superdog.exists()){
			superdog.mkdirs();
		}
		File startimagePath = new File(UCamUtils.getStartImagePath(this));
		if(!startimagePath.exists()){
			startimagePath.mkdirs();
		}
		UCamIniUtils mConfigIni = new UCamIniUtils(UCamUtils.getNetParamFile(this));
		// These keys are rewritten on every start, so after each start the ini matches the running
		// build.
		mConfigIni.set("sys", "sn", UCamUtils.getSN(this));
		mConfigIni.set("sys", "imei", UCamUtils.getIMEI(this));
		mConfigIni.set("sys", "uuid", UCamUtils.getUUID(this));
		mConfigIni.set("sys", "version", UCamUtils.getVersion(this));
		mConfigIni.set("sys", "vercode", UCamUtils.getVersionCode(this));
		mConfigIni.save();
		
		Intent intent = new Intent(this, UCamCoreService.class);
		startService(intent);
		
		Intent mainServiceAction = new Intent("com.britelix.carcamera.MAINSERVICE");
		sendBroadcast(mainServiceAction);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
