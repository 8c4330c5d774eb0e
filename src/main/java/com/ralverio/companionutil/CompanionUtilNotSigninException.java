package com.ralverio.companionutil;

/** A web API request was made with no access token. */
public class CompanionUtilNotSigninException extends CompanionUtilException {
	CompanionUtilNotSigninException(String message) {
		super(message);
	}
}
