/*
 * Keeps the remote audio-service binding in static state and passes it on to SpeakServiceClient
 * whenever it connects or disconnects. It also holds a lazily created singleton that stores the
 * current MusicPlayService reference for other classes to read.
 */
package com.elvator.recorder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elvator.common.CommonUtils;
import com.elvator.common.SpeakServiceClient;

import speak.service.aidl.IAudioService;

public class MusicServiceManager {
	public static IAudioService musicService;
	public static ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			musicService = null;
			// Passes musicService, now null, along with this same connection object.
			SpeakServiceClient.getInstance().connectRemote(musicService, CommonUtils.appContext, connection);
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the binder in the IAudioService interface that is then handed
			// over.
			musicService = IAudioService.AudioServiceStub.asInterface(service);
			SpeakServiceClient.getInstance().connectRemote(musicService, CommonUtils.appContext, connection);
		}
	};
	
	private static MusicServiceManager instance = null;
	
	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static MusicServiceManager getInstance() {
		if (instance != null) {
			return instance;
		}
		else {
			instance = new MusicServiceManager();
			return instance;
		}
	}
	
	public void onPlaybackChanged(boolean isPlay) {
		
	}
	
	private MusicPlayService musicPlayService = null;
	public void setMusicPlayService(MusicPlayService mps) {
		musicPlayService = mps;
	}
	
	public MusicPlayService getMusicPlayService() {
		return musicPlayService;
	}
	
}
