package com.ralverio.companionutil;

/** An error of the companion library. */
public class CompanionUtilException extends Exception {
	public CompanionUtilException(String message) {
		super(message);
	}
}
