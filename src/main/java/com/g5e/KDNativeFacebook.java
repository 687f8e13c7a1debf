/*
 * Connects the native runtime to the Facebook SDK. Each async operation ends by calling a static
 * native callback with the current native handle and 2 on completion, or 1 on an error, a cancel
 * or bad input. The access token and its expiry live in a private SharedPreferences file: they are
 * loaded at construction, written after a successful login and cleared after a successful logout.
 * When the host is a KDActivity, the instance registers for activity results and forwards them to
 * authorizeCallback; destroy unregisters it and zeroes the handle.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONObject;

public class KDNativeFacebook extends Facebook implements KDActivity.OnResultListener
{
    /**
     * Name of the SharedPreferences file; the two keys below hold the token and its expiry.
     */
    private static final String SESSION_KEY = "facebook-session";
    private static final String SESSION_TOKEN = "access_token";
    private static final String SESSION_EXPIRES = "expires_in";

    protected Activity m_Context;
    protected int m_NativeHandle;

    public KDNativeFacebook(Activity context, int nativeHandle, String appId)
    {
        super(appId);
        m_Context = context;
        m_NativeHandle = nativeHandle;

        // load saved session
        SharedPreferences savedSession = m_Context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
        this.setAccessToken(savedSession.getString(SESSION_TOKEN, null));
        // With nothing saved, the token is null and the expiry is 0.
        this.setAccessExpires(savedSession.getLong(SESSION_EXPIRES, 0));

        // Only a KDActivity host forwards activity results here; with any other activity,
        // onActivityResult is never reached through this registration.
        if(m_Context instanceof KDActivity)
            ((KDActivity)m_Context).onResultListeners.add(this);
    }

    public void destroy()
    {
        if(m_Context instanceof KDActivity)
            ((KDActivity)m_Context).onResultListeners.remove(this);
        // Callbacks read the field when they fire, so any that arrive after destroy report to
        // handle 0.
        m_NativeHandle = 0;
    }

    /**
     * configuration is optional JSON whose "scope" string is split on commas, e.g.
     * {"scope":"email,user_photos"} gives two permissions; invalid JSON is printed and login goes
     * ahead with no permissions.
     */
    public void loginAsync(String configuration)
    {
        String permissions[] = new String[0];

        // read permissions array
        if(configuration != null && configuration.length() != 0)
        {
            try
            {
                JSONObject params = new JSONObject(configuration);
                if(params.has("scope"))
                {
                    String scope = params.getString("scope");
                    if(scope != null)
                        permissions = TextUtils.split(scope, ",");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // read SSO activity code
        int activityCode = -1;
        // The KD_FACEBOOK_SSO_CODE meta-data sets the request code passed to authorize, and -1 is
        // used when it is absent; a non-numeric value throws NumberFormatException out of
        // loginAsync.
        String KD_FACEBOOK_SSO_CODE = KDUtils.getMetaDataString(m_Context, "KD_FACEBOOK_SSO_CODE");
        if(KD_FACEBOOK_SSO_CODE != null)
            activityCode = Integer.parseInt(KD_FACEBOOK_SSO_CODE);

        this.authorize(m_Context, permissions, activityCode, new DialogListener() {

            @Override
            public void onFacebookError(FacebookError e) {
                kdFacebookEndLogin(m_NativeHandle, 1);
            }

            @Override
            public void onError(DialogError e) {
                kdFacebookEndLogin(m_NativeHandle, 1);
            }

            @Override
            public void onComplete(Bundle values) {
                // Stores the token and expiry this instance now holds, so the next construction
                // restores the session.
                SharedPreferences.Editor session =
                    m_Context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE).edit();

                session.putString(SESSION_TOKEN, getAccessToken());
                session.putLong(SESSION_EXPIRES, getAccessExpires());
                session.commit();

                kdFacebookEndLogin(m_NativeHandle, 2);
            }

            @Override
            public void onCancel() {
                kdFacebookEndLogin(m_NativeHandle, 1);
            }
        });
    }

    public void logoutAsync()
    {
        // Only a completed logout clears the saved session file; every failure path leaves it in
        // place.
        AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(this);
        fbRunner.logout(m_Context, new AsyncFacebookRunner.RequestListener() {

            @Override
            public void onComplete(String response, Object state) {
                SharedPreferences.Editor session =
                    m_Context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE).edit();

                session.clear();
                session.commit();

                kdFacebookEndLogout(m_NativeHandle, 2);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                kdFacebookEndLogout(m_NativeHandle, 1);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                kdFacebookEndLogout(m_NativeHandle, 1);
            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                kdFacebookEndLogout(m_NativeHandle, 1);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                kdFacebookEndLogout(m_NativeHandle, 1);
            }
        });
    }

    /**
     * Every key of the configuration JSON becomes a string parameter of the dialog; JSON that
     * fails to parse ends the dialog with result 1 before anything is shown.
     */
    public void dialogAsync(String dialog, String configuration)
    {
        Bundle params = new Bundle();

        try
        {
            JSONObject attachment = new JSONObject(configuration);
            for(Iterator<String> it = attachment.keys(); it.hasNext(); )
            {
                String key = it.next();
                params.putString(key, attachment.getString(key));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            kdFacebookEndDialog(m_NativeHandle, 1);
            return;
        }


        this.dialog(m_Context, dialog, params, new DialogListener() {

            @Override
            public void onFacebookError(FacebookError e) {
                kdFacebookEndDialog(m_NativeHandle, 1);
            }

            @Override
            public void onError(DialogError e) {
                kdFacebookEndDialog(m_NativeHandle, 1);
            }

            @Override
            public void onComplete(Bundle values) {
                kdFacebookEndDialog(m_NativeHandle, 2);
            }

            @Override
            public void onCancel() {
                kdFacebookEndDialog(m_NativeHandle, 1);
            }
        });
    }

    /**
     * dataARGB holds dataWidth*dataHeight packed ARGB pixels, e.g. 64x32 needs 2048 ints. The
     * bitmap is PNG-encoded at quality 100 and posted to me/photos with message as the "message"
     * parameter.
     */
    public void uploadPhotoAsync(int [] dataARGB, int dataWidth, int dataHeight, String message)
    {
        // create image
        Bitmap bitmap = Bitmap.createBitmap(dataARGB, dataWidth, dataHeight, Bitmap.Config.ARGB_8888);
        // A failed bitmap creation or PNG encoding reports 1 at once and sends no request.
        if(bitmap == null)
        {
            kdFacebookEndUpload(m_NativeHandle, 1);
            return;
        }

        // compress the bitmap to PNG
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, data))
        {
            kdFacebookEndUpload(m_NativeHandle, 1);
            return;
        }

        // create request params
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putByteArray("image", data.toByteArray());

        // make request
        AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(this);
        fbRunner.request("me/photos", params, "POST", new AsyncFacebookRunner.RequestListener() {

            @Override
            public void onComplete(String response, Object state) {
                kdFacebookEndUpload(m_NativeHandle, 2);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                kdFacebookEndUpload(m_NativeHandle, 1);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                kdFacebookEndUpload(m_NativeHandle, 1);
            }

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                kdFacebookEndUpload(m_NativeHandle, 1);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                kdFacebookEndUpload(m_NativeHandle, 1);
            }

        }, null);

        // save bitmap to the device gallery
        StringBuilder title = new StringBuilder();
        // Right after the upload is queued, and whatever its outcome, the bitmap is also put into
        // the device's image gallery, titled with the activity title plus the current date and
        // time.
        title.append(m_Context.getTitle());
        title.append(" ");
        title.append(DateUtils.formatDateTime(m_Context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        MediaStore.Images.Media.insertImage(m_Context.getContentResolver(), bitmap, title.toString(), message);
    }

    /**
     * Every activity result is forwarded to the SDK's authorizeCallback, which completes the login
     * started by authorize.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * The result codes passed in are 2 on completion, and 1 on an error, a cancel or input that
     * could not be used.
     */
    static native void kdFacebookEndLogin(int nativeHandle, int result);
    static native void kdFacebookEndLogout(int nativeHandle, int result);
    static native void kdFacebookEndDialog(int nativeHandle, int result);
    static native void kdFacebookEndUpload(int nativeHandle, int result);
};
