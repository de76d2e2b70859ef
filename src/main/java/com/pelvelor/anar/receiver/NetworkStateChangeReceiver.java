/*
 * Writes the status message extra of each received broadcast to the verbose log.
 */
package com.pelvelor.anar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives MQTTMainService's connection status ("com.pelvelor.anar.STATUS") and logs it.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Concatenating with "" turns an absent extra into the text "null" rather than passing
		// null to Log.v.
		Log.v("connectionStatus", "" + intent.getStringExtra("com.pelvelor.anar.STATUS_MSG"));
	}
}
