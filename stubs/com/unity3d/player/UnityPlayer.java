// Stand-in for Unity's player (the host engine, which cannot run here): records and logs each
// message the Java side sends to Unity, so a run can read them back.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	/** Every message sent so far, as "object.method(message)". */
	public static final List<String> messages = new ArrayList<String>();

	public static synchronized void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		messages.add(line);
		Log.i("Unity", line);
	}
}
