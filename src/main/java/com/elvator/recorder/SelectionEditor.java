/*
 * Keeps a list of deleted audio ranges and a list of in-memory marks for one recording, and maps
 * times between the source audio and the edited timeline that has those ranges cut out. Two calls
 * to setSelectionPoint define a range and open a menu to play it, delete it, save it to its own
 * file or drop it. Marks are added either here or straight to the recording's database, and
 * getMarks merges both lists. saveAs asks for a new name beside the source file, then writes the
 * audio in the background (a plain copy when nothing was deleted) and stores the surviving marks,
 * shifted to edited time, for the new file.
 */
package com.elvator.recorder;

import android.app.Activity;
import android.content.Context;
import android.media.MediaExtractor;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.recorder.bean.Mark;
import com.elvator.recorder.bean.Selection;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectionEditor {

	private final Context context;
	
	private final String filePath;

	/**
	 * Edited-time start of the range being picked; -1 means no first point has been set yet.
	 */
	private int startPos;

	/**
	 * Edited-time end of the range, only meaningful after a second point has been accepted; reset
	 * to -1 after delete or unselect.
	 */
	private int endPos;

	/**
	 * Deleted ranges in the order they were deleted, each holding its edited-time bounds and its
	 * source-time bounds.
	 */
	private final List<Selection> selections;

	/**
	 * Marks added with global set; these live only here until saved, while the others go to the
	 * database at once.
	 */
	private final List<Mark> marks;
	
	public SelectionEditor(Context context, String filePath) {
		this.selections = new ArrayList<>();
		this.marks = new ArrayList<>();
		this.startPos = -1;
		this.context = context;
		this.filePath = filePath;
	}

	/**
	 * Each selection's start is in the timeline left after the earlier deletions, so undoing the
	 * latest first restores source time. Example: one selection starting at edited 5000 whose
	 * getSelectDuration is 2000 maps edited 6000 to 8000, while 4000 stays 4000.
	 */
	public int toSourceTime(int editedTime) {
		// 需要注意从大到小
		for (int i = selections.size() - 1; i >= 0; i--) {
			Selection s = selections.get(i);
			if (editedTime >= s.getStartPos()) {
				editedTime += s.getSelectDuration();
			}
		}
		return editedTime;
	}

	/**
	 * Walks the selections in insertion order and subtracts the duration of each one whose
	 * getEndPos is at or before the running value.
	 */
	public int toEditedTime(int sourceTime) {
		for (int i = 0; i < selections.size(); i++) {
			Selection s = selections.get(i);
			if (sourceTime >= s.getEndPos()) {
				sourceTime -= s.getSelectDuration();
			}
		}
		return sourceTime;
	}

	public boolean hasStart() {
		return startPos != -1;
	}

	/**
	 * Subtracts every selection's duration regardless of position, e.g. a 60000 total with
	 * deletions of 2000 and 3000 gives 55000.
	 */
	public int subtractSelections(int time) {
		for (Selection s : selections) {
			time -= s.getSelectDuration();
		}
		return time;
	}

	/**
	 * The first call only records the start point. A second point under 200 from the start is
	 * rejected and the start kept, so the user can try again; otherwise the two points are ordered
	 * so startPos is always the smaller before the menu opens.
	 */
	public void setSelectionPoint(final MusicPlayUI ui, final int pos) {
		if (startPos == -1) {
			startPos = pos;
			Fusion.syncForceTTS(context.getString(R.string.set_as_starting_poi));
			return;
		}

		if (Math.abs(pos - startPos) < 200) {
			Fusion.syncTTS(context.getString(R.string.duration_too_close_w));
			return;
		}

		if (pos < startPos) {
			endPos = startPos;
			startPos = pos;
		} else {
			endPos = pos;
		}
		showActionMenu(ui);
	}

	/**
	 * Command ids are 0 play or pause, 1 delete, 3 save, 2 unselect, in that display order. Play
	 * and save return before the final dismiss, leaving the range set: play hands the dialog to
	 * the UI, and save dismisses it only once a name is entered.
	 */
	private void showActionMenu(final MusicPlayUI ui) {
		MenuDialog.show2(ui, context.getString(R.string.action_menu), new MenuDialog.Page2() {

			@Override
			public String getTitle() {
				return context.getString(R.string.operation_menu_inte);
			}

			@Override
			public void loadItems(List<CommonItem> items) {
				final String playString;
				if (MusicServiceManager.getInstance().getMusicPlayService().isPlaying()) {
					playString = context.getString(R.string.pause);
				} else {
					playString = context.getString(R.string.play);
				}
				items.add(new MenuItem(0, playString));
				items.add(new MenuItem(1, context.getString(R.string.delete_selection)));
				items.add(new MenuItem(3, context.getString(R.string.save_selection)));
				items.add(new MenuItem(2, context.getString(R.string.unselect)));
			}

			@Override
			public void onItemSelected(final MenuDialog dialog, MenuItem item) {
				switch (item.cmdStrId) {
				case 0:
					// Source bounds are computed before the selection is stored, so they come from
					// the deletions made so far.
					Selection s1 = new Selection(startPos, endPos, toSourceTime(startPos), toSourceTime(endPos));
					ui.playSelection(s1, dialog);
					return;
				case 1:
					Selection s2 = new Selection(startPos, endPos, toSourceTime(startPos), toSourceTime(endPos));
					// Added before the UI is told, so any time mapping the UI does for this
					// deletion already includes it.
					selections.add(s2);
					ui.deleteSelection(s2);
					startPos = -1;
					endPos = -1;
					break;
				case 2:
					startPos = -1;
					endPos = -1;
					Fusion.syncTTS(context.getString(R.string.deselected));
					break;
				case 3:
					final Selection sel = new Selection(startPos, endPos, toSourceTime(startPos),
							toSourceTime(endPos));
					final String suffix = suffixOf(filePath);
					promptFileName(ui, filePath, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String fileName) {
							dialog.dismiss();
							if (!fileName.endsWith(suffix)) {
								fileName += suffix;
							}
							ui.saveSelectionAs(fileName, sel);
						}
					});
					return;
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * The default name numbers from the list the mark will join, e.g. with three in-memory marks a
	 * global mark is offered the name ending in 4.
	 */
	public void addMark(Activity activity, final RecordDbHelper recordDb, final int pos, final boolean global) {
		int nextN = global ? marks.size() : recordDb.getMarkCount();
		String defaultName = context.getString(R.string.tag) + (nextN + 1);
		InputDialog.openInput(activity, context.getString(R.string.please_enter_tag_na), null, defaultName, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
			@Override
			public void onInput(String name) {
				// pos is the service position, already source time.
				Mark m = new Mark(name, pos);
				if (global) {
					marks.add(m);
				} else {
					recordDb.addMark(m);
				}
				Fusion.syncForceTTS(context.getString(R.string.added_successfully));
			}
		});
	}

	// 返回包含pos的选段，没有则返回null
	public Selection findSelection(int pos) {
		for (int i = 0; i < selections.size(); i++) {
			Selection selection = selections.get(i);
			// Bounds are inclusive here, unlike isInSelection, so a position exactly on a range
			// edge is reported as inside.
			if (selection.getAudioStartPos() <= pos && pos <= selection.getAudioEndPos()) {
				return selection;
			}
		}
		return null;
	}

	private boolean isInSelection(Mark m) {
		int pos = m.getPos();
		for (int i = 0; i < selections.size(); i++) {
			Selection selection = selections.get(i);
			// Bounds are exclusive, so a mark sitting exactly on a deleted range's start or end is
			// kept.
			if (selection.getAudioStartPos() < pos && pos < selection.getAudioEndPos()) {
				return true;
			}
		}
		return false;
	}
  
	/**
	 * Marks are returned in source time; unlike the save path, their positions are not shifted to
	 * edited time here.
	 */
	public List<Mark> getMarks(RecordDbHelper recordDb) {
		List<Mark> dbMarks = recordDb.getMarks();
		List<Mark> marks = new ArrayList<>();
		if (dbMarks != null) {
			marks.addAll(dbMarks);
		}
		marks.addAll(this.marks);
		Iterator<Mark> iterator = marks.iterator();
		while (iterator.hasNext()) {
			Mark currentMark = iterator.next();
			if (isInSelection(currentMark)) {
				iterator.remove();
			}
		}
		Collections.sort(marks);
		return marks;
	}

	/**
	 * Database marks do not count, since they are already stored.
	 */
	public boolean hasEdits() {
		return !selections.isEmpty() || !marks.isEmpty();
	}

	public void saveAs(final MusicPlayUI ui, final RecordDbHelper recordDb, final String path) {
		if (!hasEdits()) {
			Fusion.syncTTS(context.getString(R.string.no_operations_to_sa));
			return;
		}
		final String endChars = suffixOf(path);
		// The validator adds the suffix the same way the input handler does, so the existence
		// check tests the exact file that would be written.
		InputDialog.openInput(ui, context.getString(R.string.please_enter_the_na), null, null, 1, new Validator() {
			@Override
			public String getLimitString() {
				return context.getString(R.string.input_cannot_be_emp);
			}

			@Override
			public String isValid(String input) {
				if (Fusion.isEmpty(input)) {
					return context.getString(R.string.input_cannot_be_emp);
				} else {
					File oldFile = new File(path);
					if (!input.endsWith(endChars)) {
						input = input + endChars;
					}
					File olderFile = new File(oldFile.getParentFile(), input);
					if (olderFile.exists()) {
						return context.getString(R.string.this_file_name_alre);
					}
					return null;
				}
			}

			@Override
			public int getMaxLength() {
				return -1;
			}

			@Override
			public boolean isMultiLine() {
				return false;
			}
		}, new InputDialog.IInputHandler() {
			@Override
			public void onInput(String newName) {
				File oldFile = new File(path);
				if (!newName.endsWith(endChars)) {
					newName = newName + endChars;
				}
				File file = new File(oldFile.getParentFile(), newName);
				saveInBackground(ui, recordDb, path, file.getAbsolutePath());
			}
		});
	}

	private void saveInBackground(final MusicPlayUI ui, final RecordDbHelper recordDb,
					final String sourcePath, final String targetPath) {
		AsyncTaskDialog.open(ui, null, context.getString(R.string.save), new IAsyncTask() {
			@Override
			public boolean onSuccess() {
				ui.finish();
				return false;
			}

			@Override
			public Integer doInBackground(AsyncTaskDialog task) {
				// Returns -1 when writing the audio fails and 200 when it succeeds; the mark step
				// runs only after the audio is written.
				if (selections.isEmpty()) {
					if (!copyFile(sourcePath, targetPath)) {
						return -1;
					}
				} else {
					if (!exportAudio(ui, sourcePath, targetPath)) {
						return -1;
					}
				}

				// Only in-memory marks are carried to the new file; marks stored in the source
				// recording's database are not copied.
				List<Mark> newMarks = new ArrayList<>();
				newMarks.addAll(marks);
				// 过滤标记并修正时间
				for (Iterator<Mark> it = newMarks.iterator(); it.hasNext();) {
					Mark m = it.next();
					if (isInSelection(m)) {
						it.remove();
						continue;
					}
					int t = m.getPos();
					m.setPos(toEditedTime(t));
				}
				// A database is opened for the target file only when at least one mark survives.
				if (!newMarks.isEmpty()) {
					Collections.sort(newMarks);
					File f = new File(targetPath);
					RecordDbHelper helper = new RecordDbHelper(ui, f);
					helper.setMarks(newMarks, 0);
					helper.close();
				}
				return 200;
			}

			@Override
			public void onCanceled() {
			}

			@Override
			public boolean onFail(int of) {
				return false;
			}
		});
	}

	/**
	 * Copies in 2048-byte chunks. Any exception deletes the partial target and returns false; the
	 * finally block closes both streams again, which has no effect on streams already closed.
	 */
	private boolean copyFile(String fromFile, String toFile) {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fos = new FileOutputStream(toFile);
			fis = new FileInputStream(fromFile);
			byte[] buffer = new byte[2048];
			int count = 0;
			while ((count = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.flush();
			fos.close();
			fis.close();
			return true;
		} catch (Exception e) {
			// 保存失败，删除文件
			new File(toFile).delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}
		return false;
	}

	/**
	 * Writes the raw samples of the first audio track, leaving out every deleted range. Returns
	 * false and deletes the target when there is no audio track, on an IOException, or when
	 * nothing was written.
	 */
	private boolean exportAudio(Context context, String originFile, String targetFile) {
		File file = new File(targetFile);
		MediaExtractor media = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			media = new MediaExtractor();
			media.setDataSource(originFile);
			int trackID = AudioUtil.findAudioTrack(media);
			if (trackID < 0) {
				return false;
			}
			media.selectTrack(trackID);
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 200 * 1024);
			// Selections are used in order of their source start, whatever order they were added
			// in. Callers reach this only with a non-empty list.
			List<Selection> ordered = new ArrayList<>(selections);
			Collections.sort(ordered, new Comparator<Selection>() {
				@Override
				public int compare(Selection a, Selection b) {
					return a.getAudioStartPos() < b.getAudioStartPos() ? -1
							: (a.getAudioStartPos() > b.getAudioStartPos() ? 1 : 0);
				}
			});
			int selectionIdx = 0;
			Selection selection = ordered.get(selectionIdx);
			media.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			while (true) {
				ByteBuffer buffer = ByteBuffer.allocate(200 * 1024);
				// The sample is read before the range check so that, at end of stream, the sample
				// time check fails and the size check ends the loop.
				int sampleDataSize = media.readSampleData(buffer, 0);
				// Selection positions are milliseconds while sample times are microseconds, hence
				// the factor of 1000.
				if (selection != null && media.getSampleTime() >= selection.getAudioStartPos() * 1000L) {
					// 在选段中了，跳过
					selectionIdx++;
					long skipTo = selection.getAudioEndPos() * 1000L;
					// Seeking to the previous sync sample may resume slightly before the range's
					// end.
					media.seekTo(skipTo, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
					// Skips ranges that end inside the one just jumped over. Example: sorted
					// ranges 1000-3000, 1500-2500 and 4000-5000; at 1000 the jump goes to 3000000,
					// the second range ends at 2500000 and is skipped, and 4000-5000 becomes the
					// next target.
					while (selectionIdx < ordered.size() && ordered.get(selectionIdx).getAudioEndPos() * 1000L <= skipTo) {
						selectionIdx++;
					}
					if (selectionIdx < ordered.size()) {
						selection = ordered.get(selectionIdx);
					} else {
						selection = null;
					}
					continue;
				}

				if (sampleDataSize <= 0) {
					break;
				}
				byte[] buf = new byte[sampleDataSize];
				buffer.get(buf, 0, sampleDataSize);
				bufferedOutputStream.write(buf);
				media.advance();
			}
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			// Nulled after closing so the finally block does not close or release them a second
			// time.
			bufferedOutputStream = null;
			media.release();
			media = null;
			if (file.length() != 0) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (media != null) {
				media.release();
			}
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		file.delete();
		return false;
	}

	/** The file name's suffix from its last '.', or "" for a name without one. */
	private static String suffixOf(String path) {
		// Example: "/a/song.m4a" gives ".m4a", while "/a.dir/song" gives "" because its last dot
		// comes before the last slash.
		return path.lastIndexOf(".") > path.lastIndexOf("/") ? path.substring(path.lastIndexOf(".")) : "";
	}

	/**
	 * Uses the same validation as saveAs, but the handler receives the name as typed, so the
	 * caller must append the suffix itself.
	 */
	private void promptFileName(final MusicPlayUI ui, final String path, InputDialog.IInputHandler handler) {
		final String endChars = suffixOf(path);
		InputDialog.openInput(ui, context.getString(R.string.please_enter_the_na), null, null, 1, new Validator() {
			@Override
			public String getLimitString() {
				return context.getString(R.string.input_cannot_be_emp);
			}

			@Override
			public String isValid(String input) {
				if (Fusion.isEmpty(input)) {
					return context.getString(R.string.input_cannot_be_emp);
				} else {
					File oldFile = new File(path);
					if (!input.endsWith(endChars)) {
						input = input + endChars;
					}
					File olderFile = new File(oldFile.getParentFile(), input);
					if (olderFile.exists()) {
						return context.getString(R.string.this_file_name_alre);
					}
					return null;
				}
			}

			@Override
			public int getMaxLength() {
				return -1;
			}

			@Override
			public boolean isMultiLine() {
				return false;
			}
		}, handler);
	}

}
