/*
 * Runs a foreground service that captures audio and holds the session state that the recording
 * window reads through the static instance. onStartCommand handles three kinds of intent: it
 * toggles a quick recording, forwards a mark to the MP3 encoder, or builds a fresh RecordHandler
 * from the window's extras. startRecording, resumeRecording, pauseRecording and finishRecording
 * then act on that handler or on the call recorder, so a handler must exist before any of them is
 * called. Each state change is pushed to SpeakServiceClient, and the handler's one-second tick
 * advances elapsedTime and redraws the window.
 */
package com.elvator.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.CommonService;
import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.SpeakServiceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Recording runs in one of two modes. While mediaRecorder is non-null a call is being recorded to
 * an AMR file; otherwise recordHandler drives PCM capture and MP3/AAC encoding, or MediaRecorder
 * for an amr file and a new 3gp file. pauseRecording,
 * finishRecording and callStateReceiver branch on which mode is active.
 */
public class RecordService extends CommonService {

	/**
	 * Set in onCreate and cleared in onDestroy; RecordWindows and RecordHandler reach the running
	 * service through it, so callers must handle null.
	 */
	private static RecordService instance = null;
	/**
	 * True from API level R, or for one manufacturer's builds above API level P; shouldShowWindow
	 * falls back to it when call recording is unsupported or its version check throws.
	 */
	private static boolean preferNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
			(TextUtils.equals("Xiaomi", Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.P);
	public static RecordService getInstance() {
		return instance;
	}

	/**
	 * One of STATE_STOPPED, STATE_RECORDING or STATE_PAUSED; only setState writes it, so the
	 * remote copy stays in step.
	 */
	private int state = 0;
	private RecordHandler recordHandler;
	/**
	 * Milliseconds recorded so far, grown by 1000 per tick; a continued file starts from the count
	 * passed in its intent.
	 */
	private int elapsedTime = 0;

	private MediaRecorder mediaRecorder;

	/**
	 * Decides whether a quick recording opens RecordWindows (true) or starts at once (false).
	 * During a call it never shows the window. Outside a call it reads the ro.sys.swversion system
	 * property by reflection and shows the window when the property's integer value is 8 or less,
	 * so "7" gives true and "9" false. A non-numeric value makes Integer.valueOf throw, and the
	 * catch then returns preferNewApi.
	 */
	@SuppressLint("NewApi")
	private boolean shouldShowWindow() {
		try {
			if (!CommonUtils.isCallRecordSupported()) {
				return preferNewApi;
			}
			TelecomManager tcm = (TelecomManager) this.getSystemService(TELECOM_SERVICE);
			if (tcm.isInCall()) {
				return false;
			}
			String androidver = (String)Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class)
					.invoke(null,"ro.sys.swversion");
			Log.e("Util_","=========swVerson:" + androidver);
			return Integer.valueOf(androidver) <= 8;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return preferNewApi;
	}

	/**
	 * Outside a call this hands over to recordHandler.start, so onStartCommand must have built the
	 * handler first; the failure path also uses recordHandler to report.
	 */
	@SuppressLint("NewApi")
	private void startCallRecording() {
		// Only during a call, and only where call recording is supported, is the MediaRecorder
		// path used. A failure inside the try releases mediaRecorder and is handled as a refused
		// capture: it is announced and the session ends.
		if (CommonUtils.isCallRecordSupported()
				&& ((TelecomManager) this.getSystemService(TELECOM_SERVICE)).isInCall()) {
			mediaRecorder = new MediaRecorder();
			try {
				int audioSource = 4;
				mediaRecorder.setAudioSource(audioSource);
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// The call recording goes to its own amr path from RecorderConfig, not to
				// recordHandler's filePath.
				String filePath = RecorderConfig.getRecordingPath(RecordService.this, "amr");
				mediaRecorder.setOutputFile(filePath);
				mediaRecorder.prepare();
				mediaRecorder.start();
			} catch (Exception e) {
				e.printStackTrace();
				mediaRecorder.release();
				mediaRecorder = null;
				recordHandler.sendEmptyMessage(RecordHandler.HANDLE_PERMISSION_DENIED);
			}
			return;
		}
		recordHandler.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public int getElapsedTime() {
		return elapsedTime;
	}

	public int getState() {
		return state;
	}
	
	/**
	 * Starts MediaFileScanner with no path and goes foreground at once; the phone-state receiver
	 * is registered only where call recording is supported, which matches the same check in
	 * onDestroy.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Intent myIntent = new Intent(instance, MediaFileScanner.class);
        instance.startService(myIntent);
		startForeground(1, foregroundNotification(android.R.drawable.ic_btn_speak_now));
		if(CommonUtils.isCallRecordSupported()) {
			final IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			registerReceiver(callStateReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
		if(CommonUtils.isCallRecordSupported())
			unregisterReceiver(callStateReceiver);
	}

	/**
	 * Passes the finished file to MediaFileScanner under the "path" extra; RecordHandler calls
	 * this on HANDLE_SCAN_FILE.
	 */
	public static void scanMediaFile(Context context, String filepath) {
		Intent intent = new Intent(context, MediaFileScanner.class);
		intent.putExtra("path", filepath);
        context.startService(intent);
	}
	
	/**
	 * Any intent that is neither the quick-recording action nor the mark action is taken as a
	 * setup request from RecordWindows. Setup only builds a RecordHandler; capture begins later,
	 * when the window calls startRecording or resumeRecording. A missing filepath or a zero
	 * samplerate falls back to the RecorderConfig defaults.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The recordings folder is created here as well as by the window, because a quick
		// recording can start without the window; mkdir creates only the last level.
		File dir = new File(CommonUtils.getCacheDir(this) + File.separator + getString(R.string.app_name_recorder));
		if(!dir.exists()) {
			dir.mkdir();
		}
		if ("com.elvator.action.quick_recording".equals(intent.getAction())) {
			// While RecordManager's bind is pending but no service has connected yet, the same
			// action is sent to this service again instead of being handled now.
			if (RecordManager.service == null && RecordManager.speakServiceBound) {
				Intent i = new Intent("com.elvator.action.quick_recording");
				i.setClass(this, RecordService.class);
				startService(i);
			} else {
				// The quick action toggles: from stopped it starts a newly named file, and from
				// recording or paused it finishes and keeps the file.
				if (getState() == STATE_STOPPED) {
					Config.getInstance().putIfChanged("filename", RecorderConfig.createRecordingName(RecordService.this));
					Config.getInstance().save();
					String filepath = RecorderConfig.getDefaultFilePath(this);
					int rate = RecorderConfig.getSampleRate(instance);
					// Reset so that a new quick recording counts from zero.
					elapsedTime = 0;
					recordHandler = new RecordHandler(filepath, rate, false, false);
					// When the window opens, its startRecord extra makes it call toggleRecording
					// itself a second after permissions are allowed; otherwise recording begins
					// here with no window.
					if (shouldShowWindow()) {
						Intent i = new Intent(this, RecordWindows.class);
						i.putExtra("startRecord", true);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						LaunchHelper.launch(this, i);
					} else {
						startRecording();
					}
				} else {
					finishRecording(true);
				}
			}
		} else if ("com.elvator.action.recording.mark".equals(intent.getAction())) {
			// Marks only reach the MP3 encoder. For m4a, amr and 3gp files encoderThread stays
			// null, so the mark action is ignored.
			if (getState() != STATE_STOPPED && recordHandler.encoderThread != null) {
				recordHandler.encoderThread.addMark();
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(150);
			}
		} else {
			String filepath = intent.getStringExtra("filepath");
			int rate = intent.getIntExtra("samplerate", 0);
			// recordcount carries the time already in a continued file, so the tick adds onto it.
			elapsedTime = intent.getIntExtra("recordcount", 0);
			boolean isContinuing = intent.getBooleanExtra("continue", false);

			if (RecordWindows.getInstance() != null) {
				RecordWindows.getInstance().updateTime();// 添加更新App前台Activity时间显示，否则到下一秒才会更新。
			}

			boolean startUnmute = intent.getBooleanExtra("startUnMuteRecord", false);
			if (filepath == null) filepath = RecorderConfig.getDefaultFilePath(this);
			if (rate == 0) rate = RecorderConfig.getSampleRate(this);

			recordHandler = new RecordHandler(filepath, rate, startUnmute, isContinuing);
		}
		// With START_NOT_STICKY, a killed process does not bring the service back with a null
		// intent.
		return START_NOT_STICKY;
	}

    /**
     * Only the call recorder is stopped when the phone goes idle; a microphone recording keeps
     * running after a call ends.
     */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tm = intent.getStringExtra("state");
            Log.e("Util_", "[onCallStateChanged]------state:" + tm);
			if (TextUtils.equals(tm, TelephonyManager.EXTRA_STATE_IDLE)) {
				if (mediaRecorder != null) {
					finishRecording(true);
				}
            }
        }
	};

	/**
	 * Runs on the main looper and owns one recording's capture objects. start picks a path by file
	 * extension: m4a feeds stereo PCM to an AAC encoder, amr and fresh 3gp use MediaRecorder, and
	 * every other extension feeds PCM in the configured channel layout to the MP3 encoder. The
	 * capture and encoder threads are given this handler and share pcmQueue, and
	 * HANDLE_PERMISSION_DENIED, HANDLE_CAN_NOT_TO_RECORDING and HANDLE_SCAN_FILE end or close a
	 * session.
	 */
	@SuppressLint("HandlerLeak")
	class RecordHandler extends Handler {
		/**
		 * A message code, not a delay; the tick interval is the separate 1000 ms argument.
		 */
		private static final int HANDLE_INCRESS_TIME = 2000;
		static final int HANDLE_PERMISSION_DENIED = 1001;
		static final int HANDLE_CAN_NOT_TO_RECORDING = 1002;
		static final int HANDLE_SCAN_FILE = 1003;

		private String filePath;
		private int sampleRate;
		private boolean unmuteOnStart;
		private boolean continueRecording;

		/**
		 * Shared by the capture thread and the active encoder; it is cleared at each start so
		 * leftover buffers are not encoded.
		 */
		private BlockingQueue<byte[]> pcmQueue = new LinkedBlockingQueue<byte[]>();
		private AudioRecordThread captureThread;
		private Mp3EncodeThread encoderThread;
		private AacEncodeThread m4aEncoder;
		/**
		 * Amr files and new 3gp files are recorded and written by MediaRecorder itself; the PCM
		 * path encodes mp3 and m4a.
		 */
		private MediaRecorder platformRecorder;
		/**
		 * Continuing an amr file records the added part here; its frames are appended to the file
		 * when it is kept.
		 */
		private File addedPart;

		public RecordHandler(String filePath, int sampleRate, boolean unmuteOnStart, boolean continueRecording) {
			this.filePath = filePath;
			this.sampleRate = sampleRate;
			this.unmuteOnStart = unmuteOnStart;
			this.continueRecording = continueRecording;
		}

		/**
		 * Each active recorder re-posts the tick, since pause removed it.
		 */
		public void resume() {
			if (platformRecorder != null) {
				platformRecorder.resume();
				sendEmptyMessageDelayed(HANDLE_INCRESS_TIME, 1000);
			}
			if (captureThread != null) {
				captureThread.resumeRecording();
				sendEmptyMessageDelayed(HANDLE_INCRESS_TIME, 1000);
			}
		}

		public void start() {
			pcmQueue.clear();
			PhoneStateReceiver.updateCallState(RecordService.instance);
			if (filePath.endsWith("m4a")) {
				captureThread = new AudioRecordThread(RecordService.instance, sampleRate,
						AudioFormat.CHANNEL_IN_STEREO, this, pcmQueue, unmuteOnStart);
				captureThread.start();
				m4aEncoder = new AacEncodeThread(RecordService.instance, filePath, sampleRate,
						2, this, pcmQueue, continueRecording);
				m4aEncoder.start();
			} else if (filePath.endsWith("amr") || (!continueRecording && filePath.endsWith("3gp"))) {
				if (continueRecording) {
					// The added part sits next to the original as addfile.amr and is merged in
					// finish2.
					addedPart = new File(new File(filePath).getParentFile(), "addfile.amr");
				}
				platformRecorder = new MediaRecorder();
				try {
					platformRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					platformRecorder.setOutputFormat(filePath.endsWith("amr") ? MediaRecorder.OutputFormat.AMR_NB
							: MediaRecorder.OutputFormat.THREE_GPP);
					platformRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					platformRecorder.setOutputFile(addedPart != null ? addedPart.getPath() : filePath);
					platformRecorder.prepare();
					platformRecorder.start();
				} catch (Exception e) {
					// A start failure is reported as refused capture; platformRecorder is left
					// set, so finish2 still stops and releases it and deletes the file.
					sendEmptyMessage(HANDLE_PERMISSION_DENIED);
				}
			} else {
				int audioChannel = RecorderConfig.getChannel();
				captureThread = new AudioRecordThread(RecordService.instance, sampleRate,
						audioChannel, this, pcmQueue, unmuteOnStart);
				captureThread.start();
				encoderThread = new Mp3EncodeThread(RecordService.this, filePath, sampleRate,
						(audioChannel == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1, this, pcmQueue, continueRecording);
				encoderThread.start();
			}
			// The first tick lands one second after start.
			sendEmptyMessageDelayed(HANDLE_INCRESS_TIME, 1000);
		}

		/**
		 * Cancels the AAC encoder and asks the MP3 encoder to finish; the capture thread and the
		 * platform recorder are left to finish2.
		 */
		public void stop() {
			if (m4aEncoder != null) {
				m4aEncoder.cancel();
			}
			if (encoderThread != null) {
				encoderThread.requestFinish();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_INCRESS_TIME:
				// Clearing first leaves a single pending tick even when start or resume queued
				// another, so time grows by exactly 1000 ms per second.
				removeMessages(HANDLE_INCRESS_TIME);
				RecordService.this.elapsedTime += 1000;
				RecordWindows window = RecordWindows.getInstance();
				if (window != null) {
					window.updateTime();
				}
				sendEmptyMessageDelayed(HANDLE_INCRESS_TIME, 1000);
				break;
			case HANDLE_PERMISSION_DENIED:
				// With RECORD_AUDIO granted the failure is announced with the another_app_is_reco
				// message, otherwise with the permission-denied one; in both cases
				// finishRecording(false) drops the partial file.
				if (ContextCompat.checkSelfPermission(RecordService.this, Manifest.permission.RECORD_AUDIO)
						== PackageManager.PERMISSION_GRANTED) {
					SpeakServiceClient.getInstance().speak(getString(R.string.another_app_is_reco));
				} else {
					SpeakServiceClient.getInstance().speak(getString(R.string.recorder_permission_denied_w));
				}
				finishRecording(false);
				if (RecordWindows.getInstance() != null) {
					RecordWindows.getInstance().finish();
				}
				break;
			case HANDLE_CAN_NOT_TO_RECORDING:
				SpeakServiceClient.getInstance().speak(getString(R.string.recording_encoding));
				// Unlike a capture failure, this path keeps what was already written.
				finishRecording(true);
				if (RecordWindows.getInstance() != null) {
					RecordWindows.getInstance().finish();
				}
				break;
			case HANDLE_SCAN_FILE:
				// The scan is skipped once the service is gone, but the foreground notification is
				// still removed.
				if (instance != null) {
					scanMediaFile(RecordService.this, (String) msg.obj);
				}
				stopForeground(true);//移除前台服务，去除通知栏
				break;
			}
		}

		/**
		 * Stops the tick and ends whichever recorders exist, passing keep through so each one
		 * saves or discards its output. The platform recorder's file is sent for scanning here
		 * whether it was kept or not.
		 */
		public void finish2(boolean keep) {
			removeMessages(HANDLE_INCRESS_TIME);
			if (platformRecorder != null) {
				try {
					// stop() throws when nothing was recorded; release still runs.
					platformRecorder.stop();
				} catch (Exception e) {
				}
				platformRecorder.release();
				platformRecorder = null;
				if (addedPart != null) {
					// Abandoning drops only the added part; the original file stays as it was.
					if (keep) {
						appendAmrFrames(addedPart, filePath);
					}
					addedPart.delete();
				} else if (!keep) {
					new File(filePath).delete();
				}
				sendMessage(obtainMessage(HANDLE_SCAN_FILE, filePath));
			}
			if (captureThread != null) {
				captureThread.requestStop(keep);
			}
			if (m4aEncoder != null) {
				m4aEncoder.finish(keep);
			}
			if (encoderThread != null) {
				encoderThread.requestStop(keep);
			}
		}

		/**
		 * An amr file is its 6-byte "#!AMR\n" header followed by frames, so the added part's frames
		 * go on after the original's.
		 */
		private void appendAmrFrames(File part, String path) {
			byte[] buf = new byte[4096];
			int readlen;
			try {
				FileInputStream in = new FileInputStream(part);
				FileOutputStream out = new FileOutputStream(path, true);
				// Skipping the part's own header leaves the merged file with one header, and
				// opening the original in append mode keeps that header first.
				in.skip(6);
				while ((readlen = in.read(buf)) > 0) {
					out.write(buf, 0, readlen);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Removing the tick keeps paused time out of elapsedTime; resume posts it again.
		 */
		public void pause() {
			removeMessages(HANDLE_INCRESS_TIME);
			if (platformRecorder != null) {
				platformRecorder.pause();
			}
			if (captureThread != null) {
				captureThread.pause();
			}
		}
	}

	/**
	 * The values pushed through setState; RecordWindows keeps its own copies of the same numbers.
	 */
	static final int STATE_STOPPED = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_PAUSED = 2;

	/**
	 * Goes foreground again because HANDLE_SCAN_FILE removed it. With prompts on, capture starts
	 * only after the spoken cue and the prompt sound finish, so the state reads recording during
	 * that gap while nothing is captured yet.
	 */
	public void startRecording() {
		startForeground(1, foregroundNotification(android.R.drawable.ic_btn_speak_now));
		setState(STATE_RECORDING);
		if (Config.getInstance().valueOr("start_stop_with_prompt", true)) {
			SpeakServiceClient.getInstance().speakThenRunAsync(getString(R.string.start_recording), new Runnable() {

				@Override
				public void run() {
					CommonUtils.vibrateTick(RecordService.this);
					final MediaPlayer player = MediaPlayer.create(RecordService.this, R.raw.speak_prompt);
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							startCallRecording();
							player.release();
						}
					});
					player.start();
				}
			});
		} else {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(250);
			startCallRecording();
		}
    }

	/**
	 * Follows the same prompt sequence as startRecording but ends in recordHandler.resume.
	 */
	public void resumeRecording() {
		setState(STATE_RECORDING);
		if (Config.getInstance().valueOr("start_stop_with_prompt", true)) {
			SpeakServiceClient.getInstance().speakThenRunAsync(getString(R.string.continue_recording), new Runnable() {

				@Override
				public void run() {
					CommonUtils.vibrateTick(RecordService.this);
					final MediaPlayer player = MediaPlayer.create(RecordService.this, R.raw.speak_prompt);
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							recordHandler.resume();
							player.release();
						}
					});
					player.start();
				}
			});
		} else {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(250);
			recordHandler.resume();
		}
    }

    /**
     * Only stops the encoders; the session is ended by finishRecording.
     */
    public void stopRecording() {
    	recordHandler.stop();
	}

	/**
	 * Ignored while a call is being recorded, so the state stays unchanged.
	 */
	public void pauseRecording() {
		if(mediaRecorder != null) {
			return;
		}

		setState(STATE_PAUSED);
		recordHandler.pause();
	}

	/**
	 * The state is set to stopped before teardown. The call-recorder path ignores keep, leaves its
	 * file in place and signals the end; the microphone path hands keep to finish2. Any open
	 * window is then closed.
	 */
	public void finishRecording(boolean keep) {
		setState(STATE_STOPPED);
		if(mediaRecorder != null) {
			try {
				// stop() throws when no audio arrived; reset and release still run.
				mediaRecorder.stop();
			} catch (Exception e) {

			}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			//震动声音结束录制
			if (Config.getInstance().valueOr("start_stop_with_prompt", true)) {
				SpeakServiceClient.getInstance().speak(getString(R.string.end_recording));
			} else {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(new long[]{10, 500, 200, 500}, -1);
			}
		} else {
			recordHandler.finish2(keep);
		}
		final Activity activity = RecordWindows.getInstance();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Mirrors every state change to SpeakServiceClient under com.elvator.record.state.
	 */
	private void setState(int newState) {
		state = newState;
		SpeakServiceClient.getInstance().setRemoteInt("com.elvator.record.state", state);
	}

	public void setElapsedTime(int time) {
		this.elapsedTime = time;
	}
}
