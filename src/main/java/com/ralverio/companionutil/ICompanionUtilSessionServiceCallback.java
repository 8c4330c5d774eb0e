package com.ralverio.companionutil;

/** Receives the session service's results: 9 server added, 10 deleted, 11 changed. */
public interface ICompanionUtilSessionServiceCallback {
	void onResultReady(int command, Object result);
}
