/*
 * Stand-in for the old Facebook Android SDK (a sign-in service that is not rebuilt here). Only the
 * members that com.g5e.KDNativeFacebook calls; it answers from its own session and uses no network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * A session is an access token and its expiry (milliseconds since the epoch, 0 for none). Login
 * starts SIGN_IN_ACTION for a result; authorizeCallback finishes it from that result.
 */
public class Facebook {

    public interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    public static final String SIGN_IN_ACTION = "com.facebook.android.SIGN_IN";
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";
    static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;
    private int mAuthActivityCode;
    private DialogListener mAuthDialogListener;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** A token that has not expired; an expiry of 0 never ends. */
    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        mAuthActivityCode = activityCode == -1 ? DEFAULT_AUTH_ACTIVITY_CODE : activityCode;
        mAuthDialogListener = listener;
        Intent intent = new Intent(SIGN_IN_ACTION)
                .putExtra("client_id", mAppId)
                .putExtra("scope", TextUtils.join(",", permissions));
        try {
            activity.startActivityForResult(intent, mAuthActivityCode);
        } catch (ActivityNotFoundException e) {
            mAuthDialogListener = null;
            listener.onError(new DialogError("No sign-in activity: " + e.getMessage()));
        }
    }

    /** Finishes the login that authorize started; results with another request code are not its own. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = mAuthDialogListener;
        if (requestCode != mAuthActivityCode || listener == null) {
            return;
        }
        mAuthDialogListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onError(new DialogError("Sign-in failed with result " + resultCode));
        } else if (data.getStringExtra(TOKEN) == null) {
            listener.onFacebookError(new FacebookError("Sign-in returned no access token"));
        } else {
            setAccessToken(data.getStringExtra(TOKEN));
            String expiresIn = data.getStringExtra(EXPIRES);
            long seconds = expiresIn == null ? 0 : Long.parseLong(expiresIn);
            setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
            listener.onComplete(data.getExtras());
        }
    }

    /** Completes at once while the session is valid, and fails while it isn't. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (isSessionValid()) {
            Bundle values = new Bundle(parameters);
            values.putString("action", action);
            listener.onComplete(values);
        } else {
            listener.onFacebookError(new FacebookError("No valid session for the " + action + " dialog"));
        }
    }
}
