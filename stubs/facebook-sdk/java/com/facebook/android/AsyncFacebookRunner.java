/*
 * Stand-in for the old Facebook Android SDK (a sign-in service that is not rebuilt here). Only the
 * members that com.g5e.KDNativeFacebook calls; it answers from its own session and uses no network.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/** Runs each call on a thread of its own and reports to the listener from there. */
public class AsyncFacebookRunner {

    public interface RequestListener {
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        public void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /** Ends the session. */
    public void logout(Context context, final RequestListener listener) {
        new Thread("facebook-logout") {
            @Override
            public void run() {
                mFacebook.setAccessToken(null);
                mFacebook.setAccessExpires(0);
                listener.onComplete("true", null);
            }
        }.start();
    }

    /** Succeeds while the session is valid; the response names the path, method and parameters. */
    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread("facebook-request") {
            @Override
            public void run() {
                if (mFacebook.isSessionValid()) {
                    listener.onComplete(httpMethod + " " + graphPath + " " + parameters.keySet(), state);
                } else {
                    listener.onFacebookError(new FacebookError("No valid session for " + graphPath), state);
                }
            }
        }.start();
    }
}
