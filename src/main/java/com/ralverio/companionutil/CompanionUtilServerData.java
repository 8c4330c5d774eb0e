package com.ralverio.companionutil;

import java.io.Serializable;

/** A console found on the network, and the error fields of the result that carries it. */
public class CompanionUtilServerData implements Serializable {
	private String mName;
	private String mIpAddress;
	private String mGuid;
	private int mPort;
	private String mStatus = "";
	private int mError;
	private int mDetailError;

	public CompanionUtilServerData(String name, String ipAddress, String guid, int port) {
		mName = name;
		mIpAddress = ipAddress;
		mGuid = guid;
		mPort = port;
	}

	public String getName() {
		return mName;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public String getGuid() {
		return mGuid;
	}

	public int getPort() {
		return mPort;
	}

	public String getStatus() {
		return mStatus;
	}

	void setStatus(String status) {
		mStatus = status;
	}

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

	/** Takes the other's name, address, port and status; true when any of them differed. */
	boolean update(CompanionUtilServerData other) {
		boolean changed = !(mName.equals(other.mName) && mIpAddress.equals(other.mIpAddress)
				&& mPort == other.mPort && mStatus.equals(other.mStatus));
		mName = other.mName;
		mIpAddress = other.mIpAddress;
		mPort = other.mPort;
		mStatus = other.mStatus;
		return changed;
	}

	/** The list of consoles shows this text. */
	@Override
	public String toString() {
		return mName + " (" + mIpAddress + ")";
	}
}
