package com.britelix.carcamera.ucamservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.britelix.carcamera.utils.UCamUtils;

/**
 * Keeper service: started at boot, by the MAINSERVICE broadcast and by UCamCoreService's
 * monitor; it starts UCamCoreService whenever that is not running.
 */
public class UCamMainService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!UCamUtils.isServiceWorked(this, UCamCoreService.class.getName())) {
			startService(new Intent(this, UCamCoreService.class));
		}
		return START_STICKY;
	}
}
