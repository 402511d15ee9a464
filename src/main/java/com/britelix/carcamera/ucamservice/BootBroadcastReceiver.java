/*
 * Starts UCamMainService on every broadcast this receiver gets, without checking the intent's
 * action.
 */
package com.britelix.carcamera.ucamservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startService = new Intent(context, UCamMainService.class);
		context.startService(startService);
	}

}
