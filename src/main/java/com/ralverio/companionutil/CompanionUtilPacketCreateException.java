package com.ralverio.companionutil;

/** A packet could not be built or parsed. */
public class CompanionUtilPacketCreateException extends Exception {
	CompanionUtilPacketCreateException(String message) {
		super(message);
	}
}
