package com.elvator.texttoaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.elvator.notepad.R;

/**
 * Keeps the process in the foreground while TextToAudioActivity is open, so a conversion goes on
 * with the screen off or another app in front. Started in its onAllowed, stopped in its onDestroy.
 */
public class TextToAudioForgroundService extends Service {
    private static final String CHANNEL_ID = "texttoaudio";

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.texttoaudio),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.texttoaudio));
        startForeground(2, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
