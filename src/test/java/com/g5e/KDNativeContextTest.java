/*
 * Tests KDNativeContext, the Java side that the engine calls into for paths, assets, URLs,
 * settings, dialogs, the overlay layout and native windows. Most tests use a context built on a
 * fresh KDActivity without calling start(). started() rebuilds the activity from an intent and
 * runs start, so that the launch extras reach the engine environment recorded by Engine.
 * Engine.calls gives the callbacks the context made into the engine, in order.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;

import libmain.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KDNativeContextTest {

    private KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
    private KDNativeContext context = new KDNativeContext(activity);

    /**
     * Replaces the activity field, so the test's later assertions look at the activity that the
     * started context belongs to.
     */
    private KDNativeContext started(Intent intent) {
        activity = Robolectric.buildActivity(KDActivity.class, intent).setup().get();
        KDNativeContext result = new KDNativeContext(activity);
        result.start();
        return result;
    }

    @Test
    public void smallDisplayGetsNoDoubleSize() {
        // On the default small display, the command line holds only the package name.
        assertArrayEquals(new String[] { "com.g5e.mastersofmystery1" }, context.m_CommandLine);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-mdpi")
    public void largeDisplayGetsDoubleSizeUnlessTheDeviceScoresBelowIphone4() {
        assertArrayEquals(new String[] { "com.g5e.mastersofmystery1", "-2x" }, context.m_CommandLine);
        // SELF is static and shared with other tests, so it is restored in the finally block.
        // "passion" drops the "-2x" flag, while "mako" keeps it.
        String self = KDBenchmark.SELF;
        try {
            KDBenchmark.SELF = "passion";
            assertArrayEquals(new String[] { "com.g5e.mastersofmystery1" }, new KDNativeContext(activity).m_CommandLine);
            KDBenchmark.SELF = "mako";
            assertEquals(2, new KDNativeContext(activity).m_CommandLine.length);
        } finally {
            KDBenchmark.SELF = self;
        }
    }

    @Test
    public void launchExtrasSetTheEnginePaths() throws Exception {
        File obb = File.createTempFile("main", ".obb");
        started(new Intent().putExtra("KD_LAUNCH_DATAPATH", "/sdcard/game").putExtra("KD_OBB_PATH", obb.getPath()));
        assertEquals("/sdcard/game", Engine.env("KD_APP_PATH"));
        // The OBB path reaches the engine with "/native" in front, and the cache path is the
        // activity's cache directory.
        assertEquals("/native" + obb.getPath(), Engine.env("KD_OBB_PATH"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), Engine.env("KD_CACHE_PATH"));
        try {
            // start throws an Error when the patch OBB path can't be read.
            started(new Intent().putExtra("KD_OBB_PATCH_PATH", "/no/such/patch.obb"));
            fail();
        } catch (Error e) {
            assertEquals("can't read /no/such/patch.obb", e.getMessage());
        }
    }

    @Test
    public void opensShippedAssetsForTheEngine() throws Exception {
        context = started(new Intent());
        AssetFileDescriptor asset = context.openAssetFd("benchmark.txt");
        InputStream in = asset.createInputStream();
        byte[] read = new byte[(int) asset.getLength()];
        assertEquals(read.length, in.read(read));
        in.close();
        // The buffer is one byte longer than the asset, so read returns the asset's true length.
        // Only that prefix is compared with the bytes read through the descriptor.
        byte[] expected = new byte[read.length + 1];
        assertEquals(read.length, activity.getAssets().open("benchmark.txt").read(expected));
        assertArrayEquals(Arrays.copyOf(expected, read.length), read);
        try {
            context.openAssetFd("missing.txt");
            fail();
        } catch (FileNotFoundException e) {
            // A missing asset raises FileNotFoundException, whose message names the asset.
            assertEquals("Asset file: missing.txt", e.getMessage());
        }
    }

    @Test
    public void opensUrlsThatAnAppHandles() {
        // checkActivities(true) makes starting an unresolvable intent fail, so kdOpenURL returns
        // -1 until a handler is registered and 0 after.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(-1, context.kdOpenURL("http://example.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(KDUtils.intentForURL("http://example.com/"), browser);
        assertEquals(0, context.kdOpenURL("http://example.com/"));
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void readsManifestSettingsAndLocale() {
        Bundle metaData = new Bundle();
        metaData.putInt("KD_FACEBOOK_SSO_CODE", 42);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        // The int meta-data value comes back as the string "42", and a key that isn't there gives
        // null.
        assertEquals("42", context.kdGetenv("KD_FACEBOOK_SSO_CODE"));
        assertNull(context.kdGetenv("KD_MISSING"));
        assertEquals(Locale.getDefault().toString(), context.kdGetLocale());
    }

    @Test
    public void messageBoxReportsOneResult() {
        context.kdShowMessage("Title", "Text", new String[] { "Yes", "No", "Later" });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button is the third of "Yes", "No", "Later" and reports 2. Dismissing the
        // dialog that has no buttons reports -1, once the main looper has run.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        context.kdShowMessage("Title", "Text", null);
        ShadowAlertDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("kdShowMessageNative(2)", "kdShowMessageNative(-1)"), Engine.calls("kdShowMessageNative"));
    }

    @Test
    public void overlayAttachesWithItsFirstChildAndDetachesWithItsLast() {
        // Each call returns the same layout. It is attached when its first child is added and
        // stays attached while any child remains.
        AbsoluteLayout layout = context.kdGetMainLayout();
        assertSame(layout, context.kdGetMainLayout());
        View first = new View(activity), second = new View(activity);
        layout.addView(first);
        assertTrue(layout.isShown());
        layout.addView(second);
        layout.removeView(first);
        assertTrue(layout.isShown());
        layout.removeView(second);
        assertNull(layout.getParent());
    }

    @Test
    public void idleTimerKeepsTheScreenOnWhenOff() {
        // The idle timer starts on. Turning it off sets FLAG_KEEP_SCREEN_ON on the window.
        assertTrue(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(true);
        assertTrue(context.kdGetIdleTimerState());
    }

    @Test
    public void createsWindowsAndNotificationsAndHandsOverAnalytics() {
        // Each create call keeps the handle it was given, and the main window takes the fixed view
        // id.
        KDNativeWindow window = context.kdCreateWindow(7);
        assertEquals(KDNativeContext.MAIN_VIEW_ID, window.getId());
        assertEquals(7, window.m_NativeHandle);
        assertSame(context, context.kdCreateVideoWindow(8).m_Context);
        assertEquals(9, context.kdCreateWebWindow(9).m_NativeHandle);
        assertEquals(10, context.kdCreateNotification(10).m_NativeHandle);
        assertEquals(0, context.kdQueryScheduledNotifications().length);
        // Scheduled notifications are the values stored in the preferences file named by
        // KDNativeNotification.PREFERENCES.
        activity.getSharedPreferences(KDNativeNotification.PREFERENCES, Context.MODE_PRIVATE).edit().putString("1", "Come back").commit();
        assertArrayEquals(new Object[] { "Come back" }, context.kdQueryScheduledNotifications());
        assertSame(FlurryAgent.class, context.kdGetFlurryAgentClass());
        assertSame(FiksuTrackingManager.class, context.kdGetFiksuAgentClass());
    }
}
