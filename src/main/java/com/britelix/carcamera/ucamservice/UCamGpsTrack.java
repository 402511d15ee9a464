/*
 * register and unregister switch GPS updates on and off; while they are on, each fix the listener
 * receives is written as one appended line.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.britelix.carcamera.utils.UCamUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the GPS track while registered: each fix from the GPS provider is appended to
 * DataPath/gps/yyyyMMdd.txt as one line "longitude,latitude,time,bearing*10,speed*10" (time in
 * ms, speed in km/h), the form UCamSuperDog.readGpsFile reads back.
 */
public class UCamGpsTrack {
	static final String TAG = "Hz-server";

	private UCamCoreService mService;
	private LocationManager mLocationManager;
	/**
	 * Guards against a second requestLocationUpdates and makes unregister a no-op when nothing is
	 * registered.
	 */
	private boolean mbRegistered = false;

	public UCamGpsTrack(UCamCoreService service) {
		mService = service;
		mLocationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
	}

	public void register() {
		if (mbRegistered || mLocationManager == null) return;
		try {
			// Asks for fixes at most every 2000 ms and after at least 1 m of movement. If the
			// request throws, for example without location permission, the flag stays false so a
			// later register tries again.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 1, mLocationListener);
			mbRegistered = true;
		} catch (Exception e) {
			Log.e(TAG, "UCamGpsTrack register " + e.toString());
		}
	}

	public void unregister() {
		if (!mbRegistered) return;
		mLocationManager.removeUpdates(mLocationListener);
		mbRegistered = false;
	}

	private void writeLocation(Location location) {
		File dir = new File(UCamUtils.getDataPath(mService) + File.separator + "gps");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name comes from the device clock at write time, not the fix time, so fixes after
		// midnight start a new file.
		String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt";
		// Bearing is truncated after scaling and speed is rounded: 10 m/s gives 10*3.6*10 = 360,
		// and a bearing of 123.45 gives 1234.
		String line = location.getLongitude() + "," + location.getLatitude() + "," + location.getTime() + ","
				+ (int) (location.getBearing() * 10) + "," + Math.round(location.getSpeed() * 3.6f * 10) + "\n";
		try {
			// Opened in append mode, so earlier lines of the day are kept.
			FileWriter writer = new FileWriter(new File(dir, name), true);
			writer.write(line);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location == null) return;
			writeLocation(location);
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
}
