/*
 * Conversion job states, each tied to a string resource that getLabel resolves through the given
 * Context, so the label text follows that Context's resources.
 */
package com.elvator.texttoaudio.enums;

import android.content.Context;

import com.elvator.toolbox.kc.R;

public enum TextToAudioStatus {
	PENDING(R.string.wait_for_conversion),
	RUNNING(com.elvator.notepad.R.string.convert),
	SUCCESS(R.string.finish_conversion),
	FAILED(R.string.conversion_failed),
	CANCELED(R.string.cancel_conversion);
	
	private int stringResId;
	private TextToAudioStatus(int stringResId) {
		this.stringResId = stringResId;
	}
	
	public String getLabel(Context context) {
		return context.getString(stringResId);
	}
}
