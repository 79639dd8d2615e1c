/*
 * Shows and speaks the progress of a compress, decompress or delete job run by a FileTaskThread,
 * then offers to delete the sources. Callers must call configure before starting the activity,
 * because onCreate reads the static mode and files that configure stores: mode 2 compresses
 * pendingFiles into targetFile, modes 0 and 1 extract sourceFile, and mode 3 deletes pendingFiles.
 * The worker reports back through uiHandler: what 1 carries the percent in arg1, 2 signals
 * completion, 3 closes, and 5 or 6 ask for a password. Confirmation dialogs return through
 * onActivityResult, with request 1 for cancelling and request 2 for deleting the sources.
 */
package com.elvator.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvator.common.DialogActivity;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;

import java.io.File;
import java.util.ArrayList;

public class DecompressionProgress extends TouchFormActivity {
	/**
	 * Shared by every instance: 2 compresses, 0 or 1 decompresses, 3 deletes; onActivityResult
	 * rewrites 2 to 3 when the sources are deleted after compressing.
	 */
	private static int mode;
	/**
	 * Only the value 2 extracts into a new folder named after the archive; any other value
	 * extracts beside the archive.
	 */
	private static int extractToNamedDir;
	public static ArrayList<File> pendingFiles = new ArrayList<File>();
	public static File sourceFile, targetFile = null;
	private TextView statusText;
	private TextView percentText;
	private ProgressBar progressBar;
	/**
	 * The last percent shown; the back-press and spoken progress prompts report this value, so
	 * they give the last change the worker sent.
	 */
	private int lastPercent;

	/**
	 * Replaces the shared state for the next run; the given list is copied into the static list,
	 * so passing null leaves that list empty.
	 */
	public static void configure(ArrayList<File> pendingFiles,
			File sourceFile, File targetFile, int mode, int extractToNamedDir) {
		DecompressionProgress.mode = mode;
		DecompressionProgress.sourceFile = sourceFile;
		DecompressionProgress.targetFile = targetFile;
		DecompressionProgress.pendingFiles.clear();
		if (pendingFiles != null) {
			DecompressionProgress.pendingFiles.addAll(pendingFiles);
		}
		DecompressionProgress.extractToNamedDir = extractToNamedDir;
	}

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					int percent = msg.arg1;
					// Skips repainting when the worker repeats the same percent.
					if (percent != lastPercent) {
						percentText.setText(percent + "%");
						progressBar.setProgress(percent);
						lastPercent = percent;
					}
					break;
				case 2:
					// After compressing, the new archive is scanned and the user is asked whether
					// to delete the source files; the answer arrives as request 2.
					if (mode == 2) {
						SpeakServiceClient.getInstance().speak(
								getString(R.string.compression_success));
						MediaFileScanner
								.scanFiles(DecompressionProgress.this, new File[] { targetFile });
						Intent intent = new Intent(DecompressionProgress.this,
								DialogActivity.class);
						intent.putExtra("PromptString",
								getString(R.string.do_you_want_to_dele));
						startActivityForResult(intent, 2);
					} else if (mode == 0 || mode == 1) {
						SpeakServiceClient.getInstance().speak(
								getString(R.string.unzip_succeeded));
						Intent intent = new Intent(DecompressionProgress.this,
								DialogActivity.class);
						intent.putExtra("PromptString",
								getString(R.string.do_you_want_to_dele));
						startActivityForResult(intent, 2);
					} else if (mode == 3) {
						MediaFileScanner.scanFileList(
								DecompressionProgress.this, pendingFiles);
						SpeakServiceClient.getInstance().speak(
								getString(R.string.deleted_successfull));
						if (mode == 3) {
							setResult(RESULT_OK);
						}
						finish();
					}
					break;
				case 3:
					finish();
					break;
				case 5:
				case 6:
					// The same prompt serves both messages and only its text differs. A confirmed
					// entry builds a new FileTaskThread from the old task and the password and
					// starts it, while cancelling closes the screen.
					final InputDialog dialog = new InputDialog(
							DecompressionProgress.this,
							getString(msg.what == 5 ? R.string.password_required_f : R.string.the_decompression_p));
					dialog.setValidator(InputDialog.DefaultValidator);
					dialog.setInputType(InputType.TYPE_CLASS_TEXT);
					dialog.setOnResultListener(new FullScreenDialog.onResultListener() {

						@Override
						public void onResult(boolean success) {
							if (success) {
								task = new FileTaskThread(task, dialog.getInput());
								task.start();
							} else {
								finish();
							}
						}
					});
					dialog.show();
			}
		}
	};

	private FileTaskThread task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imexport);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		statusText = (TextView) findViewById(R.id.textView2);
		percentText = (TextView) findViewById(R.id.textView3);
		percentText.setText("0%");
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		// The job is chosen from the static mode; an unknown mode leaves task null, and the
		// activity finishes at once.
		if (mode == 2) {
			statusText.setText(getString(R.string.compression));
			SpeakServiceClient.getInstance().speak(
					getString(R.string.compression_in_prog_2));
			task = new FileTaskThread(pendingFiles, targetFile, uiHandler, this);
		} else if (mode == 0 || mode == 1) {
			statusText.setText(getString(R.string.decompressing));
			SpeakServiceClient.getInstance().speak(
					getString(R.string.decompressing_1));
			// By default, files are extracted into the archive's own folder.
			File dir = sourceFile.getParentFile();
			// The folder is the archive name up to its last dot, for example "photos.zip" becomes
			// "photos"; a name without a dot is taken whole.
			if (extractToNamedDir == 2) {
				String name = sourceFile.getName();
				dir = new File(sourceFile.getParent(), name.lastIndexOf(".") != -1 ? name.substring(0, name.lastIndexOf(".")) : name);
				// If the target folder cannot be created, the error is shown and the activity ends
				// before any thread starts.
				try {
					FileUtils.makeDirs(this, dir);
				} catch (Exception e) {
					FileUtils.showFileError(
							getString(R.string.unzip_failed),
							(sourceFile.getParent()), e);
					finish();
					return;
				}
			}
			task = new FileTaskThread(sourceFile, dir.getAbsolutePath(), mode, uiHandler, this);
		} else if (mode == 3) {
			statusText.setText(getString(R.string.removing));
			SpeakServiceClient.getInstance().speak(getString(R.string.removing));
			task = new FileTaskThread(pendingFiles, uiHandler, this);
		}

		if (task != null) {
			task.start();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 1 is the cancel confirmation from onBackPressed; only an accepted dialog
			// stops the worker and closes the screen.
			case 1:
				if (resultCode == RESULT_OK) {
					if (task != null)
						task.cancel();
					if (mode == 3) {
						setResult(RESULT_OK);
					}
					finish();
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					statusText.setText(getString(R.string.removing));
					percentText.setText("0%");
					progressBar.setProgress(0);
					// Setting mode to 3 before starting the delete task makes the next completion
					// message take the delete branch instead of prompting again.
					if (mode == 2) {
						SpeakServiceClient.getInstance().speak(
								getString(R.string.removing));
						mode = 3;
						task = new FileTaskThread(pendingFiles, uiHandler, this);
						task.start();
					} else if (mode == 0 || mode == 1) {
						SpeakServiceClient.getInstance().speak(
								getString(R.string.removing));
						FileUtils.deletePath(this, sourceFile);
						MediaFileScanner.scanFiles(this, new File[] { sourceFile });
						progressBar.setProgress(100);
						SpeakServiceClient.getInstance().speak(
								getString(R.string.deleted_successfull));
						setResult(RESULT_OK);
						finish();
					}
				} else {
					setResult(RESULT_OK);
					finish();
				}
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		StringBuilder ss = new StringBuilder();
		if (mode == 2) {
			ss.append(getString(R.string.cancel_compression_w, lastPercent));
		} else if (mode == 0 || mode == 1) {
			ss.append(getString(R.string.cancel_unpacking_w, lastPercent));
		} else if (mode == 3) {
			ss.append(getString(R.string.cancel_removing_w, lastPercent));
		}
		Intent intent = new Intent(this,
				com.elvator.common.DialogActivity.class);
		intent.putExtra("PromptString", ss.toString());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		// Clears the shared files, so a later launch does not reuse them unless configure is
		// called again; mode and extractToNamedDir keep their values.
		sourceFile = null;
		targetFile = null;
		pendingFiles.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except back, and every touch, speaks the current progress; back is left to
		// onBackPressed.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			announceProgress();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		announceProgress();
		return super.onTouchEvent(event);
	}

	private void announceProgress() {
		if (mode == 2) {
			SpeakServiceClient.getInstance().speakOnce(
					"[n2]"
							+ getString(R.string.compression_in_prog_1,
							lastPercent));
		} else if (mode == 0 || mode == 1) {
			SpeakServiceClient.getInstance().speakOnce(
					"[n2]" + getString(R.string.unpacking_percent, lastPercent));
		} else if (mode == 3) {
			SpeakServiceClient.getInstance().speakOnce(
					"[n2]"
							+ getString(R.string.removing_percent_c,
							lastPercent));
		}
	}
}
