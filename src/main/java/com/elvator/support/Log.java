/*
 * Wraps android.util.Log under a fixed tag. Single-argument calls prefix the message with the
 * caller's file, method and line, taken from a freshly created Throwable. The d, i and v levels
 * are dropped unless the static debug flag is set, while e and w always log. The two-argument
 * variants pass the caller's tag through with no location prefix.
 */
package com.elvator.support;

import android.annotation.SuppressLint;

public class Log {
	private static String TAG = "DMRC";

	/**
	 * Defaults to false, so debug, info and verbose output is suppressed until this is set.
	 */
	public static boolean debug;

	public static void d(String msg) {
		if (isDebuggable()) {
			Throwable stack = new Throwable();
			StackTraceElement[] element = stack.getStackTrace();

			android.util.Log.d(TAG, getMethodNames(element, msg));
		}
	}

	public static void e(String msg) {
		Throwable stack = new Throwable();
		StackTraceElement[] element = stack.getStackTrace();

		android.util.Log.e(TAG, getMethodNames(element, msg));
	}

	@SuppressLint("DefaultLocale")
	private static String getMethodNames(StackTraceElement[] elements, String msg) {
		// Frame 0 is the public logging method where the Throwable was created, so frame 1 is its
		// caller. This holds only while the Throwable is created directly inside that method.
		StackTraceElement element = elements[1];
		return String.format("[%s]/[%s]:[%d] : %s", element.getFileName(), element.getMethodName(), element.getLineNumber(), msg);
	}

	public static void i(String msg) {
		if (isDebuggable()) {
			Throwable stack = new Throwable();
			StackTraceElement[] element = stack.getStackTrace();

			android.util.Log.i(TAG, getMethodNames(element, msg));
		}
	}

	public static boolean isDebuggable() {
		return debug;
	}

	public static void v(String msg) {
		if (isDebuggable()) {
			Throwable stack = new Throwable();
			StackTraceElement[] element = stack.getStackTrace();

			android.util.Log.v(TAG, getMethodNames(element, msg));
		}
	}

	public static void w(String msg) {
		Throwable stack = new Throwable();
		StackTraceElement[] element = stack.getStackTrace();

		android.util.Log.w(TAG, getMethodNames(element, msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebuggable()) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebuggable()) {
			android.util.Log.i(tag, msg);
		}
	}
}
