package com.elvator.common;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import ime.storage.info.ImeInfoProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 辅助的工具类
 */
public class CommonUtils
{
	/** 长按时间长度阈值 */
	public static int holdTimeThreshold = 500;
	/** 水平划动时允许的垂直偏移阈值 */
	public static int horizontalSwipeThreshold;
	/** 小移动距离长度阈值 */
	public static int smallMoveThreshold;
	/** 水平长距离移动的阈值 */
	public static int horizontalLargeThreshold;
	/** 垂直长距离移动的阈值 */
	public static int verticalLargeThreshold;
	/** 水平移动阈值（才可能识别为上下滑动） */
	public static int horizontalMoveThreshold;
	/** 垂直初始移动位置阈值 */
	public static int verticalLimit;
	
	/** 滑动的时间长度 */
	public static long timeSpan;
	
	/** Ascii可发音半角标点符号 */
	public static String[] asciiPunctuation = new String[] {",", "?", "_", " ", "!", ".", "@", "%", ":", ")", "N", "(", "*", "\"", "S", "'", "#", "{", "}", "¥", "`"};
	
	/** Ascii可发音半角运算符号 */
	public static String[] asciiOperators = new String[] {"+", "\\", "|", "&", "=", "^", "~", "-", ";", "]", "N", "[", "<", "$", "S", "/", ">"};

	/** 可发音全角标点符号 */
	public static String[] fullWidthPunctuation = new String[] {"，", "？", "_", "\u3000", "！", "。", "\uff20", "％", "：", "）", "N", "（", "＊", "“", "S", "”", "\uff03", "‘", "’", "【", "】"};
	
	/** 可发音全角运算符号 */
	public static String[] fullWidthOperators = new String[] {"＋", "×", "、", "＆", "＝", "÷", "～", "－", "；", "｝", "N", "｛", "《", "￥", "S", "／", "》", "……", "——"};

	/** 可发音半角符号 */
	public static String[] symbolCharacters = new String[] {"©", "®", "€", "¤", "™", "‰", "\n", "¥", "¬", "¦", "µ", "≈", "≠", "¤", "§", "↑", "←", "·"};
	
	/** 控制符号 */
	public static String[] controlCharacters = new String[] {"©", "®", "€", "¤", "™", "‰", "\u0007", "\b", "\t", "\n", "\20", "\21", "\22", "\23", "\24", "\25"};
	
	/** 方括号和单位标记 */
	public static String[] bracketsAndUnits = new String[] {"\u300e", "』", "〔", "〕", "〖", "〗", "〈", "〉", "«", "»", "‹", "›", "¡", "¿", "`", "´", "＂", "＇", "£", "¢", "฿", "✘", "∷", "㎎", "㎏", "㎜", "㎝", "㎞", "㎡", "㏄", "㏕", "–", "√", "℉"};
	
	/** 各种形状符号 */
	public static String[] shapeSymbols = new String[] {"♡", "☆", "⊙", "○", "●", "□", "■", "◇", "◆", "↓", "→", "※", "♧"};

	private static final String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
	
	private static String signingKeyMarker = "9e09be9979a3eb52368a3a206a82df42cc02973dc516a30be275710c0e13176e2d22cf85e4aac84203c18495c06ad0ee70764ccd421caf44d00c9db7ce7b5321c3f61ecce7ef6e0da9ef02bb1dbadde8541ac2aeef111d03fc9da1ae40437f382dbd49167ffa1e7468686d56fe0748f510c3ae4cb08c4741dd259a4c1392885d58c8161cd95adbda867e6357990837c9ec7e7a740dc2b19e556a30d105dc11eeba15844f887b0433e04852bbcb8129ac56cd5441b9ecf9e509a9fe4f2fbd62b30b6af05a866ecd6f2b2ebe3d2268d1cf559abb1ef25c300ef8bf3b069d13a09603689cbe2f32471274155246d57364460b227f582e0bcb89ce678bb1cf87a7c9";
	
	public static Context appContext;
	
	public static void init(Context appContext1)
	{
		appContext = appContext1;
		Util2.init(appContext);
	}
	
	public static String getDeviceInfo()
	{
		return deviceInfo;
	}
	
	public static boolean isDmZxModel()
	{
		return "elvator_DMZX-AL30_DMZX-AL30".equals(deviceInfo) ||
			   "MEFERI_ME40K_ME40K_ROW".equals(deviceInfo) ||
			   "elvator_DMZX-AL30_ME40K_ROW".equals(deviceInfo) || 
			   "Hyatta_Model 6s_Model_6s".equals(deviceInfo);
	}
	
	public static boolean isMiWangModel()
	{
		return  "ElvaTor_MIWANG M2s_full_k62v1_64_bsp".equals(deviceInfo) ||
				"ElvaTor_MIWANG M2s_zx20".equals(deviceInfo) ||
				isDmZxModel();
	}
	
	/**
	 * 是否为DM20或MIWANG系列机型
	 * @return
	 */
	public static boolean isDmModel() {
		return deviceInfo != null && (deviceInfo.startsWith("ElvaTor_DM20") || deviceInfo.startsWith("ElvaTor_MIWANG") || isDmZxModel());
	}
	/**
	 * 是否为2018版机型
	 * @return
	 */
	public static boolean isDm2018Model() {
		return "ElvaTor_DM2018_msm8909".equals(deviceInfo) || isMiWangModel();
	}

	/**
	 * 是否为支持通话录音的机型（DM系列和2018版机型）
	 * @return
	 */
	public static boolean isCallRecordSupported() {
		return isDmModel() || isDm2018Model();
	}
	
	/**
	 * 判断当前网络是否可用.
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkInfo != null)
		{
			return networkInfo.isAvailable();
		}
		return false;
	}
	
	public static void vibrateTick(Context context)
	{
		SpeakServiceClient.getInstance().vibrate(Util2.VibrateType.EFFECT_TICK, true);
	}
	
	public static int recognizeGesture(List<TouchPoint> pathList1, List<TouchPoint> pathList2) {
		return recognizeGesture(pathList1, pathList2, false);
	}

	/**
	 * 识别手势所属的事件
	 * @param pathList1 第一个手指的移动轨迹
	 * @param pathList2 第二个手指的移动轨迹
	 * @param verCheck 是否限制单击的垂直位置
	 * @return 手势事件类型
	 */
	public static int recognizeGesture(List<TouchPoint> pathList1, List<TouchPoint> pathList2, boolean verCheck) {
		int event;
		int count1 = pathList1.size();
		if (count1 < 2) {
			return 0;
		}
		// 单指手势事件
		if (pathList2 == null || pathList2.size() == 0) {
			timeSpan = pathList1.get(count1 - 1).getTimestamp() - pathList1.get(0).getTimestamp();
			int x1 = pathList1.get(0).getX();
			int x2 = pathList1.get(count1 - 1).getX();
			int y1 = pathList1.get(0).getY();
			int y2 = pathList1.get(count1 - 1).getY();
			int maxX = 0, minX = Integer.MAX_VALUE;
			int maxY = 0, minY = Integer.MAX_VALUE;
			for (int i = 0; i < count1; i++) {
				TouchPoint p = pathList1.get(i);
				minX = Math.min(p.getX(), minX);
				maxX = Math.max(p.getX(), maxX);
				minY = Math.min(p.getY(), minY);
				maxY = Math.max(p.getY(), maxY);
			}
			if (timeSpan > holdTimeThreshold) {
				// Check press gesture.
				int edgeThres = Math.min(80, SpeakServiceClient.getInstance().getSpeed() / 6);
				if ((maxY - minY) < smallMoveThreshold && (maxX - minX) < smallMoveThreshold && minX > edgeThres && maxX < SpeakServiceClient.getInstance().getSpeed() - edgeThres) {
					return 267; // 长按
				} else {
					return 0;
				}
			}

			// left & right.
			if ((maxY - minY) < horizontalSwipeThreshold && (maxX - minX) > horizontalLargeThreshold && count1 >= 4) {
				event = x1 < x2 ? 257 : 258; // 向右 : 向左
			}
			// up & down
			else if ((maxY - minY) > verticalLargeThreshold && (maxX - minX) < horizontalMoveThreshold && count1 >= 4) {
				event = y1 < y2 ? 260 : 259; // 向下 : 向上
			}
			// Single click
			else if ((maxY - minY) < smallMoveThreshold && (maxX - minX) < smallMoveThreshold && (!verCheck || minY < verticalLimit)) {
				return 261;
			} else {
				return 0;
			}
		} else { // 两指手势
			timeSpan = pathList1.get(count1 - 1).getTimestamp() - pathList1.get(0).getTimestamp();
			int maxX = 0, minX = Integer.MAX_VALUE;
			int maxY = 0, minY = Integer.MAX_VALUE;
			for (TouchPoint p : pathList1) {
				minX = Math.min(p.getX(), minX);
				minY = Math.min(p.getY(), minY);
				maxX = Math.max(p.getX(), maxX);
				maxY = Math.max(p.getY(), maxY);
			}
			int maxX2 = 0, minX2 = Integer.MAX_VALUE;
			int maxY2 = 0, minY2 = Integer.MAX_VALUE;
			for (TouchPoint p : pathList2) {
				minX2 = Math.min(p.getX(), minX2);
				minY2 = Math.min(p.getY(), minY2);
				maxX2 = Math.max(p.getX(), maxX2);
				maxY2 = Math.max(p.getY(), maxY2);
			}
			if ((maxX - minX) < smallMoveThreshold && (maxY - minY) < smallMoveThreshold && (maxX2 - minX2) < smallMoveThreshold && (maxY2 - minY2) < smallMoveThreshold) {
				if (timeSpan > holdTimeThreshold) {
					return 268; // 两指长按
				} else {
					return 266; // 两指单击
				}
			}
			TouchPoint p11 = pathList1.get(0);
			TouchPoint p12 = pathList1.get(pathList1.size() - 1);
			TouchPoint p21 = pathList2.get(0);
			TouchPoint p22 = pathList2.get(pathList2.size() - 1);
			// left & right.
			if ((maxX - minX) > horizontalLargeThreshold && (maxX2 - minX2) > horizontalLargeThreshold && (maxY - minY) < (maxX - minX) && (maxY2 - minY2) < (maxX2 - minX2)) {
				if (p12.getX() > p11.getX() && p22.getX() > p21.getX()) {
					return 262; // 两指向右
				} else if (p12.getX() < p11.getX() && p22.getX() < p21.getX()) {
					return 263; // 两指向左
				}
			}
			// up & down
			if ((maxY - minY) > verticalLargeThreshold && (maxY2 - minY2) > verticalLargeThreshold && (maxX - minX) < 150 && (maxX2 - minX2) < 150) {
				if (p12.getY() > p11.getY() && p22.getY() > p21.getY()) {
					return 265; // 两指向下
				} else if (p12.getY() < p11.getY() && p22.getY() < p21.getY()) {
					return 264; // 两指向上
				}
			}
			return 0;
		}
		return event;
	}

	/**
	 * 获取程序目录的Cache路径.
	 * @param context
	 * @return
	 */
	public static File getCacheDir(Context context)
	{
        return ImeInfoProvider.getDirectory(context);
	}

	/**
	 * 判断SD卡是否处于就绪状态.
	 * @param context
	 * @return
	 */
	public static boolean isExternalStorageReady(Context context)
	{
        return ImeInfoProvider.isReady(context);
	}

	/**
	 * 读取字符串的发音文本.
	 * @param context
	 * @param string
	 * @return
	 */
	public static String getSpokenText(Context context, String string)
	{
		int len = string.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			sb.append(getSymbolText(context, string.charAt(i)));
		}

		return sb.toString();
	}

	/**
	 * Get the index of the characters.
	 * @param context
	 * @param character
	 * @return
	 */
	public static String getLetterIndexText(Context context, char character)
	{
		int index = 0;
		if (character >= 'a' && character <= 'z')
		{
			index = character - 'a' + 1;
			return context.getString(R.string.letters_index_w, index);
		}
		else if (character >= 'A' && character <= 'Z')
		{
			index = character - 'A' + 1;
			return context.getString(R.string.letters_index_w, index);
		}
		else
		{
			return "";
		}
	}

	/**
	 * 读取符号的发音文本.
	 * @param context
	 * @param character
	 * @return
	 */
 	public static String getSymbolText(Context context, char character) 
 	{
 		String descText = getSymbolDescription(context, character, true, false, true);
 		if (descText != null)
 		{
 			return descText;
 		}
 		return "" + character;
 	}

	/**
	 * 读取符号的发音文本，字母不加大小写提示.
	 * @param context
	 * @param character
	 * @return
	 */
 	public static String getPlainSymbolText(Context context, char character) 
 	{
 		String descText = getSymbolDescription(context, character, false, false, true);
 		if (descText != null)
 		{
 			return descText;
 		}
 		return "" + character;
 	}

	/**
	 * 获取字符的描述文本，无法识别时返回null.
	 */
 	public static String getSymbolDescription(Context context, char character, boolean displayQuote, boolean functionKey, boolean useMore) 
 	{
 		String[] punctText = new String[] {context.getString(R.string.comma), context.getString(R.string.question_mark_1), context.getString(R.string.underline), context.getString(R.string.space), context.getString(R.string.exclamation_mark), context.getString(R.string.dot), context.getString(R.string.at_symbol), context.getString(R.string.percent_sign), context.getString(R.string.colon), context.getString(R.string.closing_parenthesis), context.getString(R.string.next_page), context.getString(R.string.opening_parenthesis), context.getString(R.string.star), context.getString(R.string.double_quotes), context.getString(R.string.convert), context.getString(R.string.single_dan_quot), context.getString(R.string.pound_no), context.getString(R.string.open_brace), context.getString(R.string.closing_bracket), context.getString(R.string.rmb_symbol), context.getString(R.string.dont)};
 		String[] operatorText = new String[] {context.getString(R.string.plus), context.getString(R.string.right_slash), context.getString(R.string.vertical_bar), context.getString(R.string.ampersand), context.getString(R.string.equal_sign), context.getString(R.string.or), context.getString(R.string.not_sign), context.getString(R.string.short_horizontal), context.getString(R.string.semicolon), context.getString(R.string.right_bracket), context.getString(R.string.previous_page), context.getString(R.string.left_bracket), context.getString(R.string.left_angle_bracket_1), context.getString(R.string.dollar_sign), context.getString(R.string.convert), context.getString(R.string.left_slash), context.getString(R.string.right_angle_bracket)};
 		String[] fullWidthPunctText = new String[] {context.getString(R.string.comma), context.getString(R.string.question_mark_1), context.getString(R.string.underline), context.getString(R.string.space), context.getString(R.string.exclamation_mark), context.getString(R.string.period), "@", context.getString(R.string.percent_sign), context.getString(R.string.colon), context.getString(R.string.closing_parenthesis), context.getString(R.string.next_page), context.getString(R.string.opening_parenthesis), context.getString(R.string.star), context.getString(R.string.open_double_quotati), context.getString(R.string.convert), context.getString(R.string.right_double_quotat), context.getString(R.string.pound_no), context.getString(R.string.left_single_dan), context.getString(R.string.right_single_dan), context.getString(R.string.left_bracket), context.getString(R.string.right_bracket)};
 		String[] fullWidthOperatorText = new String[] {context.getString(R.string.plus), context.getString(R.string.multiplication_sign), context.getString(R.string.dont), context.getString(R.string.ampersand), context.getString(R.string.equal_sign), context.getString(R.string.diverter), context.getString(R.string.not_sign), context.getString(R.string.bar), context.getString(R.string.semicolon), context.getString(R.string.closing_bracket), context.getString(R.string.previous_page), context.getString(R.string.open_brace), context.getString(R.string.left_book_name), context.getString(R.string.rmb_symbol), context.getString(R.string.convert), context.getString(R.string.left_slash), context.getString(R.string.right_shumin), context.getString(R.string.ellipsis), context.getString(R.string.dash)};

 		String[] symbolText = new String[] {context.getString(R.string.copyright_symbol), context.getString(R.string.registered_trademar), context.getString(R.string.euro_symbol), context.getString(R.string.common_currency_sym), context.getString(R.string.trademark_symbols), context.getString(R.string.thousand_semicolon), context.getString(R.string.line_feed), context.getString(R.string.yen), context.getString(R.string.non_symbolic), context.getString(R.string.break_vertical_bar), context.getString(R.string.micro_symbol), context.getString(R.string.approx), context.getString(R.string.not_equal_to), context.getString(R.string.currency_symbol), context.getString(R.string.section_symbol), context.getString(R.string.up_arrow), context.getString(R.string.left_arrow), context.getString(R.string.dot_2)};
 		String[] controlText = new String[] {context.getString(R.string.copyright_symbol), context.getString(R.string.registered_trademar), context.getString(R.string.euro_symbol), context.getString(R.string.common_currency_sym), context.getString(R.string.trademark_symbols), context.getString(R.string.thousand_semicolon), context.getString(R.string.english_1), context.getString(R.string.enterkey), context.getString(R.string.convert), context.getString(R.string.line_feed), context.getString(R.string.delete), context.getString(R.string.search), context.getString(R.string.send), context.getString(R.string.move_left), context.getString(R.string.move_right), context.getString(R.string.expression_input)};
 		String[] bracketAndUnitText = new String[] {context.getString(R.string.right_angle_left_do), context.getString(R.string.right_right_double), context.getString(R.string.left_hexagon_parent), context.getString(R.string.right_hexagon_paren), context.getString(R.string.white_square_left_p), context.getString(R.string.white_square_right), context.getString(R.string.left_angle_bracket), context.getString(R.string.right_angle_bracket_1), context.getString(R.string.left_pointing_doubl), context.getString(R.string.right_pointed_doubl), context.getString(R.string.left_pointing_singl), context.getString(R.string.right_pointed_singl), context.getString(R.string.reversed_sigh), context.getString(R.string.question_mark), context.getString(R.string.accent), context.getString(R.string.acute), context.getString(R.string.full_width_quotatio), context.getString(R.string.fullwidth_apostroph), context.getString(R.string.pound_sign), context.getString(R.string.cent_symbol), context.getString(R.string.thai_baht), context.getString(R.string.wrong_number), context.getString(R.string.scale), context.getString(R.string.milligrams), context.getString(R.string.kilograms), context.getString(R.string.millimeters), context.getString(R.string.cm), context.getString(R.string.kilometers), context.getString(R.string.square_meter), "cc", context.getString(R.string.mill), context.getString(R.string.short_dash), context.getString(R.string.square_root), context.getString(R.string.fahrenheit)};
 		String[] materialSymbolText = new String[] {context.getString(R.string.xinhao), context.getString(R.string.kongxinghao), context.getString(R.string.yuanquanneidian), context.getString(R.string.yuanquan), context.getString(R.string.heiyuanquan), context.getString(R.string.sijiao), context.getString(R.string.heifangkuai), context.getString(R.string.lingxing), context.getString(R.string.heilingxing), context.getString(R.string.down_arrow), context.getString(R.string.right_arrow), context.getString(R.string.attention_each_symbol), context.getString(R.string.clover)};
 		String symbolDescText;
 		
 		if (character >= 'a' && character <= 'z') 
 		{
 			if (displayQuote == false) 
 			{
 				return "" + character;
 			}
 			return context.getString(R.string.lowercase) + character + (functionKey ? getLetterIndexText(context, character) : "");
 		} 
 		else if (character >= 'A'  && character <= 'Z') 
 		{
 			if (displayQuote == false) 
 			{
 				return "" + character;
 			}
 			return context.getString(R.string.upper_case) + character + (functionKey ? getLetterIndexText(context, character) : "");
 		}
 		else 
 		{
 			for (int i = 0; i < asciiPunctuation.length; i++) 
 			{
 				if (asciiPunctuation[i].charAt(0) == character) 
 				{
 					return useMore ? punctText[i] : "" + character;
 				}
 			}

 			for (int i = 0; i < asciiOperators.length; i++) 
 			{
 				if (asciiOperators[i].charAt(0) == character) 
 				{
 					return useMore ? operatorText[i] : "" + character;
 				}
 			}
 			
 			for (int i = 0; i < fullWidthPunctuation.length; i++) 
			{
 				if (fullWidthPunctuation[i].charAt(0) == character) 
 				{
 					return useMore ? context.getString(R.string.chinese) + fullWidthPunctText[i] : "" + character;
 				}
			}
 			
 			for (int i = 0; i < fullWidthOperators.length; i++) 
 			{
 				if (fullWidthOperators[i].charAt(0) == character) 
 				{
 					return useMore ? context.getString(R.string.chinese) + fullWidthOperatorText[i] : "" + character;
 				}
 			}
 			
 			for (int i = 0; i < symbolCharacters.length; i++) 
 			{
 				if (symbolCharacters[i].charAt(0) == character) 
 				{
 					return symbolText[i];
 				}
 			}
 			
 			for (int i = 0; i < bracketsAndUnits.length; i++) 
 			{
 				if (bracketsAndUnits[i].charAt(0) == character) 
 				{
 					return bracketAndUnitText[i];
 				}
 			}
 			
 			for (int i = 0; i < shapeSymbols.length; i++) 
 			{
 				if (shapeSymbols[i].charAt(0) == character) 
 				{
 					return materialSymbolText[i];
 				}
 			}
 			for (int i = 0; i < controlCharacters.length; i++) 
 			{
 				if (controlCharacters[i].charAt(0) == character) 
 				{
 					return controlText[i];
 				}
 			}
 			symbolDescText = "" + character;
 			if (character >= '0' && character <= '9')
 			{
 				return symbolDescText;
 			}
 		}
 		return null;
 	}

	/**
	 * 设置EditText焦点等于文本长度.
	 * @param editText
	 */
	public static void moveCursorToEnd(EditText editText)
	{
		if (editText != null)
		{
			Editable editable = editText.getText(); // 文本框中原有的文本内容
			int len = editable.length();
			if (len > 0)
			{
				/* 参数len不能等于-1，否则造成闪退 */
				editText.setSelection(len, len); // 将光标设定到文本的末尾
			}
		}
	}

	/**
	 * 记录调试信息.
	 * @param tag
	 * @param message
	 */
	public static void logDebug(String tag, String message)
	{
		Log.d(tag, message);
	}

	/**
	 * 清理指定路径的文件及目录，不清理指定的目录。
	 * 
	 * @param dir
	 */
	public static int clearDirectory(File dir)
	{
		int count = 0;
		if (dir != null && dir.isDirectory())
		{
			try
			{
				File[] files = dir.listFiles();
				for (File file : files)
				{
					if (file.isDirectory())
					{
						count += clearDirectory(file);
					}
					if (file.delete())
					{
						++count;
					}
				}
			}
			catch (Exception ex)
			{
				logDebug("Util", String.format("Failed to clean the cache, error %s", ex.getMessage()));
			}
		}

		return count;
	}

	/**
	 * 读取屏幕尺寸.
	 * @param sAct
	 */
	public static void initScreenSize(TouchFormActivity sAct)
	{
		DisplayMetrics dm = new DisplayMetrics();
		sAct.getWindowManager().getDefaultDisplay().getMetrics(dm);
		SpeakServiceClient.getInstance().setSpeedAndPitch(dm.widthPixels, dm.heightPixels);
		initScreenThresholds(dm.widthPixels, dm.heightPixels);

		TouchFormActivity.mIsB5530 = getDeviceInfo().startsWith("samsung_GT-B5330_");
	}

	public static String formatMonthDayTime(Context context, long timestamp) 
	{
		Date date = new Date(timestamp);
		return new SimpleDateFormat(context.getString(R.string.mm_month_dd_hh_poin)).format(date);
	}
	
	public static String formatTimestamp(Context context, long timestamp, boolean seconds)
	{
		Date date = new Date(timestamp);
		Calendar now = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		target.setTime(date);
		if (DateUtils.isToday(timestamp)) 
		{
			return formatTimeText(context, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), target.get(Calendar.SECOND), seconds, true);
		}
		else 
		{
			if (date.getYear() == now.get(Calendar.YEAR) - 1900)
			{
				return new SimpleDateFormat(context.getString(R.string.m_month_d_h_point_m)).format(date);
			}
			else
			{
				return new SimpleDateFormat(context.getString(R.string.mm_dd_yyyy)).format(date);
			}
		}
	}

	/**
	 * 将时、分、秒格式化为时间文本.
	 * @param context
	 * @param hour
	 * @param minute
	 * @param second
	 * @param showSeconds 是否附加秒数
	 * @param numberTag 是否在开头加上"[n2]"标记
	 * @return
	 */
	public static String formatTimeText(Context context, int hour, int minute, int second, boolean showSeconds, boolean numberTag)
	{
		StringBuilder sb = new StringBuilder();
		LocaleList locales = context.getResources().getConfiguration().getLocales();
		boolean isAm = false;
		if (TextUtils.equals(locales.get(0).getLanguage(), "en"))
		{
			if (hour < 12)
			{
				isAm = true;
			}
			if (numberTag)
			{
				sb.append("[n2]");
			}
			sb.append((!DateFormat.is24HourFormat(context) && hour > 12 ? hour - 12 : hour) + ":" + minute);
			if (showSeconds)
			{
				sb.append(":" + second);
			}
			if (!DateFormat.is24HourFormat(context))
			{
				if (isAm)
				{
					sb.append("AM");
				}
				else
				{
					sb.append("PM");
				}
			}
		}
		else
		{
			if (numberTag)
			{
				sb.append("[n2]");
			}
			if (!DateFormat.is24HourFormat(context))
			{
				if (hour < 6)
				{
					sb.append(context.getString(R.string.early_morning));
				}
				else if (hour < 12)
				{
					sb.append(context.getString(R.string.morning));
				}
				else if (hour < 18)
				{
					sb.append(context.getString(R.string.afternoon));
				}
				else
				{
					sb.append(context.getString(R.string.at_night));
				}
				if (hour > 12)
				{
					hour -= 12;
				}
			}
			if (minute == 0)
			{
				sb.append(hour + context.getString(R.string.dot_1));
			}
			else
			{
				sb.append(hour + context.getString(R.string.hour_point) + minute + context.getString(R.string.min));
			}
			if (showSeconds)
			{
				sb.append(second + context.getString(R.string.seconds));
			}
		}
		return sb.toString();
	}

	/**
	 * 检测文件编码.
	 * @param file
	 * @return
	 */
	public static String detectFileEncoding(File file)
	{
		byte ch1 = (byte) 0xEF;
		byte ch2 = (byte) 0xBB;
		byte ch3 = (byte) 0xBF;
		int len = 64;
		BufferedInputStream bis = null;
		String enc = "utf-8";
		try
		{
			bis = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[len];
			int count = bis.read(buffer, 0, len); // "\xef\xbb\xbf" BOM header.

			if (count >= 3 && buffer[0] == ch1 && buffer[1] == ch2 && buffer[2] == ch3)
			{
				return "UTF-8";
			}
			else if (count >= 2 && (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE || buffer[0] == (byte) 0xFE && buffer[1] == (byte) 0xFF))
			{
				return "utf-16";
			}
			else if (count > 3)
			{
				while (true)
				{
					boolean utf8Coded = false;
					int i = 0;
					for (i = 0; i < count - 3; i++)
					{
						// U+0000 to U+007F: Same as ASCII
						if ((buffer[i] & 0x80) == 0)
						{
							continue;
						}

						// U+0800 to U+FFFF: 3 bytes
						if ((buffer[i] & 0xf0) == 0xe0 && (buffer[i + 1] & 0xc0) == 0x80
								&& (buffer[i + 2] & 0xc0) == 0x80)
						{
							i += 2;

							utf8Coded = true;
							continue;
						}

						// U+0080 to U+07FF: 2 bytes
						if ((buffer[i] & 0xe0) == 0xc0 && (buffer[i + 1] & 0xc0) == 0x80)
						{
							i++;

							utf8Coded = true;
							continue;
						}

						break;
					}

					/* File contain chars not ascii chars */
					if (utf8Coded == true)
					{
						/* Valid UTF-8 */
						if (i >= count - 3)
						{
							return "utf-8";
						}

						/* Invalid UTF-8 normal code page */
						else
						{
							return "gb2312";
						}
					}

					count = bis.read(buffer, 0, len);
					if (count <= 3)
					{
						return "gb2312";
					}
				}
			}
			else
			{
				return "gb2312";
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			enc = "utf-8";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			enc = "utf-8";
		}
		finally
		{
			if (bis != null)
			{
				try
				{
					bis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					enc = "utf-8";
				}
			}
		}

		return enc;
	}

	/**
	 * 获取格式化的文件大小.
	 * @param context
	 * @param fileSize
	 * @return
	 */
	public static String formatFileSize(Context context, long fileSize) {
		if (fileSize < 1024) {
			return "[n2]" + fileSize + context.getString(R.string.bytes);
		}
		else if (fileSize < (1024 * 1024)) {
			return  "[n2]" + String.format("%.2fK", (float)(fileSize / 1024.0));
		}
		else if (fileSize < (1024 * 1024 * 1024)) {
			return "[n2]" + String.format(context.getString(R.string.f_megabytes), (float)(fileSize / 1024 / 1024.0));
		}
		else {
			return "[n2]" + String.format("%.2fG", (float)(fileSize / 1024 / 1024 / 1024.0));
		}
	}

	/**
	 * 将时间的毫秒数格式化为数字时间文本.
	 * @param duration
	 * @return
	 */
	public static String formatDuration(int duration) {
		String durationText = "";
		int hours = duration / (60 * 60 * 1000);
		if (hours > 0) {
			durationText = hours + ":";
		}
		int minutes = (duration - hours * 60 * 60 * 1000) / (60 * 1000);
		if (minutes < 10) {
			durationText += "0" + minutes + ":";
		}
		else {
			durationText += minutes + ":";
		}
		int seconds = (duration - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
		if (seconds < 10) {
			durationText += "0" + seconds;
		}
		else {
			durationText += seconds;
		}
		return durationText;
	}
	
	public static String formatDurationText(Context context, int duration) {
		String durationText = "";
		int hours = duration / (60 * 60 * 1000);
		if (hours > 0) {
			durationText += hours + context.getString(R.string.hours);
		}
		int minutes = (duration - hours * 60 * 60 * 1000) / (60 * 1000);
		if (minutes < 10 && hours > 0) {
			durationText += context.getString(R.string.zero) + minutes + context.getString(R.string.min);
		}
		else {
			durationText += minutes + context.getString(R.string.min);
		}
		int seconds = (duration - hours * (60 * 60 * 1000) - minutes * (60 * 1000)) / 1000;
		if (seconds < 10) {
			durationText += context.getString(R.string.zero) + seconds + context.getString(R.string.seconds);
		}
		else {
			durationText += seconds + context.getString(R.string.seconds);
		}
		return durationText;
	}
	
	public static void setAsRingtone(Context context, String oldPath, int type, boolean mms)
	{
		boolean canUse = false;
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(oldPath);
		MediaPlayer mp = null;
		FileInputStream fs = null;
		try
		{
			mp = new MediaPlayer();
			fs = new FileInputStream(oldPath);
			mp.setDataSource(fs.getFD());
			mp.prepare();
			canUse = true;
		}
		catch (Exception e)
		{
			Log.e("Util", "Exception trying to determine if mp3 file is audio.", e);
			canUse = false;
		}
		finally
		{
			if (mp != null)
			{
				mp.release();
			}
			if (fs != null)
			{
				try
				{
					fs.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (canUse == false)
		{
			// 播放文件失败
			SpeakServiceClient.getInstance().speak(context.getString(R.string.setup_failed_file));
		}
		else
		{
			// GiONEE GN600 直接使用文件路径
			if (getDeviceInfo().startsWith("GiONEE_GiONEE GN600_"))
			{
				applyRingtoneUri(context, Uri.parse(oldPath), type, mms);
			}
			else
			{
				Cursor cursor = context.getContentResolver().query(uri, null,
						MediaStore.MediaColumns.DATA + "=?", new String[] { oldPath }, null);
				ContentValues values = new ContentValues();

				switch (type)
				{
					case RingtoneManager.TYPE_RINGTONE:
					{
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					}
					break;
					case RingtoneManager.TYPE_NOTIFICATION:
					{
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
					}
					break;
					case RingtoneManager.TYPE_ALARM:
					{
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
					}
					break;
					case 8:
					{
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					}
					break;
					default:
						break;
				}

				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
				{
					String id = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
					// 修改其他属性 数据库其他属性的默认值在插入的时候已经设置，直接更新数据库就可以了
					context.getContentResolver().update(uri, values,
							MediaStore.MediaColumns.DATA + "=?", new String[] { oldPath });
					applyRingtoneUri(context, ContentUris.withAppendedId(uri, Long.valueOf(id)), type, mms);
				}
				else
				{
					File saveFile = new File(oldPath);
					values.put(MediaStore.MediaColumns.DATA, oldPath);
					values.put(MediaStore.MediaColumns.TITLE, saveFile.getName());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

					// 将文件插入到数据库
					Uri newUri = context.getContentResolver().insert(uri, values);
					applyRingtoneUri(context, newUri, type, mms);
				}
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	public static void applyRingtoneUri(Context context, Uri newUri, int type, boolean mms)
	{
		if (null != newUri)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
				case 8:
				{
					RingtoneManager.setActualDefaultRingtoneUri(context, type, newUri);
					// 华为A199机型需额外设置
					String deviceName = CommonUtils.getDeviceInfo();
					if ("HUAWEI_HUAWEI A199_A199".equals(deviceName))
					{
						RingtoneManager.setActualDefaultRingtoneUri(context,
								8, newUri);
					}
					SpeakServiceClient.getInstance().setRemoteString("phone_Ringtone", newUri.toString());
					SpeakServiceClient.getInstance().speak(context.getString(R.string.phone_ringtone_set));
				}
				break;
				case RingtoneManager.TYPE_NOTIFICATION:
				{
					if (mms)
					{
						SpeakServiceClient.getInstance().setRemoteString("Sms_key_ringtone", newUri.toString());
						SpeakServiceClient.getInstance().speak(context.getString(R.string.sms_ringtone_set_su));
					}
					else
					{
						RingtoneManager.setActualDefaultRingtoneUri(context, type, newUri);
						SpeakServiceClient.getInstance().speak(context.getString(R.string.notification_ringto));
					}
				}
				break;
				case RingtoneManager.TYPE_ALARM:
				{
					RingtoneManager.setActualDefaultRingtoneUri(context, type, newUri);
				}
				break;
				default:
					break;
			}
		}
	}

	public static void speakSwitchState(Context context, boolean bOn) {
		SpeakServiceClient.getInstance().speak(context.getString(bOn ? R.string.value_switch_on : R.string.value_switch_off));
	}

	public static void initScreenThresholds(int width, int height) {
		// 水平长距离移动的阈值
		horizontalLargeThreshold = Math.min(width * 1 / 3, 320);
		// 垂直长距离移动的阈值
		verticalLargeThreshold = Math.min(height * 1 / 3, 533);
		// 小移动阈值
		smallMoveThreshold = Math.min(width / 12, 40);
		// 水平划动时允许的垂直偏移阈值
		horizontalSwipeThreshold = Math.min(width * 1 / 3, 320);
		// 水平移动阈值（才可能识别为上下滑动）
		horizontalMoveThreshold = Math.min(width * 1 / 3, 320);
		// 垂直初始移动位置阈值
		verticalLimit = height * 2 / 5;
		// 垂直距离移动阈值
		int verticalSwipeThreshold = height / 3;
	}

	/**
	 * 判断指定包是否由受信任的密钥签名.
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isSignedByKey(Context context, String packageName)
	{
		try
		{
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			for (int index = 0; index < signatures.length; index++)
			{
				ByteArrayInputStream stream = new ByteArrayInputStream(
						signatures[index].toByteArray());

				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);

				if (isTrustedPublicKey(cert.getPublicKey()))
				{
					return true;
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		catch (CertificateException e)
		{
		}

		return false;
	}

	private static boolean isTrustedPublicKey(PublicKey key)
	{
		return key != null && key.toString().contains(signingKeyMarker);
	}

	public static boolean isAccessibilityServiceEnabled(Context context)
	{
		String accessibilityServices = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

		return accessibilityServices != null
				&& accessibilityServices.contains("com.elvator.phoneapp");
	}

	public static boolean dialPhone(Activity activity, Context context, String phoneNumber, int requestCode)
	{
		int state = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		
		switch (state)
		{
			case TelephonyManager.SIM_STATE_READY:
			case TelephonyManager.SIM_STATE_UNKNOWN:
				break;//卡就绪或状态未知

			case TelephonyManager.SIM_STATE_ABSENT:
				//没有卡
				SpeakServiceClient.getInstance().speak(context.getString(R.string.no_sim_card_found));
				Toast.makeText(appContext, context.getString(R.string.cellphone_card_not), Toast.LENGTH_SHORT).show();
				return false;

			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				//需要网络PIN解锁
				SpeakServiceClient.getInstance().speak(context.getString(R.string.phone_card_network));
				return false;

			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				//需要SIM PIN解锁
				SpeakServiceClient.getInstance().speak(context.getString(R.string.need_to_enter_pin_o));
				return false;

			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				//需要SIM PUK解锁
				SpeakServiceClient.getInstance().speak(context.getString(R.string.need_to_enter_puk_c));
				return false;

			default:
				return false;
		}
		
		try {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
			if (requestCode >= 0)
			{
				activity.startActivityForResult(intent, requestCode);
			}
			else
			{
				activity.startActivity(intent);
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SpeakServiceClient.getInstance().speak(context.getString(R.string.phone_call_error));
			return false;
		}
	}

	public static void installDownloadedApk(Activity activity, String apkPath, int requestCode)
	{
		String fullPath = getCacheDir(activity).getAbsolutePath() + activity.getString(R.string.download_path) + apkPath;
		File apkFile = new File(fullPath);
		installApkForResult(activity, apkFile, requestCode);
	}
	
	/**
	 * 安装Apk,以startActivityForResult方式回调.
	 * @param activity
	 * @param apkFile
	 * @param requestCode
	 */
	public static void installApkForResult(Activity activity, File apkFile, int requestCode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			try
			{
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				activity.startActivityForResult(install, requestCode);
				return;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		try
		{
			Intent install = new Intent(Intent.ACTION_VIEW);
			Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
			install.setDataAndType(apkUri, "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivityForResult(install, requestCode);
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			Uri uriForFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
			String ACTION_INSTALL_PACKAGES = (String)Intent.class.getDeclaredField("ACTION_INSTALL_PACKAGES").get(null);
			activity.startActivityForResult(new Intent(ACTION_INSTALL_PACKAGES).setData(uriForFile), requestCode);
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 安装Apk.
	 * @param context
	 * @param apkFile
	 */
	public static void installApkFile(Context context, File apkFile) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			try
			{
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
				return;
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
		try
		{
			Intent install = new Intent(Intent.ACTION_VIEW);
			Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
			install.setDataAndType(apkUri, "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(install);
			return;
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		try 
		{
            Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            String ACTION_INSTALL_PACKAGES = (String)Intent.class.getDeclaredField("ACTION_INSTALL_PACKAGES").get(null);
            Intent install = new Intent(ACTION_INSTALL_PACKAGES).setData(uriForFile);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
			return;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(install);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 安装Apk.
	 * @param context
	 * @param apkPath
	 */
	public static void installApkByPath(Context context, String apkPath) {
		File apkFile = new File(apkPath);
		CommonUtils.installApkFile(context, apkFile);
	}

	/**
	 * 判断该包的apk是否已安装.
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			isInstalled = true;
		} catch (Exception e) {
			isInstalled = false;// 手机上没有安装此应用
			e.printStackTrace();
		}
		return isInstalled;
	}

	/**
	 * 打开本应用的系统详情设置页.
	 * @param activity
	 */
	public static void openAppDetailsSettings(Activity activity) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public interface AppStorage {
	}
}
