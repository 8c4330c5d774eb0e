package com.ralverio.companionutil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands of the session service: 0 current connection, 1 set server ("ServerData"),
 * 21 start discovery, 22 stop discovery.
 */
public interface ICompanionUtilSessionService {
	String[] serviceCommand(int command, ConcurrentHashMap<String, Object> param);

	void registerCallback(ICompanionUtilSessionServiceCallback callback);

	void unregisterCallback(ICompanionUtilSessionServiceCallback callback);
}
