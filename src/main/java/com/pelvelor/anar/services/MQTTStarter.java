/*
 * Receiver that starts MQTTMainService on each broadcast it is registered for, ignoring the
 * received intent's contents.
 */
package com.pelvelor.anar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MQTTStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, MQTTMainService.class);
        context.startService(i);
    }
}
