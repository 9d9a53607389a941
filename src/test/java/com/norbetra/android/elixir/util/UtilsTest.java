/*
 * Exercises the static helpers of Utils under Robolectric and reads the results back through
 * shadows. Error handling shows a dialog, logs, stores the error and schedules a report alarm. The
 * value helpers deal with null, emptiness, fallbacks, joining and bit flags, and the log helpers
 * all write under one tag. The API level and runtime permission checks are also covered, and tests
 * that need an activity build their own.
 */
package com.norbetra.android.elixir.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norbetra.android.errorhandler.ErrorSenderService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * The application from Robolectric's runtime; the error handler is looked up on it and
	 * permission grants are applied to it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void handleErrorUsesTheAppsHandler() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With both flags true, the error is shown in a dialog whose message is the exception's
		// class name and message joined by a colon, and it is also stored.
		Utils.handleError(activity, new IllegalStateException("app error"), true, true);

		assertEquals("java.lang.IllegalStateException: app error",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("app error", ShadowLog.getLogsForTag(Utils.LOG_TAG).get(0).msg);
		// Exactly one stored error is expected, so the handler returned for the application
		// already holds the error from the call above.
		assertEquals(1, Utils.errorHandler(app).getErrorsToSend().size());
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		// Pins the exact trigger time of the report alarm and the report URL carried in the intent
		// it will fire.
		assertEquals(3600000L, alarm.triggerAtTime);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("http://errorreports.example/android/errorhandler.php",
				intent.getStringExtra(ErrorSenderService.EXTRA_URL));
	}

	@Test
	public void valueHelpers() {
		assertTrue(Utils.equals(null, null));
		assertTrue(Utils.equals("a", new String("a")));
		assertFalse(Utils.equals("a", null));

		// The cast picks the CharSequence overload, which counts a lone space as content, while
		// the String overload two lines down counts it as empty.
		assertTrue(Utils.isEmpty((CharSequence) null));
		assertFalse(Utils.isEmpty((CharSequence) " "));
		assertTrue(Utils.isEmpty(" "));
		assertTrue(Utils.notEmpty("x"));
		assertTrue(Utils.notEmpty(new StringBuilder(" ")));
		assertTrue(Utils.isEmpty(Collections.emptyList()));
		assertTrue(Utils.isEmpty((List<?>) null));
		assertTrue(Utils.notEmpty(Arrays.asList(1)));

		assertEquals("b", Utils.coalesce(null, "b", "c"));
		assertNull(Utils.coalesce((String) null));
		// Null and the blank string are skipped, so the first real value wins, and null comes back
		// when nothing qualifies.
		assertEquals("c", Utils.coalesceNotEmpty(null, " ", "c"));
		assertNull(Utils.coalesceNotEmpty("", null));

		// Empty elements still get their separator, so a leading empty string gives a leading
		// comma and an empty middle element gives two commas in a row.
		assertEquals(",b", Utils.toString(Arrays.asList("", "b"), ","));
		assertEquals("a,,b", Utils.toString(Arrays.asList("a", "", "b"), ","));

		// The flag is the sign bit, so the check must work on negative ints; 5 is binary 101 and
		// shares no bit with 2, binary 010.
		assertTrue(Utils.hasFlag(0x80000001, 0x80000000));
		assertFalse(Utils.hasFlag(5, 2));
	}

	@Test
	public void logHelpersUseTheLogTag() {
		Exception exception = new RuntimeException("failed");
		Utils.log(exception);
		Utils.log("with message", exception);
		Utils.logW("warn");
		Utils.logI("info");
		Utils.logD("debug");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Utils.LOG_TAG);
		// Five calls give five entries in call order. The exception-only form logs at ERROR with
		// the exception's message, and the two-argument form keeps the given message and attaches
		// the throwable.
		assertEquals(5, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals("failed", logs.get(0).msg);
		assertEquals(exception, logs.get(1).throwable);
		assertEquals("with message", logs.get(1).msg);
		assertEquals(Log.WARN, logs.get(2).type);
		assertEquals(Log.INFO, logs.get(3).type);
		assertEquals(Log.DEBUG, logs.get(4).type);
		assertEquals("debug", logs.get(4).msg);
	}

	@Test
	public void platformAndPermissionHelpers() {
		// The test expects the emulated SDK level to be at least 35 but below 36.
		assertTrue(Utils.hasApi(35));
		assertFalse(Utils.hasApi(36));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadowActivity = shadowOf(activity);
		// Only CAMERA is granted; READ_CONTACTS stays denied for the rest of the test.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(Utils.hasPermission(activity, Manifest.permission.CAMERA));
		assertFalse(Utils.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS));
		// When every permission is already granted, the helper returns true and makes no request,
		// so none is recorded.
		assertTrue(Utils.requestPermissionsIfNeeded(activity, 7, Manifest.permission.CAMERA));
		assertNull(shadowActivity.getLastRequestedPermission());

		// With one permission missing, it returns false and requests the whole list under the
		// given code, including the already granted CAMERA.
		assertFalse(Utils.requestPermissionsIfNeeded(activity, 7, Manifest.permission.CAMERA,
				Manifest.permission.READ_CONTACTS));
		ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(7, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS },
				request.requestedPermissions);

		// Without a request code, the request is recorded with code 0.
		Utils.requestPermissions(activity, Manifest.permission.READ_CONTACTS);
		assertEquals(0, shadowActivity.getLastRequestedPermission().requestCode);
	}
}
