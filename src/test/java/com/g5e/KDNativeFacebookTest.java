/*
 * Tests KDNativeFacebook through login, logout, dialogs and photo uploads. Results are reported to
 * the engine as callbacks with the session's handle and a status: 2 on success, 1 on failure or
 * cancel. The session persists in the "facebook-session" shared preferences. Login runs through an
 * activity result that the test feeds back by hand. Logout and uploads report from the SDK's own
 * thread, so those checks poll with await.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import libmain.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KDNativeFacebookTest {

    private final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
    private final SharedPreferences session = activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
    /**
     * Created with handle 3, which appears as the first argument of every callback below.
     */
    private final KDNativeFacebook facebook = new KDNativeContext(activity).kdCreateFacebook(3, "app-id");

    /** The engine's calls of the method, once the SDK's own thread has made the count of them. */
    private static String await(String method, int count) throws InterruptedException {
        // Polls every 10 ms, for up to about 5 s.
        for (int i = 0; i < 500 && Engine.calls(method).size() < count; ++i) {
            Thread.sleep(10);
        }
        return Engine.calls(method).toString();
    }

    private void logIn(int resultCode, Intent result) {
        // The scope inside the JSON options reaches the sign-in intent, and receiving the result
        // drives the session's completion callback.
        facebook.loginAsync("{\"scope\":\"email,publish_stream\"}");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("email,publish_stream", signIn.intent.getStringExtra("scope"));
        shadowOf(activity).receiveResult(signIn.intent, resultCode, result);
    }

    @Test
    public void savedSessionIsRestored() {
        session.edit().putString("access_token", "saved").putLong("expires_in", 0).commit();
        // A saved token is restored into a new session even when its stored expiry is 0.
        assertEquals("saved", new KDNativeFacebook(activity, 4, "app-id").getAccessToken());
    }

    @Test
    public void loginSavesTheSessionAndLogoutClearsIt() throws Exception {
        logIn(Activity.RESULT_OK, new Intent().putExtra("access_token", "token").putExtra("expires_in", "3600"));
        assertEquals("[kdFacebookEndLogin(3, 2)]", Engine.calls("kdFacebookEndLogin").toString());
        assertEquals("token", session.getString("access_token", null));
        // The relative "3600" is saved as an absolute expiry time in milliseconds, so it lies
        // after the current time.
        assertTrue(session.getLong("expires_in", 0) > System.currentTimeMillis());

        facebook.logoutAsync();
        assertEquals("[kdFacebookEndLogout(3, 2)]", await("kdFacebookEndLogout", 1));
        assertTrue(session.getAll().isEmpty());
        assertNull(facebook.getAccessToken());
    }

    @Test
    public void cancelledLoginSavesNothing() {
        logIn(Activity.RESULT_CANCELED, null);
        assertEquals("[kdFacebookEndLogin(3, 1)]", Engine.calls("kdFacebookEndLogin").toString());
        assertTrue(session.getAll().isEmpty());
    }

    @Test
    public void dialogAndPhotoUploadNeedASession() throws Exception {
        facebook.dialogAsync("feed", "{\"name\":\"Mystery\",\"level\":3}");
        facebook.uploadPhotoAsync(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }, 2, 2, "Solved!");
        // With no access token, the upload fails with status 1.
        assertEquals("[kdFacebookEndUpload(3, 1)]", await("kdFacebookEndUpload", 1));

        facebook.setAccessToken("token");
        facebook.dialogAsync("feed", "{\"name\":\"Mystery\"}");
        facebook.dialogAsync("feed", "not json");
        // Once a token is set, valid JSON parameters give status 2 and text that isn't JSON gives
        // 1. The call before the token was set also gives 1.
        assertEquals(Arrays.asList("kdFacebookEndDialog(3, 1)", "kdFacebookEndDialog(3, 2)", "kdFacebookEndDialog(3, 1)"),
                Engine.calls("kdFacebookEndDialog"));
        facebook.uploadPhotoAsync(new int[] { 0xffff0000 }, 1, 1, "Solved!");
        assertEquals("[kdFacebookEndUpload(3, 1), kdFacebookEndUpload(3, 2)]", await("kdFacebookEndUpload", 2));
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void destroyedSessionReportsHandleZero() {
        // destroy removes the session from the activity's result listeners. Later callbacks carry
        // handle 0.
        facebook.destroy();
        assertFalse(activity.onResultListeners.contains(facebook));
        facebook.dialogAsync("feed", "{}");
        assertEquals("[kdFacebookEndDialog(0, 1)]", Engine.calls("kdFacebookEndDialog").toString());
    }
}
