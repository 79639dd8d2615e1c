/*
 * Shows and speaks the progress of a copy or move, driven by the intent extras copy_mode,
 * FileSize, DFilePath and SFilePath. onCreate announces what is being copied or moved and starts
 * one FileCopyThread. That thread runs the FileUtils operation for the mode and passes in the
 * shared ProgressHandler, so byte counts reach the main thread. The handler turns the accumulated
 * bytes into lastPercent, which a touch, the center key or the enter key speaks aloud. When the
 * thread ends, it speaks the result, sends the touched paths to MediaFileScanner and finishes the
 * activity.
 */
package com.elvator.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.WeakHandler;

import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOperateProgress extends TouchFormActivity {
	TextView statusText;
	TextView percentText;
	/**
	 * Running sum of the arg1 values received; only the handler changes it.
	 */
	private long copiedBytes;
	/**
	 * Expected byte total from the FileSize extra, used as the denominator of the percentage.
	 */
	private long totalSize;
	private ProgressBar progressBar;
	/**
	 * Last percentage computed by the handler, read by announceProgress.
	 */
	private int lastPercent;
	// copy_mode: 1 复制多个, 2 复制一个, 3 移动多个, 4 移动一个, 5 粘贴(复制), 6 粘贴(移动)
	private int mode;
	/**
	 * Handed to each FileUtils call in FileCopyThread so progress messages are handled by
	 * ProgressHandler.
	 */
	final ProgressHandler handler = new ProgressHandler(this);


	public FileOperateProgress() {
		copiedBytes = 0;
		// Stays -1 until onCreate reads copy_mode, which falls back to 2 (copy one) when the extra
		// is absent.
		mode = -1;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key release triggers speech, so one press speaks once; the event is still
		// passed on.
		if (event.getAction() == KeyEvent.ACTION_UP &&
				(event.getKeyCode() == getCenterKeyCode() || event.getKeyCode() == getEnterKeyCode())) {
			announceProgress();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back cannot leave the screen while the thread runs; it only says
		// whether a copy or a move is in progress. Modes 1, 2 and 5 count as copies, all others as
		// moves.
		if (mode == 1
				|| mode == 2
				|| mode == 5){
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.copy_files_processing));
		} else {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.move_files_processing));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imexport);
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Intent intent = getIntent();
		mode = intent.getIntExtra("copy_mode", 2);
		TextView topText = findViewById(R.id.textView1);
		statusText = findViewById(R.id.textView2);
		percentText = findViewById(R.id.textView3);
		percentText.setText("0%");

		progressBar = findViewById(R.id.progressBar1);
		progressBar.setMax(100);
		mContextHelpString = getString(R.string.copyprogress_w);
		final Intent passedIntent = getIntent();
		totalSize = passedIntent.getLongExtra("FileSize", 0);
		final String dstFilePath = passedIntent.getStringExtra("DFilePath");


		// Only the name of this folder appears in messages, while the File itself is the thread's
		// target directory.
		File dstFile = new File(dstFilePath);

		// Modes 2 and 4 read SFilePath as one string, the others as a string array; modes 5 and 6
		// still read the array, but their thread takes its items from the clipboard instead.
		if (mode == 2) {
			String sourceFilePath = passedIntent.getStringExtra("SFilePath");
			File sourceFile = new File(sourceFilePath);

			if (sourceFile.isDirectory()) {
				String msg = getString(R.string.copy_dir_to_dir_w, sourceFile.getName(), dstFile.getName());
				statusText.setText(msg);
				SpeakServiceClient.getInstance().speakOnce(msg);
			} else {
				String msg = getString(R.string.copy_file_to_dir_w, sourceFile.getName(), dstFile.getName());
				statusText.setText(msg);
				SpeakServiceClient.getInstance().speakOnce(msg);
			}

			new FileCopyThread(sourceFile, dstFile).start();
		} else if (mode == 1 || mode == 5) {
			String[] sourceFilePath = passedIntent.getStringArrayExtra("SFilePath");
			String msg = getString(R.string.copy_selectedfiles_to_dir_w, dstFile.getName());
			statusText.setText(msg);
			SpeakServiceClient.getInstance().speakOnce(msg);
			new FileCopyThread(sourceFilePath, dstFile).start();
		} else if (mode == 4) {
			String sourceFilePath = passedIntent.getStringExtra("SFilePath");
			File sourceFile = new File(sourceFilePath);
			if (sourceFile.isDirectory()) {
				String msg = getString(R.string.move_dir_to_dir_w, sourceFile.getName(), dstFile.getName());
				statusText.setText(msg);
				SpeakServiceClient.getInstance().speakOnce(msg);
			} else {
				String msg = getString(R.string.move_file_to_dir_w, sourceFile.getName(), dstFile.getName());
				statusText.setText(msg);
				SpeakServiceClient.getInstance().speakOnce(msg);
			}
			new FileCopyThread(sourceFile, dstFile).start();
		} else if (mode == 3 || mode == 6) {
			String[] sourceFilePath = passedIntent.getStringArrayExtra("SFilePath");
			String msg = getString(R.string.move_selectedfiles_to_dir_w, dstFile.getName());
			statusText.setText(msg);
			SpeakServiceClient.getInstance().speakOnce(msg);
			new FileCopyThread(sourceFilePath, dstFile).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Speaks each time the screen comes back to the front, with the copy or move wording
		// chosen as in onBackPressed.
		if (mode == 1
				|| mode == 2
				|| mode == 5){
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.copyprogress_w) + "," + getString(R.string.copy_files_processing));
		} else {
			SpeakServiceClient.getInstance().speakOnce(getString(R.string.copyprogress_w) + "," + getString(R.string.move_files_processing));
		}
	}

	private static class ProgressHandler extends WeakHandler<FileOperateProgress> {
		public ProgressHandler(FileOperateProgress act) {
			super(act);
		}

		@Override
		protected void handleMessage(Message msg, FileOperateProgress act) {
			// arg1 carries the bytes done since the previous message. For example, a sum of 512
			// against a totalSize of 2048 gives 25%. Once the running sum exceeds totalSize, the
			// percentage reads 100.
			act.copiedBytes += msg.arg1;
			final int percentDone;
			if (act.copiedBytes <= act.totalSize) {
				percentDone = ((int) (act.copiedBytes * 100 / act.totalSize));
			} else {
				percentDone = 100;
			}
			// The views are touched only when the whole percentage changes, so repeated messages
			// within the same percent cause no redraw.
			if (percentDone != act.lastPercent) {
				act.percentText.setText(percentDone + "%");
				act.progressBar.setProgress(percentDone);
			}
			act.lastPercent = percentDone;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		announceProgress();
		return super.onTouchEvent(event);
	}

	/**
	 * Speaks the percentage last computed by the handler, not a fresh one.
	 */
	private void announceProgress() {
		if (mode == 1
				|| mode == 2
				|| mode == 5) {
			SpeakServiceClient.getInstance().speakOnce("[n2]" + getString(R.string.copy_files_progress, lastPercent));
		} else {
			SpeakServiceClient.getInstance().speakOnce("[n2]" + getString(R.string.move_files_progress, lastPercent));
		}
	}

	/**
	 * The File constructor serves modes 2 and 4, the path-array constructor modes 1 and 3; modes 5
	 * and 6 use neither field.
	 */
	private class FileCopyThread extends Thread {
		File source;
		File destination;
		String[] sourcePaths;

		public FileCopyThread(File s, File d) {
			source = s;
			destination = d;
		}

		public FileCopyThread(String[] sourcePaths, File destination) {
			this.sourcePaths = sourcePaths;
			this.destination = destination;
		}

		public void run() {
			FileUtils.OperationResult result = null;
			List<File> changedFiles = new ArrayList<>();
			// Foreground priority and a partial wake lock keep the work going with the screen off;
			// the lock is released in finally whatever happens.
			Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "decompressionThread");
			wl.acquire();
			try {
				if (mode == 2) {
					result = FileUtils.copyFile(FileOperateProgress.this, source, destination, handler);
					if (result.isSuccess()) {
						// Records the new copy's path under destination so the media index picks
						// it up.
						changedFiles.add(new File(destination, source.getName()));
					}
				} else if (mode == 1) {
					for (String sp : sourcePaths) {
						source = new File(sp);
						result = FileUtils.copyFile(FileOperateProgress.this, source, destination, handler);
						if (result.isSuccess()) {
							changedFiles.add(new File(destination, source.getName()));
						} else {
							// The multi-item loops stop at the first failure, leaving that failure
							// in result so its message is spoken; earlier successes stay in
							// changedFiles.
							break;
						}
					}
				} else if (mode == 4) {
					result = FileUtils.moveFileWithProgress(FileOperateProgress.this, source, destination, handler);
					if (result.isSuccess()) {
						// Moves record both the old path and the new one, so the scanner can
						// delete the old row and index the new file.
						changedFiles.add(source);
						changedFiles.add(new File(destination, source.getName()));
					}
				} else if (mode == 3) {
					for (String sp : sourcePaths) {
						source = new File(sp);
						result = FileUtils.moveFileWithProgress(FileOperateProgress.this, source, destination, handler);
						if (result.isSuccess()) {
							changedFiles.add(source);
							changedFiles.add(new File(destination, source.getName()));
						} else {
							break;
						}
					}
				} else if (mode == 5) {
					for (FileListItem item : FileOperateFragment.getClipboardItems()) {
						final DocumentFile source = item.getFile();
						result = FileUtils.copyDocument(FileOperateProgress.this, source, destination, handler);
						if (result.isSuccess()) {
							changedFiles.add(new File(destination, source.getName()));
						} else {
							break;
						}
					}
				} else if (mode == 6) {
					for (FileListItem item : FileOperateFragment.getClipboardItems()) {
						final DocumentFile source = item.getFile();
						result = FileUtils.copyDocument(FileOperateProgress.this, source, destination, handler);
						if (result.isSuccess()) {
							changedFiles.add(new File(destination, source.getName()));
							// A pasted cut copies each document and deletes the source only after
							// that copy succeeded; a failed copy leaves its source in place and
							// ends the loop.
							source.delete();
						} else {
							break;
						}
					}
				}
				// The menu that started the operation closes on RESULT_OK.
				if (result.isSuccess()) {
					setResult(RESULT_OK);
				}
				SpeakServiceClient.getInstance().speak(result.getMessage());
			} finally {
				wl.release();
				// Runs even after an exception, so whatever completed earlier is still scanned and
				// the screen still closes.
				MediaFileScanner.scanFileList(mContext, changedFiles);
				finish();
			}
		}
	}
}
