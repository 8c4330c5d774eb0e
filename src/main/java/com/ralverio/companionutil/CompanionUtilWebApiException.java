package com.ralverio.companionutil;

/** A web API request refused by the library itself; getError() is the error code. */
public class CompanionUtilWebApiException extends CompanionUtilException {
	private final int mError;
	private final String mOption;

	CompanionUtilWebApiException(String message, int error, String option) {
		super(message);
		mError = error;
		mOption = option;
	}

	public int getError() {
		return mError;
	}

	public String getOption() {
		return mOption;
	}
}
