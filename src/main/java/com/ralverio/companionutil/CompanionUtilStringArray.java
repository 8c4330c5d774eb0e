package com.ralverio.companionutil;

/** Reads the session service's answer to command 0: name, address, guid, port, status; empty when not connected. */
class CompanionUtilStringArray {
	private final String[] mArray;

	CompanionUtilStringArray(String[] array) {
		mArray = array;
	}

	boolean isEmpty() {
		return mArray == null || mArray.length == 0;
	}

	CompanionUtilServerData getServerData() {
		CompanionUtilServerData data = new CompanionUtilServerData(mArray[0], mArray[1], mArray[2], Integer.parseInt(mArray[3]));
		data.setStatus(mArray[4]);
		return data;
	}

	static String[] of(CompanionUtilServerData data) {
		return new String[] { data.getName(), data.getIpAddress(), data.getGuid(), String.valueOf(data.getPort()), data.getStatus() };
	}
}
