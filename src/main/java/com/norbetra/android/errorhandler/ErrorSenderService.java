package com.norbetra.android.errorhandler;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests. It sends error logs to the
 * server.
 */
public class ErrorSenderService extends IntentService {

	public static String EXTRA_URL = "URL";

	public ErrorSenderService() {
		super("ErrorSender");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String url = intent.getStringExtra(EXTRA_URL);
			// The interval is used only to reschedule after a failed send.
			ErrorHandler.send(this, AlarmManager.INTERVAL_HOUR, url);
		} catch (Exception e) {
			Log.e("ErrorHandler", e.getMessage(), e);
		}
	}

}
