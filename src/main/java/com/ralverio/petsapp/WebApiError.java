package com.ralverio.petsapp;

/** The "error" object of a web API error response. */
public class WebApiError {
    public String code;
    public String message;
}
