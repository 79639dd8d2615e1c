/*
 * Plays one audio file at a time as a started foreground service, using a single static
 * MediaPlayer. Start intents carry a path, a start offset, a background flag and an optional
 * speed; onStartCommand copies these into fields and calls playFile, which builds or resets the
 * player, prepares it, seeks and starts. Outside background mode, a handler runnable reports
 * progress to a static UI callback once a second. A broadcast receiver pauses playback for calls,
 * resumes it when the phone goes idle, and tells the UI when media is ejected.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.elvator.common.CommonService;
import com.elvator.common.Config;
import com.elvator.common.SpeakServiceClient;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class MusicPlayService extends CommonService {
	/**
	 * Static and shared by every method and callback here; null means no player has been built yet
	 * or it was released.
	 */
	static MediaPlayer mediaPlayer;
	private final IBinder binder = new LocalBinder();
	public TrackNameSource trackInfo = new TrackNameProvider();
	private String fileName;
	private String filePath;
	private int startPos;
	private boolean playInNoUi = false;
	/**
	 * -1 means no speed was requested, and playFile applies PlaybackParams only when the value
	 * differs from -1.
	 */
	private float playSpeed = -1;
	private final Handler handler = new Handler();

	private static MusicPlayUI.PlaybackCallback uiCallback;

	/**
	 * Reposts itself every second only while playing, so a pause ends the loop and the next
	 * start() posts it again.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			boolean playing = isPlaying();
			if (!playInNoUi && uiCallback != null && playing) {
				// 持续更新UI进度
				uiCallback.onTrackChanged(trackInfo.getFileName(), mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition(), true);
			}
			if (playing) {
				handler.postDelayed(this, 1000); // 每秒更新一次
			}
		}
	};

	interface TrackNameSource {
		String getFileName();
	}

	class TrackNameProvider implements TrackNameSource {

		@Override
		public String getFileName() {
			// Each name lookup also stores the current path under "LastPos" and saves the config,
			// so progress ticks and completion reports keep a record of the file last played.
			saveLastPosition();
			return fileName;
		}

		public void saveLastPosition() {
			Config.getInstance().putIfChanged("LastPos", filePath);
			Config.getInstance().save();
		}
	}

	public class LocalBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		MusicServiceManager.getInstance().setMusicPlayService(this);
		IntentFilter filter = new IntentFilter();
		receiver = new PhoneStateReceiver();
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		// One receiver serves both filters, and onDestroy unregisters it once.
		registerReceiver(receiver, filter);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("android.intent.action.MEDIA_EJECT");
		// Eject broadcasts carry a file: data URI, and a filter with no data scheme would not
		// match them.
		filter1.addDataScheme("file");
		registerReceiver(receiver, filter1);

		startForeground(1, foregroundNotification(android.R.drawable.ic_media_play));

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		MusicServiceManager.getInstance().setMusicPlayService(null);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset first, so a restart with a null intent or an intent without the flag falls back to
		// UI mode.
		playInNoUi = false;
		if (intent != null) {
			filePath = intent.getStringExtra("music_file_path");
			startPos = intent.getIntExtra("music_start_pos", 0);
			playInNoUi = intent.getBooleanExtra("play_in_no_ui", false);
			playSpeed = intent.getFloatExtra("play_with_speed", -1);

			if (filePath != null) {
				int idx = filePath.lastIndexOf('/');
				// Example: "/sdcard/music/a.mp3" has its last slash at index 13, which gives
				// "a.mp3". A path with no slash gives -1 and keeps the whole string.
				fileName = filePath.substring(idx + 1);
			}

			if (filePath != null && trackInfo instanceof TrackNameProvider)
				playFile(filePath, startPos);
		}
		// START_STICKY lets the system recreate the service; it then gets a null intent and plays
		// nothing.
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public static void launchService(Context context, Intent intent) {
		intent.setClass(context, MusicPlayService.class);
		context.startService(intent);
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Pauses only in background mode and leaves UI-driven playback running.
	 */
	public void pauseInBackground() {
		if (mediaPlayer != null && playInNoUi && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public void resume() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * Returns the new state: true if playback just started, false if it was paused or there is no
	 * player.
	 */
	public boolean togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				return false;
			} else {
				mediaPlayer.start();
				return true;
			}
		}
		return false;
	}

	/**
	 * The speed extra is not set, so onStartCommand resets playSpeed to -1 and no speed change is
	 * applied.
	 */
	public static void startPlayback(Context context, String filePath, int pos, boolean background) {
		Intent intent = new Intent(context, MusicPlayService.class);
		intent.putExtra("music_file_path", filePath);
		intent.putExtra("music_start_pos", pos);
		intent.putExtra("play_in_no_ui", background);
		context.startService(intent);
	}

	public static void setUiCallback(MusicPlayUI.PlaybackCallback callback) {
		uiCallback = callback;
	}

	/*
	 * play audio file, local or net audio file.
	 */
	@SuppressLint("NewApi")
	public void playFile(String filePath, int pos) {
		try {
			if (mediaPlayer == null) {
				// start() is overridden so every start, including resume and toggle, restarts the
				// progress loop; removeCallbacks keeps two loops from running at once.
				mediaPlayer = new MediaPlayer() {
					@Override
					public void start() throws IllegalStateException {
						super.start();
						if (!playInNoUi) {
							handler.removeCallbacks(progressRunnable);
							handler.postDelayed(progressRunnable, 1000); // 每秒更新一次
						}
					}
				};

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// In background mode a spoken message is the only feedback; otherwise the
						// UI gets a position equal to the duration with playing set to false.
						if (playInNoUi) {
							SpeakServiceClient.getInstance().speakOnce(getString(R.string.playback_complete));
						} else {
							if (uiCallback != null)
								uiCallback.onTrackChanged(trackInfo.getFileName(), mediaPlayer.getDuration(), mediaPlayer.getDuration(), false);
						}
					}
				});

				// 播放过程中发生错误
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						switch (what) {
							case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
								// On server death the player is dropped, so the next playFile
								// builds a new one. Returning true marks the error as handled.
								if (mediaPlayer != null) {
									mediaPlayer.reset();
									mediaPlayer.release();
									mediaPlayer = null;
								}
								break;
							default:
								break;
						}
						return true;
					}
				});
			} else {
				// A reused player must go back to the idle state before setDataSource is accepted
				// again.
				mediaPlayer.reset();//重置
			}
			mediaPlayer.setDataSource(this.filePath);
			// prepare() blocks until the player is ready, so seekTo and start act on a prepared
			// player.
			mediaPlayer.prepare();//缓冲
			mediaPlayer.seekTo(pos);
			// PlaybackParams is available only from API 23 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && playSpeed != -1) {
				PlaybackParams params = mediaPlayer.getPlaybackParams();
				params.setSpeed(playSpeed);
				mediaPlayer.setPlaybackParams(params);
			}
			mediaPlayer.start();//开始
		} catch (IOException e) {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer = null;
			}
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set only when a call caused the pause, so the idle state resumes that playback and not one
	 * the user paused.
	 */
	private boolean pausedByCall = false;

	private class PhoneStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String action = intent.getAction();
			if (action == null) return;
			if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
				pausedByCall = false;
				if (isPlaying()) {
					pause();
					pausedByCall = true;
				}
			} else if (action.equals("android.intent.action.PHONE_STATE")) {
				// The call state is read from the "state" extra; states other than ringing and
				// idle change nothing.
				String state = bundle.getString("state");
				if (state == null) return;
				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					pausedByCall = false;
					if (isPlaying()) {
						pause();
						pausedByCall = true;
					}
				} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (pausedByCall) {
						resume();
						pausedByCall = false;
					}
				}
			} else if (action.equals("android.intent.action.MEDIA_EJECT")) {
				if (uiCallback != null) uiCallback.onClosed();
			}
		}
	}

	private PhoneStateReceiver receiver = null;

	/**
	 * Returns 0 when no player exists.
	 */
	public int getPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public void seekTo(int pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
		}
	}
}
