package com.elvator.support.auth.syncv1;

import android.content.Context;
import android.net.Uri;

import com.elvator.notepad.provider.DmNoteProvider;

/**
 * Where the notepad's notes are kept, for the tools that save into it.
 */
public class NoteTable {

	public static Uri getContentUri(Context context) {
		return DmNoteProvider.CONTENT_URI;
	}
}
