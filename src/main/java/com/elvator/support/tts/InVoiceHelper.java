package com.elvator.support.tts;

/**
 * Voice prefixes of the speech app's engine, read from a preference's voice keys by reloadPrefix:
 * "[m<role>][s<speed>][v<volume>][t<pitch>][n<number>][h<word>][f<style>][e<effect>]" for the
 * single voice and for the Chinese and English voices.
 */
public class InVoiceHelper {
	private static final String[] TAGS = {"m", "s", "v", "t", "n", "h", "f", "e"};
	/** Role 0, speed, volume and pitch at the middle (5), number, word, style and effect 0. */
	private static final int[] DEFAULTS = {0, 5, 5, 5, 0, 0, 0, 0};

	private static String prefix = "";
	private static String cnPrefix = "";
	private static String enPrefix = "";

	public static synchronized void reloadPrefix(InVoicePreference preference) {
		prefix = buildPrefix(preference, preference.singleVoiceKeys);
		cnPrefix = buildPrefix(preference, preference.cnVoiceKeys);
		enPrefix = buildPrefix(preference, preference.enVoiceKeys);
	}

	private static String buildPrefix(InVoicePreference preference, String[] keys) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < TAGS.length; i++) {
			builder.append('[').append(TAGS[i]).append(preference.getInt(keys[i], DEFAULTS[i])).append(']');
		}
		return builder.toString();
	}

	public static synchronized String getPrefix() {
		return prefix;
	}

	public static synchronized String getCNPrefix() {
		return cnPrefix;
	}

	public static synchronized String getENPrefix() {
		return enPrefix;
	}
}
