/*
 * An EditText whose editing depends on its input type. Key events, selection tracking and listener
 * notifications pass through only while the input type's class is text. The view keeps its own
 * copy of the selection, written by both setSelection overloads and by onSelectionChanged.
 * onPreDraw and bringPointIntoView put that copy back when the widget's real selection drifts from
 * it. setInputType switches between editing and a non-text mode. Leaving editing speaks a
 * completion message, clears focus and calls the listener's onEditFinished.
 */
package com.elvator.editor;

import android.content.Context;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvator.support.Fusion;

public class DMEditText extends EditText {
	public DMEditText(Context context) {
		super(context);
	}

	public DMEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public boolean isTextInputType(){
		int type = getInputType();
		// Masking drops variation and flag bits, so TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE
		// still counts as text, while TYPE_CLASS_NUMBER or TYPE_NULL (0) does not.
		return (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT;
	}
	
	@Override
	protected boolean getDefaultEditable() {
		return false;
	}

	@Override
	public boolean bringPointIntoView(int offset) {
		// The cached selection is restored only if it is a non-empty range (end > start) that
		// still fits the text. For example, a cache of 3..7 with text length 10 and a real caret
		// at 7 restores 3..7 and skips scrolling. A collapsed cache such as 5..5 falls through to
		// normal scrolling.
		if ((getSelectionStart() != selectionStartCache || getSelectionEnd() != selectionEndCache) 
				&& length() >= selectionEndCache && selectionEndCache > selectionStartCache) {
			// Restore the cached selection instead of scrolling.
			setSelection(selectionStartCache, selectionEndCache);
			return false;
		}
		return super.bringPointIntoView(offset);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside text input the key is neither handled by super nor reported as consumed, so keys
		// cannot edit the text in that mode.
		if(isTextInputType())
			return super.onKeyDown(keyCode, event);
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(isTextInputType())
			return super.onKeyUp(keyCode, event);
		return false;
	}
	
	/**
	 * Re-applies the cached selection before drawing if the actual selection differs from it.
	 */
	public boolean onPreDraw() {
		// Unlike bringPointIntoView, this restores collapsed caches too, and setSelection(int,
		// int) clamps them to the current length. Returning false cancels this drawing pass so the
		// corrected selection is drawn on the next one.
		if (getSelectionStart() != selectionStartCache || getSelectionEnd() != selectionEndCache) {
			setSelection(selectionStartCache, selectionEndCache);
			return false;
		}
	    return super.onPreDraw();
	}

	
	/**
	 * Set while saving state, so that a following selection change to the end of the text is ignored.
	 */
	private boolean savingState = false;
	public Parcelable onSaveInstanceState() {
		// The flag stays raised until onSelectionChanged records a change, which is where it is
		// cleared.
		savingState = true;
		return super.onSaveInstanceState();
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if(!isTextInputType())
			return;

		// Don't process selection change soon after input type is changed.
		if (Math.abs(SystemClock.elapsedRealtime() - inputTypeChangedAt) > 500) {
			// While savingState is set, a collapsed caret at the very end is skipped and the flag
			// stays set. For example, with text length 20 a move to 20..20 is ignored, and a later
			// 4..4 clears the flag and is recorded.
			if (savingState && selStart == selEnd && selEnd == getText().length())
				return;
			savingState = false;
			
			selectionStartCache = selStart;
			selectionEndCache = selEnd;
			if (editActionListener != null)
				editActionListener.onSelectionChangedNotify(selStart, selEnd);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		// Text changes made outside text input are not forwarded to the listener.
		if(!isTextInputType())return;
		
		if (editActionListener != null) {
			editActionListener.onTextChangedNotify(text, start, lengthBefore, lengthAfter);
		}
	}

	public void setEditActionListener(EditActionListener listener) {
		this.editActionListener = listener;
	}

	@Override
	public void setInputType(int type) {
		// The caret end is read before super.setInputType so it can be put back at the end of this
		// method.
		int selEnd = getSelectionEnd();
		// This timestamp starts the 500 ms window checked in onSelectionChanged.
		inputTypeChangedAt = SystemClock.elapsedRealtime();
		super.setInputType(type);
		setSingleLine(false);// keep the view multi-line after changing the input type
		// Only the exact value TYPE_CLASS_TEXT enters editing. Any other value, including text
		// combined with flags, ends editing.
		if (type == InputType.TYPE_CLASS_TEXT) {
			requestFocus();
		} else {
			Fusion.syncForceTTS(this.getContext().getString(R.string.edit_complete));
			clearFocus();
			if (editActionListener != null) {
				editActionListener.onEditFinished();
			}
		}
		// This collapses the selection to the old end, so a range selected before the switch
		// becomes a caret.
		setSelection(selEnd);
	}
	
	@Override
	public void setSelection(int index) {
		super.setSelection(index);
		// This overload passes the index to super unclamped and mirrors it into the cache as a
		// collapsed range.
		selectionStartCache = index;
		selectionEndCache = index;
	}

	@Override
	public void setSelection(int start, int stop) {
		// Start is clamped into 0..length, but stop is only capped at length. For example, with
		// length 10, (-3, 15) becomes (0, 10).
		start = Math.max(0, Math.min(start, getText().length()));
		stop = Math.min(stop, getText().length());
		
		super.setSelection(start, stop);
		selectionStartCache = start;
		selectionEndCache = stop;
	}

	/**
	 * This is the last selection accepted by this class, restored by onPreDraw and
	 * bringPointIntoView.
	 */
	private int selectionStartCache, selectionEndCache;
	private long inputTypeChangedAt;
	private EditActionListener editActionListener;

	/**
	 * Callbacks fire only while the input type is text, except onEditFinished, which setInputType
	 * calls when leaving it.
	 */
	public interface EditActionListener {
		void onEditFinished();

		void onSelectionChangedNotify(int selStart, int selEnd);

		void onTextChangedNotify(CharSequence text, int start, int lengthBefore, int lengthAfter);
	}
}
