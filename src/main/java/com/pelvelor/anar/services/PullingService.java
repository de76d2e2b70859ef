/*
 * Service whose only work happens on creation: it schedules a repeating wakeup alarm that
 * broadcasts a "Get New" intent. It binds to nothing, and START_NOT_STICKY lets the system drop it
 * once killed.
 */
package com.pelvelor.anar.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PullingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent intent = new Intent("Get New");
        // A repeated onCreate yields a matching PendingIntent, so setRepeating replaces the
        // earlier alarm instead of adding another.
        PendingIntent pIntent =  PendingIntent.getBroadcast(this.getApplicationContext(),0 , intent, 0);

        // Broadcast "Get New" every five minutes
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60 * 5 * 1000, 60 * 5 * 1000 , pIntent);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }
}
