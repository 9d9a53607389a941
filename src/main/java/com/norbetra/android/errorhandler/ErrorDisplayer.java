package com.norbetra.android.errorhandler;

import android.content.Context;

/**
 * Interface for displaying error.
 */
public interface ErrorDisplayer {
	
	/**
	 * Displays an error
	 * @param context
	 * @param exception
	 */
	public void display(Context context, Throwable exception);
	
}
