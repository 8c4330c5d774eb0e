/*
 * Carries which InitialInfo value the manager rejected, as a code: 1 for an empty client id, 2 for
 * an empty client secret.
 */
package com.ralverio.companionutil;

/** CompanionUtilInitialInfo is not usable; getError() tells which value. */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
	static final int ERROR_CLIENT_ID = 1;
	static final int ERROR_CLIENT_SECRET = 2;

	private final int mError;

	CompanionUtilInitialInfoException(String message, int error) {
		super(message);
		mError = error;
	}

	public int getError() {
		return mError;
	}
}
