package com.elvator.notepad;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

import com.elvator.common.CommonItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.pdf.PdfActivity;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The notepad's main screen: search, all notes and the categories with their counts, then new note
 * and quick note. Started with a BookPathName extra it opens that file instead: a .txt in the
 * editor, a .pdf in the PDF reader, a .doc or .docx as text in the editor.
 */
public class Notepad extends CommonListActivity {

	/**
	 * The notepad's own preferences, as NoteSync backs them up.
	 */
	private static final String PREFERENCES = "com.elvator.notepad_preferences";

	/**
	 * Whether the password keypad speaks the digits without a headset.
	 */
	public static boolean isSpeakPwdEnable(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("speak_pwd", false);
	}

	private HomeFragment home;

	/**
	 * Recounts the home list when a note is saved while it shows.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (home != null && getCurrentFragment() == home) {
				home.refreshFragment();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("BookPathName");
		if (path != null) {
			openFile(path);
			finish();
			return;
		}
		mEnterString = getString(R.string.app_name_notepad);
		getContentResolver().registerContentObserver(DmNoteProvider.CONTENT_URI, true, observer);
		home = new HomeFragment(new ArrayList<NoteBean>());
		enter(home);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	private void openFile(String path) {
		String name = path.toLowerCase(Locale.ENGLISH);
		if (name.endsWith(".doc") || name.endsWith(".docx")) {
			path = NotepadUtil.docToTxt(path);
			name = path == null ? "" : path.toLowerCase(Locale.ENGLISH);
		}
		if (name.endsWith(".txt")) {
			ContentDetailEditor.startWithFile(this, new File(path));
		} else if (name.endsWith(".pdf")) {
			PdfActivity.start(this, path);
		} else {
			Fusion.syncForceTTS(getString(R.string.failed_to_open_the));
		}
	}

	private class HomeFragment extends TagListFragment {
		private final List<NoteBean> notes;

		HomeFragment(List<NoteBean> notes) {
			super(Notepad.this, notes);
			this.notes = notes;
		}

		@Override
		public void fillListView(List<CommonItem> listItems) {
			notes.clear();
			notes.addAll(ND.getNoteListSummury(getContentResolver()));
			super.fillListView(listItems);
			listItems.add(new CommandListItem(getString(R.string.new_notes), item -> new NoteCreater(Notepad.this).createNormalNote()));
			listItems.add(new CommandListItem(getString(R.string.quick_notes), item -> new NoteCreater(Notepad.this).createRapidNote()));
		}
	}
}
