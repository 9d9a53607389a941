package com.norbetra.android.errorhandler;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Implementation of error displayer, which displays dialog box with error.
 */
public class ErrorDisplayerDialogImpl implements ErrorDisplayer {

	@Override
	public void display(Context context, Throwable exception) {
		StringBuilder sb = new StringBuilder(exception.getClass().getName());
		String message = exception.getMessage();
		// An empty message is left out, so the text is just the class name, e.g.
		// "java.lang.NullPointerException".
		if (message != null && message.length() > 0) {
			sb.append(": ");
			sb.append(message);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(sb.toString());
		builder.setPositiveButton(android.R.string.ok, null);
		// Showing can fail, e.g. when the context is not a live activity, and an error while
		// reporting an error must not escape.
		try {
			builder.show();
		} catch (Throwable e) {
			// Ignore failures to show the dialog
		}
	}

}
