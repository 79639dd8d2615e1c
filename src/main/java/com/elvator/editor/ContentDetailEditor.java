/*
 * Shows text passed in an intent, or read from a file, in a speech-driven editor. A one-character
 * selection acts as the cursor, and key taps, long presses and touch gestures move it by character
 * or by segment and speak what it lands on. Text longer than 50000 characters is kept whole in
 * fullText while the edit box shows a window of it. windowOffset and windowEnd map window
 * positions to full-text positions for navigation, edits, search and saving. Menus built as
 * TouchListDialog pages drive copying, splitting, find and replace, extraction and saving to a
 * file, a note row, a clipboard row or a cloud request.
 */
package com.elvator.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import input.key.tap.KeyTapDetector;
import lib.core.service.IDownloadService;
import speak.service.aidl.IAudioService;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.FileExplorer;
import com.elvator.common.MenuItem;
import com.elvator.common.PermissionChecker;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.SpeechCallback;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.tts.MainVoiceScene;
import com.elvator.editor.TouchListDialog.ListPage;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.app.Validator;
import com.elvator.push.ApiResponse;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.NoteTable;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives cursor, text-change and edit-finished callbacks from DMEditText through
 * EditActionListener. OnDismissListener lets a closing menu dialog re-announce the entry prompt
 * through updateEnterString.
 */
public class ContentDetailEditor extends TouchFormActivity
		implements DMEditText.EditActionListener, DialogInterface.OnDismissListener {
	private String fileEncoding;
	private StringBuilder fullText;
	EditorSettings settings;
	/**
	 * Static, so every instance shares it. onCreate sets its target package before each
	 * bindService call, and the binding result decides whether onDestroy unbinds.
	 */
	private static final Intent downloadIntent = new Intent("com.elvator.SystemOptionService.fordownload");

	/**
	 * Set and cleared by downloadConnection. While it is non-null, saveToFile writes through this
	 * service instead of opening the file itself.
	 */
	private IDownloadService downloadService;
	private boolean downloadBound;
	/**
	 * Created lazily by getHistory, which file loading calls. onPause saves the read position only
	 * once this exists.
	 */
	private EditHistory historyManager;

	DMEditText editText;
	/**
	 * Last segment spoken by interactive segment navigation, offered by the copy-last-read menu
	 * items. Any character move clears it.
	 */
	private String lastReadText;
	/**
	 * Row id and kind of the clipboard entry from the launching intent. updateCloudClipboard
	 * treats kind 0 as a local provider row, and kinds 1 and 2 as cloud entries with different
	 * length limits.
	 */
	private int clipboardId;
	private int clipboardType;
	private Uri fileUri;
	private File currentFile;
	/**
	 * Full-text index of the first displayed character. windowEnd is the exclusive full-text end,
	 * so when truncated the box shows fullText from windowOffset up to windowEnd.
	 */
	private int windowOffset;
	private int windowEnd;
	/**
	 * Content as received in the clipboard modes. Back and the edit menu compare it with the box
	 * to detect unsaved clipboard changes, and successful updates refresh it.
	 */
	private String clipboardOriginal = null;
	/**
	 * Set while onSelectionChangedNotify swaps the window, so the selection changes caused by that
	 * swap do not trigger another swap.
	 */
	private boolean replacing = false;
	/**
	 * Id of the utterance whose completion should advance continuous reading. speechListener
	 * compares incoming ids against it.
	 */
	private int pendingSpeechId = -1;
	// 连续朗读：当前段读完后自动朗读下一段
	private SpeechCallback speechListener = new SpeechCallback() {
		@Override
		public void onSpeakResult(int id, int result) {
			// Chains reading: when the tracked utterance finishes with result 0,
			// navigateSelection(1, true) speaks the next segment with this same listener and
			// stores the new id. Reading thus continues until no segment is left or another
			// utterance replaces the id.
			if (pendingSpeechId == id && result == 0) {
				navigateSelection(1, true);
			}
		}
	};

	// ====================== 生命周期 ======================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Content comes from one of two extras: ContentDetail text is shown at once, while
		// ContentFile is loaded in the background. With neither extra, or with a path that is not
		// a file, the activity finishes before the handlers are installed. The TextSize extra wins
		// over the stored setting.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dmeditor_view);
		downloadIntent.setPackage("com.elvator.dmoption");
		downloadBound = bindService(downloadIntent, downloadConnection, Context.BIND_AUTO_CREATE);
		editText = (DMEditText) findViewById(R.id.text);
		settings = new EditorSettings(this, false);
		Intent intent = getIntent();
		// Binds the speech service only when no remote is connected yet. speakWhenReady polls
		// until one is.
		if (SpeakServiceClient.getInstance().getRemoteServiceSafe() == null) {
			SpeakServiceClient.bindSpeakService(this, serviceConnection);
		}
		if (intent.hasExtra("EnterString"))
			mEnterString = intent.getStringExtra("EnterString");
		noteId = intent.getIntExtra("NoteId", -1);
		requestResult = intent.getBooleanExtra("RequestResult", false);
		// 设置字体大小
		float defaultSize = 14;
		if (intent.hasExtra("TextSize")) {
			defaultSize = intent.getFloatExtra("TextSize", defaultSize);
		} else {
			defaultSize = settings.getTextSize();
		}
		editText.setTextSize(defaultSize);

		if (intent.hasExtra("ContentDetail")) {
			String content = intent.getStringExtra("ContentDetail");
			editText.setText(content);
			speakWhenReady();
			// editMode records the source of the text. 0 is empty new text, opened straight into
			// typing with the soft keyboard; 1 is local clipboard text, recognised by the entry
			// prompt; 2 is used when a clipboard_type extra is present, and overrides 1.
			// saveToFile and saveNewNote set it back to -1.
			if (TextUtils.isEmpty(content)) {
				editMode = 0;
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			} else if (TextUtils.equals(getString(R.string.clipboard_editor_in), mEnterString)) {
				editMode = 1;
				clipboardOriginal = content;
			}
			if (intent.hasExtra("clipboard_type")) {
				editMode = 2;
				clipboardOriginal = content;
				clipboardId = intent.getIntExtra("_id", -1);
				clipboardType = intent.getIntExtra("clipboard_type", -1);
			}
		} else if (intent.hasExtra("ContentFile")) {
			String filePath = intent.getStringExtra("ContentFile");
			File file = new File(filePath);
			// A path that is not a regular file, including a directory, is announced and closes
			// the editor.
			if (!file.isFile()) {
				Fusion.syncForceTTS(getString(R.string.file_does_not_exist));
				finish();
				return;
			}
			currentFile = file;
			// The intent data URI is kept so loadFileAsync can copy the content when the path
			// itself is unreadable.
			fileUri = intent.getData();
			loadFileAsync();
		} else {
			finish();
			return;
		}
		setupTouchHandler();
		setupKeyHandler();
		editText.setEditActionListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unbinds only if bindService succeeded, and clears the flag so the unbinding is done
		// once.
		if (downloadBound) {
			downloadBound = false;
			unbindService(downloadConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		updateEnterString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyHandler.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The soft right key leaves typing by switching the box back to TYPE_NULL.
		if (KeyEvent.KEYCODE_SOFT_RIGHT == event.getKeyCode()) {
			editText.setInputType(InputType.TYPE_NULL);
		}
		keyHandler.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the window bounds and the window-relative cursor for this file. loadFileAsync
		// restores them the next time the same file is opened.
		if (currentFile != null && historyManager != null) {
			int cursorPos = getCursorPosition();
			historyManager.saveReadPosition(currentFile, windowOffset, windowEnd, cursorPos);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// settingsChanged is set before opening the settings screen or the teleprompter, so
		// returning from either reloads settings and text size.
		if (settingsChanged) {
			settings = new EditorSettings(this, false);
			editText.setTextSize(settings.getTextSize());
			settingsChanged = false;
		}
		// Skips the entry announcement on the first resume, where loading speaks the prompt
		// itself. It is also skipped after a folder result, where saveToFile makes its own
		// announcement.
		if (!firstResume) {
			updateEnterString();
		}
		firstResume = false;
	}

	// Activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 2 is a file explorer pick; 3 and 5 return a directory for saving, and 5
		// also closes after the save; 4 returns a note id from the note save activity; 6 returns a
		// focus position from the teleprompter.
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
			case 2: {
				String filePathName = data.getStringExtra("FilePathName");
				File file = new File(filePathName);
				// A .txt pick opens a fresh editor on that file and closes this one, remembering
				// the folder for the next explorer launch. Other files go to an external viewer.
				if (filePathName.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
					SpeakServiceClient.getInstance().setRemoteString("super_editor_last_folder", file.getParent());
					startWithFile(this, file);
					finish();
				} else {
					try {
						Intent fileIntent = new Intent(Intent.ACTION_VIEW);
						fileIntent.setPackage("com.elvator.phoneapp.kc");
						Uri uri;
						// From Android N a file URI cannot be handed to another app, so the file
						// is exposed through this app's FileProvider with a read grant.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
						} else {
							uri = Uri.fromFile(file);
						}
						// Only .pdf gets the PDF type; every other non-txt file is sent with the
						// Word document type.
						fileIntent.setDataAndType(uri, filePathName.toLowerCase(Locale.ENGLISH).endsWith(".pdf") ? "application/pdf" : "application/msword");
						fileIntent.putExtra("url", file.getAbsolutePath());
						fileIntent.putExtra("title", file.getName());
						fileIntent.putExtra("isLocal", true);
						startActivity(fileIntent);
						finish();
					} catch (Exception e) {
						SpeakServiceClient.getInstance().speakOnce(getString(R.string.please_install_a_ne_1));
						e.printStackTrace();
					}
				}
				break;
			}
			case 3:
			case 5: {
				String path = data.getStringExtra("FilePathName");
				if (path != null) {
					// Marks the coming resume so that it does not re-announce the entry prompt.
					firstResume = true;
					File targetFile = new File(path);
					if (targetFile.isDirectory()) {
						saveToFile(new File(targetFile, defaultFileName), true, requestCode == 5);
					} else {
						Fusion.syncForceTTS(getString(R.string.unable_to_write_to));
					}
				}
				break;
			}
			case 4: {
				int id = data.getIntExtra("noteId", -1);
				if (id != -1) {
					noteId = id;
				}
				break;
			}
			case 6: {
				int offset = data.getIntExtra("focusIndex", -1);
				// focusIndex is a full-text position, so seekTo loads the matching window when the
				// text is truncated.
				if (offset != -1)
					seekTo(offset);
			}

			default:
				break;
		}

	}

	private long lastBackTime = -1;

	@Override
	public void onBackPressed() {
		// Ignores back for one second after a press that left typing mode, so a quick second press
		// does not also leave the editor.
		if (Math.abs(SystemClock.elapsedRealtime() - lastBackTime) < 1000) return;
		// While typing, the first back press only leaves input mode.
		if (editText.isTextInputType()) {
			lastBackTime = SystemClock.elapsedRealtime();
			editText.setInputType(InputType.TYPE_NULL);
		} else {
			// Callers that used startForResult get the text back as ContentDetail, and the editor
			// closes without any save prompt.
			if (requestResult) {
				try {
					Intent data = new Intent();
					data.putExtra("ContentDetail", editText.getText().toString());
					setResult(RESULT_OK, data);
					finish();
					return;
				} catch (Exception e) {
				}
			}
			// Modified file or note content asks to save first. OK saves and closes; cancel closes
			// without saving.
			if ((currentFile != null || noteId != -1) && modified) {
				ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.current_content_has)) {
					@Override
					public String optCancelText() {
						return ContentDetailEditor.this.getString(R.string.stroke_left);
					}

					@Override
					public String optOkText() {
						return ContentDetailEditor.this.getString(R.string.right_stroke_save);
					}
				};
				dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

					@Override
					public void onResult(boolean result) {
						if (result) {
							if (currentFile != null)
								saveToFile(currentFile, false, true);
							else saveNewNote(null, true);
						} else {
							finish();
						}
					}
				});
				dialog.show();
			} else {
				// Text typed into an empty new editor offers a choice of saving as a file or as a
				// note. Declining closes the editor.
				if (editMode == 0 && !TextUtils.isEmpty(editText.getText())) {
					ConfirmDialog.open(this, getString(R.string.dmeditor_made_chang_w), new FullScreenDialog.onResultListener() {

						@Override
						public void onResult(boolean result) {
							if (result) {
								TouchListDialog.show(ContentDetailEditor.this, getString(R.string.please_select_a_sav), new ListPage() {

									@Override
									public void fillListView(List<CommonItem> items) {
										items.add(new MenuItem(R.string.save_to_file, getString(R.string.save_to_file)));
										items.add(new MenuItem(R.string.save_as_note, getString(R.string.save_as_note)));
									}

									@Override
									public String getPrompt() {
										return getString(R.string.save_type_selection);
									}

									@Override
									public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
										dialog.setOnDismissListener(null);
										dialog.dismiss();
										if (item.cmdStrId == R.string.save_to_file) {
											saveAs(false, true);
										} else if (item.cmdStrId == R.string.save_as_note) {
											// Saving a note needs a permission. If
											// requestPermission returns false nothing is saved,
											// and the list has already been dismissed.
											if (!PermissionChecker.requestPermission(ContentDetailEditor.this, 4120, true))
												return;
											saveAs(true, true);
										}
									}

								}, ContentDetailEditor.this);
							} else {
								finish();
							}
						}
					});
					return;
				} else if ((editMode == 1 || editMode == 2) && !TextUtils.equals(clipboardOriginal, editText.getText())) {
					ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.you_have_modified_t)) {

						@Override
						protected String onOkText() {
							return ContentDetailEditor.this.getString(R.string.update);
						}

						@Override
						public String optOkText() {
							return CursorGestureConfig.isToastEnabled() ? ContentDetailEditor.this.getString(R.string.update) : ContentDetailEditor.this.getString(R.string.right_stroke_update);
						}
					};
					confirmDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								if (editMode == 1) updateClipboard(true);
								else updateCloudClipboard(true);
							} else {
								finish();
							}
						}

					});
					confirmDialog.show();
					return;
				}
				Fusion.syncForceTTS(getString(R.string.back));
				super.onBackPressed();
			}
		}
	}

	/**
	 * Reads the file off the main thread into a private buffer and applies it in onPostExecute on
	 * the UI thread. On failure it announces the error and finishes.
	 */
	@SuppressLint("NewApi")
	private void loadFileAsync() {
		AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {
			private StringBuilder content = new StringBuilder();

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// When the path is unreadable but a content URI came with the intent, the
					// content is copied to a readable file, which then replaces currentFile.
					if (fileUri != null && !currentFile.canRead()) {
						File f = EditorUtils.copyUriToFile(ContentDetailEditor.this, fileUri, currentFile.getName());
						if (f != null) currentFile = f;
					}
					// The detected encoding is kept so a later save can write back in the same
					// charset when that charset can hold the text.
					fileEncoding = CommonUtils.detectFileEncoding(currentFile);
					FileInputStream in = new FileInputStream(currentFile);
					try {
						InputStreamReader reader = new InputStreamReader(in, fileEncoding);
						BufferedReader bufferedReader = new BufferedReader(reader);
						char[] buffer = new char[1024];
						int size;
						while ((size = bufferedReader.read(buffer)) > 0) {
							content.append(buffer, 0, size);
						}
					} finally {
						in.close();
					}
					// A file ending in contentdetail.temp only carries text into the editor. It is
					// deleted after reading and currentFile is cleared, so the text behaves like
					// intent content: no file history and no plain save.
					if (currentFile.getAbsolutePath().endsWith("contentdetail.temp")) {
						currentFile.delete();
						currentFile = null;
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// Above 50000 characters only the first 50000 are shown. windowOffset stays 0
					// and windowEnd becomes 50000, while fullText holds the whole text.
					if (content.length() > 50000) {
						truncated = true;
						fullText = content;
						editText.append(content, 0, 50000);
						windowEnd = 50000;
					} else {
						editText.append(content);
					}
					// append leaves the caret after the text; reading starts at the top
					editText.setSelection(0, Math.min(1, editText.length()));
					if (currentFile != null) {
						EditHistory history = getHistory();
						history.recordOpen(currentFile.getAbsolutePath());
						int[] position = history.getReadPosition(currentFile);
						if (position != null) {
							int start = position[0], end = position[1], cursor = position[2];
							// A stored window is restored only for truncated text, only when it
							// lies inside fullText, and only when it starts past 0, since the
							// first window already starts there. The cursor is restored only when
							// it fits within the displayed length.
							if (start > 0 && end > start && fullText != null && fullText.length() >= end) {
								loadTextRange(start, end);
							}
							if (editText.length() > cursor) {
								editText.setSelection(cursor, cursor + 1);
							}
						}
					}
					speakWhenReady();
				} else {
					Fusion.syncForceTTS(getString(R.string.failed_to_read_file));
					finish();
				}
			}
		};
		// On ICE_CREAM_SANDWICH and later each load runs on a new cached thread pool rather than
		// through plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}

	private KeyTapDetector keyHandler = new KeyTapDetector();

	private final ServiceConnection downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = IDownloadService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	private void setupKeyHandler() {
		keyHandler.setListener(new KeyTapDetector.OnKeyTapListener() {

			@SuppressLint("HandlerLeak")
			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER: {
							if (isSelecting()) {
								speakSelection();
							} else {
								speakCurrentChar();
							}
							break;
						}
					}
				}
			};

			@Override
			public boolean onKeyTap(int keyCode) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT: {
						moveBy(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
						break;
					}
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN: {
						navigateBy(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
						break;
					}
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER: {
						// 一秒内按两次进入编辑，否则朗读当前字符或选择内容
						if (handler.hasMessages(keyCode)) {
							handler.removeMessages(keyCode);
							editSelection(false);
							return false;
						}
						handler.sendEmptyMessageDelayed(keyCode, 1000);
						break;
					}
					case KeyEvent.KEYCODE_DEL: {
						deleteCharacter();
						break;
					}
				}
				return false;
			}

			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_UP:
						// Long up and long down switch the split mode backward and forward. Long
						// left opens settings, long right reads from the cursor, and long Enter
						// opens the menu.
						settings.switchSplitMode(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						DMEditorSettings.start(ContentDetailEditor.this, false);
						settingsChanged = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						speakCurrentLine();
						break;
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						showEditMenu();
						break;
				}
				return false;
			}
		});
	}

	private void setupTouchHandler() {
		GestureHandler gestureHandler = new GestureHandler(this, editText) {
			private int startX, startY, curX, curY;
			private boolean hasY, hasX;

			@Override
			protected void onGesture(int gestureType, MotionEvent ev) {
				// Gesture codes from GestureHandler map as follows. The negative codes open
				// settings, switch split mode, delete, or start the teleprompter. 1 and 2 move by
				// segment, 3 acts as back, 4 reads the line, 20 speaks, 21 edits, 23 opens the
				// menu, and 25 is a moving touch handled below.
				switch (gestureType) {
					case -13: {
						DMEditorSettings.start(ContentDetailEditor.this, false);
						settingsChanged = true;
						break;
					}
					case -11:
					case -10: {
						ContentDetailEditor.this.settings.switchSplitMode(gestureType == -10 ? 1 : -1);
						break;
					}
					case -9: {
						deleteCharacter();
						break;
					}
					case -8: {
						startTeleprompter(null);
						break;
					}
					case 1: {
						navigateBy(-1);
						break;
					}
					case 2: {
						navigateBy(1);
						break;
					}
					case 3: {
						ContentDetailEditor.this.onBackPressed();
						break;
					}
					case 4: {
						speakCurrentLine();
						break;
					}
					case 20: {
						if (isSelecting()) {
							speakSelection();
						} else {
							speakCurrentChar();
						}
						break;
					}
					case 21: {
						// Editing by gesture is offered only when an entry prompt exists.
						if (!TextUtils.isEmpty(ContentDetailEditor.this.mEnterString)) {
							editSelection(false);
						}
						break;
					}
					case 23: {
						showEditMenu();
						break;
					}
					case 25: {
						// 滑动：横向按字符移动，纵向按分段移动，一次手势只取一个方向
						curX = (int) ev.getX();
						curY = (int) ev.getY();
						// A move steps once per 50 pixels along the dominant axis, and the first
						// axis that steps locks the gesture until ACTION_UP clears hasX and hasY.
						// Example: from startX 100, reaching x 160 with little vertical travel
						// calls moveBy(1) and resets startX to 160, so the next step needs x 211
						// or more.
						if (Math.abs(curY - startY) < Math.abs(curX - startX) && Math.abs(curX - startX) > 50) {
							if (!hasY) {
								hasX = true;
								if (moveBy(curX > startX ? 1 : -1)) {
									startX = curX;
								}
							}
						} else if (Math.abs(curY - startY) > Math.abs(curX - startX)
								&& Math.abs(curY - startY) > 50 && !hasX) {
							hasY = true;
							if (navigateBy(curY > startY ? 1 : -1)) {
								startY = curY;
							}
						}
						break;
					}
					default:
						break;
				}
			}

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					// ACTION_DOWN records the origin used by case 25; ACTION_UP releases the axis
					// lock for the next gesture.
					startX = (int) ev.getX();
					startY = (int) ev.getY();
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					hasX = hasY = false;
				}
				return super.onTouch(view, ev);
			}
		};
		gestureHandler.setFeatureEnabled(false);
		gestureHandler.setFeatureEnabled(true);
	}

	private void speakSelection() {
		if (!isSelecting()) return;
		SpeakServiceClient.getInstance().speakScene(MainVoiceScene.DMEditer, getSelectedText().toString());
	}

	private void speakCurrentChar() {
		// Speaks the character under the cursor, using its symbol description when CommonUtils has
		// one. Otherwise a service intent asks for the character with an explanation. At or past
		// the end nothing is spoken.
		int pos = getCursorPosition();
		if (pos >= editText.getText().length()) return;
		char c = editText.getText().charAt(pos);
		String desc = CommonUtils.getSymbolDescription(this, c, true, true, true);
		if (desc != null) {
			SpeakServiceClient.getInstance().speakScene(MainVoiceScene.DMEditer, desc);
		} else {
			Intent intent = SpeakServiceClient.createServiceIntent();
			intent.putExtra("speakNowWithExplanation", String.valueOf(c));
			intent.putExtra("MainVoiceScene", MainVoiceScene.DMEditer.name());
			startService(intent);
		}
	}

	// 进入该页面时播报
	private void updateEnterString() {
		if (mEnterString != null) {
			// When the prompt contains the interface marker at an index above 0, the prompt is cut
			// to end two characters past where the marker begins. Example: a marker at index 5
			// keeps the first 7 characters.
			int index = mEnterString.indexOf(getString(R.string.interface_w));
			if (index > 0) {
				mEnterString = mEnterString.substring(0, 2 + index);
			}
		}
		SpeakServiceClient.getInstance().speakNow(mEnterString);
	}

	private void speakCurrentLine() {
		if (isSelecting()) {
			toggleSelectionStart();
		}
		// Leaves selection first so the cursor is a single character, then speaks from the cursor
		// to the end of its separator range. The utterance id is tracked so that speechListener
		// continues with the next segment.
		int selectionStart = editText.getSelectionStart();
		int[] range = settings.getSeparatorRange(editText, selectionStart);
		if (range[0] != -1) {
			// Math.max starts reading at the cursor rather than at the range start when the cursor
			// is mid-range.
			CharSequence line = editText.getText().subSequence(Math.max(range[0], selectionStart), range[1]);
			pendingSpeechId = SpeakServiceClient.getInstance().speakSceneCallback(MainVoiceScene.DMEditer,
					line.toString(), speechListener);
		} else {
			Fusion.syncTTS(getString(R.string.end_reached));
		}
	}

	/**
	 * pendingSpeakId and lastSpokenText let showHint drop a repeat of a hint that is still being
	 * spoken. -1 means the last hint has finished.
	 */
	private int pendingSpeakId;
	private String lastSpokenText;

	/**
	 * 播报进入提示和当前行（服务就绪后执行）
	 */
	private void speakWhenReady() {
		// Retries every 300 ms until the speech service is connected. It then speaks the entry
		// prompt and, only if that utterance completes with result 0, the current line.
		if (SpeakServiceClient.getInstance().getRemoteService() != null) {
			if (TextUtils.isEmpty(mEnterString)) {
				speakCurrentLine();
			} else {
				SpeakServiceClient.getInstance().speakSceneCallback(MainVoiceScene.DMEditer, mEnterString, (speakId, result) -> {
					if (result == 0) {
						speakCurrentLine();
					}
				});
			}
		} else {
			editText.postDelayed(() -> speakWhenReady(), 300);
		}
	}

	private void syncToCloud() {
		// Cloud sync is refused for truncated text and for more than 5000 characters.
		if (truncated || editText.getText().length() > 5000) {
			Fusion.syncTTS(getString(R.string.synchronization_fai_1));
			return;
		}
		AsyncPostDialog dialog = new AsyncPostDialog(this, null, getString(R.string.sync_to_cloud_clipb));
		dialog.setHeader("content", editText.getText().toString());
		dialog.setHeader("type", "CLIP");
		dialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
		dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
		// The signature is computed from the headers already set, so it must stay after them. The
		// server address comes from a system property, with a built-in default.
		dialog.setHeader("secret_key", SecretUtil.getSecrectKey(this, dialog.getHeaders()));
		String url = System.getProperty("elvator.cloud.server", "http://203.0.113.5:8080") + "/mcloud/api/cloud/addorupdateclip.do";
		dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {

			@Override
			public boolean onSuccess() {
				return false;
			}

			@Override
			public int handleResponse(String body) throws Exception {
				// The response body is parsed as JSON, and its code is handed back to
				// AsyncPostDialog.
				return JSON.parseObject(body, ApiResponse.class).getCode();
			}

			@Override
			public boolean onFail() {
				return false;
			}
		});
	}

	private void deleteSelection() {// 删除选择
		// Announces the removed text, then removes it with replaceSelection, which also updates
		// fullText when truncated.
		int selectionStart = editText.getSelectionStart(), selectionEnd = editText.getSelectionEnd();
		CharSequence selected = editText.getText().subSequence(selectionStart, selectionEnd);
		Fusion.syncTTS(getString(R.string.delete)
				+ CommonUtils.getSpokenText(this, selected.toString()));
		replaceSelection("");
	}

	private void showEditMenu() {
		// With no selection, a cursor on the first or last character of a range reported by
		// findSensitiveRange opens the action list for that range instead of the menu.
		if (!isSelecting()) {
			int selectionStart = editText.getSelectionStart();
			int[] range = settings.findSensitiveRange(editText, selectionStart);
			if (range[0] != -1 && (selectionStart == range[0] || selectionStart == range[1] - 1)) {
				showExtractActions(null, editText.getText().subSequence(range[0], range[1]).toString());
				return;
			}
		}
		// Counts use the whole text. cursor is a full-text position (window offset plus selection
		// end), so the line and character figures stay correct when only a window is shown.
		final CharSequence text = truncated ? fullText : editText.getText();
		final int cursor = windowOffset + editText.getSelectionEnd();
		int[] total = EditorUtils.getLineCountAndIndex(text, cursor);
		final int lineCount = total[0], lineIndex = total[1];
		final String title = getString(isSelecting() ? R.string.selection_menu : R.string.super_edit_menu);
		TouchListDialog.show(this, title, new ListPage() {
			@Override
			public String getPrompt() {
				return title;
			}

			@Override
			public void fillListView(List<CommonItem> items) {
				if (isSelecting()) {
					items.add(new MenuItem(R.string.copy_selection, getString(R.string.copy_selection)));
					items.add(new MenuItem(R.string.copy_selection_with_append, getString(R.string.copy_selection_with_append)));
					items.add(new MenuItem(R.string.shear_selection, getString(R.string.shear_selection)));
					items.add(new MenuItem(R.string.del_selection, getString(R.string.del_selection)));
					items.add(new MenuItem(R.string.edit_selection, getString(R.string.edit_selection)));
					items.add(new MenuItem(R.string.texttoaudio_selection, getString(R.string.texttoaudio_selection)));
					items.add(new MenuItem(R.string.share_selection, getString(R.string.share_selection)));
					items.add(new MenuItem(R.string.quit_selection, getString(R.string.quit_selection)));
				} else {
					items.add(new MenuItem(R.string.selection_start, getString(R.string.selection_start)));
					// Select-from-head and select-to-end are offered only when the cursor is not
					// already at that edge.
					if (cursor != 0)
						items.add(new MenuItem(R.string.selection_from_head, getString(R.string.selection_from_head)));
					if (text.length() != cursor)
						items.add(new MenuItem(R.string.selection_to_end, getString(R.string.selection_to_end)));
					items.add(new MenuItem(R.string.copy_all, getString(R.string.copy_all)));
					items.add(new MenuItem(R.string.copy_all_with_append, getString(R.string.copy_all_with_append)));
					if (!TextUtils.isEmpty(lastReadText)) {
						items.add(new MenuItem(R.string.copy_lastread, getString(R.string.copy_lastread)));
						items.add(new MenuItem(R.string.copy_lastread_with_append, getString(R.string.copy_lastread_with_append)));
					}
					if (hasFile()) {
						items.add(new MenuItem(R.string.open_file, getString(R.string.open_file)));
						items.add(new MenuItem(R.string.open_history, getString(R.string.open_history)));
						items.add(new MenuItem(R.string.save, getString(R.string.save)));
						items.add(new MenuItem(R.string.save_as, getString(R.string.save_as)));
					} else {
						// Unsaved clipboard changes add the update item that matches editMode.
						if (!TextUtils.equals(clipboardOriginal, editText.getText())) {
							if (editMode == 1) {
								items.add(new MenuItem(R.string.update_clipboard, getString(R.string.update_clipboard)));
							} else if (editMode == 2) {
								items.add(new MenuItem(R.string.update_cloudclipboard, getString(R.string.update_cloudclipboard)));
							}
						}
						items.add(new MenuItem(R.string.save_to_file, getString(R.string.save_to_file)));
					}
					if (noteId == -1) {
						items.add(new MenuItem(R.string.save_as_note, getString(R.string.save_as_note)));
					} else {
						items.add(new MenuItem(R.string.save_note, getString(R.string.save_note)));
						items.add(new MenuItem(R.string.save_cloudclipboard, getString(R.string.save_cloudclipboard)));
					}
					items.add(new MenuItem(R.string.edit, getString(R.string.edit)));
					items.add(new MenuItem(R.string.texttoaudio, getString(R.string.texttoaudio)));
					items.add(new MenuItem(R.string.quit_edit, getString(R.string.quit_edit)));
					items.add(new MenuItem(R.string.split_edit, getString(R.string.split_edit)));
					items.add(new MenuItem(R.string.teleprompter, getString(R.string.teleprompter)));
					items.add(new MenuItem(R.string.extract_content, getString(R.string.extract_content)));
					items.add(new MenuItem(R.string.share_all, getString(R.string.share_all)));
					items.add(new MenuItem(R.string.line_switch, getString(R.string.line_switch)) {
						@Override
						public String getSpeakString() {
							return ContentDetailEditor.this.getString(R.string.jump_to_flight);
						}
					});
					items.add(new MenuItem(R.string.word_switch, getString(R.string.word_switch)));
					// An information item showing line count, total length, current line and
					// cursor. Clicking it only keeps the menu open.
					items.add(new MenuItem(R.string.count_line_charater, getString(R.string.lines_info, lineCount, text.length(), lineIndex, cursor)));

					String clipboardText = Util2.getClipboardText(ContentDetailEditor.this);
					if (!TextUtils.isEmpty(clipboardText)) {
						items.add(new MenuItem(R.string.clipboard_report, getString(R.string.clipboard_report), clipboardText));
					}
				}
			}

			@Override
			public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
				if (item.cmdStrId == R.string.selection_start || item.cmdStrId == R.string.quit_selection) {
					toggleSelectionStart();
				} else if (item.cmdStrId == R.string.selection_from_head
						|| item.cmdStrId == R.string.selection_to_end) {
					int selectionStart = editText.getSelectionStart(), selectionEnd = editText.getSelectionEnd();
					if (item.cmdStrId == R.string.selection_from_head) {
						// A selection must fit within one 50000-character window, since it lives
						// in the edit box. Example: windowOffset 20000 and selectionEnd 100 give
						// headEnd 20100, so seekTo(0) loads the first window and 0 to 20100 is
						// selected. A head end of 50000 or more is refused.
						if (truncated && windowOffset + selectionEnd >= 50000) {
							Fusion.syncTTS(getString(R.string.the_content_is_too_1));
							return;
						}
						int headEnd = windowOffset + selectionEnd;
						seekTo(0);
						editText.setSelection(0, headEnd);
					} else {
						// Selecting to the end is refused when 50000 or more characters remain.
						// Otherwise seekTo on the last character loads the final window before the
						// selection is extended to its end.
						if (truncated && fullText.length() - (windowOffset + selectionEnd) >= 50000) {
							Fusion.syncTTS(getString(R.string.the_content_is_too_1));
							return;
						}
						seekTo((truncated ? fullText.length() : editText.length()) - 1);
						editText.setSelection(selectionStart, editText.length());
					}
					// The new range becomes a selection anchored at its start. The red highlight
					// marks selection mode, and the menu reopens as the selection menu.
					selectionAnchor = editText.getSelectionStart();
					editText.setHighlightColor(0xFFFF0000);
					dialog.dismiss();
					showEditMenu();
					return;
				} else if (item.cmdStrId == R.string.copy_selection
						|| item.cmdStrId == R.string.copy_selection_with_append) {
					CharSequence selectedText = getSelectedText();
					// Copy ends selection mode; the text was captured before toggleSelectionStart
					// collapses the selection.
					toggleSelectionStart();
					EditorUtils.copyText(ContentDetailEditor.this, selectedText,
							item.cmdStrId == R.string.copy_selection_with_append);
				} else if (item.cmdStrId == R.string.copy_lastread ||
						item.cmdStrId == R.string.copy_lastread_with_append) {
					EditorUtils.copyText(ContentDetailEditor.this, lastReadText, item.cmdStrId == R.string.copy_lastread_with_append);
				} else if (item.cmdStrId == R.string.copy_all || item.cmdStrId == R.string.copy_all_with_append) {
					// Copying the whole text is refused when it is truncated.
					if (truncated) {
						Fusion.syncTTS(getString(R.string.content_too_long));
						return;
					}
					EditorUtils.copyText(ContentDetailEditor.this, text, item.cmdStrId == R.string.copy_all_with_append);
				} else if (item.cmdStrId == R.string.shear_selection) {
					String selected = getSelectedText().toString();
					replaceSelection("");
					Util2.copyToClipboard(selected, ContentDetailEditor.this);
					Fusion.syncForceTTS(getString(R.string.cut));
				} else if (item.cmdStrId == R.string.del_selection) {
					replaceSelection("");
					Fusion.syncForceTTS(getString(R.string.deleted));
				} else if (item.cmdStrId == R.string.edit_selection
						|| item.cmdStrId == R.string.edit) {
					// Clearing the dismiss listener keeps onDismiss from announcing the entry
					// prompt over the next step's own speech.
					dialog.setOnDismissListener(null);
					editSelection(true);
				} else if (item.cmdStrId == R.string.texttoaudio_selection
						|| item.cmdStrId == R.string.texttoaudio) {
					dialog.setOnDismissListener(null);
					openTextToAudio();
				} else if (item.cmdStrId == R.string.quit_edit) {
					// The quick edit, split and extract menus require speech to be available.
					// Otherwise the click is ignored and the menu stays open.
					if (!EditorUtils.isTtsAvailable()) {
						return;
					}
					showQuickEditMenu(dialog);
					return;
				} else if (item.cmdStrId == R.string.split_edit) {
					if (!EditorUtils.isTtsAvailable()) {
						return;
					}
					showSplitMenu(dialog);
					return;
				} else if (item.cmdStrId == R.string.extract_content) {
					if (!EditorUtils.isTtsAvailable()) {
						return;
					}
					showExtractMenu(dialog);
					return;
				} else if (item.cmdStrId == R.string.open_file) {
					// Opening another file first offers to save modified file or note content. The
					// action runs whether or not the user saves.
					confirmThenRun(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getApplication(), FileExplorer.class);
							String lastDir = SpeakServiceClient.getInstance().getRemoteString("super_editor_last_folder", null);
							if (lastDir != null) {
								intent.putExtra("TargetPath", lastDir);
							}
							intent.putExtra("InvokeType", 2);
							startActivityForResult(intent, 2);
						}
					});
				} else if (item.cmdStrId == R.string.save) {
					dialog.setOnDismissListener(null);
					saveToFile(ContentDetailEditor.this.currentFile, false, false);
				} else if (item.cmdStrId == R.string.open_history) {
					confirmThenRun(new Runnable() {
						@Override
						public void run() {
							showHistory(dialog);
						}
					});
					return;
				} else if (item.cmdStrId == R.string.update_clipboard) {
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					updateClipboard(false);
					return;
				} else if (item.cmdStrId == R.string.update_cloudclipboard) {
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					updateCloudClipboard(false);
					return;
				} else if (item.cmdStrId == R.string.save_as || item.cmdStrId == R.string.save_to_file) {
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					saveAs(false, false);
					return;
				} else if (item.cmdStrId == R.string.save_as_note) {
					if (!PermissionChecker.requestPermission(ContentDetailEditor.this, 4120, true))
						return;
					// Notes are limited to 50000 characters of full text.
					if (text.length() > 50000) {
						Fusion.syncTTS(getString(R.string.the_content_is_too_2));
						return;
					}
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					saveAs(true, false);
					return;
				} else if (item.cmdStrId == R.string.save_note) {
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					saveNewNote(null, false);
					return;
				} else if (item.cmdStrId == R.string.save_cloudclipboard) {
					// Cloud saving logs in first when needed. syncToCloud runs only when the login
					// task reports status 200.
					if (!NewDAuth.isLogin()) {
						NewDAuth.getInstance().loginCloud(ContentDetailEditor.this, getPackageName(), new IDAuthTask() {

							@Override
							public int runAfter(Context context, AsyncTaskDialog progress, String mMessage) {
								return 200;
							}

							@Override
							public void postTask(Context context, int status, String msg) {
								if (status == 200) {
									syncToCloud();
								} else {
									Fusion.syncTTS(getString(R.string.you_need_to_log_in_before_sync));
								}
							}
						});
					} else {
						syncToCloud();
					}
					return;
				} else if (item.cmdStrId == R.string.teleprompter) {
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					startTeleprompter(null);
					return;
				} else if (item.cmdStrId == R.string.share_selection) {
					String selected = getSelectedText().toString();
					toggleSelectionStart();
					Fusion.syncTTS("");
					shareText(selected);
				} else if (item.cmdStrId == R.string.share_all) {
					// Sharing the whole text is refused when it is truncated.
					if (truncated) {
						Fusion.syncTTS(getString(R.string.the_content_is_too));
						return;
					}
					shareText(text.toString());
				} else if (item.cmdStrId == R.string.line_switch) {
					InputDialog.setBackConfirm(false);
					InputDialog.openInput(ContentDetailEditor.this,
							getString(R.string.please_enter_line_num), null, null,
							InputType.TYPE_CLASS_PHONE, new Validator() {

								@Override
								public String isValid(String text) {
									if (TextUtils.isEmpty(text))
										return getString(R.string.content_cannot_be_e);
									try {
										int lineIndex = Integer.valueOf(text);
										// Accepts 1 to lineCount inclusive. Text that does not
										// parse as an int is reported as invalid.
										if (lineIndex < 1 || lineIndex > lineCount) {
											return getString(R.string.number_of_flights_o);
										}
									} catch (Exception e) {
										return getString(R.string.invalid_input);
									}
									return null;
								}

								@Override
								public boolean isMultiLine() {
									return false;
								}

								@Override
								public int getMaxLength() {
									return 0;
								}

								@Override
								public String getLimitString() {
									return getString(R.string.input_range_1_to) + lineCount;
								}
							}, new IInputHandler() {

								@Override
								public void onInput(String result) {
									int targetLineIndex = Integer.valueOf(result);
									int focusIndex = 0;
									Matcher matcher = Pattern.compile("\n").matcher(text);
									while (targetLineIndex > 1 && matcher.find()) {
										targetLineIndex--;
										focusIndex = matcher.end();
									}
									seekTo(focusIndex);
									dialog.dismiss();
									Fusion.syncForceTTS(getString(R.string.jump_successfully));
								}
							});
					return;
				} else if (item.cmdStrId == R.string.word_switch) {
					InputDialog.setBackConfirm(false);
					// Character jump uses the full-text length and a 1-based index, so input n
					// seeks to position n - 1.
					final int wordCount = (truncated ? fullText : editText.getText()).length();
					InputDialog.openInput(ContentDetailEditor.this,
							getString(R.string.please_enter_the_nu_1), null, null,
							InputType.TYPE_CLASS_PHONE,
							new Validator() {

								@Override
								public String isValid(String result) {
									if (TextUtils.isEmpty(result))
										return getString(R.string.content_cannot_be_e);
									try {
										int index = Integer.valueOf(result);
										if (index < 1 || index > wordCount) {
											return getString(R.string.words_out_of_range);
										}
									} catch (Exception e) {
										return getString(R.string.invalid_input);
									}
									return null;
								}

								@Override
								public boolean isMultiLine() {
									return false;
								}

								@Override
								public String getLimitString() {
									return getString(R.string.input_range_1_to) + wordCount;
								}

								@Override
								public int getMaxLength() {
									return 0;
								}
							}, new IInputHandler() {

								@Override
								public void onInput(String result) {
									int index = Integer.valueOf(result);
									seekTo(index - 1);
									dialog.dismiss();
									Fusion.syncForceTTS(getString(R.string.jump_successfully));
								}
							});
					return;
				} else if (item.cmdStrId == R.string.count_line_charater
						|| item.cmdStrId == R.string.clipboard_report) {
					// Information items return before dismissing, so the menu stays open.
					return;
				}
				// Items that fall through to here close the menu after acting.
				dialog.dismiss();
			}
		}, this);
	}

	private void openTextToAudio() {
		String content;
		// A whole truncated text is passed as a file path rather than as an extra. That path is
		// the original file when unmodified; otherwise fullText is first written to a folder on
		// external storage and the copy is flagged as temporary. Selections and shorter texts are
		// sent as a content string.
		if (!isSelecting() && truncated) {
			boolean tempFile = false;
			File file = currentFile;
			if (modified) {
				tempFile = true;
				try {
					File audioDir = new File(Environment.getExternalStorageDirectory(),
							getString(R.string.audio_conversion));
					audioDir.mkdir();
					file = new File(audioDir, currentFile.getName());
					FileWriter fw = new FileWriter(file);
					try {
						fw.append(fullText);
						fw.flush();
					} finally {
						fw.close();
					}
				} catch (Exception e) {
					Fusion.syncTTS(getString(R.string.failed_to_save_text));
					e.printStackTrace();
					return;
				}
			}
			try {
				Intent intent = new Intent();
				intent.setClassName("com.elvator.toolbox.kc",
						"com.elvator.texttoaudio.TextToAudioActivity");
				intent.putExtra("path", file.getAbsolutePath());
				intent.putExtra("tempfile", tempFile);
				startActivity(intent);
			} catch (Exception e) {
				Fusion.syncTTS(getString(R.string.please_install_a_ne_2));
				e.printStackTrace();
			}
		} else {
			content = isSelecting() ? getSelectedText().toString()
					: editText.getText().toString();
			try {
				Intent intent = new Intent();
				intent.setClassName("com.elvator.toolbox.kc",
						"com.elvator.texttoaudio.TextToAudioActivity");
				intent.putExtra("content", content);
				startActivity(intent);
			} catch (Exception e) {
				Fusion.syncTTS(getString(R.string.please_install_a_ne_2));
				e.printStackTrace();
			}
		}
	}

	// 设置或取消选择起点
	private void toggleSelectionStart() {
		// Setting a start point anchors at the current selection start and turns the highlight
		// red. Clearing collapses to a one-character cursor at the moving end, stepping back one
		// when that end lies after the anchor, and restores the green highlight.
		if (isSelecting()) {
			int curPos = getCursorPosition();
			if (curPos > selectionAnchor) {
				curPos -= 1;
			}
			selectionAnchor = -1;
			editText.setHighlightColor(0xFF00CC00);
			Fusion.syncTTS(getString(R.string.unselected));
			editText.setSelection(curPos, curPos + 1);
		} else {
			selectionAnchor = editText.getSelectionStart();
			editText.setHighlightColor(0xFFFF0000);
			Fusion.syncTTS(getString(R.string.start_point_set));
		}
	}

	private CharSequence getSelectedText() {
		return editText.getText().subSequence(editText.getSelectionStart(), editText.getSelectionEnd());
	}

	private boolean hasFile() {
		return currentFile != null;
	}

	private boolean isSelecting() {
		return selectionAnchor != -1;
	}

	private EditHistory getHistory() {
		if (historyManager == null) {
			historyManager = new EditHistory();
		}
		return historyManager;
	}

	private String getBrowserName() {
		// Falls back to a generic label when the default browser package has no application name.
		String name = Fusion.getApplicationName(this, getDefaultBrowserPackage());
		return name == null ? getString(R.string.point_browser) : name;
	}

	private String getDefaultBrowserPackage() {
		// Uses the stored default browser only if it is still installed; otherwise the built-in
		// default package.
		String pkg = SpeakServiceClient.getInstance().getRemoteString("dm_default_browser", "com.elvator.browser.kc");
		return CommonUtils.isPackageInstalled(this, pkg) ? pkg
				: "com.elvator.browser.kc";
	}

	// Navigation and editing
	private int getCursorPosition() {
		// While selecting, the cursor is the moving end of a selection that includes the anchor
		// character. It is the start when the selection extends backward, otherwise the last
		// selected character. Example: anchor 10 with selection [10, 15) gives 14; [6, 11) gives
		// 6.
		if (isSelecting()) {
			int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
			return start < selectionAnchor ? start : end - 1;
		}
		return editText.getSelectionStart();
	}

	private boolean navigateBy(int delta) {
		return navigateSelection(delta, false);
	}

	private void deleteCharacter() {
		if (isSelecting()) {
			deleteSelection();
			return;
		}
		int start = editText.getSelectionStart(), end = editText.getSelectionEnd();
		// backwardNav is set by interactive segment navigation. Delete then removes the whole
		// separator range holding the cursor character, or the character before a bare caret,
		// instead of a single character.
		if (backwardNav) {
			if (start == end) {
				if (start == 0) {
					Fusion.syncTTS(getString(R.string.to_start));
					return;
				}
				--start;
			}
			int[] range = settings.getSeparatorRange(editText, start);
			if (range[0] != -1) {
				editText.setSelection(range[0], range[1]);
				deleteSelection();
			} else {
				Fusion.syncTTS(getString(R.string.to_start));
			}
		} else if (end > start) { // 如果有选择
			deleteSelection();
		} else if (start > 0) {
			// Otherwise, with a bare caret, the character before it is selected and deleted. At
			// position 0 there is nothing to delete.
			editText.setSelection(start - 1, start);
			deleteSelection();
		} else {
			Fusion.syncTTS(getString(R.string.to_start));
		}
	}

	// 光标到达显示窗口的首尾时，切换到全文中相邻的50000字窗口
	@Override
	public void onSelectionChangedNotify(int start, int end) {
		// Acts only on a bare caret, as when typing, so a one-character cursor never swaps the
		// window. At the top of a later window the previous 50000 characters load, and the caret
		// keeps its full-text position. Example: windowOffset 60000 loads [10000, 60000) and
		// places the caret at 50000.
		if (truncated && !replacing && start == end) {
			replacing = true;
			if (start == 0 && windowOffset > 0) {
				int oldOffset = windowOffset;
				int from = Math.max(0, oldOffset - 50000);
				loadTextRange(from, Math.min(fullText.length(), from + 50000));
				editText.setSelection(oldOffset - from);
			} else if (end == editText.getText().length()) {
				int oldEnd = windowEnd;
				int to = Math.min(fullText.length(), oldEnd + 50000);
				int from = Math.max(0, to - 50000);
				loadTextRange(from, to);
				editText.setSelection(oldEnd - from);
			}
			replacing = false;
		}
	}

	/**
	 * Replaces the whole edit box with the fullText slice from start to end and records those
	 * bounds. Callers must keep 0 <= start <= end <= fullText.length().
	 */
	private void loadTextRange(int start, int end) {
		windowOffset = start;
		windowEnd = end;
		CharSequence textToLoad = fullText.subSequence(windowOffset, windowEnd);
		Editable editable = editText.getEditableText();
		editable.replace(0, editable.length(), textToLoad);
	}

	private void replaceSelection(String replacement) {
		int s = editText.getSelectionStart(), e = editText.getSelectionEnd();
		// Collapses to a caret at the selection start and leaves selection mode before editing,
		// then mirrors the change into fullText at the same window offset. windowEnd shrinks by
		// the removed length; every caller here passes an empty replacement.
		selectionAnchor = -1;
		editText.setSelection(s);
		editText.setHighlightColor(0xFF00CC00);
		editText.getText().replace(s, e, replacement);
		if (truncated) {
			fullText.replace(windowOffset + s, windowOffset + e, replacement);
			windowEnd -= e - s;
		}
		modified = true;
	}

	private void showExtractMenu(final TouchListDialog dialog) {
		ListPage page = new ListPage() {
			@Override
			public void fillListView(List<CommonItem> items) {
				items.add(new MenuItem(R.string.extract_tel, getString(R.string.extract_tel)));
				items.add(new MenuItem(R.string.extract_url, getString(R.string.extract_url)));
				items.add(new MenuItem(R.string.extract_email, getString(R.string.extract_email)));
				items.add(new MenuItem(R.string.extract_id, getString(R.string.extract_id)));
				items.add(new MenuItem(R.string.extract_bank_num, getString(R.string.extract_bank_num)));
			}

			@Override
			public String getPrompt() {
				return getString(R.string.extract_content_int);
			}

			@Override
			public void onCmdItemClicked(TouchListDialog subDialog, MenuItem item) {
				// The default pattern combines, in order, the bank, ID and phone forms that
				// pattern2 uses below. ID, bank and phone extraction scan with it and keep only
				// matches that fully fit pattern2. A digit run consumed as one kind is therefore
				// not also reported as part of another kind.
				String pattern = "(([1-9]{1})(\\d{18}|\\d{15})|(\\d{6}-?\\d{7})|((\\+82|0)\\s*-?\\s*(\\d{1,2}|10)\\s*-?\\s*(\\d{3,4})\\s*-?\\s*(\\d{4})))";
				String pattern2 = null;
				if (item.cmdStrId == R.string.extract_url) {
					pattern = "(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))";
				} else if (item.cmdStrId == R.string.extract_email) {
					pattern = "[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+";
				} else if (item.cmdStrId == R.string.extract_id)
					pattern2 = "\\d{6}-?\\d{7}";
				else if (item.cmdStrId == R.string.extract_bank_num)
					pattern2 = "([1-9]{1})(\\d{18}|\\d{15})";
				else if (item.cmdStrId == R.string.extract_tel)
					pattern2 = "(\\+82|0)\\s*-?\\s*(\\d{1,2}|10)\\s*-?\\s*(\\d{3,4})\\s*-?\\s*(\\d{4})";
				// Matches run over fullText when truncated. Each item's cmdStrId holds a full-text
				// start offset, and cmdStr holds the matched text.
				Matcher m = Pattern.compile(pattern).matcher(truncated ? fullText : editText.getText());
				final List<MenuItem> items = new ArrayList<>();
				while (m.find()) {
					String group = m.group();
					if (pattern2 != null && !Pattern.matches(pattern2, group)) {
						continue;
					}
					MenuItem ui = new MenuItem();
					ui.cmdStrId = m.start();
					ui.cmdStr = group;
					items.add(ui);
				}
				// With no matches the current page stays open and the failure is announced.
				if (items.isEmpty()) {
					Fusion.syncTTS(getString(R.string.unable_to_retrieve));
					return;
				}
				subDialog.enterPage(new ListPage() {
					@Override
					public void fillListView(List<CommonItem> itms) {
						itms.addAll(items);
					}

					@Override
					public String getPrompt() {
						return getString(R.string.extraction_result_i);
					}

					@Override
					public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
						String content = item.cmdStr;

						showExtractActions(dialog, content);
					}
				});
			}

		};
		dialog.enterPage(page);
	}

	// 跳到全文中的位置，截断模式下以该位置为中心加载窗口
	private void seekTo(int position) {
		// Takes a full-text position. When truncated, it loads a window starting 25000 before that
		// position (clamped at 0) and converts the position to the window. Near the end of the
		// text the window is shorter rather than shifted back. Example: in a 100000-character
		// text, 70000 loads [45000, 95000) and selects window position 25000.
		if (truncated) {
			int start = Math.max(0, position - 25000);
			loadTextRange(start, Math.min(fullText.length(), start + 50000));
			position -= start;
		}
		editText.setSelection(position, position + 1);
	}

	private boolean moveBy(int delta) {
		// Moves the one-character cursor by delta, speaks what it lands on, and returns whether it
		// moved. Swipes use the return value to reset their origin only after a real step.
		if (delta == 0) {
			return false;
		}
		int pos = getCursorPosition() + delta;
		// Past either edge nothing moves and a hint is spoken. showHint stops repeats while the
		// same hint is still playing.
		if (pos >= editText.getText().length()) {
			showHint(getString(R.string.ended_of, editText.getText().length()));
			return false;
		}
		if (pos < 0) {
			showHint(getString(R.string.start_reached));
			return false;
		}
		backwardNav = false;
		lastReadText = null;
		char c = editText.getText().charAt(pos);
		// A carriage return is stepped onto without being spoken, and the move repeats from there,
		// so a \r\n pair reads as one line break.
		if (c == '\r') {
			shiftWindow(delta > 0 ? true : false, pos, false);
			return moveBy(delta);
		}
		moveSelectionTo(delta > 0 ? true : false, pos);
		if (!isSelecting()) {
			int selectionStart = editText.getSelectionStart();
			// At either end of a range reported by findSensitiveRange, the whole range is spoken
			// instead of the single character.
			int[] range = settings.findSensitiveRange(editText, selectionStart);
			if (range[0] != -1 && (selectionStart == range[0]
					|| selectionStart == range[1] - 1)) {
				CharSequence word = editText.getText().subSequence(range[0],
						range[1]);
				SpeakServiceClient.getInstance().speakScene(MainVoiceScene.DMEditer,
						word.toString());
				return true;
			}
		}
		SpeakServiceClient.getInstance().speakScene(MainVoiceScene.DMEditer,
				CommonUtils.getPlainSymbolText(this, c));
		return true;
	}

	private void showHint(String str) {
		// Speaks when the text differs from the last hint or the last hint has finished. The
		// callback clears both fields only for the matching id. Example: repeated swipes past the
		// end speak the hint once until it ends.
		if (!TextUtils.equals(str, lastSpokenText) || pendingSpeakId == -1) {
			lastSpokenText = str;
			pendingSpeakId = SpeakServiceClient.getInstance().speakIdWithCallback(0, str,
					new SpeechCallback() {

						@Override
						public void onSpeakResult(int id, int result) {
							if (id == pendingSpeakId) {
								pendingSpeakId = -1;
								lastSpokenText = null;
							}
						}
					});
		}
	}

	private void shareText(String selected) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.putExtra(android.content.Intent.EXTRA_TEXT, selected);
		share.setType("text/plain");
		startActivity(Intent.createChooser(share,
				getString(R.string.choose_a_way_to_sha)));
	}

	/**
	 * Moves to the next or previous segment given by settings.getSegmentRange and speaks it. With
	 * noTts true this is continuous reading: the utterance uses speechListener so its end advances
	 * again, and running out of segments moves to the end and stops. With noTts false it is
	 * interactive: backwardNav is set, the text is kept as lastReadText, and the window-move
	 * feedback plays.
	 */
	private boolean navigateSelection(int direction, boolean noTts) {
		if (direction == 0)
			return false;

		int pos = getCursorPosition();
		int[] range = settings.getSegmentRange(editText, pos, direction);
		if ((range[0]) == -1) {
			if (noTts) {
				shiftWindow(true, editText.getText().length(), false);
				Fusion.syncTTS(getString(R.string.end_reached));
				return false;
			}

			// No further segment remains. If the current segment is non-empty and the cursor is
			// not already at that edge, the cursor jumps to the window edge, the segment is
			// spoken, and the edge hint follows if that utterance completes. Otherwise only the
			// hint is spoken. Returns false so swipes keep their origin.
			CharSequence segment = settings.getCurrentSegment(editText, pos);
			boolean isValidSegment = !TextUtils.isEmpty(segment);
			boolean isNotAtStart = pos != 0;
			boolean isNotAtEnd = pos != editText.length() - 1;

			if (!isValidSegment || (direction < 0 && !isNotAtStart) || (direction > 0 && !isNotAtEnd)) {
				showHint(getString(direction > 0 ? R.string.end_reached : R.string.reached_the_begin));
				return false;
			}

			shiftWindow(direction > 0, direction > 0 ? editText.getText().length() - 1 : 0, true);
			pendingSpeakId = SpeakServiceClient.getInstance().speakSceneCallback(MainVoiceScene.DMEditer,
					segment.toString(),
					(speakId, result) -> {
						if (result == 0) {
							showHint(getString(direction > 0
									? R.string.end_reached
									: R.string.reached_the_begin));
						} else {
							pendingSpeakId = -1;
							lastSpokenText = null;
						}
					});
			return false;
		}

		if (!noTts) {
			backwardNav = true;
		}

		String spoken = editText.getText().subSequence(range[0], range[1]).toString();
		// Blank segments are skipped by moving onto them and recursing in the same direction.
		if (settings.isBlankText(spoken)) {
			// 跳过空白段
			shiftWindow(direction > 0, range[0], false);
			return navigateSelection(direction, noTts);
		}

		shiftWindow(direction > 0, range[0], !noTts);
		if (noTts) {
			pendingSpeechId = SpeakServiceClient.getInstance().speakSceneCallback(MainVoiceScene.DMEditer, spoken,
					speechListener);
		} else {
			lastReadText = spoken;
			SpeakServiceClient.getInstance().speakScene(MainVoiceScene.DMEditer, spoken);
		}
		return true;
	}

	private void showSelectList(final TouchListDialog listener,
			final List<MenuItem> items) {
		listener.enterPage(new ListPage() {
			// edit switches between jump-and-edit mode and multi-select mode. A long press toggles
			// it and clears every check.
			boolean edit = false;

			@Override
			public void fillListView(List<CommonItem> itms) {
				if (edit) {
					itms.add(selectAll);
				}
				itms.addAll(items);
			}

			@Override
			public String getPrompt() {
				return getString(R.string.split_edit_interfac);
			}

			// Pseudo item with id -1 that checks or clears every item and is listed only in
			// multi-select mode. Its label follows its own checked state.
			MenuItem selectAll = new MenuItem(-1, getString(R.string.select_all)) {
				@Override
				protected String getItem() {
					return isMultiSelected() ? ContentDetailEditor.this.getString(R.string.uncheck_all)
							: ContentDetailEditor.this.getString(R.string.select_all);
				}

				@Override
				protected String getSpeakString() {
					return getItem();
				}
			};

			private void checkAll(boolean b) {
				for (int i = 0; i < items.size(); i++) {
					MenuItem item = items.get(i);
					item.setMultiSelected(b);
					item.setMultiSelectable(edit);
				}
			}

			@Override
			public void onCmdItemClicked(final TouchListDialog dialog, final MenuItem item) {
				if (edit) {
					boolean isChecked = !item.isMultiSelected();
					item.setMultiSelected(isChecked);
					if (item.cmdStrId == -1) {
						checkAll(isChecked);
						SpeakServiceClient.getInstance()
								.speakOnce(isChecked ? getString(R.string.all_selected)
										: getString(R.string.deselected));
					} else {
						SpeakServiceClient.getInstance()
								.speakOnce((isChecked ? getString(R.string.selected)
										: getString(R.string.uncheck))
										+ item.cmdStr + ","
										+ item.cmdDes);
						// Checking the last unchecked item also checks select-all; unchecking any
						// item clears it.
						if (isChecked) {
							boolean all = true;
							for (int i = 0; i < items.size(); i++) {
								if (!items.get(i).isMultiSelected()) {
									all = false;
									break;
								}
							}
							selectAll.setMultiSelected(all);
						} else {
							selectAll.setMultiSelected(false);
						}
					}
					dialog.refreshItems();
					return;
				}
				// Outside multi-select mode, a click edits that piece in a multi-line input
				// dialog.
				InputDialog.setBackConfirm(true);
				InputDialog.openInput(ContentDetailEditor.this,
						"",
						null,
						item.cmdStr, 1, new Validator() {

							@Override
							public String isValid(String text) {
								return null;
							}

							@Override
							public boolean isMultiLine() {
								return true;
							}

							@Override
							public int getMaxLength() {
								return -1;
							}

							@Override
							public String getLimitString() {
								return null;
							}
						}, new IInputHandler() {

							@Override
							public void onInput(String value) {
								String orginal = item.cmdStr;
								item.cmdStr = value;
								// replaceAt rewrites the piece at its stored offset; later pieces
								// then shift by the length change. Example: changing abc at 100
								// into abcde adds 2 to every item offset above 100.
								replaceAt(orginal, value, item.cmdStrId);
								int len = value.length() - orginal.length();
								for (MenuItem itemx : items) {
									if (itemx.cmdStrId <= item.cmdStrId) {
										continue;
									}
									itemx.cmdStrId += len;
								}
								dialog.refreshItems();
							}
						});

			}

			@Override
			public void onFlingRight() {
				if (edit) {
					// In multi-select mode a right fling replaces the whole text with the checked
					// pieces, each followed by a newline, and jumps to the start. With nothing
					// checked it only announces.
					StringBuilder sb = new StringBuilder();
					boolean sel = false;
					for (MenuItem item : items) {
						if (item.isMultiSelected()) {
							sb.append(item.cmdStr).append("\n");
							sel = true;
						}
					}
					if (sel) {
						// When truncated, fullText is swapped and seekTo(0) loads its first
						// window; otherwise the box is set directly.
						if (truncated)
							fullText = sb;
						else
							editText.setText(sb);
						modified = true;
						seekTo(0);
						listener.dismiss();
					} else {
						Fusion.syncTTS(getString(R.string.you_have_not_select));
					}
				} else {
					listener.dismiss();
				}
			}

			@Override
			public void onDoubleFlingRight() {
				// A double right fling hands these pieces to the teleprompter without a start
				// index.
				startTeleprompter(items);
				listener.dismiss();
			}

			@Override
			public void onLongPress() {
				edit = !edit;
				checkAll(false);
				Fusion.syncTTS(
						edit ? getString(R.string.switch_to_multi_sel)
								: getString(R.string.exit_multi_select_m));
				listener.refreshItems();
			}
		});
	}

	private void startTeleprompter(final List<MenuItem> items) {
		if (!EditorUtils.isTtsAvailable())
			return;
		// Without items, the text is split by the current split mode in the background. The first
		// non-empty piece whose offset is at or after getCursorPosition becomes the start index,
		// or -1 when there is none. Request code 6 brings back a focusIndex for seekTo.
		if (items == null) {
			CharSequence content = truncated ? fullText : editText.getText();
			String regex = settings.getCurrentSplitMode().getReg();
			settings.loadItemsAsync(ContentDetailEditor.this, content, regex,
					new CommonListFragment.RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object object) {
							List<MenuItem> itemList = (List<MenuItem>) object;
							int start = getCursorPosition();
							int i = 0;
							for (; i < itemList.size(); i++) {
								MenuItem item = itemList.get(i);
								int from = item.cmdStrId;
								int str = item.cmdStr.length();
								int to = from + str;
								if (from >= start && to > from)
									break;
							}
							if (i >= itemList.size())
								i = -1;
							TeleprompterActivity.start(ContentDetailEditor.this, settings,
									itemList, i, 6);
							settingsChanged = true;
						}
					});
		} else {
			TeleprompterActivity.start(this, settings, items, -1, -1);
			settingsChanged = true;
		}
	}

	private void showQuickEditMenu(final TouchListDialog dialog) {
		dialog.enterPage(new ListPage() {
			@Override
			public void fillListView(List<CommonItem> items) {
				items.add(new MenuItem(R.string.find, getString(R.string.find)));
				items.add(new MenuItem(R.string.replace, getString(R.string.replace)));
				items.add(new MenuItem(R.string.rm_spaces, getString(R.string.rm_spaces)));
				items.add(new MenuItem(R.string.rm_headtail_spaces, getString(R.string.rm_headtail_spaces)));
				items.add(new MenuItem(R.string.rm_excessive_wrap, getString(R.string.rm_excessive_wrap)));
				items.add(new MenuItem(R.string.rm_all_wrap, getString(R.string.rm_all_wrap)));
				items.add(new MenuItem(R.string.rm_words, getString(R.string.rm_words)));
				items.add(new MenuItem(R.string.rm_punctuations, getString(R.string.rm_punctuations)));
			}

			@Override
			public String getPrompt() {
				return getString(R.string.quick_edit_interfac);
			}

			@Override
			public void onCmdItemClicked(TouchListDialog subDialog, MenuItem item) {
				if (item.cmdStrId == R.string.replace || item.cmdStrId == R.string.find) {
					showFindDialog(subDialog, item.cmdStrId == R.string.replace);
				} else if (item.cmdStrId == R.string.rm_headtail_spaces) {
					if (truncated) {
						// Removes spaces and full-width spaces around each run of newlines,
						// leaving a single newline, then trims such spaces from both ends.
						// Example: two spaces, a, space, two newlines, two spaces, b, two spaces
						// becomes a, newline, b. A text made only of spaces stays as it is,
						// because neither trim loop finds a stop.
						String replaced = Pattern.compile("[ 　]*\\n+[ 　]*").matcher(fullText)
								.replaceAll("\n");
						int startMacth = 0, endMacth = replaced.length();
						for (int i = 0; i < replaced.length(); i++) {
							if (replaced.charAt(i) == ' ' || replaced.charAt(i) == '　')
								continue;
							startMacth = i;
							break;
						}
						for (int i = replaced.length() - 1; i >= 0; i--) {
							if (replaced.charAt(i) == ' ' || replaced.charAt(i) == '　')
								continue;
							endMacth = i + 1;
							break;
						}
						fullText.replace(0, fullText.length(),
								replaced.substring(startMacth, endMacth));
						// Rewriting fullText invalidates the window, so the first window is
						// reloaded before seekTo(0).
						loadTextRange(0, Math.min(fullText.length(), 50000));
					} else {
						Editable text = editText.getText();
						// 去掉每行首尾的空格，再去掉全文首尾的空格
						Matcher matcher = Pattern.compile("[ 　]*\\n+[ 　]*").matcher(text);
						String replaced = matcher.replaceAll("\n");
						int startMacth = 0, endMacth = replaced.length();
						for (int i = 0; i < replaced.length(); i++) {
							if (replaced.charAt(i) == ' ' || replaced.charAt(i) == '　') {
								continue;
							}
							startMacth = i;
							break;
						}
						for (int i = replaced.length() - 1; i >= 0; i--) {
							if (replaced.charAt(i) == ' ' || replaced.charAt(i) == '　') {
								continue;
							}
							endMacth = i + 1;
							break;
						}
						text.replace(0, text.length(), replaced.substring(startMacth, endMacth));
					}
					modified = true;
					seekTo(0);
					Fusion.syncTTS(getString(R.string.deleted));
					subDialog.dismiss();
				} else if (item.cmdStrId == R.string.rm_excessive_wrap) {
					if (truncated) {
						// Collapses each run of newlines into one newline.
						Matcher matcher = Pattern.compile("\\n+").matcher(fullText);
						String replaced = matcher.replaceAll("\n");
						fullText.replace(0, fullText.length(), replaced);
						loadTextRange(0, Math.min(fullText.length(), 50000));
					} else {
						Editable text = editText.getText();
						Matcher matcher = Pattern.compile("\\n+").matcher(text);
						String replaced = matcher.replaceAll("\n");
						text.replace(0, text.length(), replaced);
					}
					modified = true;
					seekTo(0);
					Fusion.syncTTS(getString(R.string.deleted));
					subDialog.dismiss();
				} else {
					// The remaining items delete every match of one pattern: newline runs for
					// removing all breaks (the default, kept by the empty branch), spaces, Latin
					// letters, or punctuation plus a few symbols. Any other id returns without a
					// change.
					String regex = "\\n+";
					if (item.cmdStrId == R.string.rm_spaces) {
						regex = "[ 　]";
					} else if (item.cmdStrId == R.string.rm_words) {
						regex = "[a-zA-Z]";
					} else if (item.cmdStrId == R.string.rm_punctuations) {
						regex = "[\\p{P}<>`~\\$￥\\^=]";
					} else if (item.cmdStrId == R.string.rm_all_wrap) {
					} else {
						return;
					}
					if (truncated) {
						Matcher matcher = Pattern.compile(regex).matcher(fullText);
						String replaced = matcher.replaceAll("");
						fullText.replace(0, fullText.length(), replaced);
						loadTextRange(0, Math.min(fullText.length(), 50000));
					} else {
						Editable text = editText.getText();
						Matcher matcher = Pattern.compile(regex).matcher(text);
						String replaced = matcher.replaceAll("");
						text.replace(0, text.length(), replaced);
					}
					modified = true;
					seekTo(0);
					Fusion.syncTTS(getString(R.string.deleted));
					subDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Writes the box text to the notes content provider. With a known noteId the row is updated;
	 * otherwise a row is inserted and the returned URI's last segment becomes noteId. A non-null
	 * title adds the creation fields. Any failure, including a null insert URI, falls back to an
	 * external note save activity started for request 4.
	 */
	@SuppressLint("NewApi")
	void saveNewNote(String title, boolean finish) {
		Editable editable = editText.getText();
		Uri uri = NoteTable.getContentUri(this);
		ContentResolver cr = getContentResolver();
		ContentValues cv = new ContentValues();
		// Dates are Unix seconds narrowed to int.
		int date = (int) (new Date().getTime() / 1000);
		if (title != null) {
			cv.put("category", getString(R.string.note_uncategory));
			cv.put("cdate", date);
			cv.put("title", title);
			cv.put("del", 0);
		}
		cv.put("content", editable.toString());
		cv.put("mdate", date);
		try {
			if (noteId != -1) {
				cr.update(uri, cv, "id=" + noteId, null);
			} else {
				noteId = Integer.valueOf(cr.insert(uri, cv).getLastPathSegment());
			}
			// A successful save clears the modified flag and editMode. It then either closes or
			// switches the entry prompt to the note editor prompt.
			modified = false;
			editMode = -1;
			if (finish) {
				finish();
				Fusion.syncForceTTS(getString(R.string.saved));
			} else {
				mEnterString = getString(R.string.note_editor_interfa);
				Fusion.syncForceTTS(getString(R.string.saved) + "," + mEnterString);
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Intent intent = new Intent();
			if (CommonUtils.isPackageInstalled(this, "com.elvator.toolbox.kc")) {
				intent.setClassName("com.elvator.toolbox.kc",
						"com.elvator.notepad.NoteSaveActivity");
			} else {
				intent.setClassName("com.elvator.notepad",
						"com.elvator.notepad.NoteSaveActivity");
			}
			intent.putExtra("note", cv);
			intent.putExtra("id", noteId);
			startActivityForResult(intent, 4);
			modified = false;
			editMode = -1;
			if (finish) {
				finish();
			} else {
				mEnterString = getString(R.string.note_editor_interfa);
				Fusion.syncForceTTS(getString(R.string.saved));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Fusion.syncTTS(getString(R.string.failed_to_save_ple));
		}
	}

	private void updateCloudClipboard(final boolean close) {
		final String content = editText.getText().toString();
		// Kind 0 updates the local clip row by id. Success refreshes clipboardOriginal and returns
		// the text as the activity result; a zero row count leaves everything unchanged.
		if (clipboardType == 0) {
			ContentValues values = new ContentValues();
			values.put("content", content);
			Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
			if (getContentResolver().update(uri, values, "id=" + clipboardId, null) > 0) {
				clipboardOriginal = content;
				Fusion.syncForceTTS(getString(R.string.update_succeeded));
				Intent data = new Intent();
				data.putExtra("ContentDetail", content);
				setResult(RESULT_OK, data);
				if (close)
					finish();
			}
		} else {
			int len = content.length();
			// Cloud kinds have length caps: kind 2 allows up to 5000 characters and kind 1 up to
			// 300. Kind 1 is sent as SENTENCE and any other kind as CLIP.
			if (clipboardType == 2 && len > 5000) {
				Fusion.syncTTS(getString(R.string.synchronization_fai_1));
				return;
			} else if (clipboardType == 1 && len > 300) {
				Fusion.syncTTS(getString(R.string.synchronization_fai));
				return;
			}
			AsyncPostDialog dialog = new AsyncPostDialog(this, null, getString(R.string.update));
			dialog.setHeader("content", content);
			dialog.setHeader("id", String.valueOf(clipboardId));
			dialog.setHeader("type", clipboardType == 1 ? "SENTENCE" : "CLIP");
			dialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
			dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
			dialog.setHeader("secret_key", SecretUtil.getSecrectKey(this, dialog.getHeaders()));
			String url = System.getProperty("elvator.cloud.server", "http://203.0.113.5:8080") + "/mcloud/api/cloud/addorupdateclip.do";
			dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {

				@Override
				public boolean onSuccess() {
					// Success keeps the new text as the baseline and sets it as the result; close
					// then finishes the activity.
					clipboardOriginal = content;
					Intent data = new Intent();
					data.putExtra("ContentDetail", content);
					setResult(RESULT_OK, data);
					if (close)
						finish();
					return false;
				}

				@Override
				public int handleResponse(String body) throws Exception {
					return JSON.parseObject(body, ApiResponse.class).getCode();
				}

				@Override
				public boolean onFail() {
					return false;
				}
			});
		}
	}

	private void saveAs(boolean saveAsNote, boolean finish) {
		final String message = getString(saveAsNote ? R.string.title
				: R.string.file_name);
		// Asks for a file name or note title. SaveNameResultListener receives the answer together
		// with the note and finish flags. Back from this dialog announces, dismisses, and
		// re-announces the entry prompt.
		InputDialog dialog = new InputDialog(this, getString(R.string.please_enter)
				+ message + getString(R.string.if_not_entered_i)
						+ message + "。") {
			@Override
			public void onBackPressed() {
				Fusion.syncForceTTS(ContentDetailEditor.this.getString(R.string.back));
				dismiss();
				updateEnterString();
			}
		};
		dialog.setCancelText(null);
		dialog.setInput("");
		dialog.setValidator(new Validator() {

			@Override
			public String isValid(String text) {
				return null;
			}

			@Override
			public boolean isMultiLine() {
				return false;
			}

			@Override
			public int getMaxLength() {
				return 0;
			}

			@Override
			public String getLimitString() {
				return null;
			}
		});
		dialog.setInputType(InputType.TYPE_CLASS_TEXT);
		dialog.setOnResultListener(new SaveNameResultListener(ContentDetailEditor.this,
				dialog, message, saveAsNote, finish));
		dialog.show();
	}

	private void updateClipboard(boolean close) {
		try {
			// Deletes clip rows whose content equals the original text, ignoring provider errors.
			// It then puts the new text on the system clipboard and makes it the baseline.
			Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
			getContentResolver().delete(uri, "content=?",
					new String[] { clipboardOriginal });
		} catch (Exception e) {
			e.printStackTrace();
		}
		String content = editText.getText().toString();
		Util2.copyToClipboard(content, this);
		Fusion.syncForceTTS(getString(R.string.updated_successfull));
		clipboardOriginal = content;
		if (close)
			finish();
	}

	private void showSplitMenu(final TouchListDialog dialog) {
		ListPage page = new ListPage() {
			@Override
			public void fillListView(List<CommonItem> items) {
				// Lists each valid split mode, with its index as the item id. Index 1 gets a row
				// label and its own spoken form.
				List<SplitMode> modes = settings.getSplitModes();
				for (int i = 0; i < modes.size(); i++) {
					SplitMode mode = modes.get(i);
					if (!mode.isValid())
						continue;
					if (i == 1) {
						items.add(new MenuItem(i, getString(R.string.split_by_row)) {
							@Override
							protected String getSpeakString() {
								return ContentDetailEditor.this.getString(R.string.split_by_flight);
							}
						});
					} else
						items.add(new MenuItem(i, mode.getName() + getString(R.string.split)));
				}

			}

			@Override
			public String getPrompt() {
				return getString(R.string.split_edit_interfac);
			}

			@Override
			public void onCmdItemClicked(final TouchListDialog dialog, MenuItem item) {
				int i = item.cmdStrId;
				// Picking a mode makes it current and splits the full text in the background, then
				// opens the piece list.
				String regx = settings.getSplitModes().get(i).getReg();
				settings.setCurrentSplitMode(i);
				final CharSequence content = truncated ? fullText
						: editText.getText();
				settings.loadItemsAsync(ContentDetailEditor.this, content, regx,
						new CommonListFragment.RefreshRequestHandler() {
							@Override
							public void onRefreshRequest(Object object) {
								List<MenuItem> items = (List<MenuItem>) object;
								showSelectList(dialog, items);
							}
						});
			}
		};
		// With no dialog, a new TouchListDialog is created around the page.
		if (dialog == null) {
			new TouchListDialog(this, page);
		} else {
			dialog.enterPage(page);
		}
	}

	private void setDefaultBrowser(String className) {
		SpeakServiceClient.getInstance().setRemoteString("dm_default_browser", className);
	}

	private class BrowserAppItem extends CommonItem {

		/**
		 * Label, icon and package of one activity that can open the URL, listed in the browser
		 * chooser.
		 */
		private final String lable, packageName;
		private final Drawable icon;

		@Override
		public Drawable getIcon() {
			return icon;
		}

		@Override
		protected String getItem() {
			return lable;
		}

		@Override
		protected String getSpeakString() {
			return lable;
		}

		private BrowserAppItem(CharSequence lable, Drawable icon, String packageName) {
			this.lable = lable.toString();
			this.icon = icon;
			this.packageName = packageName;
		}
	}

	/**
	 * Writes the full text to file, through downloadService when bound or through a Writer
	 * otherwise, then makes file the current file. With overWrite true, an existing file is first
	 * confirmed through SaveAsResultListener and this call returns. closeAfterSave finishes the
	 * activity; otherwise the finally block re-announces the entry prompt, even after a failure.
	 */
	@SuppressLint("NewApi")
	void saveToFile(final File file, final boolean overWrite,
			final boolean closeAfterSave) {
		if (overWrite && file.exists()) {
			ConfirmDialog.open(ContentDetailEditor.this,
					file.getName() + getString(R.string.already_exists_ple),
					new SaveAsResultListener(ContentDetailEditor.this, file,
							closeAfterSave, overWrite));
			return;
		}
		try {
			File parent = file.getParentFile();
			// Checks free space on the parent, or on its parent when the parent is not a directory
			// yet, against the current size of the target file.
			if ((!parent.isDirectory() ? parent.getParentFile() : parent).getUsableSpace() < file.length()) {
				Fusion.syncForceTTS(getString(R.string.save_failed_insuff));
				return;
			}
			// A text the file's encoding cannot hold is saved in the default one.
			String encoding = fileEncoding != null && Charset.forName(fileEncoding).newEncoder()
					.canEncode(truncated ? fullText : editText.getText()) ? fileEncoding : null;
			// The service path opens the file by id, writes the encoded bytes in chunks of up to
			// 1025, and closes the id. A null encoding means the platform default.
			if (downloadService != null) {
				byte[] buffer = new byte[1025];
				int len;
				String content = (truncated ? fullText : editText.getText()).toString();
				ByteArrayInputStream bai = new ByteArrayInputStream(
						encoding != null ? content.getBytes(encoding) : content.getBytes());
				int id = downloadService.open(file.getAbsolutePath(), false);
				while ((len = bai.read(buffer)) != -1) {
					downloadService.write(id, buffer, 0, len);
				}
				downloadService.close(id);
				bai.close();
			} else {
				// The direct path creates missing parent folders before writing.
				if (!parent.exists()) {
					parent.mkdirs();
				}
				Writer fw = encoding != null
						? new OutputStreamWriter(new FileOutputStream(file), encoding)
						: new FileWriter(file);
				try {
					if (truncated) {
						fw.append(fullText);
					} else {
						fw.append(editText.getText());
					}
					fw.flush();
				} finally {
					fw.close();
				}
			}
			// Saving to a different file under a folder whose path contains the point_note_1 text
			// uses a different success message.
			if (currentFile != file
					&& parent.getAbsolutePath().contains(getString(R.string.point_note_1))) {
				Fusion.syncForceTTS(getString(R.string.saved_successfully_1));
			} else {
				Fusion.syncForceTTS(getString(R.string.saved_successfully));
			}
			// After success the file becomes currentFile and editMode becomes -1, so later saves
			// and the back check treat the content as this file.
			modified = false;
			currentFile = file;
			editMode = -1;
			if (currentFile == null && noteId != -1) {
				noteId = -1;
			}
			if (closeAfterSave) {
				finish();
			} else {
				mEnterString = getString(R.string.document_editor_int);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Fusion.syncForceTTS(getString(R.string.save_failed));
		} finally {
			if (!closeAfterSave)
				updateEnterString();
		}

	}

	/**
	 * -1 when the content is not a note; otherwise the row id that saveNewNote updates.
	 */
	private int noteId;
	private boolean truncated;// 全文超过50000字时只在编辑框中显示其中一段
	/**
	 * -1 when no selection start is set; otherwise the window position of the anchor character,
	 * which shiftWindow moves along with window swaps.
	 */
	private int selectionAnchor = -1;
	/**
	 * Name used when saving into a folder returned for requests 3 and 5.
	 */
	String defaultFileName;
	private boolean modified;
	private boolean settingsChanged;
	private boolean firstResume = true;
	private boolean requestResult;
	/**
	 * Set by interactive segment navigation and cleared by character moves. It switches
	 * deleteCharacter to whole-range deletion.
	 */
	private boolean backwardNav;

	/**
	 * -1 none, 0 new empty content, 1 local clipboard, 2 cloud clipboard.
	 */
	private int editMode = -1;

	private void editSelection(boolean showUi) {
		// With a selection, it is edited in a multi-line input dialog and the result is written
		// back at the captured window offset. The change is mirrored in fullText, with windowEnd
		// moved by the length change. Example: windowOffset 50000, offset 10, ab edited to abcd
		// replaces fullText [50010, 50012) and adds 2 to windowEnd. Without a selection, the box
		// switches to text input and shows the soft keyboard.
		if (isSelecting()) {
			final String content = getSelectedText().toString();
			final int offset = editText.getSelectionStart();
			InputDialog.setBackConfirm(true);
			InputDialog.openInput(this, getString(R.string.selection_editing_i),
					null, content, InputType.TYPE_CLASS_TEXT,
					new Validator() {

						@Override
						public String isValid(String text) {
							return null;
						}

						@Override
						public boolean isMultiLine() {
							return true;
						}

						@Override
						public int getMaxLength() {
							return -1;
						}

						@Override
						public String getLimitString() {
							return null;
						}
					}, new IInputHandler() {
						@Override
						public void onInput(String result) {
							Editable text = editText.getText();
							text.replace(offset, offset + content.length(),
									result);
							if (truncated) {
								fullText.replace(windowOffset + offset,
										windowOffset + offset + content.length(),
										result);
								windowEnd = windowEnd - content.length()
										+ result.length();
							}
							editText.setSelection(offset, offset + 1);
							selectionAnchor = -1;
							Fusion.syncForceTTS(getString(R.string.edit_complete));
						}
					});
		} else {
			Fusion.syncForceTTS(getString(R.string.enter_edit_state));
			// When the default input method check passes and showUi is false, the chinese_input
			// prompt is also spoken.
			if (!showUi && Util2.isElvatorImeDefault(this)) {
				SpeakServiceClient.getInstance().speakNow(getString(R.string.chinese_input));
			}
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
		}
	}

	/**
	 * @param offsetIndexs 替换的多个相对偏移位置，必排序
	 */
	private void replaceAt(String oldStr, String newStr, int... offsetIndexs) {
		// Replaces oldStr at each offset. Offsets must be ascending and measured before any
		// replacement; pad adds the length change of the earlier replacements. Example: replacing
		// ab with xyz at 3 and 10 edits [3, 5), then, with pad 1, edits [11, 13). Offsets address
		// fullText when truncated and the box otherwise. The cursor then seeks to the first
		// offset.
		int pad = 0;
		for (int i = 0; i < offsetIndexs.length; i++) {
			int start = offsetIndexs[i] + pad, end = start + oldStr.length();
			if (truncated)
				fullText.replace(start, end, newStr);
			else
				editText.getText().replace(start, end, newStr);
			pad += newStr.length() - oldStr.length();
		}
		modified = true;
		seekTo(offsetIndexs[0]);
		SpeakServiceClient.getInstance().speak(getString(R.string.replaced));
	}

	private void showFindDialog(final TouchListDialog dialog, final boolean isReplace) {
		// Asks for a non-empty search key. ReplaceInputHandler takes it, along with the replace
		// flag and the dialog that results are pushed onto.
		InputDialog.setBackConfirm(false);
		InputDialog.openInput(ContentDetailEditor.this, getString(R.string.please_enter_what_y), null, null,
				InputType.TYPE_CLASS_TEXT, new Validator() {

					@Override
					public int getMaxLength() {
						return -1;
					}

					@Override
					public boolean isMultiLine() {
						return false;
					}

					@Override
					public String isValid(String text) {
						return !Fusion.isEmpty(text) ? null : getString(R.string.input_cannot_be_emp);
					}

					@Override
					public String getLimitString() {
						return "";
					}
				}, new ReplaceInputHandler(ContentDetailEditor.this, isReplace, dialog));
	}

	/**
	 * Finds non-overlapping occurrences of key in the full text and builds one item per match.
	 * Each item's id is the match offset, its label the line and 1-based column, and its
	 * description a context snippet. Items come out in ascending offset order, which replaceAt
	 * relies on.
	 */
	private List<MenuItem> findMatches(final boolean edit, String key, String replace) {
		List<MenuItem> items = new ArrayList<>();
		List<Integer> matchList = new ArrayList<>();
		final Editable text = editText.getText();
		StringBuilder buf = truncated ? fullText : new StringBuilder(text);
		int startPos = 0;
		int nextIndex;
		// Searching resumes after each match, so aa in aaaa is found at 0 and 2.
		while ((nextIndex = buf.indexOf(key, startPos)) != -1) {
			matchList.add(nextIndex);
			startPos = nextIndex + key.length();
		}
		if (!matchList.isEmpty()) {
			int line = 1;
			int lineStart = 0;
			int currentPos = 0;
			int seqLen = buf.length();
			Pattern pattern = Pattern.compile("\n");
			Matcher matcher = pattern.matcher(buf);
			// Each newline closes a line from lineStart up to currentPos, and matches inside it
			// get that line number. Example: on a line starting at 10, a match at 14 is labelled
			// column 5.
			while (matcher.find()) {// 换行了
				currentPos = matcher.end();
				for (int pos : matchList) {
					if (pos < lineStart || pos >= currentPos)
						continue;
					int offset = pos - lineStart + 1;
					// 前后各取最多20个字符，遇到标点或换行截止
					int left = Math.max(0, pos - 20);
					// Context takes up to 20 characters on each side and stops at punctuation or a
					// newline; the right side keeps the stop character. At least one character is
					// kept on each side when one exists.
					for (int i = pos - 1; i >= left; i--) {
						if ((buf.substring(i, i + 1).matches("[\\p{P}\\n]"))) {
							left = i + 1;
							break;
						}
					}
					int right = Math.min(seqLen, pos + key.length() + 20);
					for (int i = pos + key.length(); i < right; i++) {
						if ((buf.substring(i, i + 1).matches("[\\p{P}\\n]"))) {
							right = i + 1;
							break;
						}
					}
					String msg = (pos == 0 ? ""
							: buf.subSequence(Math.max(0, Math.min(left, pos - 1)), pos))
							+ key
							+ (pos + key.length() == seqLen ? ""
									: buf.subSequence(Math.min(seqLen - 1, pos + key.length()),
											Math.min(seqLen, Math.max(pos + key.length() + 1, right))));
					String indexLabel = getString(R.string.cur_line_info, line, offset);
					MenuItem item = new MenuItem(pos, indexLabel, msg) {
						@Override
						protected String getDescription() {
							return edit ? cmdDes + "["
									+ ContentDetailEditor.this.getString(isMultiSelected() ? R.string.selected
											: R.string.not_selected)
									+ "]" : cmdDes;
						}
					};
					items.add(item);
				}
				line++;
				lineStart = currentPos;
			}
			if (currentPos <= seqLen - 1) { // 最后一行没有换行符
				for (int pos : matchList) {
					if (pos < lineStart || pos >= seqLen)
						continue;
					// Text after the last newline forms the last line; its context uses 4
					// characters and stops only at punctuation. When the text ends with a newline
					// this block is skipped.
					int offset = pos - lineStart + 1;
					// 前后各取最多4个字符，遇到标点截止
					int left = Math.max(0, pos - 4);
					for (int i = pos - 1; i >= left; i--) {
						if ((buf.substring(i, i + 1).matches("\\p{P}"))) {
							left = i + 1;
							break;
						}
					}
					int right = Math.min(seqLen, pos + key.length() + 4);
					for (int i = pos + key.length(); i < right; i++) {
						if ((buf.substring(i, i + 1).matches("\\p{P}"))) {
							right = i + 1;
							break;
						}
					}

					String msg = (pos == 0 ? ""
							: buf.subSequence(Math.max(0, Math.min(left, pos - 1)), pos))
							+ key
							+ (pos + key.length() == seqLen ? ""
									: buf.subSequence(Math.min(seqLen - 1, pos + key.length()),
											Math.min(seqLen, Math.max(pos + key.length() + 1, right))));
					String indexLabel = getString(R.string.cur_line_info, line, offset);
					MenuItem item = new MenuItem(pos, indexLabel, msg) {
						@Override
						protected String getDescription() {
							return edit ? cmdDes + "["
									+ ContentDetailEditor.this.getString(isMultiSelected() ? R.string.selected
											: R.string.not_selected)
									+ "]" : cmdDes;
						}
					};
					items.add(item);
				}
			}
		}
		return items;
	}

	void replace(final TouchListDialog dialog, final boolean edit,
			final String key, final String replace) {
		// Shows find results. Outside edit mode, a click seeks to the match. In edit mode, clicks
		// check items, and a right fling confirms and then replaces every checked match at once.
		final List<MenuItem> items = findMatches(edit, key, replace);
		if (items.isEmpty()) {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.not_found) + key);
			return;
		}
		SpeakServiceClient.getInstance().speak(getString(R.string.found_result_count, items.size()));
		dialog.enterPage(new ListPage() {
			MenuItem selectAll = new MenuItem(-1, getString(R.string.select_all)) {
				@Override
				protected String getItem() {
					return isMultiSelected() ? ContentDetailEditor.this.getString(R.string.uncheck_all)
							: ContentDetailEditor.this.getString(R.string.select_all);
				}

				@Override
				protected String getSpeakString() {
					return getItem();
				}
			};

			@Override
			public void fillListView(List<CommonItem> itms) {
				if (edit) {
					itms.add(selectAll);
				}
				itms.addAll(items);
			}

			@Override
			public String getPrompt() {
				if (!edit)
					return getString(R.string.find_results_interf);
				return getString(R.string.in_the_search_resul);
			}

			@Override
			public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
				if (edit) {
					boolean isChecked = !item.isMultiSelected();
					item.setMultiSelected(isChecked);
					if (item.cmdStrId == -1) {
						for (int i = 0; i < items.size(); i++) {
							items.get(i).setMultiSelected(isChecked);
						}
						SpeakServiceClient.getInstance()
								.speakOnce(isChecked ? getString(R.string.all_selected)
										: getString(R.string.deselected));
					} else {
						SpeakServiceClient.getInstance()
								.speakOnce((isChecked ? getString(R.string.selected)
										: getString(R.string.uncheck))
										+ item.cmdStr + ","
										+ item.cmdDes);
						if (isChecked) {
							boolean all = true;
							for (int i = 0; i < items.size(); i++) {
								if (!items.get(i).isMultiSelected()) {
									all = false;
									break;
								}
							}
							selectAll.setMultiSelected(all);
						} else {
							selectAll.setMultiSelected(false);
						}
					}
					dialog.refreshItems();
				} else {
					seekTo(item.cmdStrId);
					Fusion.syncTTS(getString(R.string.jumped));
					dialog.dismiss();
				}
			}

			@Override
			public void onFlingRight() {
				if (edit) {
					// Checked offsets are gathered in list order, which is ascending, as replaceAt
					// requires.
					ArrayList<Integer> replaceList = new ArrayList<>();
					for (int i = 0; i < items.size(); i++) {
						MenuItem item = items.get(i);
						if (item.isMultiSelected())
							replaceList.add(item.cmdStrId);
					}
					if (!replaceList.isEmpty()) {
						ConfirmDialog.open(ContentDetailEditor.this,
								getString(R.string.replace_num_keyword_w, replaceList.size()), new FullScreenDialog.onResultListener() {
									@Override
									public void onResult(boolean result) {
										if (!result)
											return;
										int[] indexs = new int[replaceList.size()];
										for (int i = 0; i < indexs.length; i++) {
											indexs[i] = replaceList.get(i);
										}
										replaceAt(key, replace, indexs);
										dialog.dismiss();
									}
								});
					}
				}
			}
		});
	}

	private void showExtractActions(final TouchListDialog dialog, final String content) {

		// Classifies content with the same phone, URL and email patterns used for extraction, and
		// lists the matching actions; copy and share are always present. With no dialog it opens
		// as a standalone menu whose first item, id -1, starts a selection instead.
		final boolean isTel = Pattern.matches(
				"(\\+82|0)\\s*-?\\s*(\\d{1,2}|10)\\s*-?\\s*(\\d{3,4})\\s*-?\\s*(\\d{4})",
				content);
		final boolean isUrl = Pattern
				.matches(
						"(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))",
						content);
		final boolean isEmail = Pattern.matches(
				"[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+", content);
		final boolean addSelectionStart = dialog == null;
		ListPage listPage = new ListPage() {
			@Override
			public void fillListView(List<CommonItem> items) {
				if (addSelectionStart) {
					items.add(new MenuItem(-1, getString(R.string.selection_start)));
				}
				if (isUrl) {
					items.add(new CommandListItem(3, getString(R.string.browser_open, getBrowserName()), content));
					items.add(new CommandListItem(8, getString(R.string.select_browser_open), content));
				}
				if (isTel) {
					items.add(new CommandListItem(2, getString(R.string.make_a_call), content));
					items.add(new CommandListItem(4, getString(R.string.text), content));
					items.add(new CommandListItem(9, getString(R.string.add_contact), content));
				}
				if (isEmail) {
					items.add(new CommandListItem(7, getString(R.string.send_mail), content));
				}
				items.add(new CommandListItem(0, getString(R.string.replace_replication), content));
				items.add(new CommandListItem(1, getString(R.string.append_replication), content));
				items.add(new CommandListItem(6, getString(R.string.share), content));
			}

			@Override
			public String getPrompt() {
				return getString(R.string.extracting_result_o);
			}

			@Override
			public void onCmdItemClicked(TouchListDialog subDialog, MenuItem item) {
				// Ids: 0 and 1 copy (1 appends), 2 calls, 3 and 8 open in a browser, 4 sends a
				// message, 6 shares, 7 sends mail, 9 adds a contact.
				switch (item.cmdStrId) {
				case -1:
					subDialog.dismiss();
					toggleSelectionStart();
					break;
				case 6:
					shareText(content);
					break;
				case 0:
				case 1:
					EditorUtils.copyText(ContentDetailEditor.this, content, item.cmdStrId == 1);
					break;
				case 2:
					// Calls and messages prefer the installed phone package's own actions.
					// Otherwise they use standard tel: and smsto: intents, whose failures are
					// ignored.
					if (CommonUtils.isPackageInstalled(ContentDetailEditor.this,
							"com.elvator.phonepackage.kc")) {
						Intent intent = new Intent("com.elvator.phonepackage.makephonecall");
						intent.putExtra("PhoneNumber", content);
						startActivity(intent);
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + content));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
						}
					}
					break;
				case 4:
					if (CommonUtils.isPackageInstalled(ContentDetailEditor.this,
							"com.elvator.phonepackage.kc")) {
						Intent intent = new Intent("com.elvator.phonepackage.sendsms");
						intent.putExtra("PhoneNumber", content);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
									.parse("smsto:" + content));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
						}
					}
					break;
				case 3:
				case 8: {
					String url = !content.matches("^http.+$") ? "https://" + content : content;
					final Uri uri = Uri.parse(url);

					final String defaultBrowserPackage = getDefaultBrowserPackage();
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (item.cmdStrId == 3) {
						intent.setPackage(defaultBrowserPackage);
						startActivity(intent);
					} else {
						TouchListDialog.show(ContentDetailEditor.this, getString(R.string.browser_selection_i), new ListPage() {
							@Override
							public void fillListView(List<CommonItem> items) {
								PackageManager pm = getPackageManager();
								// MATCH_ALL is read by reflection so the query lists every handler
								// where the platform defines that flag; without it
								// GET_RESOLVED_FILTER is used.
								int flags = PackageManager.GET_RESOLVED_FILTER;
								try {
									flags = PackageManager.class.getDeclaredField("MATCH_ALL").getInt(null);
								} catch (Throwable e) {
								}
								for (ResolveInfo info : pm.queryIntentActivities(intent, flags)) {
									CharSequence label = info.loadLabel(pm);
									Drawable icon = info.loadIcon(pm);
									String packageName = info.activityInfo.packageName;

									items.add(new BrowserAppItem(label, icon, packageName));
								}
							}

							@Override
							public String getPrompt() {
								return getString(R.string.in_the_browser_sele);
							}

							@Override
							public void onDataItemClicked(TouchListDialog dialog, CommonItem item) {
								BrowserAppItem appItem = (BrowserAppItem) item;
								intent.setPackage(appItem.packageName);
								startActivity(intent);
							}

							@Override
							public void onFlingRight(CommonItem item) {
								// A right fling on a chooser entry offers to make it the default
								// browser used by item 3. With no entry focused it only prompts.
								if (item == null) {
									Fusion.syncTTS(getString(R.string.please_select_a_bro));
									return;
								}
								final BrowserAppItem appItem = (BrowserAppItem) item;
								ConfirmDialog.open(ContentDetailEditor.this,
										getString(R.string.set_as_default_browser_w, appItem.lable),
										new FullScreenDialog.onResultListener() {
									@Override
									public void onResult(boolean result) {
										if (!result)
											return;

										setDefaultBrowser(appItem.packageName);
										Fusion.syncTTS(getString(R.string.set_successfully));
									}
								});
							}
						}, ContentDetailEditor.this);
					}
					break;
				}
				case 7: {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { content });
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, getString(R.string.select_mail_app)));
					break;
				}
				case 9:
					InputDialog.openInput(ContentDetailEditor.this, getString(R.string.please_enter_contac), null, null,
							InputType.TYPE_CLASS_TEXT,
							InputDialog.DefaultValidator, new IInputHandler() {
								@Override
								public void onInput(String name) {
									try {
										Intent intent = new Intent("com.elvator.action.addcontact");
										intent.setPackage("com.elvator.phonepackage.kc");
										intent.putExtra("PhoneNumber", content);
										intent.putExtra("name", name);
										startActivity(intent);
									} catch (Exception e) {
										Fusion.syncTTS(getString(R.string.please_install_a_ne));
									}
								}
							});
					break;
				default:
					break;
				}
			}
		};
		if (dialog != null) {
			dialog.enterPage(listPage);
		} else {
			TouchListDialog.show(ContentDetailEditor.this, getString(R.string.shortcut_menu), listPage, ContentDetailEditor.this);
		}
	}

	private void showHistory(final TouchListDialog dialog) {
		EditHistory history = getHistory();
		// An empty history is announced instead of opening the history page.
		if (history.isHistoryEmpty()) {
			Fusion.syncTTS(getString(R.string.history_not_open));
			return;
		}
		dialog.enterPage(new OpenHistoryMenu(ContentDetailEditor.this, history, dialog));
	}

	void removeFromHistory(final TouchListDialog dialog,
			final EditHistory history, final String path) {
		// A null path clears all history; otherwise one record is removed. After confirming, the
		// dialog steps back once, and again when the history has become empty.
		ConfirmDialog.open(this, getString(path != null ? R.string.are_you_sure_del_the_his
						: R.string.are_you_sure_clear_file_histories),
				new FullScreenDialog.onResultListener() {
					@Override
					public void onResult(boolean result) {
						if (!result)
							return;
						if (path != null) {
							history.removeRecord(path);
						} else {
							history.clearAll();
						}
						dialog.onBackPressed();
						if (history.isHistoryEmpty())
							dialog.onBackPressed();
						Fusion.syncForceTTS(path != null ? getString(R.string.deleted)
								: getString(R.string.empty));
					}
				});
	}

	private void confirmThenRun(final Runnable callback) {
		// Offers to save modified file or note content without closing, then runs callback whether
		// the user saved or declined.
		if ((currentFile != null || noteId != -1) && modified) {
			ConfirmDialog dialog = new ConfirmDialog(ContentDetailEditor.this,
					getString(R.string.current_content_has)) {
				@Override
				public String optCancelText() {
					return ContentDetailEditor.this.getString(R.string.stroke_left);
				}

				@Override
				public String optOkText() {
					return ContentDetailEditor.this.getString(R.string.right_stroke_save);
				}
			};
			dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

				@Override
				public void onResult(boolean result) {
					if (result) {
						if (currentFile != null)
							saveToFile(currentFile, false, false);
						else
							saveNewNote(null, false);
					}
					callback.run();
				}
			});
			dialog.show();
		} else {
			callback.run();
		}
	}

	// 移动光标；截断模式下接近窗口边缘时向前或向后滑动显示窗口
	private void shiftWindow(boolean forward, int newPos, boolean hint) {
		// Places the cursor at window position newPos, extending an active selection from the
		// anchor. When truncated, it first slides the window if the cursor comes within 5000
		// characters of an edge with more text beyond it.
		if (truncated) {
			int pos = windowOffset + newPos;
			if (forward) {
				if (windowEnd < fullText.length() && windowEnd - pos < 5000) {
					// Forward: the new window ends 10000 past the cursor and starts 50000 before
					// that. With a selection, it starts no later than 10000 before the anchor, so
					// the window may exceed 50000. Example: in a 100000-character text, window [0,
					// 50000) with cursor 46000 loads [6000, 56000), and newPos becomes 40000.
					int to = Math.min(fullText.length(), pos + 10000);
					int from = Math.max(0, to - 50000);
					boolean select = isSelecting();
					if (select) {
						from = Math.max(0, Math.min(selectionAnchor - 10000, to - 50000));
					}
					// offset is the old start minus the new one, so adding it to newPos and
					// selectionAnchor converts old window positions into the new window.
					int offset = windowOffset - from;
					loadTextRange(from, to);
					newPos += offset;
					if (select)
						selectionAnchor += offset;
				}
			} else {
				if (windowOffset > 0 && pos - windowOffset < 5000) {
					// Backward: the window starts 10000 before the cursor and spans 50000. With a
					// selection, it is extended to reach 10000 past the anchor.
					int from = Math.max(0, pos - 10000);
					int to = Math.min(fullText.length(), from + 50000);
					if (isSelecting())
						to = Math.min(fullText.length(),
								Math.max(selectionAnchor + 10000, from + 50000));
					int offset = windowOffset - from;
					loadTextRange(from, to);
					newPos += offset;
					if (isSelecting())
						selectionAnchor += offset;
				}
			}
		}
		// The selection always includes both the anchor character and the cursor character, in
		// whichever order they lie.
		if (isSelecting()) {
			if (selectionAnchor >= newPos) {
				editText.setSelection(newPos, selectionAnchor + 1);
			} else {
				editText.setSelection(selectionAnchor, newPos + 1);
			}
		} else {
			editText.setSelection(newPos, newPos + 1);
		}
		// hint adds a vibration tick and a line-switch sound.
		if (hint) {
			CommonUtils.vibrateTick(mContext);
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		}
	}

	private void moveSelectionTo(boolean forward, int newPos) {
		shiftWindow(forward, newPos, true);
	}

	@Override
	public void onTextChangedNotify(CharSequence s, int start, int before, int count) {
		// Any text change reported by the box marks the content as modified.
		modified = true;
	}

	@Override
	public void onEditFinished() {
		// After typing in truncated mode, the window text is copied back into fullText over
		// windowOffset to windowEnd, and windowEnd moves to match the new window length.
		if (truncated) {
			Editable dispText = editText.getText();
			fullText.replace(windowOffset, windowEnd, dispText.toString());
			windowEnd = windowOffset + dispText.length();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Connects the client to the speech service and rebuilds settings once it is
			// available.
			IAudioService as = IAudioService.AudioServiceStub.asInterface(service);
			SpeakServiceClient.getInstance().connectRemote(as, ContentDetailEditor.this, serviceConnection);
			settings = new EditorSettings(ContentDetailEditor.this, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// On disconnect the client is reset with the application context.
			SpeakServiceClient.getInstance().connectRemote(null, CommonUtils.appContext, serviceConnection);
		}
	};

	/**
	 * Opens the editor on text, with the given entry prompt.
	 */
	public static void startWithContent(Context context, String content, String enterString) {
		Intent intent = new Intent(context, ContentDetailEditor.class);
		intent.putExtra("ContentDetail", content);
		intent.putExtra("EnterString", enterString);
		context.startActivity(intent);
	}

	/**
	 * Opens a file with the document editor prompt.
	 */
	public static void startWithFile(Context context, File file) {
		Intent intent = new Intent(context, ContentDetailEditor.class);
		intent.putExtra("ContentFile", file.getAbsolutePath());
		intent.putExtra("EnterString", context.getString(R.string.document_editor_int));
		context.startActivity(intent);
	}

	public static void startWithFileAndPrompt(Context context, File file, String enterString) {
		Intent intent = new Intent(context, ContentDetailEditor.class);
		intent.putExtra("ContentFile", file.getAbsolutePath());
		intent.putExtra("EnterString", enterString);
		context.startActivity(intent);
	}

	/**
	 * Opens note text for a result; noteId makes saves update that note row.
	 */
	public static void startForNote(Activity activity, int noteId, String content, int requestCode) {
		Intent intent = new Intent(activity, ContentDetailEditor.class);
		intent.putExtra("ContentDetail", content);
		intent.putExtra("NoteId", noteId);
		intent.putExtra("EnterString", activity.getString(R.string.note_editor_interfa));
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * RequestResult makes back return the text as ContentDetail instead of prompting to save.
	 */
	public static void startForResult(Activity activity, String content, int requestCode, String enterString) {
		Intent intent = new Intent(activity, ContentDetailEditor.class);
		intent.putExtra("ContentDetail", content);
		intent.putExtra("RequestResult", true);
		intent.putExtra("EnterString", enterString);
		activity.startActivityForResult(intent, requestCode);
	}

}
