/*
 * Shows a notification for an ongoing recording, driven by intents whose action is START or STOP.
 * START shows the progress notification through NotificationHelper and clears the stopped flag.
 * STOP and onDestroy both go through stopForegroundService, which the flag limits to one run per
 * start. The service cannot be bound.
 */
package com.valreria.pvtai;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.valreria.pvtai.helper.NotificationHelper;
import com.valreria.pvtai.utility.ILog;

public class RecordingService extends Service {
    private final String TAG = getClass().getName();

    NotificationHelper notificationHelper;
    /**
     * True once a stop has run, so a second STOP or the later onDestroy does not clear the
     * notification again.
     */
    boolean stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new NotificationHelper(this);
        // The notification is shown as soon as the service is created, before any command arrives.
        notificationHelper.showProgressRecording(this);
        ILog.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ILog.d(TAG, "onStartCommand startId = " + startId);
        // An intent without an action or with any other action only logs; this includes the null
        // intent of a sticky restart.
        if (intent != null && intent.getAction() != null) {
            if ("START".equals(intent.getAction())) {
                startForegroundService();
                ILog.d(TAG, "onStartCommand START service");
            } else if ("STOP".equals(intent.getAction())) {
                stopForegroundService();
                ILog.d(TAG, "onStartCommand STOP service");
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ILog.d(TAG, "onDestroy");
        stopForegroundService();
    }

    private void startForegroundService() {
        stopped = false;
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(this);
        }
        ILog.d(TAG, "startForegroundService");
        notificationHelper.showProgressRecording(this);
    }

    private void stopForegroundService() {
        // Stop foreground service and remove the notification.
        ILog.d(TAG, "stopForegroundService");
        try {
            if (!stopped) {
                notificationHelper.clear();
                // On Android 8.0 and above the service leaves the foreground and removes its
                // notification; below that it stops itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d(TAG, "stopForeground");

                    stopForeground(true);
                } else {
                    Log.d(TAG, "stopSelf");
                    stopSelf();
                }
                stopped = true;
            }
        } catch (Exception e) {
            ILog.d(TAG, "stopForegroundService exception = " + e.toString());
        }
    }
}
