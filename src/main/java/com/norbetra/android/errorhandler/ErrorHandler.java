/*
 * Records errors to files in the app's private storage and has them posted to a server later by an
 * alarm-started service. handle and uncaughtException reach save, which writes each distinct trace
 * once, counts repeats beside it, and schedules ErrorSenderService through AlarmManager. The
 * static send reads the stored pairs back as ErrorData and posts them through ErrorSender with
 * device details. It deletes the sent files and stamps the send time in the default shared
 * preferences, the value alarmService adds the interval to. An instance built while the default
 * uncaught handler is not an ErrorHandler installs itself and passes each crash on to the handler
 * it replaced.
 */
package com.norbetra.android.errorhandler;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility for handling errors.<br>
 * The aim: catch all the errors, send the report to a remote server and also display the info to the
 * user.
 */
@SuppressLint("NewApi")
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Device and package details sent with every report; built once by initExtra and shared by all
	 * instances for the life of the process.
	 */
	protected static Map<String, String> extra = null;

	protected Context context;
	private ErrorDisplayer errorDisplayer;
	private long sendingIntervalMs;
	protected String url;
	private String logTag;

	/**
	 * Whatever handler was the default when this one was built; crashes are passed to it after
	 * saving so the earlier handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param errorDisplayer
	 *            The visualizer for the exceptions, e.g. {@link ErrorDisplayerDialogImpl}
	 * @param sendingIntervalMs
	 *            Error logs' sending interval in ms
	 * @param url
	 *            Destination Url for error logs
	 * @param logTag
	 *            The android logging tag
	 */
	public ErrorHandler(Context context, ErrorDisplayer errorDisplayer, long sendingIntervalMs, String url,
			String logTag) {
		super();
		this.context = context;
		this.errorDisplayer = errorDisplayer;
		this.sendingIntervalMs = sendingIntervalMs;
		this.url = url;
		this.logTag = logTag;

		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when an ErrorHandler is already installed stops a second instance from chaining
		// to the first, which would save each crash twice.
		if (!(defaultHandler instanceof ErrorHandler))
			Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Handle an exception. If <code>exception</code> is null, then nothing will be handled.
	 * 
	 * @param exception
	 *            The exception object
	 * @param send
	 *            Send the exception to log server.
	 * @param show
	 *            Show an error dialog to the user.
	 */
	public void handle(Throwable exception, boolean send, boolean show) {
		if (exception != null) {
			// Logging happens whatever send and show are, so a call with both false still writes
			// the trace to logcat.
			log(exception);
			if (send)
				save(exception);
			if (show)
				show(exception);
		}
	}

	/**
	 * Sends saved errors to server.
	 */
	public void send() throws Exception {
		send(context, sendingIntervalMs, url);
	}

	/**
	 * @return saved errors to send.
	 */
	public List<ErrorData> getErrorsToSend() throws Exception {
		return getErrorsToSend(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// Saving comes first so the trace reaches disk before the previous handler takes over,
		// which may end the process.
		save(exception);
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, exception);
	}

	private void log(Throwable exception) {
		Log.e(logTag, exception.getMessage(), exception);
	}

	private void show(Throwable exception) {
		if (errorDisplayer != null)
			errorDisplayer.display(context, exception);
	}

	public void save(Throwable exception) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		Throwable current = exception;
		// Appends each throwable in the cause chain with printStackTrace, with a blank line after
		// each.
		while (current != null) {
			current.printStackTrace(printWriter);
			printWriter.append("\n\n");
			current = current.getCause();
		}
		String error = result.toString();

		save(error);
	}

	public void save(String error) {
		try {
			File saveDir = new File(context.getFilesDir(), "errors");
			if (!saveDir.exists())
				saveDir.mkdir();
			// The file name comes from the text's hashCode, so an identical trace maps to the same
			// pair: its text is written only the first time, and later saves only raise the count.
			int hashCode = error.hashCode();
			File errorFile = new File(saveDir, hashCode + ".error");
			File countFile = new File(saveDir, hashCode + ".count");

			if (!errorFile.exists()) {
				FileWriter fileWriter = new FileWriter(errorFile);
				try {
					fileWriter.write(error);
				} finally {
					fileWriter.close();
				}
			}

			int count = 0;
			// A count file holding "2" is rewritten as "3", while a missing file starts from 0, so
			// the first save writes "1".
			if (countFile.exists())
				count = Integer.parseInt(readFileContent(countFile).trim());
			FileWriter fileWriter = new FileWriter(countFile);
			try {
				fileWriter.write(Integer.toString(count + 1));
			} finally {
				fileWriter.close();
			}

			// An alarm set for an equal PendingIntent replaces the earlier one, so repeated saves
			// keep a single pending send.
			alarmService(context, sendingIntervalMs, url);
		} catch (Throwable t) {
			// Failures are only logged, so a failing save never throws out of handle or
			// uncaughtException.
			log(t);
		}
	}

	/**
	 * Creates an alarm service for send pending errors
	 * 
	 * @param context
	 * @param sendingIntervalMs
	 *            Error logs' sending interval in ms
	 * @param url
	 *            Destination Url for error logs
	 */
	protected static void alarmService(Context context, long sendingIntervalMs, String url) {
		// With the last send at 1000 ms and a 3600000 ms interval, next is 3601000; if that time
		// has passed, as with 0 before any send, the RTC alarm fires at once.
		long last = PreferenceManager.getDefaultSharedPreferences(context).getLong("ErrorHandler.sent", 0);
		long next = last + sendingIntervalMs;
		Intent intentToFire = new Intent(context, ErrorSenderService.class);
		intentToFire.putExtra(ErrorSenderService.EXTRA_URL, url);
		Log.i("ErrorHandler", "Schedule service " + Math.max(0, next - System.currentTimeMillis())
				+ " ms later");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, next, PendingIntent.getService(context, 0, intentToFire, 0));
	}

	protected static String readFileContent(File file) throws IOException {
		// A missing file reads as an empty string rather than throwing.
		if (!file.exists())
			return "";
		else {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			Reader reader = null;
			try {
				// Copies in chunks of up to 1024 characters until read returns -1; the finally
				// closes the reader even when reading throws.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				writer.close();
			} finally {
				if (reader != null)
					reader.close();
			}
			return writer.toString();
		}
	}

	protected static List<ErrorData> getErrorsToSend(Context context) throws Exception {
		List<ErrorData> result = new LinkedList<ErrorData>();

		File saveDir = new File(context.getFilesDir(), "errors");
		if (saveDir.exists()) {
			File[] sendErrorFiles = saveDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".error");
				}
			});

			// listFiles returns null when the directory cannot be listed, and that case yields an
			// empty list.
			if (sendErrorFiles != null)
				for (File sendErrorFile : sendErrorFiles) {
					// Pairs each x.error with x.count; replaceFirst takes a regex, hence the
					// escaped dot.
					File sendCountFile = new File(saveDir, sendErrorFile.getName().replaceFirst(
							"\\.error", "\\.count"));
					// A missing count file reads as "", which makes the ErrorData constructor
					// throw, so the listing and the whole send stop at that point.
					result.add(new ErrorData(sendErrorFile, sendCountFile));
				}
		}

		return result;
	}

	protected static void send(Context context, long sendingIntervalMs, String url) throws Exception {
		// First get errors to send.
		List<ErrorData> sendErrors = getErrorsToSend(context);

		boolean ok = true;
		// With no pending errors, the device details are not built and nothing is posted, but the
		// send time below is still stamped.
		if (!sendErrors.isEmpty()) {
			initExtra(context);
			Log.d("ErrorHandler", "Send error logs: " + sendErrors.size());
			ErrorSender sender = new ErrorSender(url);
			try {
				for (ErrorData errorData : sendErrors) {
					// With a null url nothing is posted, yet both files are still deleted, so the
					// stored error is dropped.
					if (url != null)
						sender.send(errorData, extra);
					// Deletion follows a post that returned, so a post that throws leaves its own
					// pair on disk as well.
					errorData.errorFile.delete();
					errorData.countFile.delete();
				}
			} catch (Throwable t) {
				// Keep the remaining errors for a later retry.
				ok = false;
			}
		}

		// Store last send time.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		// The stamp is written even when sending failed, so the retry alarm set below lands one
		// interval after this attempt.
		editor.putLong("ErrorHandler.sent", System.currentTimeMillis());
		editor.commit();

		if (!ok) {
			Log.i("ErrorHandler", "Sending failed, try again later");
			alarmService(context, sendingIntervalMs, url);
		}
	}

	@SuppressWarnings("deprecation")
	protected static void initExtra(Context context) {
		// Built only on the first send in the process; if a step throws, the entries put so far
		// are kept, and because extra is no longer null, later sends do not rebuild it.
		if (extra == null)
			try {
				extra = new HashMap<String, String>();
				extra.put("build_manufacturer", android.os.Build.MANUFACTURER);
				extra.put("build_model", android.os.Build.MODEL);
				extra.put("android_version_release", android.os.Build.VERSION.RELEASE);
				extra.put("android_version_sdk", Integer.toString(android.os.Build.VERSION.SDK_INT));
				extra.put("locale", context.getResources().getConfiguration().locale.toString());
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				extra.put("package_name", packageInfo.packageName);
				extra.put("package_version_name", packageInfo.versionName);
				extra.put("package_version_code", Integer.toString(packageInfo.versionCode));

				// Scans the system build properties line by line and stores the text after
				// "ro.modversion=", 14 characters long, as "rom"; an absent file reads as "" and
				// adds no entry.
				StringTokenizer st = new StringTokenizer(readFileContent(new File("/system/build.prop")),
						"\n");
				while (st.hasMoreTokens()) {
					String line = st.nextToken();
					if (line.startsWith("ro.modversion=")) {
						extra.put("rom", line.substring(14));
					}
				}
			} catch (Throwable t) {
			}
	}

}
