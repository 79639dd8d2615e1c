/*
 * Turns text shared from another app into a new note. It reads the text and subject extras, and if
 * the extras or the text are missing it announces a message by speech and closes. Otherwise it
 * fills a NoteBean and opens it in the note editor.
 */
package com.elvator.notepad;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommonListActivity;

public class NotepadShare extends CommonListActivity
{

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mEnterString = getString(R.string.share_to_point_note);
		Bundle extras = getIntent().getExtras();
		if(extras == null)
		{
			Fusion.syncForceTTS(getString(R.string.the_content_you_wan));
			finish();
			return ;
		}

		String text = extras.getString(Intent.EXTRA_TEXT);
		String subJect = extras.getString(Intent.EXTRA_SUBJECT);
		
		if(Fusion.isEmpty(text))
		{
			Fusion.syncForceTTS(getString(R.string.the_content_you_wan));
			finish();
			return ;
		}
		
		// 裁剪过长的内容
		final String content = text.length() > 1500 ? text.substring(0, 1500) : text;
		// A missing or empty subject falls back to a fixed title string, and the category is
		// always the fixed shared-content label.
		if(Fusion.isEmpty(subJect))
			subJect = getString(R.string.from_shared_content);
		
		NoteBean nb = new NoteBean();
		nb.setTitle(subJect);
		nb.setCategory(getString(R.string.from_share));
		nb.setContent(content);
		enter(new NoteEditLevel(this, nb));
	}
}
