package com.ralverio.petsapp;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
