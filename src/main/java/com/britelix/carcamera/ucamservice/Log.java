/*
 * Uses the android.util.Log method names but sends each tag and message to
 * UCamDevice.get().sendLog with a numeric level: v 0, d 1, i 2, w 3, e 4.
 */
package com.britelix.carcamera.ucamservice;

public class Log {
	
	public static void i(String TAG,String Mode){
		UCamDevice.get().sendLog(2, TAG,Mode);
	}
	
	public static void e(String TAG,String Mode){
		UCamDevice.get().sendLog(4, TAG, Mode);

	}
	
	public static void v(String TAG,String Mode){
		UCamDevice.get().sendLog(0, TAG, Mode);
	}
	
	public static void w(String TAG,String Mode){
		UCamDevice.get().sendLog(3, TAG, Mode);
	}
	
	public static void d(String TAG,String Mode){
		UCamDevice.get().sendLog(1, TAG, Mode);
	}
}
