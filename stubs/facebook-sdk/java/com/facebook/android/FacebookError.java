/*
 * Stand-in for the old Facebook Android SDK (a sign-in service that is not rebuilt here). Only the
 * members that com.g5e.KDNativeFacebook calls; it answers from its own session and uses no network.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
