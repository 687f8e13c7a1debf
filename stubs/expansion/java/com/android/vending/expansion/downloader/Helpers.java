/*
 * Stand-in for the APK expansion libraries (the downloader and zip file libraries, which no registry
 * serves as a jar). Only the members that the app calls.
 */
package com.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {

    /** For example "main.3.com.example.app.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
