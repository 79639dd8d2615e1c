/*
 * Screen for editing one note's text in a ruled text box. onCreate picks the starting text from an
 * intent extra chosen by note_edit_type and stores it in textPre. Back compares the current text
 * with textPre and, when it differs, asks through DialogActivity, whose answer comes back in
 * onActivityResult. Soft-right or d-pad down saves: a new note is stored with
 * NoteSQLiteOpenHelper.noteSaveNew, and a note from a file is written back to note_path_name.
 * Spoken feedback goes through SpeakServiceClient.
 */
package com.elvator.notepad.old;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elvator.common.DialogActivity;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.SpeakServiceClient;
import com.elvator.notepad.R;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class NoteEditor extends TouchFormActivity {
	private String notePathName; 
	private boolean noteFileSaved;
	/**
	 * Holds one of the NOTE_ constants; it decides both where the text comes from and how a save
	 * is done.
	 */
	private int note_edit_type;
	public static final int NOTE_EDIT_NEW = 1;
	public static final int NOTE_EDIT_EDITOR = 2;
	public static final int NOTE_EDIT_TITLE = 3;
	public static final int NOTE_FROM_FILE = 4;

	private LinedEditText noteEdit;
	/**
	 * Set once at the end of onCreate and used by onBackPressed to detect any change.
	 */
	private String textPre;// 编辑前的文本
	private static final int GET_NOTE_SAVEEDIT_CONFIRM_RESULT = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_NOTE_SAVEEDIT_CONFIRM_RESULT) {
			// RESULT_OK from the confirmation means the user agreed to drop the edits, so the
			// screen closes; any other result re-speaks the entry prompt and keeps editing.
			if (resultCode == RESULT_OK) {
				SpeakServiceClient.getInstance().speakOnce(getString(R.string.back));
				this.finish();
			} else {
				SpeakServiceClient.getInstance().speakOnce(mEnterString);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Any difference, even one extra space, leads to the confirmation dialog instead of
		// leaving.
		if (textPre.equals(noteEdit.getText().toString()))
			super.onBackPressed();
		else {
			Intent confirm = new Intent(this, DialogActivity.class);
			confirm.putExtra("PromptString",getString(R.string.abandon_edit_note_w));
			this.startActivityForResult(confirm, GET_NOTE_SAVEEDIT_CONFIRM_RESULT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_editor);

		noteEdit = (LinedEditText) this.findViewById(R.id.note);
		noteEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		noteEdit.setOnEditorActionListener(onEditorActionListener);

		String displayString = "";

		Intent intent = this.getIntent();
		// A missing extra falls back to NOTE_EDIT_NEW, which leaves the box empty.
		note_edit_type = intent.getIntExtra("note_edit_type", NOTE_EDIT_NEW);

		if (note_edit_type == NOTE_EDIT_EDITOR) {
			displayString = intent.getStringExtra("note_body");
			noteEdit.setText(displayString);
		} else if (note_edit_type == NOTE_EDIT_TITLE) {
			displayString = intent.getStringExtra("note_title");
			noteEdit.setText(displayString);
		} else if (note_edit_type == NOTE_FROM_FILE) {
			displayString = intent.getStringExtra("content_from_file");
			noteEdit.setText(displayString);
			// Only this case sets notePathName, which saveNoteFromFile later writes to.
			notePathName = intent.getStringExtra("note_path_name");
		}

		mEnterString = getString(R.string.wel_note_edit);
		SpeakServiceClient.getInstance().speak(mEnterString);
		mContextHelpString = getString(R.string.wel_note_edit);

		// The baseline is read back from the view after setText, so it matches the text actually
		// shown.
		textPre = noteEdit.getText().toString();
		if (textPre.length() != 0) {
			// Puts the cursor after the last character so typing continues the existing text.
			noteEdit.setSelection(textPre.length());
		}

	}

	/**
	 * EditText that draws a line one pixel below the baseline of every text line before the normal
	 * text drawing, so the text sits on ruled lines.
	 */
	public static class LinedEditText extends EditText {
		private Rect mRect;
		private Paint mPaint;

		public LinedEditText(Context context, AttributeSet attrs) {
			super(context, attrs);

			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0x800000FF);// 设置颜色及透明度
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int count = getLineCount();
			Rect r = mRect;
			Paint paint = mPaint;
			// Calling this on each draw keeps the screen awake while the editor is visible.
			setKeepScreenOn(true);
			
			//划线 
			for (int i = 0; i < count; i++) {
				
				// getLineBounds fills r with line i's bounds and returns that line's baseline y.
				int baseline = getLineBounds(i, r);

				canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1,paint);
			}
			super.onDraw(canvas);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// The switch uses the event's own key code, not the keyCode parameter.
		int action = msg.getKeyCode();
		switch (action) {
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_DPAD_UP:
			// Unlike back, these keys close at once, with no save and no confirmation.
			finish();
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// With empty text, the empty-content message is spoken and the screen closes without
			// saving.
			if (noteEdit.getText().length() > 0) {
				if (note_edit_type == NOTE_EDIT_NEW) {
					NoteSQLiteOpenHelper.noteSaveNew(this, noteEdit.getText().toString());
					SpeakServiceClient.getInstance().speak(getString(R.string.noteopsave));
					finish();
				} else if (note_edit_type == NOTE_EDIT_EDITOR) {

				} else if (note_edit_type == NOTE_EDIT_TITLE) {

				} else if (note_edit_type == NOTE_FROM_FILE) {
					saveNoteFromFile(noteEdit.getText().toString());
					// On a failed write the screen stays open; saveNoteFromFile has already spoken
					// the error.
					if (!noteFileSaved)
						break;
					SpeakServiceClient.getInstance().speak(getString(R.string.noteopsave));
					finish();
				}
			} else {
				SpeakServiceClient.getInstance().speakOnce(getString(R.string.content_is_empty_r));
				finish();
			}
			break;
		default:
			return super.onKeyUp(keyCode, msg);
		}
		// Handled keys are still passed on to the superclass after the action.
		return super.onKeyUp(keyCode, msg);
	}

	/**
	 * FileWriter replaces the whole file using the platform default charset. noteFileSaved is
	 * cleared first, so the caller sees only the result of this attempt.
	 */
	private void saveNoteFromFile(String string) {
		BufferedWriter writer = null;
		noteFileSaved = false;
		try {
			writer = new BufferedWriter(new FileWriter(notePathName));
			writer.write(string);
			writer.flush();
			writer.close();
			noteFileSaved = true;
		} catch (IOException e) {
			e.printStackTrace();
			SpeakServiceClient.getInstance().speakOnce(e.toString());
			// Returning here skips the success message; the finally block still runs.
			return;
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		SpeakServiceClient.getInstance().speakOnce(
				getString(R.string.saved_successfully));
	}
}
