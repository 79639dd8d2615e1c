/*
 * Saves a note passed in as ContentValues through the note provider and returns its id to the
 * caller as "noteId".
 */
package com.elvator.notepad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvator.notepad.provider.DmNoteProvider;

public class NoteSaveActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int id = -1;
		Intent inNote = getIntent();
		try {
			Uri uri = DmNoteProvider.CONTENT_URI;
			ContentValues cv = inNote.getParcelableExtra("note");
			// An id of -1, the default when the extra is absent, means a new note.
			id = inNote.getIntExtra("id", -1);
			ContentResolver cr = this.getContentResolver();
			if (id != -1) {
				cr.update(uri, cv, "id=" + id, null);
			} else {
				// The new id is parsed from the last segment of the URI returned by insert.
				id = Integer.valueOf(cr.insert(uri, cv).getLastPathSegment());
			}
			Intent outIntent = new Intent();
			outIntent.putExtra("noteId", id);
			setResult(RESULT_OK, outIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
