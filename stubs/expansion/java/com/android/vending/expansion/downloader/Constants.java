/*
 * Stand-in for the APK expansion libraries (the downloader and zip file libraries, which no registry
 * serves as a jar). Only the members that the app calls.
 */
package com.android.vending.expansion.downloader;

public class Constants {

    /** Where expansion files live under external storage. */
    public static final String EXP_PATH = "/Android/obb/";
}
