package com.elvator.support.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.common.SpeakServiceClient;

/**
 * The voice settings of one reader: which InVoiceEngine speaks, the third-party engine package and
 * its speed/volume/pitch, the voice keys of the speech app's engine (single, Chinese and English
 * voices) and the Naver Clova voice. They are kept in the given SharedPreferences or, when that is
 * null, among the speech service's settings. Every read and write goes through getInt/getString/
 * getBoolean and putInt/putString/putBoolean, which a subclass may keep elsewhere. Keys default to
 * the setting names (InVoice_Ordinal, tts_engine_package, role, cn_role, en_role, n_engine_role,
 * ...); the set* methods rename them. A preference that is not editable is only read.
 */
public class InVoicePreference {
	/** Naver Clova speakers: a language prefix of three characters, then the speaker id. */
	public static final String[] NAVER_CLOVA_ROLES = {"ko_nara", "ko_nminsang", "ko_nsinu", "ko_njinho", "en_clara",
			"en_matt", "ja_nnaomi", "ja_nsayuri", "zh_meimei", "zh_liangliang", "es_carmen", "es_jose"};

	private final SharedPreferences preferences;
	private final boolean editable;

	private String PRE_INVOICE_ORDINAL = "InVoice_Ordinal";
	private String PRE_PACKAGE = "tts_engine_package";
	String[] singleVoiceKeys = {"role", "speed", "volume", "pitch", "number", "word", "style", "effect"};
	String[] cnVoiceKeys = {"cn_role", "cn_speed", "cn_volume", "cn_pitch", "cn_number", "cn_word", "cn_style", "cn_effect"};
	String[] enVoiceKeys = {"en_role", "en_speed", "en_volume", "en_pitch", "en_number", "en_word", "en_style", "en_effect"};
	String[] naverClovaVoiceKeys = {"n_engine_role", "n_engine_speed", "n_engine_volume", "n_engine_pitch",
			"n_engine_emotion", "n_engine_emotionstrength"};

	public InVoicePreference(Context context, boolean editable) {
		this(PreferenceManager.getDefaultSharedPreferences(context), editable);
	}

	public InVoicePreference(SharedPreferences preferences, boolean editable) {
		this.preferences = preferences;
		this.editable = editable;
	}

	public InVoicePreference(SharedPreferences preferences) {
		this(preferences, true);
	}

	public void setPRE_INVOICE_ORDINAL(String key) {
		PRE_INVOICE_ORDINAL = key;
	}

	public void setPRE_PACKAGE(String key) {
		PRE_PACKAGE = key;
	}

	public void setSingleVoiceKeys(String role, String speed, String volume, String pitch, String number, String word,
			String style, String effect) {
		singleVoiceKeys = new String[] {role, speed, volume, pitch, number, word, style, effect};
	}

	public void setDoubleCNVoiceKeys(String role, String speed, String volume, String pitch, String number, String word,
			String style, String effect) {
		cnVoiceKeys = new String[] {role, speed, volume, pitch, number, word, style, effect};
	}

	public void setDoubleENVoiceKeys(String role, String speed, String volume, String pitch, String number, String word,
			String style, String effect) {
		enVoiceKeys = new String[] {role, speed, volume, pitch, number, word, style, effect};
	}

	public void setNaverClovaVoiceKeys(String role, String speed, String volume, String pitch, String emotion,
			String emotionStrength) {
		naverClovaVoiceKeys = new String[] {role, speed, volume, pitch, emotion, emotionStrength};
	}

	/** An ordinal that no engine has (or none stored) reads as Off. */
	public InVoiceEngine getInVoiceEngine() {
		int ordinal = getInt(PRE_INVOICE_ORDINAL, InVoiceEngine.Off.ordinal());
		InVoiceEngine[] values = InVoiceEngine.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : InVoiceEngine.Off;
	}

	/** A null package keeps the one stored. */
	public void setInVoiceEngine(InVoiceEngine engine, String ttsEnginePackage) {
		putInt(PRE_INVOICE_ORDINAL, engine.ordinal());
		if (ttsEnginePackage != null) {
			putString(PRE_PACKAGE, ttsEnginePackage);
		}
	}

	// Third-party engine: speed 0-20 (4 is the engine's normal rate), volume 0-10, pitch 0-10 (5 is normal)
	public String getThirdTtsName() {
		return getString(PRE_PACKAGE, null);
	}

	public int getThirdTtsSpeed() {
		return getInt(PRE_PACKAGE + "_speed", 4);
	}

	public int getThirdTtsVolume() {
		return getInt(PRE_PACKAGE + "_volume", 10);
	}

	public int getThirdTtsPitch() {
		return getInt(PRE_PACKAGE + "_pitch", 5);
	}

	public void setThirdTtsSpeed(int speed) {
		putInt(PRE_PACKAGE + "_speed", speed);
	}

	public void setThirdTtsVolume(int volume) {
		putInt(PRE_PACKAGE + "_volume", volume);
	}

	public void setThirdTtsPitch(int pitch) {
		putInt(PRE_PACKAGE + "_pitch", pitch);
	}

	public String getThirdTtsPrefix() {
		return "[s" + getThirdTtsSpeed() + "][v" + getThirdTtsVolume() + "][t" + getThirdTtsPitch() + "]";
	}

	// Naver Clova: speed, volume and pitch 0-10 (5 is normal), emotion 0-3, emotion strength 0-2
	public String getNaverClovaRole() {
		return getString(naverClovaVoiceKeys[0], null);
	}

	public int getNaverClovaSpeed() {
		return getInt(naverClovaVoiceKeys[1], 5);
	}

	public int getNaverClovaVolume() {
		return getInt(naverClovaVoiceKeys[2], 5);
	}

	public int getNaverClovaPitch() {
		return getInt(naverClovaVoiceKeys[3], 5);
	}

	public int getNaverClovaEmotion() {
		return getInt(naverClovaVoiceKeys[4], 0);
	}

	public int getNaverClovaEmotionStrength() {
		return getInt(naverClovaVoiceKeys[5], 1);
	}

	public String getNaverClovaTtsPrefix() {
		String role = getNaverClovaRole();
		return "[r" + (role != null ? role : NAVER_CLOVA_ROLES[0]) + "][s" + getNaverClovaSpeed() + "][v"
				+ getNaverClovaVolume() + "][t" + getNaverClovaPitch() + "][e" + getNaverClovaEmotion() + "][es"
				+ getNaverClovaEmotionStrength() + "]";
	}

	/**
	 * The role to speak a text of the given language with: the chosen role when it is of that
	 * language, else the first role of the language, else the chosen role (or the first role).
	 */
	public static String getNaverClovaRole(String role, String lang) {
		if (role != null && role.startsWith(lang + "_")) {
			return role;
		}
		for (String r : NAVER_CLOVA_ROLES) {
			if (r.startsWith(lang + "_")) {
				return r;
			}
		}
		return role != null ? role : NAVER_CLOVA_ROLES[0];
	}

	public int getInt(String name, int defaultValue) {
		if (preferences == null) {
			return SpeakServiceClient.getInstance().getRemoteInt(name, defaultValue);
		}
		return preferences.getInt(name, defaultValue);
	}

	public String getString(String name, String defaultValue) {
		if (preferences == null) {
			return SpeakServiceClient.getInstance().getRemoteString(name, defaultValue);
		}
		return preferences.getString(name, defaultValue);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		if (preferences == null) {
			return SpeakServiceClient.getInstance().getRemoteBool(name, defaultValue);
		}
		return preferences.getBoolean(name, defaultValue);
	}

	public void putInt(String name, int value) {
		if (!editable) {
			return;
		}
		if (preferences == null) {
			SpeakServiceClient.getInstance().setRemoteInt(name, value);
		} else {
			preferences.edit().putInt(name, value).apply();
		}
	}

	public void putString(String name, String value) {
		if (!editable) {
			return;
		}
		if (preferences == null) {
			SpeakServiceClient.getInstance().setRemoteString(name, value);
		} else {
			preferences.edit().putString(name, value).apply();
		}
	}

	public void putBoolean(String name, boolean value) {
		if (!editable) {
			return;
		}
		if (preferences == null) {
			SpeakServiceClient.getInstance().setRemoteBool(name, value);
		} else {
			preferences.edit().putBoolean(name, value).apply();
		}
	}
}
