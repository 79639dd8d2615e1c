/*
 * Singleton that sets the config file path, keeps the application context and binds the speech
 * service. The shared static connection stores the service interface when it connects and clears
 * it when it disconnects, in both cases passing the current value on to SpeakServiceClient.
 */
package com.elvator.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import speak.service.aidl.IAudioService;

import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.SpeakServiceClient;

import java.io.File;

public class RecordManager {
	public static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IAudioService.AudioServiceStub.asInterface(binder);
			SpeakServiceClient.getInstance().connectRemote(service,
					CommonUtils.appContext, serviceConnection);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			SpeakServiceClient.getInstance().connectRemote(service,
					CommonUtils.appContext, serviceConnection);
		}
	};
	
	public static void unbindRecordService(Context context) {
		try {
			// Any exception from unbinding, such as when nothing is bound, is ignored.
			context.unbindService(serviceConnection);
		} catch (Exception e) {
		}
	}
	public static IAudioService service = null;
	/**
	 * Whether init's bind of the speech service went through. Without it no service will ever
	 * connect.
	 */
	static boolean speakServiceBound = false;
	private final static RecordManager INSTANCE = new RecordManager();
	private static Context appContext;

	/**
	 * Must run before getSavePath, which reads appContext.
	 */
	public void init(Context context) {
		Config.setPath(context.getFilesDir().getAbsolutePath() + "/config.data");
		appContext = context;
		speakServiceBound = SpeakServiceClient.bindSpeakService(context, serviceConnection);
	}
	
	public static RecordManager getInstance() {
		return INSTANCE;
	}
	
	public String getSavePath() {
		String defSavePath = CommonUtils.getCacheDir(appContext).getAbsolutePath() + File.separator + appContext.getString(R.string.app_name_recorder);
		// Returns the configured "filepath" value, or a folder named after the app under the cache
		// directory when none is set.
		return Config.getInstance().valueOr("filepath", defSavePath);
	}
}
