package com.ralverio.companionutil;

import android.content.Context;

/** The guid of the console last logged in to, kept in the app's preferences; "" when none. */
public class CompanionUtilConnectedDevice {
	private static final String PREFERENCES = "com_ralverio_companionutil";
	private static final String KEY_GUID = "connected_device";

	public static String get(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_GUID, "");
	}

	static void set(Context context, String guid) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_GUID, guid).apply();
	}
}
