/*
 * Offers actions on a list of selected notes: exporting each one as a .txt file, deleting them, or
 * moving them to another group. Export to the fixed cache folder calls noteSaveAsTxt directly.
 * Export to a chosen folder first opens DirectorySelector and continues in onActivityResult.
 * noteSaveAsTxt checks the titles and may ask for confirmation before saveNotes writes the files
 * in a background dialog through saveNote. Delete and move both rewrite every note in datas
 * through ND.saveNote, ask the handler to refresh, and leave the screen.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectOpFragment extends CommonListFragment {

	/**
	 * The selected notes that every action works on; the list and its NoteBean objects are the
	 * ones the caller passed in, so delete and move change the caller's beans.
	 */
	private List<NoteBean> datas = null;

	public MultiSelectOpFragment(CommonListActivity activity, List<NoteBean> datas, RefreshRequestHandler r) {
		super(activity, r);
		this.datas = datas;
	}
	
	private void noteSaveAsTxt(String notePath) {
		File f = new File(notePath);
		// Fails when the folder could neither be created nor already exists, or when the path
		// names a plain file; && binds tighter than ||, so an existing directory passes even
		// though mkdirs returns false.
		if (!f.mkdirs() && !f.exists() || f.isFile()) {
			Fusion.syncForceTTS(mActivity.getString(R.string.save_failed_cannot));
			return;
		}
		final StringBuilder sb = new StringBuilder();
		final List<NoteBean> nbs = new ArrayList<NoteBean>();
		final Set<String> names = new HashSet<String>();
		// This first pass only checks names: sb collects one message per problem title and nbs
		// collects the notes to write, so no file is touched before a possible confirmation.
		for (int i = 0; i < datas.size(); i++) {
			NoteBean nb = datas.get(i);
			String title = nb.getTitle();
			// Removes the characters in PATTERN, e.g. "a/b: c" becomes "abc".
			String title2 = title.replaceAll(PATTERN, "");
			// A title that strips to nothing, such as "???", or to 255 or more characters is
			// reported and left out of nbs.
			if (title2.length() == 0 || title2.length() >= 255) {
				sb.append(title).append(mActivity.getString(R.string.illegal_extraction));
				continue;
			}
			String fn = notePath + File.separator + title2 + ".txt";
			File f1 = new File(fn);
			// An existing file, or one an earlier note of the same name writes, is only reported;
			// the note stays in nbs and FileWriter will overwrite it once the user confirms.
			if (!names.add(title2) || f1.exists()) {
				sb.append(title).append(mActivity.getString(R.string.file_already_exists)); 
			}
			nbs.add(nb);
		}
		// Checked before sb, so when every title was rejected the user hears only that nothing can
		// be saved, not the collected messages.
		if (nbs.isEmpty()) {
			Fusion.syncForceTTS(mActivity.getString(R.string.no_notes_to_save));
			return;
		}
		// Any collected message brings up a confirmation that lists them; the notes kept in nbs
		// are written only if the user accepts.
		if (sb.length() > 0) {
			ConfirmDialog.open(mActivity, sb.toString(), mActivity.getString(R.string.save), new FullScreenDialog.onResultListener() {

				@Override
				public void onResult(boolean success) {
						if (success) {
							saveNotes(notePath, nbs);
						}
				}
			});
		} else {
			saveNotes(notePath, nbs);
		}
	}
	
	/**
	 * Writes content to fn, replacing any file already there, and closes the writer through
	 * try-with-resources; an IOException is printed and reported as false.
	 */
	private boolean saveNote(String fn, String content) {
        try (BufferedWriter fw = new BufferedWriter (new FileWriter (fn))) {
			fw.write(content);
			fw.flush();
			return true;
        } catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs the writes in a background task shown by AsyncTaskDialog; file names are derived from
	 * titles the same way as in noteSaveAsTxt, so they match the names checked there.
	 */
	private void saveNotes(final String notePath, final List<NoteBean> nbs) {
		AsyncTaskDialog.open(mActivity, null, mActivity.getString(R.string.save), new DefaultAsyncTask() {
			
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				int totalCount = nbs.size();

				for (int i = 0; i < totalCount; i++) {
					// Progress counts from zero, so three notes show 0/3, 1/3 and 2/3.
					dialog.setContent(mActivity.getString(R.string.save_i) + String.valueOf(i) + "/" + totalCount);
					
					NoteBean nb = nbs.get(i);
					String title = nb.getTitle();
					String title2 = title.replaceAll(PATTERN, "");
					String fn = notePath + File.separator + title2 + ".txt";
					String content = nb.getContent();
					// The first failed write ends the task with -1 and later notes stay unwritten;
					// 200 is returned only after every write succeeded.
					if (!saveNote(fn, content)) {
						return -1;
					}
				}
				return 200;
			}
			
			@Override
			public boolean onFail(int code) {
				Fusion.syncForceTTS(mActivity.getString(R.string.save_failed));
				return true;
			}
			
			@Override
			public boolean onSuccess() {
				// The default export path ends in this string, so a save there gets its own
				// success message.
				if (notePath.contains(mActivity.getString(R.string.note_default_save_path))) {
					Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully_1));
				} else {
					Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
				}
				return true;
			}
		});
	}

	/**
	 * Characters removed from a title to make a file name: space, backslash, slash, colon,
	 * asterisk, question mark, double quote, angle brackets, pipe and newline.
	 */
	private static final String PATTERN= "[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|\n]";

	@Override
	public void fillListView(List<CommonItem> items) {
		// The resource string is appended straight to the cache folder path, with no separator
		// added here.
		items.add(new CommandListItem(mActivity.getString(R.string.export_to_the_defau), item -> noteSaveAsTxt(CommonUtils.getCacheDir((Context) mActivity).getAbsolutePath() + mActivity.getString(R.string.note_default_save_path))));
		
		items.add(new CommandListItem(mActivity.getString(R.string.export_to_autodirec), (item)->{
			Intent intent = new Intent(mActivity, DirectorySelector.class);
			// Request code 2 ties the chosen folder to the matching branch in onActivityResult.
			mActivity.startActivityForResult(intent, 2);
		}));
		
		// MenuItem rows carry their string id as cmdStrId, which onCmdItemClicked switches on.
		items.add(new MenuItem(R.string.note_del, mActivity.getString(R.string.note_del), mActivity.getString(R.string.you_can_delete_sele)));
		items.add(new MenuItem(R.string.note_cate_update, mActivity.getString(R.string.note_cate_update), mActivity.getString(R.string.you_can_move_notes)));
	}
	
	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.notes_operation_int);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//选择导出目录的结果
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// A null path is ignored without a message, while a path that is not a directory
				// is reported.
				String notePath = data.getStringExtra("FilePathName");
				Log.d("选择导出到" + notePath);
				if (notePath != null) {
					File f = new File(notePath);
					if (f.isDirectory()) {
						noteSaveAsTxt(notePath);
					} else {
						Fusion.syncForceTTS(mActivity.getString(R.string.unable_to_write_to));
					}
				}
			}
		}
	}
	
	@Override
	public void onCmdItemClicked(MenuItem item) {
		switch(item.cmdStrId) {
		case R.string.note_del:
			{
				ConfirmDialog.open(mActivity, mActivity.getString(R.string.del_selected_note_w), new FullScreenDialog.onResultListener() {

					@Override
					public void onResult(boolean success) {
						if (success) { 
							final ContentResolver resolver = mActivity.getContentResolver();
							// Sets the delete flag on each note and saves it with ND.saveNote,
							// then refreshes the caller with the whole list and returns to the
							// previous screen.
							for (NoteBean nb : datas) {
								nb.setDelete(1);
								ND.saveNote(mActivity, resolver, nb, false);
							}
							handler.onRefreshRequest(datas);
							
							Fusion.syncForceTTS(mActivity.getString(R.string.deleted));
							mActivity.back();
						}
					}});
			}
			break;
		case R.string.note_cate_update:
			Fusion.syncTTS(mActivity.getString(R.string.please_select_a_gro));
			// Opens the group picker with no current group; an empty tag saves nothing.
			mActivity.enter(new TagSelectFragment(mActivity, null, new ITagSelectHandler() {

				@Override
				public void onSelect(String tag) {
					if(!TextUtils.isEmpty(tag)) {
						final ContentResolver resolver = mActivity.getContentResolver();
						for (NoteBean nb : datas) {
							// Every selected note gets the same group and is saved one by one
							// before a single refresh.
							nb.setCategory(tag);
							ND.saveNote(mActivity, resolver, nb, false);
						}
						handler.onRefreshRequest(datas);
						Fusion.syncForceTTS(mActivity.getString(R.string.move_succeeded));
						mActivity.back();
					}
				}
			}));
			break;
		}
	}

}
