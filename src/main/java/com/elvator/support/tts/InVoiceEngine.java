package com.elvator.support.tts;

import android.content.Context;

import com.elvator.support.R;

/**
 * The voice a reading is spoken with. Ordinals are stored in settings and in read configurations,
 * so constants are only ever added at the end.
 */
public enum InVoiceEngine {
	/** No voice of its own: the text is spoken as the screen reader speaks. */
	Off(R.string.use_the_same_voice, R.string.use_the_same_voice_des),
	/** The speech app's voice, with its own settings. */
	FollowDMVoice(R.string.follow_the_voice_of, R.string.follow_the_voice_of_des),
	/** The speech app's built-in engine with the voice keys of the preference. */
	IflytekVoice(R.string.iflytek_voice, R.string.iflytek_voice_des),
	/** A text-to-speech engine installed on the phone, chosen by package. */
	ThirdVoice(R.string.use_third_party_voi, R.string.use_third_party_voi_1),
	/** The Naver Clova cloud voice. */
	NaverClovaVoice(R.string.use_naverclova_voice, R.string.naverclova_voice_des);

	private final int nameId;
	private final int descId;

	InVoiceEngine(int nameId, int descId) {
		this.nameId = nameId;
		this.descId = descId;
	}

	public String getName(Context context) {
		return context.getString(nameId);
	}

	public String getDesc(Context context) {
		return context.getString(descId);
	}
}
