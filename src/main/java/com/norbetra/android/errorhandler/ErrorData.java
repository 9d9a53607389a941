/*
 * Holds one saved error: the trace text and how many times it occurred, both read from its .error
 * and .count file pair when built. ErrorHandler keeps the two file references so it can delete
 * both once the error is sent.
 */
package com.norbetra.android.errorhandler;

import java.io.File;
import java.io.IOException;

public class ErrorData {

	protected File errorFile;
	protected File countFile;
	protected String error;
	protected int count;

	protected ErrorData(File errorFile, File countFile) throws IOException {
		this.errorFile = errorFile;
		this.countFile = countFile;
		this.error = ErrorHandler.readFileContent(errorFile);
		this.count = Integer.parseInt(ErrorHandler.readFileContent(countFile).trim());
	}

	public String getError() {
		return error;
	}

	public int getCount() {
		return count;
	}

}
