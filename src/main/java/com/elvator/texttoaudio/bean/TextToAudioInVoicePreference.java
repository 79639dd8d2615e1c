/*
 * Keeps one record's read-aloud voice settings in its own fields instead of the shared store, and
 * converts them to and from a semicolon-separated configuration string. The constructor parses
 * that string into int fields, where -1 means unset, plus two String fields, and getReadConf
 * writes the same layout back. The generic getters and putters find a field whose name equals the
 * requested key through reflection. A key with a matching, set field is answered from this object,
 * and any other key falls back to the parent. Every setter and putter then notifies the refresh
 * handler, so the handler must be non-null before any of them runs.
 */
package com.elvator.texttoaudio.bean;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextToAudioInVoicePreference extends InVoicePreference{
	/**
	 * Told about every change through onRefreshRequest; it is assigned in the constructor before
	 * setInVoiceEngine runs there, because that call already uses it.
	 */
	private CommonListFragment.RefreshRequestHandler handler;
	/**
	 * Index into InVoiceEngine.values(); while it is -1, getInVoiceEngine returns the parent's
	 * engine.
	 */
	private int InVoice_Ordinal = -1;
	private int thirdTtsSpeed = -1;
	private int thirdTtsPitch = -1;
	private int thirdTtsVolume = -1;
	/**
	 * Third-party engine package; when it is null or empty, getThirdTtsName defers to the parent
	 * and getReadConf leaves the second block empty.
	 */
	private String tts_engine_package;
	 /**
	  * Field names double as preference keys for getInt and putInt, so renaming one of these
	  * fields changes which key it answers.
	  */
	 private int role = -1;
	 private int speed = -1;
	 private int volume = -1;
	 private int pitch = -1;
	 private int number = -1;
	 private int word = -1;
	 private int style = -1;
	 private int effect = -1;

	 private int cn_role = -1;
	 private int cn_speed = -1;
	 private int cn_volume = -1;
	 private int cn_pitch = -1;
	 private int cn_number = -1;
	 private int cn_word = -1;
	 private int cn_style = -1;
	 private int cn_effect = -1;

	 private int en_role = -1;
	 private int en_speed = -1;
	 private int en_volume = -1;
	 private int en_pitch = -1;
	 private int en_number = -1;
	 private int en_word = -1;
	 private int en_style = -1;
	 private int en_effect = -1;

	private int n_engine_speed = -1;
	private int n_engine_volume = -1;
	private int n_engine_pitch = -1;
	/**
	 * Free text taken from an "[r...]" tag rather than digits, so it is read through getString
	 * rather than getInt.
	 */
	private String n_engine_role;
	private int n_engine_emotion = -1;
	private int n_engine_emotionstrength = -1;

	public TextToAudioInVoicePreference(Context context, String readConf, CommonListFragment.RefreshRequestHandler handler) {
		super(context, false);

		this.handler = handler;
		// A null or empty config leaves every field unset and does not call the handler, so every
		// getter returns the parent's value.
		if(!TextUtils.isEmpty(readConf)) {
			// Expected layout is engine ordinal; engine block; general; CN; EN; index 5, which is
			// never read here; optional block. With fewer than five parts, the first missing index
			// throws ArrayIndexOutOfBoundsException, and String.split drops trailing empty parts.
			String[] readConf_arr = readConf.split(";");
			// A non-numeric ordinal throws NumberFormatException, and an ordinal outside values()
			// throws ArrayIndexOutOfBoundsException.
			int ordinal = Integer.valueOf(readConf_arr[0]);
			InVoiceEngine inVoiceEngine = InVoiceEngine.values()[ordinal];
			String thirdTtsPrefix = readConf_arr[1];
			String thirdTts = null;
			if (!TextUtils.isEmpty(thirdTtsPrefix)) {
				// The name is the text before the first colon, and the tags are searched in the
				// whole block; "pkg:[s50][v80]" gives name "pkg", speed 50, volume 80 and pitch
				// -1.
				thirdTts = thirdTtsPrefix.split(":")[0];
				thirdTtsSpeed = getValue(thirdTtsPrefix, "s");
				thirdTtsVolume = getValue(thirdTtsPrefix, "v");
				thirdTtsPitch = getValue(thirdTtsPrefix, "t");
			}
			// An empty name becomes null, so getThirdTtsName falls back to the parent.
			setInVoiceEngine(inVoiceEngine, TextUtils.isEmpty(thirdTts) ? null : thirdTts);
			String prefix = readConf_arr[2];
			// Tag letters: m role, s speed, v volume, t pitch, n number, h word, f style, e
			// effect; the CN and EN blocks below use the same letters.
			role = getValue(prefix, "m");
			speed = getValue(prefix, "s");
			volume = getValue(prefix, "v");
			pitch = getValue(prefix, "t");
			number = getValue(prefix, "n");
			word = getValue(prefix, "h");
			style = getValue(prefix, "f");
			effect = getValue(prefix, "e");

			String cn_prefix = readConf_arr[3];
			cn_role = getValue(cn_prefix, "m");
			cn_speed = getValue(cn_prefix, "s");
			cn_volume = getValue(cn_prefix, "v");
			cn_pitch = getValue(cn_prefix, "t");
			cn_number = getValue(cn_prefix, "n");
			cn_word = getValue(cn_prefix, "h");
			cn_style = getValue(cn_prefix, "f");
			cn_effect = getValue(cn_prefix, "e");

			String en_prefix = readConf_arr[4];
			en_role = getValue(en_prefix, "m");
			en_speed = getValue(en_prefix, "s");
			en_volume = getValue(en_prefix, "v");
			en_pitch = getValue(en_prefix, "t");
			en_number = getValue(en_prefix, "n");
			en_word = getValue(en_prefix, "h");
			en_style = getValue(en_prefix, "f");
			en_effect = getValue(en_prefix, "e");

			int length = readConf_arr.length;
			// Index 6 exists only when the seventh part is non-empty, because split removes an
			// empty trailing part.
			if (readConf_arr.length > 6) {
				String naverClovaPrefix = readConf_arr[6];
				// The lazy group stops at the first closing bracket, so "[rabc][s3]" yields role
				// "abc".
				Pattern rolePattern = Pattern.compile("\\[r(.+?)\\]");
				Matcher roleMatcher =  rolePattern.matcher(naverClovaPrefix);
				if (roleMatcher.find()) {
					n_engine_role = roleMatcher.group(1);
				}
				n_engine_speed = getValue(naverClovaPrefix, "s");
				n_engine_volume = getValue(naverClovaPrefix, "v");
				n_engine_pitch = getValue(naverClovaPrefix, "t");
				n_engine_emotion = getValue(naverClovaPrefix, "e");
				// Digits must follow the mark directly, so "[es5]" never matches mark "e"; emotion
				// and its strength stay separate.
				n_engine_emotionstrength = getValue(naverClovaPrefix, "es");
			}
		}
	}

	/**
	 * Returns the digits of the first "[<mark><digits>]" in prefix, or -1 if there is none; for
	 * example "[s50][v80]" with mark "s" gives 50. The mark goes into the regex unescaped, prefix
	 * must be non-null, and digits beyond int range throw NumberFormatException.
	 */
	private int getValue(String prefix,String mark)
	{
		String pattern="\\["+mark+"(\\d+)\\]";
		Pattern ptrn = Pattern.compile(pattern);
		Matcher matcher=ptrn.matcher(prefix);
		if (matcher.find())
		{
			return Integer.valueOf(matcher.group(1));
		}
		return -1;
	}

	/**
	 * Reads a field with the same name as a boolean; a missing field or a field of another type
	 * throws, the exception is logged, and the parent's value is returned.
	 */
	@Override
	public boolean getBoolean(String name, boolean defaultValue) {
		try {
			Field field = this.getClass().getDeclaredField(name);
			return field.getBoolean(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.getBoolean(name, defaultValue);
	}

	@Override
	public InVoiceEngine getInVoiceEngine() {
		// Set by setInVoiceEngine, so this override applies only after that call.
		if (InVoice_Ordinal != -1) return InVoiceEngine.values()[InVoice_Ordinal];
		return super.getInVoiceEngine();
	}

	/**
	 * A same-named int field wins unless it holds -1. A missing field or a String field is logged
	 * and treated as unset. For example, getInt("speed", d) with speed 50 returns 50, and with
	 * speed -1 returns whatever the parent gives for "speed".
	 */
	@Override
	public int getInt(String name, int defaultValue) {
		try {
			Field field = this.getClass().getDeclaredField(name);
			int value = field.getInt(this);
			if (value != -1) {
				return value;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.getInt(name, defaultValue);
	}
	/**
	 * Builds the string in the layout the constructor parses. The InVoiceHelper prefix getters are
	 * called only after reloadPrefix(this), so that order must stay.
	 */
	public String getReadConf() {
		InVoiceHelper.reloadPrefix(this);//刷新配置
		StringBuilder readConf = new StringBuilder();
		// 朗读引擎配置
		readConf.append(getInVoiceEngine().ordinal()).append(";");
		// 三方TTS配置
		String thirdTtsPrefix = getThirdTtsPrefix();
		// Without a package the second block is empty, and on reload that keeps thirdTts null and
		// the three third-party values at -1.
		if (!TextUtils.isEmpty(tts_engine_package)) {
			readConf.append(tts_engine_package).append(":");
			readConf.append(thirdTtsPrefix);
		}
		readConf.append(";").append(InVoiceHelper.getPrefix()).append(";");
		readConf.append(InVoiceHelper.getCNPrefix()).append(";");
		readConf.append(InVoiceHelper.getENPrefix()).append(";");
		// Index 5 gets "-", which the constructor skips.
		readConf.append("-").append(";");
		// The trailing ";" leaves an empty last part that split discards, so the string parses
		// back to the same parts.
		readConf.append(getNaverClovaTtsPrefix()).append(";");
		return readConf.toString();
	}

	/**
	 * Like getInt, but null means unset, and lookup failures fall back to the parent without
	 * logging; getString("n_engine_role", d) returns the role taken from the seventh block.
	 */
	@Override
	public String getString(String name, String defaultValue) {
		try {
			Field field = this.getClass().getDeclaredField(name);
			String value = (String) field.get(this);
			if (value != null) {
				return value;
			}
		} catch (Throwable e) {
		}
		return super.getString(name, defaultValue);
	}

	@Override
	public String getThirdTtsName() {
		if (!TextUtils.isEmpty(tts_engine_package)) return tts_engine_package;
		return super.getThirdTtsName();
	}

	@Override
	public int getThirdTtsPitch() {
		if (thirdTtsPitch != -1) return thirdTtsPitch;
		return super.getThirdTtsPitch();
	}

	@Override
	public int getThirdTtsSpeed() {
		if (thirdTtsSpeed != -1) return thirdTtsSpeed;
		return super.getThirdTtsSpeed();
	}
	@Override
	public int getThirdTtsVolume() {
		if (thirdTtsVolume != -1) return thirdTtsVolume;
		return super.getThirdTtsVolume();
	}

	/**
	 * Writes only this object's field and never the parent, so the value lives only as long as
	 * this object. A missing field or a type mismatch is logged and skipped, and the handler is
	 * notified either way.
	 */
	@Override
	public void putBoolean(String name, boolean value) {
		try{
			Field declaredField = this.getClass().getDeclaredField(name);
			declaredField.setAccessible(true);
			declaredField.setBoolean(this, value);
		}catch (Throwable e){
			e.printStackTrace();
		}
		handler.onRefreshRequest(this);
	}

	/**
	 * Writing -1 makes getInt defer to the parent again for that key.
	 */
	@Override
	public void putInt(String name, int value) {
		try{
			Field declaredField = this.getClass().getDeclaredField(name);
			declaredField.setAccessible(true);
			declaredField.setInt(this, value);
		}catch (Throwable e){
			e.printStackTrace();
		}
		handler.onRefreshRequest(this);
	}

	/**
	 * Writing null makes getString defer to the parent again; failures are skipped silently.
	 */
	@Override
	public void putString(String name, String value) {
		try{
			Field declaredField = this.getClass().getDeclaredField(name);
			declaredField.setAccessible(true);
			declaredField.set(this, value);
		}catch (Throwable e){
		}
		handler.onRefreshRequest(this);
	}

	public void setHandler(CommonListFragment.RefreshRequestHandler handler) {
		this.handler = handler;
	}

	/**
	 * Stores the ordinal and package here without calling the parent, so the parent's stored
	 * engine is left unchanged.
	 */
	@Override
	public void setInVoiceEngine(InVoiceEngine inVoiceEngine, String tts_engine_package) {
		this.InVoice_Ordinal = inVoiceEngine.ordinal();
		this.tts_engine_package = tts_engine_package;
		handler.onRefreshRequest(this);
	}

	/**
	 * Writing -1 makes getThirdTtsPitch defer to the parent again; the speed and volume setters
	 * below behave the same way.
	 */
	@Override 
	public void setThirdTtsPitch(int pitch) {
		this.thirdTtsPitch = pitch;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsSpeed(int speed) {
		this.thirdTtsSpeed = speed;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsVolume(int volume) {
		this.thirdTtsVolume = volume;
		handler.onRefreshRequest(this);
	}

}
