/*
 * Static helpers shared by the app, with no state of their own. They cover null-aware equality,
 * emptiness and first-non-null checks, joining a collection into text, bit flag tests, logging
 * under one tag, API level and runtime permission checks, and entry points into the error handler.
 * errorHandler builds a new ErrorHandler on every call, and handleError goes through it.
 */
package com.norbetra.android.elixir.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.norbetra.android.errorhandler.ErrorDisplayerDialogImpl;
import com.norbetra.android.errorhandler.ErrorHandler;

import java.util.Collection;

public class Utils {

	public static String LOG_TAG = "Elixir2-Personal";

	/**
	 * Two nulls count as equal, and one null against a non-null is unequal, so equals is only
	 * called on a non-null item1.
	 */
	public static boolean equals(Object item1, Object item2) {
		if (item1 == null && item2 == null)
			return true;
		else if (item1 != null && item2 != null)
			return item1.equals(item2);
		else
			return false;
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Unlike the CharSequence overload, this one trims first, so "  " counts as empty here; Java
	 * picks this overload for any argument whose static type is String.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}

	public static boolean notEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean notEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	/**
	 * Returns the first non-null argument, or null when all are null or none are passed.
	 */
	public static <T> T coalesce(T... items) {
		for (T item : items) {
			if (item != null)
				return item;
		}
		return null;
	}

	/**
	 * Skips nulls and strings that are blank after trimming, so (null, " ", "a") returns "a".
	 */
	public static String coalesceNotEmpty(String... items) {
		for (String item : items) {
			if (notEmpty(item))
				return item;
		}
		return null;
	}

	/**
	 * The delimiter goes between every two items, also next to an item whose toString is empty.
	 */
	public static String toString(Collection<?> collection, String delimiter) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Items must not be null, as toString is called on each; an empty collection gives "". For
		// example, [a, b] with ", " gives "a, b".
		for (Object item : collection) {
			if (!first)
				sb.append(delimiter);
			first = false;
			sb.append(item.toString());
		}
		return sb.toString();
	}

	/**
	 * True if any bit of checkFlag is set in value, so (6, 3) gives true through bit 2, and a zero
	 * flag always gives false.
	 */
	public static boolean hasFlag(int value, int checkFlag) {
		return (value & checkFlag) != 0;
	}

	/**
	 * Each call builds a new ErrorHandler, and that constructor installs itself as the default
	 * uncaught exception handler unless one already is.
	 */
	public static ErrorHandler errorHandler(Context context) {
		return new ErrorHandler(context, new ErrorDisplayerDialogImpl(), AlarmManager.INTERVAL_HOUR,
				"http://errorreports.example/android/errorhandler.php", LOG_TAG);
	}

	public static void handleError(Context context, Throwable exception, boolean send, boolean show) {
		// Logs the exception, then, as asked, saves it for sending and shows it in a dialog.
		Utils.errorHandler(context).handle(exception, send, show);
	}

	public static void log(Throwable exception) {
		Log.e(LOG_TAG, exception.getMessage(), exception);
	}

	public static void log(String message, Throwable exception) {
		Log.e(LOG_TAG, message, exception);
	}

	public static void logW(String message) {
		Log.w(LOG_TAG, message);
	}

	public static void logI(String message) {
		Log.i(LOG_TAG, message);
	}

	public static void logD(String message) {
		Log.d(LOG_TAG, message);
	}

	public static boolean hasApi(int api) {
		return android.os.Build.VERSION.SDK_INT >= api;
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * An empty permission list counts as granted.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions)
			if (!hasPermission(context, permission))
				return false;
		return true;
	}

	public static void requestPermissions(Activity activity, String... permissions) {
		ActivityCompat.requestPermissions(activity, permissions, 0);
	}

	public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * Returns true when every permission is already granted. Otherwise it starts the request and
	 * returns false, so the caller must wait for the permission result carrying requestCode before
	 * going on.
	 */
	public static boolean requestPermissionsIfNeeded(Activity activity, int requestCode,
			String... permissions) {
		boolean request = !hasPermissions(activity, permissions);
		if (request)
			requestPermissions(activity, requestCode, permissions);
		else
			return true;

		return false;
	}

}
