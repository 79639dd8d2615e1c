/*
 * Static helpers for building URLs from one template, querying device and network state, testing
 * emptiness, and text-to-speech through SpeakServiceClient. syncTTS reads the shared TTS_ALLOWED
 * flag, which only forbiddenTTS updates from whether a marker file exists on external storage.
 * Until forbiddenTTS is called, the flag stays true. toast and syncForceTTS speak without looking
 * at the flag.
 */
package com.elvator.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import ime.storage.info.ImeInfoProvider;

import com.elvator.common.SpeakServiceClient;

import java.io.File;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class Fusion {
	public static boolean DEBUG = Boolean.parseBoolean("false");

	public static String SERVER_ADDRESS = "www.server.example:8080/Server01WebSite/";
	public static String MARKET_ADDRESS = "market.server.example/market/";

	public static boolean PREF_TTS_LABLE_ENABLED = false;

	private static final String URL_ARTTEN = "http://%s/%s";

	/**
	 * Starts true and is rewritten only by forbiddenTTS, so syncTTS sees the result of the last
	 * check.
	 */
	private static Boolean TTS_ALLOWED = true;

	public static Boolean HELP_MODE = false;

	/**
	 * Checks the file system on every call and, as a side effect, stores the result in TTS_ALLOWED
	 * for later syncTTS calls.
	 */
	public static boolean forbiddenTTS() {
		TTS_ALLOWED = !new File(Environment.getExternalStorageDirectory(), ".igTTS").exists();

		return !TTS_ALLOWED;
	}

	public static String getApplicationName(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			// Any exception, such as an unknown package, makes the method return null.
			return ((String) pm.getApplicationLabel(info));
		} catch (Exception e) {
			return null;
		}
	}

	public static String getIMEI(Context context) {
		return ImeInfoProvider.getImei(context);
	}

	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (null == wifiManager ? null : wifiManager.getConnectionInfo());

		// This fallback string is returned when there is no WifiManager or no connection info.
		return info != null ? info.getMacAddress() : "ffffffffffff";
	}

	public static String getMarketURL(String url) {
		return String.format(URL_ARTTEN, MARKET_ADDRESS, url);
	}


	/**
	 * Returns the ConnectivityManager type constant of the active network. It returns -1 when the
	 * service, the active network or its availability is missing.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return -1;
		}

		NetworkInfo info = cm.getActiveNetworkInfo();

		if (null == info) {
			return -1;
		}

		if (!info.isAvailable()) {
			return -1;
		}

		return info.getType();
	}

	public static String getServerURL(String url) {
		return String.format(URL_ARTTEN, SERVER_ADDRESS, url);
	}

	public static String getURL(String serverAddr, String url) {
		return String.format(URL_ARTTEN, serverAddr, url);
	}

	public static boolean isEmpty(Object obj) {
		if (null == obj) {
			return true;
		} else if (obj instanceof String) {
			return ((String) obj).length() == 0;
		} else if (obj instanceof List<?>) {
			return ((List<?>) obj).isEmpty();
		} else if (obj instanceof Map<?, ?>) {
			return ((Map<?, ?>) obj).isEmpty();
		} else {
			// Any other type, including arrays and collections that are not a List or Map, is
			// treated as non-empty.
			return false;
		}
	}

	public static void syncForceTTS(String text) {
		SpeakServiceClient.getInstance().speak(text);
	}

	public static void syncTTS(String text) {
		// Reads the cached flag rather than the marker file, so a change to the file only takes
		// effect after forbiddenTTS runs again.
		if(Fusion.TTS_ALLOWED) {

			SpeakServiceClient.getInstance().speakOnce(text);
		}
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		syncForceTTS(text);
	}
}
