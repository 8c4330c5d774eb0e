package com.ralverio.petsapp;

import org.apache.http.client.ClientProtocolException;

/** A web API answer that is not a success: its HTTP status, the rate-limit option and the server's error. */
public class WebApiException extends ClientProtocolException {
    private final int mStatusCode;
    private final String mOption;
    private final WebApiError mError;

    public WebApiException(String message, int statusCode, String option, WebApiError error) {
        super(message);
        mStatusCode = statusCode;
        mOption = option;
        mError = error;
    }

    public WebApiException(String message, int statusCode, WebApiError error) {
        this(message, statusCode, null, error);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getOption() {
        return mOption;
    }

    public WebApiError getError() {
        return mError;
    }
}
