package com.ralverio.companionutil;

import java.io.Serializable;

/** Outcome of a sign-in: error is Activity.RESULT_OK on success. */
public class CompanionUtilSigninData implements Serializable {
	private int mError;
	private int mDetailError;

	public int getError() {
		return mError;
	}

	public void setError(int error) {
		mError = error;
	}

	public int getDetailError() {
		return mDetailError;
	}

	public void setDetailError(int detailError) {
		mDetailError = detailError;
	}
}
