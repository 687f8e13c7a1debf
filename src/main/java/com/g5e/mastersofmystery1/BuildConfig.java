package com.g5e.mastersofmystery1;

public final class BuildConfig {
    public final static boolean DEBUG = false;
 
}
