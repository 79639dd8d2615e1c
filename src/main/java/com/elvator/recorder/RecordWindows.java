/*
 * Shows the recording screen and turns taps, gestures and keys into calls on the running
 * RecordService, reading its state and elapsed time back through the static instance. On creation
 * it sends RecordService the intent that builds a session for a new or continued file, then
 * requests permissions and, when launched with startRecord, toggles recording itself. Start, pause
 * and resume go through toggleRecording, which blocks repeats for two seconds. Finishing, going
 * back and abandoning first pause, then ask through DialogActivity and act in onActivityResult,
 * while the service pushes timer redraws in through updateTime.
 */
package com.elvator.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import input.key.tap.KeyTapDetector;

import com.elvator.common.CommonUtils;
import com.elvator.common.DialogActivity;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.common.WeakHandler;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.support.app.ConfirmDialog;
import com.xcheng.permission.DeniedPermissions;
import com.xcheng.permission.PermissionCallback;
import com.xcheng.permission.PermissionManager;
import com.xcheng.permission.PermissionRequest;

import java.io.File;

@SuppressLint("NewApi")
public class RecordWindows extends TouchFormActivity implements KeyTapDetector.OnKeyTapListener {

	/**
	 * Forwarded to RecordService as startUnMuteRecord.
	 */
	private boolean startUnMute = false;
	private boolean isContinuing = false;
	private File originalFile = null;
	/**
	 * Milliseconds already in a continued file; stopAndReset gives it back to the service, so an
	 * abandoned continuation shows the original length again.
	 */
	private int recordTime = 0;
	/**
	 * True between onResume and onPause; updateTime posts redraws only while this is true.
	 */
	private boolean resumed = false;
	private WindowsHandler uiHandler = new WindowsHandler(this);
	/**
	 * Set by toggleRecording and cleared by TOGGLE_REPEAT two seconds later; while it is set,
	 * further toggles are dropped.
	 */
	public boolean pendingPrompt = false;
	private final KeyTapDetector keyHandler = new KeyTapDetector();
	private static RecordWindows instance = null;
	public static RecordWindows getInstance() {
		return instance;
	}
	private TextView statusText;
	private TextView timeText;
	private boolean isPlaybackActive() {
		return MusicServiceManager.getInstance().getMusicPlayService() != null &&
				MusicServiceManager.getInstance().getMusicPlayService().isPlaying();
	}

	/**
	 * Only while paused, and only when nothing is already playing, the default file is handed to
	 * MusicPlayService after the spoken cue.
	 */
	private void playRecording() {
		if (getState() == STATE_PAUSED) {
			if(!isPlaybackActive()) {//直接播放录音文件
				final String filepath = RecorderConfig.getDefaultFilePath(this);
				if (filepath != null) {
					Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
					SpeakServiceClient.getInstance().speakThenRun(getString(R.string.play_recording), new Runnable() {

						@Override
						public void run() {
							MusicPlayService.startPlayback(RecordWindows.this, filepath, 0, true);
						}
					});
				}
			}
		}
	}

    /**
     * Used for back and abandon: it finishes without keeping, stops the encoders, and sets the
     * elapsed time back to recordTime, which is zero for a new recording or the earlier length of
     * a continued file.
     */
    private void stopAndReset() {
    	final RecordService recordService = RecordService.getInstance();
		if (recordService != null) {
			recordService.finishRecording(false);
			recordService.stopRecording();
			recordService.setElapsedTime(recordTime);//这个保存了录制前已录的时间
		}
    }

    private void startPromptTimer() {
    	// TOGGLE_REPEAT ends the 2 s lockout of toggleRecording.
    	uiHandler.sendEmptyMessageDelayed(WindowsHandler.TOGGLE_REPEAT, 2000);
    }

	/**
	 * An active recording is paused while the dialog is up; a stopped session has nothing to
	 * finish.
	 */
	private void confirmFinish() {
		if(getState() == STATE_STOPPED) return;
		if(getState() == STATE_RECORDING) {
			statusText.setText(getString(R.string.pause_recording));
			pauseRecordingService();
		}
		if (MusicServiceManager.getInstance().getMusicPlayService() != null) {
			MusicServiceManager.getInstance().getMusicPlayService().pauseInBackground();
		}
		Intent intent = new Intent(getApplication(), DialogActivity.class);
		intent.putExtra("PromptString", getString(R.string.audiorecording_finish_w));
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 comes from back, 2 from finish (keeps
		// the file), and 3 from abandon.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			stopAndReset();
			this.finish();
		}

		// Finishing keeps the file through finishRecording(true).
		if (requestCode == 2 && resultCode == RESULT_OK) {
			stopService(true);
			this.finish();
		}

		if(requestCode == 3 && resultCode == RESULT_OK) {
			SpeakServiceClient.getInstance().speak(getString(R.string.cancel_recording));//放弃录音
			stopAndReset();
			// Only a new recording's default file is deleted here; a continued file stays on disk.
			if (isContinuing) {
				timeText.setText(formatRecordTime());
				statusText.setText(getString(R.string.tap_screen_to_conti));
			} else {
				new File(RecorderConfig.getDefaultFilePath(this)).delete();
				timeText.setText(formatRecordTime());
				statusText.setText(getString(R.string.tap_screen_to_start));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Message 1 is queued for 2 s by startRecordingService and resumeRecordingService, so back
		// is ignored right after a start or resume.
		if (uiHandler.hasMessages(1)) {
			return;
		}
		if(getState() != STATE_STOPPED) {
			if(getState() == STATE_RECORDING) {
				statusText.setText(getString(R.string.pause_recording));
				pauseRecordingService();
			}
			if (MusicServiceManager.getInstance().getMusicPlayService() != null) {
				MusicServiceManager.getInstance().getMusicPlayService().pauseInBackground();
			}
			Intent intent = new Intent(getApplication(), DialogActivity.class);
			intent.putExtra("PromptString", getString(R.string.audiorecording_backpress_w));
			startActivityForResult(intent, 1);
		} else {
			SpeakServiceClient.getInstance().speak(getString(R.string.back));
			this.finish();
		}
	}

	/**
	 * A continue launch is marked by intent type ContinueR and carries the original path, earlier
	 * duration and sample rate, which go to RecordService with continue set. A launch with
	 * resumeRecordWindows only redraws the time and leaves the running session alone. Any other
	 * launch sends an intent without a path or rate, so the service builds a session with the
	 * default path and rate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recording);

		ensureRecordDir(this);
		statusText = (TextView) findViewById(R.id.textviewrecording);
		timeText = (TextView) findViewById(R.id.recordtime);
		mEnterString = "";
		mContextHelpString = getString(R.string.recording_w);

		instance = this;

		final Intent intent = getIntent();
		startUnMute = intent.getBooleanExtra("startUnMuteRecord", false);

		if (intent.getType() != null && intent.getType().equals("ContinueR")) {
			Log.d("RecordWindows", "In continue recording...");
			long recordTime = intent.getLongExtra("RecordTime", 0);
			this.recordTime = (int)recordTime;
			String _recordTime = CommonUtils.formatDuration(this.recordTime);
			String originalPath = intent.getStringExtra("originalpath");
			int _sampleRate = intent.getIntExtra("sampleRate", 0);

			originalFile = new File(originalPath);
			timeText.setText(_recordTime);

			Log.d("RecordWindows", "tmp = " + _recordTime + ", recordTime" +recordTime + ", sampleRate = " + _sampleRate);

			final Intent recordIntent = new Intent(getApplication(), RecordService.class);
			recordIntent.putExtra("filepath", originalFile.getAbsolutePath());
			recordIntent.putExtra("recordcount", this.recordTime);
			recordIntent.putExtra("continue", true);
			recordIntent.putExtra("startUnMuteRecord", startUnMute);
			// A zero rate from the caller is replaced with the configured rate before sending.
			if (_sampleRate != 0) {
				recordIntent.putExtra("samplerate", _sampleRate);
			} else {
				recordIntent.putExtra("samplerate", RecorderConfig.getSampleRate(this));
			}
			startService(recordIntent);
			isContinuing = true;//是否是继续录音
		} else {//录音新建
			if(intent.hasExtra("resumeRecordWindows")){
				timeText.setText(formatRecordTime());
			} else {
				final Intent recordIntent = new Intent(getApplication(), RecordService.class);
				recordIntent.putExtra("startUnMuteRecord", startUnMute);
				startService(recordIntent);//上面的设置将通过Extra传递给RecordService
			}
		}

		View recordingLayout = findViewById(R.id.linearrecording);

		// Each gesture code calls the same action as a key in onKeyUp, and code 21 marks like a
		// double star tap; the listener for code 20 also pauses music before toggling.
		GestureHandler handler = new GestureHandler(this, recordingLayout);
		handler.setActionListener(20, new GestureHandler.ActionListener() {

			@Override
			public void onTouchActionPerformed(MotionEvent motionEvent, GestureData.GestureTouch gestureTouch) {
				if (MusicServiceManager.getInstance().getMusicPlayService() != null) {
					MusicServiceManager.getInstance().getMusicPlayService().pause();
				}
				toggleRecording();
			}
		});
		handler.setActionListener(3, new GestureHandler.ActionListener() {

			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				onBackPressed();
			}
		});
		handler.setActionListener(4, new GestureHandler.ActionListener() {

			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				confirmFinish();
			}
		});
		handler.setActionListener(1, new GestureHandler.ActionListener() {

			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				playRecording();
			}
		});
		handler.setActionListener(2, new GestureHandler.ActionListener() {

			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				abandonRecording();
			}
		});
		handler.setActionListener(21, new GestureHandler.ActionListener() {

			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				markRecording();
			}
		});

		keyHandler.setListener(this);
		PermissionRequest.PermissionRequestBuilder builder = PermissionManager.with(RecordWindows.this);
		builder.permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// In onAllowed a startRecord launch toggles recording after one second; on refusal the
		// settings offer is shown, and the window closes whichever answer is given.
		builder.request(110, new PermissionCallback() {
			@Override
			public void onAllowed() {
				startRecordExtra = intent.getBooleanExtra("startRecord", false);
				if (startRecordExtra) {
					uiHandler.postDelayed(() -> {
						toggleRecording();
					}, 1000);
				}
			}

			@Override
			public void onRefused(DeniedPermissions deniedPermissions) {
				ConfirmDialog.open(RecordWindows.this, getString(R.string.detected_that_recor), getString(R.string.deset), accepted -> {
					//转到应用设置界面授权
					if (accepted) {
						CommonUtils.openAppDetailsSettings(RecordWindows.this);
					}
					RecordWindows.this.finish();
				});
			}
		});
	}

	/**
	 * onResume reads this to skip the spoken help when the window opens to start recording
	 * straight away.
	 */
	private boolean startRecordExtra;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyHandler.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyTap(int keyCode) {

		if (keyCode == KeyEvent.KEYCODE_STAR) {
			boolean isPending = uiHandler.hasMessages(keyCode);
			uiHandler.removeMessages(keyCode);
			if (isPending) {
				markRecording();
			} else {
				uiHandler.sendEmptyMessageDelayed(keyCode, 1000);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			toggleRecording();
		} else if (keyCode == getUpKeyCode()) {
			playRecording();
		} else if (keyCode == getDownKeyCode()) {
			abandonRecording();
		} else if (keyCode == getLeftKeyCode()) {
			onBackPressed();
		} else if (keyCode == getRightKeyCode()) {
			confirmFinish();
		}
		keyHandler.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Consumes long presses so that the default handling does not run.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
		// Cleared only if this is still the current window, since a newer instance may have
		// replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The status text follows the service state; a stopped session shows the continue prompt
		// when the file is a continuation.
		switch (getState()) {
			case STATE_STOPPED:
				if(isContinuing) {
					statusText.setText(getString(R.string.tap_screen_to_conti));
				} else {
					statusText.setText(getString(R.string.tap_screen_to_start));
				}
				break;
			case STATE_RECORDING:
				statusText.setText(getString(R.string.recording));
				break;
			case STATE_PAUSED:
				statusText.setText(getString(R.string.tap_screen_to_conti));
				break;
			default:
				break;
		}
		timeText.setText(formatRecordTime());
		if (!startRecordExtra) {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.recording_w));
		}
		resumed = true;
	}

	private void ensureRecordDir(Context context) {
		File dir = new File(CommonUtils.getCacheDir(context) + File.separator + getString(R.string.app_name_recorder));
		if(!dir.exists()) {
			dir.mkdir();
		}
	}

	/**
	 * Goes through startService; the service adds the mark only while an MP3 encoder is running.
	 */
	private void markRecording() {
		Intent i = new Intent("com.elvator.action.recording.mark");
		i.setClass(this, RecordService.class);
		startService(i);
	}

	private String formatRecordTime() {
		RecordService service = RecordService.getInstance();
		// With no service running, the time reads zero and the state reads stopped.
		int time = service != null ? service.getElapsedTime() : 0;
		return CommonUtils.formatDuration(time);
	}

	private int getState() {
		RecordService service = RecordService.getInstance();
		return service != null ? service.getState() : STATE_STOPPED;
	}
	
	private void abandonRecording() {
		if (getState() == STATE_STOPPED) return;
		if (getState() == STATE_RECORDING) {
			statusText.setText(getString(R.string.pause_recording));
			pauseRecordingService();
		}
		if (MusicServiceManager.getInstance().getMusicPlayService() != null) {
			MusicServiceManager.getInstance().getMusicPlayService().pauseInBackground();
		}
		Intent intent = new Intent(getApplication(), DialogActivity.class);
		intent.putExtra("PromptString", getString(R.string.audiorecording_abandon_w));
		startActivityForResult(intent, 3);
	}

	private void toggleRecording() {
		// The lock is taken before the state switch, so every call within two seconds of the last
		// one is dropped, whatever the state.
		if (!pendingPrompt) {
			pendingPrompt = true;
			startPromptTimer();
			switch (getState()) {
			case STATE_STOPPED:
				statusText.setText(getString(R.string.recording));
				startRecordingService(mContext);
				break;
			case STATE_RECORDING:
				statusText.setText(getString(R.string.pause_recording));
				pauseRecordingService();
				break;
			case STATE_PAUSED:
				statusText.setText(getString(R.string.recording));
				resumeRecordingService(mContext);
				break;
			default:
				break;
			}
		}
	}

    /**
     * The same numbers as RecordService's states; getState compares against these.
     */
    private static final int STATE_STOPPED = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_PAUSED = 2;
	public void updateTime() {
    	if (resumed) {
			uiHandler.sendEmptyMessage(WindowsHandler.UPDATE_TIME);
		}
	}

	/**
	 * Unlike stopAndReset, this leaves the elapsed time as recorded.
	 */
	private void stopService(boolean keep) {
		RecordService service = RecordService.getInstance();
		if (service != null) {
			service.finishRecording(keep);
		}
	}

	public void startRecordingService(Context context) {
		// Message 1 blocks back for two seconds; the start is skipped if no service is running.
		uiHandler.sendEmptyMessageDelayed(1, 2000);
		RecordService service = RecordService.getInstance();
		if (service != null) {
			service.startRecording();
		}
	}

	public void resumeRecordingService(Context context) {
		uiHandler.sendEmptyMessageDelayed(1, 2000);
		RecordService service = RecordService.getInstance();
		if (service != null) {
			service.resumeRecording();
		}
	}

	private void pauseRecordingService() {
		RecordService service = RecordService.getInstance();
		if (service != null) {
			service.pauseRecording();
		}
	}

	/**
	 * Takes the window as owner through WeakHandler: UPDATE_TIME redraws the timer and
	 * TOGGLE_REPEAT releases the toggle lock. Message 1 and the key-code messages have no case
	 * here and serve only as pending markers.
	 */
	private static class WindowsHandler extends WeakHandler<RecordWindows> {
		private static final int UPDATE_TIME = 2;
		private static final int TOGGLE_REPEAT = 3;

		public WindowsHandler(RecordWindows owner) {
			super(owner);
		}

		@Override
		protected void handleMessage(Message msg, RecordWindows owner) {
			switch (msg.what) {
			case UPDATE_TIME:
				if (owner.timeText != null) {
					owner.timeText.setText(owner.formatRecordTime());
				}
				break;
			case TOGGLE_REPEAT:
				owner.pendingPrompt = false;
				break;
			default:
				break;
			}
		}
	}
}
