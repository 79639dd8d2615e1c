/*
 * Speaks a list of MenuItem texts one at a time as a teleprompter, driven by volume keys, gestures
 * and phone-call state. Callers must launch it through start, which stores the items and settings
 * in static fields first; onDestroy clears them. Playback state is held in speakIndex, autoAdvance
 * and pendingUtteranceId. startSpeaking picks the index, speakCurrent selects and speaks the item,
 * and onSpeakResult checks the finished utterance id. scheduleNextPage then either posts message 1
 * to NextHandler after the configured interval or calls speakCurrent directly to advance or stop.
 */
package com.elvator.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import input.key.tap.KeyTapDetector;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.SpeechCallback;
import com.elvator.common.WeakHandler;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

@SuppressLint("NewApi")
public class TeleprompterActivity extends CommonListActivity implements SpeechCallback {

	/**
	 * Set by start before the activity exists and nulled in onDestroy; fillListView, speakCurrent
	 * and the jump gesture read it.
	 */
	private static List<MenuItem> listItems;

	private static EditorSettings readConfig;

	/**
	 * Set when the settings screen is opened, so that onResume rebuilds readConfig and the voice
	 * prefixes once on return.
	 */
	private boolean reloadOnResume = false;
	private NextHandler handler = new NextHandler(this);

	/** 当前朗读的列表项下标 (-1 表示停止) */
	private int speakIndex = -1;
	/** true: 自动朗读模式；false: 手动浏览模式 */
	private boolean autoAdvance = false;
	/** 已发起朗读但尚未收到完成回调的 utteranceId (-1 表示无) */
	private int pendingUtteranceId = -1;

	private int initialFocusIndex = -1;

	private final KeyTapDetector volumeKeyHandler = new KeyTapDetector();

	private TelephonyManager telephonyManager = null;
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String number) {
			// Only automatic playback is interrupted; manual single-item reads are left alone.
			if (!isPlaying() || !autoAdvance) return;
			// 来电等打断导致朗读停止后，暂存当前位置
			int resumeIndex = speakIndex;
			// stopPlayback clears speakIndex and autoAdvance, so both are restored afterwards. For
			// any state other than idle, reading stays silent but keeps its place; when the call
			// ends, the same item is spoken again from its start.
			stopPlayback();
			autoAdvance = true;
			speakIndex = resumeIndex;
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				startSpeaking(true, false);
			}
		}
	};

	private static final class NextHandler extends WeakHandler<TeleprompterActivity> {
		public NextHandler(TeleprompterActivity activity) {
			super(activity);
		}

		@Override
		protected void handleMessage(Message msg, TeleprompterActivity activity) {
			activity.speakCurrent(false);
		}
	}
	private boolean isPlaying() {
		return speakIndex != -1;
	}
	private void reloadVoicePrefixes() {
		InVoiceHelper.reloadPrefix(EditorSettings.preference);
		InVoiceHelper.getPrefix();
		InVoiceHelper.getCNPrefix();
		InVoiceHelper.getENPrefix();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		reloadVoicePrefixes();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		volumeKeyHandler.setListener(new KeyTapDetector.OnKeyTapListener() {
			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					// A long press of volume down starts automatic reading from the selected item.
					startSpeaking(true, true);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					SpeakServiceClient.getInstance().registerTwoStringCallback("SWITCH_ONOFF_SCREEN_FREEZE", null, null);
				}
				return false;
			}

			@Override
			public boolean onKeyTap(int keyCode) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					// A tap reads one item manually: volume down moves forward, volume up moves
					// back.
					startSpeaking(false, keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
				}
				return false;
			}
		});
		setItemsClickable(false);
		initialFocusIndex = getIntent().getIntExtra("focusIndex", -1);
		enterListPage(initialFocusIndex);
		mListView.registerGesture(-13, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				// The settings screen opens only when nothing is playing; onResume then reloads
				// the configuration.
				if (!isPlaying()) {
					// 读配置
					reloadOnResume = true;
					DMEditorSettings.start(TeleprompterActivity.this, true);
				}
			}
		});
		mListView.registerGesture(-14, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch touch) {
				if (!isPlaying()) {
					// Switches between the ends: jumps to the first item, or to the last when the
					// first is already selected.
					if (mListView.getSelectedPosition() != 0) {
						mListView.setSelectedPosition(0, true, true);
					} else {
						mListView.setSelectedPosition(listItems.size() - 1, true, true);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		stopPlayback();
		setItemsClickable(true);
		listItems = null;
		readConfig = null;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except back is consumed here and passed to the tap detector, so the default
		// handling of volume keys does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        return super.onKeyDown(keyCode, event);
	    }
		volumeKeyHandler.onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        return super.onKeyUp(keyCode, event);
	    }
		volumeKeyHandler.onKeyUp(keyCode, event);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reloadOnResume) {
			readConfig = new EditorSettings(TeleprompterActivity.this, false);
			reloadVoicePrefixes();

			reloadOnResume = false;
		}
	}

	private void enterListPage(final int position) {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<CommonItem> menuItems) {
				menuItems.addAll(listItems);
			}
			
			@Override
			public String getPromptText() {
				return TeleprompterActivity.this.getString(R.string.injector_interface);
			}
			@Override
			public void onRightFling() {
				TeleprompterActivity.this.startSpeaking(true, true);
			}
		});
		
		if (position != -1) {
			// The selection is restored one second later, and only if the list is still at level
			// 1.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mCurrentLevel == 1) {
						mListView.setSelectedPosition(position, true, true);
					}
				}
			}, 1000);
		}
	}

	/**
	 * 开始或继续朗读。
	 *
	 * @param auto    true=自动连续朗读；false=手动逐条浏览
	 * @param forward true=前进到下一条，false=后退到上一条
	 */
	private void startSpeaking(boolean auto, boolean forward) {
		// Clearing the pending id means a callback from the speech being replaced does not match
		// and cannot advance playback.
		pendingUtteranceId = -1;
		autoAdvance = auto;

		int selectedIndex = mListView.getSelectedPosition();
		if (auto) {
			// With item 3 selected, auto reads 3, manual forward reads 4 and manual back reads 2.
			// With nothing selected (-1), forward starts at 0, while back gives -2, which
			// speakCurrent rejects.
			speakIndex = selectedIndex;
		} else {
			speakIndex = selectedIndex + (forward ? 1 : -1);
		}
		if (forward && selectedIndex == -1) {
			speakIndex = 0;
		}
		speakCurrent(true);
	}


	/**
	 * 设置列表项的可点击状态
	 */
	private void setItemsClickable(boolean clickable) {
		if (listItems == null) return;
		for (MenuItem item : listItems) {
			item.setClickable(clickable);
		}
	}


	private boolean stopPlayback() {
		// Returns true only when something was playing, which lets onBackPressed use the first
		// back press to stop reading.
		if (isPlaying()) {
			speakIndex = -1;
			pendingUtteranceId = -1;
			autoAdvance = false;
			handler.removeMessages(1);
			SpeakServiceClient.getInstance().setIntParameter(1, 2);
			SpeakServiceClient.getInstance().stopSpeaking();
			return true;
		}
		return false;
	}

	private void speakCurrent(boolean freshStart) {
		// A continuation moves on one item in auto mode; in manual mode it ends playback, because
		// a tap reads only one item.
		if (!freshStart) {
			if (autoAdvance) {
				speakIndex++;
			} else {
				speakIndex = -1;
			}
		}

		// Running past either end, or having no items, returns to the stopped state.
		if (listItems == null || speakIndex >= listItems.size() || speakIndex < 0) {
			speakIndex = -1;
			return;
		}

		mListView.setSelectedPosition(speakIndex, false, !autoAdvance);
		mListView.scheduleReveal(speakIndex);

		// Any queued next-item message and the current speech are cancelled first, so the previous
		// item does not keep speaking over this one.
		handler.removeMessages(1);
		SpeakServiceClient.getInstance().stopSpeaking();

		MenuItem item = listItems.get(speakIndex);
		InVoicePreference preference = EditorSettings.preference;
		InVoiceEngine voiceEngine = preference.getInVoiceEngine();
		String displayText = item.cmdStr;

		// Each engine branch stores the id returned by its speak call; onSpeakResult advances only
		// when the finished id matches it.
		switch (voiceEngine) {
		case NaverClovaVoice: {
			pendingUtteranceId = SpeakServiceClient.getInstance().speakWithStringCallback(
					preference.getNaverClovaTtsPrefix(), displayText,
					2, this);
			break;
		}
		case Off:
			pendingUtteranceId = SpeakServiceClient.getInstance().speakIdWithCallback(0,
					displayText, this);
			break;
		case FollowDMVoice:
			pendingUtteranceId = SpeakServiceClient.getInstance().speakFullCallback(null, null, displayText,
					2, this);
			break;
		case ThirdVoice:
			pendingUtteranceId = SpeakServiceClient.getInstance().enqueueSpeech(preference.getThirdTtsName(),
					displayText, 2, this);
			break;
		}
	}

	@Override
	public void onSpeakResult(int utteranceId, int result) {
		// The result code is ignored; callbacks for stopped or replaced utterances carry an older
		// id and are dropped.
		if (utteranceId == pendingUtteranceId) {
			scheduleNextPage();
		}
	}

	/**
	 * 朗读下一条。如果配置了间隔且为自动模式，则延迟后朗读；否则立即朗读。
	 */
	private void scheduleNextPage() {
		int intervalMsec = readConfig.getTeleprompterInterval();
		// Manual mode, or a zero or negative interval, continues at once without a delay.
		if (autoAdvance && intervalMsec > 0) {
			handler.sendEmptyMessageDelayed(1, intervalMsec);
		} else {
			speakCurrent(false);
		}
	}

	public static void start(Activity activity, EditorSettings config, List<MenuItem> items, int fromIndex, int requestCode) {
		readConfig = config;
		listItems = items;
		Intent intent = new Intent(activity, TeleprompterActivity.class);
		// With no start index, the activity is launched without expecting a result. Otherwise the
		// index is passed as focusIndex and a result is requested.
		if (fromIndex == -1) {
			activity.startActivity(intent);
		} else {
			intent.putExtra("focusIndex", fromIndex);
			activity.startActivityForResult(intent, requestCode);
		}
	}
	@Override
	public void onBackPressed() {
		if (!stopPlayback()) {
			int position = mListView.getSelectedPosition();
			// A result is set only when the selection has moved from where it started; the extra
			// carries the item's cmdStrId, not its position.
			if (position != -1 && position != initialFocusIndex) {
				CommonItem item = mListView.getSelectedListItem();
				if (item != null && item instanceof MenuItem) {
					MenuItem menuItem = (MenuItem) item;
					Intent intent = new Intent();
					intent.putExtra("focusIndex", menuItem.cmdStrId);
					setResult(RESULT_OK, intent);
				}
			}
			Fusion.syncForceTTS(getString(R.string.back));
			super.onBackPressed();
		}
	}
}
