/*
 * Creating a helper registers the low-importance "recording" channel on Android 8.0 and later,
 * where a notification shows only on an existing channel. showProgressRecording builds the ongoing
 * notification and hands it to the service's startForeground. clear cancels it again by the same
 * id 1. Tapping the notification reopens the main screen with CLEAR_TOP and SINGLE_TOP, so the
 * running instance comes to the front instead of a new one.
 */
package com.valreria.pvtai.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.anhhoa.speakerfrommic.R;
import com.valreria.pvtai.MainActivity;

/**
 * The ongoing "recording" notification, which keeps the recording service in the foreground.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "recording";
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists makes no new one, so building a helper more than
        // once is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.string_recording), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Shows the notification and puts the service in the foreground; a tap opens the main screen. */
    public void showProgressRecording(Service service) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from Android 6.0 on, and newer versions refuse a PendingIntent
        // that states no mutability.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.string_recording))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .setOngoing(true);
        // Uses the same id that clear cancels; the recording service is in the foreground from
        // here on.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void clear() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
