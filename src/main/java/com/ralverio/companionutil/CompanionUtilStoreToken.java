package com.ralverio.companionutil;

/** The signed-in user's access token and online id, held for the whole process. */
public class CompanionUtilStoreToken {
	private static final CompanionUtilStoreToken sInstance = new CompanionUtilStoreToken();

	private String mAccessToken;
	private String mOnlineId;
	private long mExpiresAt;

	public static CompanionUtilStoreToken getInstance() {
		return sInstance;
	}

	public synchronized boolean hasAccessToken() {
		return mAccessToken != null;
	}

	synchronized String getAccessToken() {
		return mAccessToken;
	}

	synchronized String getOnlineId() {
		return mOnlineId;
	}

	synchronized boolean isExpired() {
		return System.currentTimeMillis() >= mExpiresAt;
	}

	/** expiresIn in seconds, as the sign-in service gives it. */
	synchronized void set(String accessToken, String onlineId, long expiresIn) {
		mAccessToken = accessToken;
		mOnlineId = onlineId;
		mExpiresAt = System.currentTimeMillis() + expiresIn * 1000L;
	}
}
