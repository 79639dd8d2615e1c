/*
 * Static helpers for sound effects, clipboard access, input method detection and version lookups.
 * Effects and vibration go to the shared SpeakServiceClient with the enum's numeric value. When
 * the system clipboard gives nothing, clipboard reading falls back to the clip history in the
 * default input method's content provider. copyText appends to the existing clip, and on Android
 * 10 and later hands that work to an input method service when that input method is the default.
 */
package com.elvator.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;

/**
 * @Description 公共功能类
 */

public class Util2 {

	public static void init(Context context){
	}

	
	/**
	 * 维护播放的提示声 Type定义 0 退回至前一级 1 点击或双击 2 最后5分钟和1分钟 3 切换行 4 导航向下 5 导航向左 6 导航向右 7 导航向上 8 在时间间隔 9 在时间 10
	 * 切换页面 11 到达页首或页尾 12 语音提示
	 */
	public enum EffectType {
		
		EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL(0), EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK(1), EFFECT_TYPE_LAST_5_AND_1_MIN(2), EFFECT_TYPE_LINE_SWITCH(3), EFFECT_TYPE_NAV_DOWN(4), EFFECT_TYPE_NAV_LEFT(
				5), EFFECT_TYPE_NAV_RIGHT(6), EFFECT_TYPE_NAV_UP(7), EFFECT_TYPE_ON_INTERVAL_TIME(8), EFFECT_TYPE_ON_TIME(9), EFFECT_TYPE_PAGE_SWITCH(10), EFFECT_TYPE_REACH_HEADER_OR_END(
						11), EFFECT_TYPE_SPEAK_PROMPT(12), EFFECT_TYPE_TB_CHIME_DOWN(13), EFFECT_TYPE_TB_CHIME_UP(14), EFFECT_TYPE_TB_COMPLETE(15), EFFECT_TYPE_TB_GESTURE_BEGIN(16), EFFECT_TYPE_TB_GESTURE_END(
								17), EFFECT_TYPE_TB_NOTIFICATION_STATE_CHANGED(18), EFFECT_TYPE_TB_READY(19), EFFECT_TYPE_TB_VIEW_CLICKED(20), EFFECT_TYPE_TB_VIEW_FOCUSED(
										21), EFFECT_TYPE_TB_VIEW_HOVER_ENTER(22), EFFECT_TYPE_TB_VIEW_ENTER_ACTIONABLE(23), EFFECT_TYPE_TB_VIEW_SCROLLED_TONE(24), EFFECT_TYPE_TB_VIEW_TEXT_CHANGED(
												25), EFFECT_TYPE_QQ_GLOBAL(26), EFFECT_TYPE_QQ_MSG(27), EFFECT_TYPE_QQ_SYSTEM(28), EFFECT_TYPE_ERROR(29), EFFECT_TYPE_LOCK(30), EFFECT_TYPE_UNLOCK(
														31), EFFECT_TYPE_SCROLL_TO_BORDER_SELECTION(32), EFFECT_TYPE_INPUT(33), EFFECT_SHOW_MENU(34), EFFECT_REACH_END(35), EFFECT_REACH_HEADER(
																36), EFFECT_CHARGING_COMPLETED(37), EFFECT_CHARGING_STARTS(38), EFFECT_KEYBOARD(39), EFFECT_FOLDER_OPEN(40), EFFECT_FOLDER_CLOSE(
																		41), EFFECT_KEYBOARD_SHOW(42), EFFECT_KEYBOARD_HIDE(43), EFFECT_VOICE_INPUT_START(44), EFFECT_VOICE_INPUT_END(45), EFFECT_VOICE_DISTINGUISH_START(
																				46), EFFECT_VOICE_DISTINGUISH_END(47), EFFECT_BACK(48);

		/**
		 * The constants are numbered 0 to 48 in declaration order, so as declared, value equals
		 * ordinal().
		 */
		public int value;

		EffectType(int value) {
			this.value = value;
		}
	}
	
	public static void playEffect(EffectType effectType) {
		// Vibration is requested by default; the two-argument form can turn it off.
		playEffect(effectType, true);
	}

	public static void playEffect(EffectType effectType, boolean shouldTriggerVibrate) {
		SpeakServiceClient.getInstance().playEffect(effectType, shouldTriggerVibrate);
	}
	
	/**
	 * Replaces the clipboard content, unlike copyText, which appends.
	 */
	public static void copyToClipboard(String text, Context context) {
        ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
    }
	
	/**
	 * 复制文本，追加到剪贴板已有内容之后
	 * 
	 */
	public static void copyText(String str, Context context) {
		// Null or empty text leaves the clipboard untouched.
		if (TextUtils.isEmpty(str))
			return;
		
		// This branch is skipped when running inside that input method's own package, so the
		// package never sends the request to itself and takes the local branch instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !TextUtils.equals(context.getPackageName(), "com.elvator.inputmethod.kc") && isElvatorImeDefault(context)) {
			// 交由默认输入法的服务追加复制
			Intent mCopyIntent = new Intent("com.elvator.inputmethod.InputServiceForApp");
			mCopyIntent.putExtra("InputServiceCmd", "COPY_WITH_APPEND");
			mCopyIntent.putExtra("content", str);
			mCopyIntent.setPackage("com.elvator.inputmethod.kc");
			context.startService(mCopyIntent);
		} else {
			String oldContent = getClipboardText(context);
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				// Example: an old clip "a" and new text "b" give "a", a newline, then "b". With an
				// empty clipboard the text is set as is.
				if (!TextUtils.isEmpty(oldContent))
					str = oldContent + "\n" + str;

				if (isDmImeDefault(context)) {
					// 从输入法的剪贴板记录中删除旧内容
					Uri uri = Uri.parse("content://com.dm.ime/clips");
					ContentValues values = new ContentValues();
					values.put("text", str);
					// Deletes every provider row whose text equals the previous clip, before the
					// combined text is set.
					context.getContentResolver().delete(uri, "text=?", new String[] { oldContent });
				}
				clipboard.setText(str);
			}
		}
	}
	
	public static boolean isDmImeDefault(Context context) {
        // Reads the same secure setting as isElvatorImeDefault, but by its literal key. The id
        // matches when it contains the package name anywhere, and a missing setting gives false.
        String defaultImeId = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        if (defaultImeId != null && defaultImeId.contains("com.dm.ime"))
            return true;
        
        return false;
    }
	
	public static boolean isElvatorImeDefault(Context context) {
        String defaultImeId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultImeId != null && (defaultImeId.contains("com.elvator.inputmethod.kc") || defaultImeId.contains("com.elvator.phoneapp")))
            return true;
        
        return false;
    }
	
	public static String getVersionName(Context context, String packageName) {
		String str = null;
		
		try {
			// Returns null when the package is not installed or the lookup fails.
			str = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	public static int getVersionCode(Context context, String packageName) {
		int versionCode;

		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).versionCode;
		} catch (Exception e) {
			// Returns 0 on failure instead of throwing.
			versionCode = 0;
			e.printStackTrace();
		}

		return versionCode;
	}

	public enum VibrateType {
		/**
		 * These codes are not in declaration order, so value, not ordinal(), gives the code.
		 */
		EFFECT_HEAVY_CLICK(5), EFFECT_TICK(2), EFFECT_CLICK(0), EFFECT_DOUBLE_CLICK(1);

		public int value;

		VibrateType(int value) {
			this.value = value;
		}
	}
	
	public static String getClipboardText(Context context) {
		String str = null;
		
		// 此接口需要IO操作，不应该在UI线程调用
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		try {
			// A null clip or missing clipboard service throws here and is ignored, which leaves
			// str null for the fallback below.
			str = clipboard.getText().toString();
		} catch (Exception e) { }
		
		if (TextUtils.isEmpty(str)) {
			try {				
				if (isDmImeDefault(context)) {
					Uri uri = Uri.parse("content://com.dm.ime/clips");
					// Rows are sorted by id descending, so the first row is the newest clip, and
					// column 1 is its text.
					Cursor cursor = context.getContentResolver().query(uri, new String[]{"id", "text"}, null, null, "id desc");
					if (cursor != null) {
						if (cursor.moveToNext())
							str = cursor.getString(1);
						cursor.close();
					}
				} else {
					Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
					// With a null projection, column 1 is the second column of the provider's own
					// layout.
					Cursor cursor = context.getContentResolver().query(uri, null, null, null, "id desc");
					if (cursor != null) {
						if (cursor.moveToNext())
							str = cursor.getString(1);
						cursor.close();
					}
				}
			} catch (Exception e) { }
		}
		
		// Never returns null; every failure yields an empty string.
		if (str == null)
			str = "";
		
		return str;
	}
}
