/*
 * Base for the app's services: each one runs AppInitializer.init on itself when created.
 * Subclasses can get a notification for startForeground from foregroundNotification.
 */
package com.elvator.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import app.crash.AppInitializer;

/**
 * 公共Service基类，创建时进行初始化
 */
@SuppressLint("NewApi")
public abstract class CommonService extends Service
{
	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.init(this);
	}

	/**
	 * The notification for startForeground. From Android 8.0 it must name a channel, or
	 * startForeground fails.
	 */
	protected Notification foregroundNotification(int icon) {
		// Below Android 8.0 there are no channels, so an empty Notification is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return new Notification();
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Re-creating an existing channel id keeps a single channel, so repeat calls are fine; the
		// channel is named after the app's label.
		manager.createNotificationChannel(new NotificationChannel("foreground",
				getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(this, "foreground").setSmallIcon(icon).build();
	}
}
