/*
 * Drives ErrorHandler end to end under Robolectric. It stores errors as files in the app's errors
 * directory with a repeat count and shows them through an ErrorDisplayer. It also schedules an
 * alarm that starts ErrorSenderService and acts as the default uncaught exception handler, passing
 * crashes on to the previous one. A recording displayer stands in for the dialog, and a local HTTP
 * server receives the form posts the service sends. Building an ErrorHandler replaces the
 * process-wide default handler, so each test instance saves the previous one and puts it back
 * afterwards.
 */
package com.norbetra.android.errorhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when JUnit creates the test instance, before any test builds an ErrorHandler, so it
	 * holds the handler that was in place beforehand.
	 */
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Filled by the displayer below instead of showing a dialog, so tests can count which
	 * throwables reached the display step.
	 */
	private final List<Throwable> shown = new ArrayList<Throwable>();
	private final ErrorDisplayer displayer = new ErrorDisplayer() {
		@Override
		public void display(Context context, Throwable exception) {
			shown.add(exception);
		}
	};

	@After
	public void restoreDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	private ErrorHandler handler(String url) {
		// The last argument is the log tag, as the later log check under "test" shows.
		return new ErrorHandler(app, displayer, 1000L, url, "test");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private File[] savedFiles() {
		// listFiles returns null when the directory does not exist yet, as before the first stored
		// error, so that case becomes an empty array.
		File[] files = new File(app.getFilesDir(), "errors").listFiles();
		if (files == null)
			return new File[0];
		// Sorting by name gives a fixed order; the tests expect the count file first and the error
		// text file second.
		Arrays.sort(files);
		return files;
	}

	private static String firstLine(String error) {
		// Stored error text starts with a "class: message" line followed by more lines, so this
		// key is the same for repeats of one exception.
		return error.substring(0, error.indexOf('\n')).trim();
	}

	@Test
	public void handleStoresCountsSchedulesAndShows() throws Exception {
		ErrorHandler handler = handler("http://127.0.0.1:1/");
		Exception error = new IllegalStateException("broken");
		// A null error is ignored: no file is written and no alarm is set.
		handler.handle(null, true, true);
		assertEquals(0, savedFiles().length);
		assertNull(alarms().peekNextScheduledAlarm());

		// Storing the same exception twice keeps one text file plus a count file holding "2". Only
		// the second call shows the error, so one throwable is recorded.
		handler.handle(error, true, false);
		handler.handle(error, true, true);
		File[] files = savedFiles();
		assertEquals(2, files.length);
		assertEquals("2", ErrorHandler.readFileContent(files[0]));
		String text = ErrorHandler.readFileContent(files[1]);
		assertTrue(text.startsWith("java.lang.IllegalStateException: broken"));
		// The text file is named after the hash code of its own content plus ".error".
		assertEquals(text.hashCode() + ".error", files[1].getName());
		assertEquals("broken", ShadowLog.getLogsForTag("test").get(0).msg);
		assertEquals(1, shown.size());
		Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ErrorSenderService.class.getName(), alarm.getComponent().getClassName());
		assertEquals("http://127.0.0.1:1/", alarm.getStringExtra(ErrorSenderService.EXTRA_URL));

		// With storing off and showing on, nothing new is saved but the displayer still runs.
		handler.handle(new RuntimeException("shown only"), false, true);
		assertEquals(2, savedFiles().length);
		assertEquals(2, shown.size());
	}

	@Test
	public void dialogShowsClassAndMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new ErrorDisplayerDialogImpl().display(activity, new IllegalArgumentException("bad input"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("java.lang.IllegalArgumentException: bad input", shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// A null or empty message leaves only the class name, with no colon.
		new ErrorDisplayerDialogImpl().display(activity, new NullPointerException());
		assertEquals("java.lang.NullPointerException", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		new ErrorDisplayerDialogImpl().display(activity, new RuntimeException(""));
		assertEquals("java.lang.RuntimeException", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void uncaughtExceptionIsStoredThenPassedOn() throws Exception {
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable exception) {
				passedOn.add(exception);
				// Runs inside the previous handler, so it checks that the crash's text and count
				// files were written before the crash was passed on.
				assertEquals(2, savedFiles().length);
			}
		});
		ErrorHandler first = handler(null);
		assertSame(first, Thread.getDefaultUncaughtExceptionHandler());
		// A second ErrorHandler does not replace the first as the default handler.
		handler(null);
		assertSame(first, Thread.getDefaultUncaughtExceptionHandler());

		// An Error, not only an Exception, is caught and stored.
		Error crash = new OutOfMemoryError("crash");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(1, passedOn.size());
		assertSame(crash, passedOn.get(0));
		assertTrue(first.getErrorsToSend().get(0).getError().startsWith("java.lang.OutOfMemoryError: crash"));
	}

	@Test
	public void errorsToSendHoldTextAndCount() throws Exception {
		ErrorHandler handler = handler(null);
		assertTrue(handler.getErrorsToSend().isEmpty());
		Exception repeated = new IllegalStateException("again");
		handler.handle(repeated, true, false);
		handler.handle(repeated, true, false);
		// The cause does not get an entry of its own: there are two entries in all, keyed by their
		// first line.
		handler.handle(new IOException("once", new ArithmeticException("cause")), true, false);

		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (ErrorData data : handler.getErrorsToSend())
			counts.put(firstLine(data.getError()), data.getCount());
		assertEquals(2, counts.size());
		assertEquals(Integer.valueOf(2), counts.get("java.lang.IllegalStateException: again"));
		assertEquals(Integer.valueOf(1), counts.get("java.io.IOException: once"));
	}

	@Test
	public void alarmStartsServiceThatPostsAndDeletes() throws Exception {
		final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
		// Port 0 lets the system pick a free port, which is read back for the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			// The "\A" delimiter makes Scanner return the whole body at once. Each pair is split
			// at its first "=" and URL-decoded, and a missing value is stored as null.
			for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
			}
			posts.add(form);
			// Status 200 with length -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
		ErrorHandler handler = handler(url);
		Exception repeated = new IllegalStateException("twice");
		handler.handle(repeated, true, false);
		handler.handle(repeated, true, false);
		handler.handle(new IllegalArgumentException("once"), true, false);
		try {
			// getNextScheduledAlarm also removes the alarm, so the later peek only sees an alarm
			// set after this point.
			alarms().getNextScheduledAlarm().operation.send();
			Intent started = shadowOf(app).getNextStartedService();
			assertNotNull(app.getPackageManager().resolveService(started, 0));
			// The service is built and onHandleIntent is called directly, so every post happens on
			// this thread before the server stops.
			Robolectric.buildService(ErrorSenderService.class, started).create().get().onHandleIntent(started);
		} finally {
			server.stop(0);
		}

		// One post per distinct error, each carrying the text, its repeat count and the package
		// name.
		assertEquals(2, posts.size());
		Map<String, String> counts = new HashMap<String, String>();
		for (Map<String, String> form : posts) {
			counts.put(firstLine(form.get("error")), form.get("count"));
			assertEquals("com.norbetra.android.elixir.personal", form.get("package_name"));
		}
		assertEquals("2", counts.get("java.lang.IllegalStateException: twice"));
		assertEquals("1", counts.get("java.lang.IllegalArgumentException: once"));
		// After a successful send, the files are deleted, the send time is kept in shared
		// preferences and no alarm is left.
		assertEquals(0, savedFiles().length);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("ErrorHandler.sent", 0) > 0);
		assertNull(alarms().peekNextScheduledAlarm());

		// The server is gone now: the error stays and the alarm is set again.
		handler.handle(repeated, true, false);
		assertNotNull(alarms().getNextScheduledAlarm());
		// getNextScheduledAlarm above removed the alarm set by handle, so any alarm found after
		// this call was set by the failed send itself.
		handler.send();
		// The failed post leaves the stored error's two files in place.
		assertEquals(2, savedFiles().length);
		assertNotNull(alarms().peekNextScheduledAlarm());
	}
}
