/*
 * Bridges an Android activity to a native runtime. The constructor builds the argument list from
 * the package name and the display size. start() publishes storage and package paths as native
 * environment variables, then initialises the runtime with the display metrics and the device's
 * secure ID, and yield() runs the native main with the stored arguments. The other kd-prefixed
 * methods open assets, URLs and message dialogs, switch the keep-screen-on flag, and create
 * window, store, social and notification objects that each take a native handle. MainLayout is an
 * overlay, built on first request, that is on screen only while it has children; the expected
 * order is construct, start(), yield() as needed, then stop().
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDNativeContext
{
    /**
     * View id given to every window created by kdCreateWindow.
     */
    protected static final int MAIN_VIEW_ID = 0;

    /**
     * Package-name fragments tried in this order by kdGetStoreClass; the first one found anywhere
     * in the package name becomes the sub-package a store class is loaded from.
     */
    static final String[] KNOWN_STORE_SUFFIXES = new String[]
    {
        ".amzn",
        ".nook",
        ".vdfn",
        ".smsn",
        ".vrzn",
        ".chmb",
        ".tstr"
    };

    /**
     * Arguments handed to kdMainNative on every yield: element 0 is the package name, optionally
     * followed by "-2x". It is fixed at construction, so later display changes do not alter it.
     */
    final String[] m_CommandLine;
    final Activity m_Activity;
    /**
     * Built on the first kdGetMainLayout call and reused after that.
     */
    private AbsoluteLayout m_MainLayout;

    public KDNativeContext(Activity context)
    {
        m_Activity = context;

        List<String> args = new ArrayList<String>();
        args.add(m_Activity.getPackageName());

        DisplayMetrics display = KDUtils.getDisplayMetrics(m_Activity);
        // The "-2x" flag needs a display of at least 720 by 480 pixels; for example 800x480
        // qualifies, while 480x320 does not.
        if(display.widthPixels >= 720 && display.heightPixels >= 480)
        {
            args.add("-2x");

            KDBenchmark scores = new KDBenchmark();
            Integer scoreThis = scores.get(KDBenchmark.SELF);
            Integer scoreApple = scores.get("iphone4");
            // The flag is withdrawn when this device's benchmark score is below the reference
            // entry's score; if either score is missing, the comparison is skipped and the flag
            // stays.
            if(scoreThis != null && scoreApple != null && scoreThis < scoreApple)
                args.remove("-2x");
        }
        m_CommandLine = args.toArray(new String[args.size()]);
    }

    public void start()
    {
        Intent intent = m_Activity.getIntent();
        if(intent != null)
        {
            // A launch extra that names an unreadable file aborts start with an Error before
            // kdInitNative is reached.
            if(intent.hasExtra("KD_OBB_PATH"))
            {
                String path = intent.getExtras().get("KD_OBB_PATH").toString();
                if(!new File(path).canRead())
                    throw new Error("can't read " + path);
                // The file path gets a "/native" prefix, e.g. /sdcard/main.obb becomes
                // KD_OBB_PATH=/native/sdcard/main.obb; the APK path below is prefixed the same
                // way, the app, data and cache paths are not.
                kdPutenvNative("KD_OBB_PATH=/native" + path);
            }
            if(intent.hasExtra("KD_OBB_PATCH_PATH"))
            {
                String path = intent.getExtras().get("KD_OBB_PATCH_PATH").toString();
                if(!new File(path).canRead())
                    throw new Error("can't read " + path);
                kdPutenvNative("KD_OBB_PATCH_PATH=/native" + path);
            }
        }
        kdPutenvNative("KD_APK_PATH=/native" + m_Activity.getApplicationInfo().sourceDir);
        kdPutenvNative("KD_APP_PATH=" + kdGetExternalDataPath());
        kdPutenvNative("KD_DATA_PATH=" + kdGetInternalDataPath());
        kdPutenvNative("KD_CACHE_PATH=" + kdGetInternalCachePath());

        DisplayMetrics display = KDUtils.getDisplayMetrics(m_Activity);
        // The secure ANDROID_ID setting is passed in as the bootId argument, after all the
        // environment variables above have been put.
        kdInitNative(display.widthPixels, display.heightPixels, display.densityDpi,
                Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void stop()
    {
        kdShutdownNative();
    }

    boolean yield()
    {
        // Runs the native main with the arguments fixed in the constructor and returns its boolean
        // unchanged.
        return kdMainNative(m_CommandLine);
    }

    AssetFileDescriptor openAssetFd(String fileName) throws IOException
    {
        long[] offsetAndLength = new long[2];
        // The native call fills offsetAndLength with the asset's start offset and length within
        // the opened file and returns a descriptor, or -1 when the asset cannot be opened.
        int fd = kdOpenAssetFd(fileName, offsetAndLength);
        if(-1 == fd)
            throw new FileNotFoundException("Asset file: " + fileName);
        return new AssetFileDescriptor(KDUtils.adoptParcelFd(fd), offsetAndLength[0], offsetAndLength[1]);
    }

    /**
     * If getFilesDir throws, a path is assembled under the system data directory instead; that
     * fallback ends in a slash, while the normal result does not.
     */
    String kdGetInternalDataPath()
    {
        String absolutePath;
        try
        {
            absolutePath = m_Activity.getFilesDir().getAbsolutePath();
        }
        catch(Throwable e)
        {
            absolutePath = Environment.getDataDirectory().getAbsolutePath()
                + "/data/" + m_Activity.getPackageName() + "/files/";
        }
        return absolutePath;
    }

    /**
     * Same fallback scheme as the data path, ending in cache/ instead of files/.
     */
    String kdGetInternalCachePath()
    {
        String absolutePath;
        try
        {
            absolutePath = m_Activity.getCacheDir().getAbsolutePath();
        }
        catch(Throwable e)
        {
            absolutePath = Environment.getDataDirectory().getAbsolutePath()
                + "/data/" + m_Activity.getPackageName() + "/cache/";
        }
        return absolutePath;
    }

    /**
     * A KD_LAUNCH_DATAPATH launch extra takes priority. Otherwise the app's external files
     * directory is used, and if that throws (for example getAbsolutePath on a null directory), a
     * path is assembled under the external storage root.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    String kdGetExternalDataPath()
    {
        String path;
        Intent intent = m_Activity.getIntent();
        if(intent != null && intent.hasExtra("KD_LAUNCH_DATAPATH"))
        {
            path = intent.getExtras().get("KD_LAUNCH_DATAPATH").toString();
        }
        else
        {
            try
            {
                path = m_Activity.getExternalFilesDir(null).getAbsolutePath();
            }
            catch(Throwable e)
            {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + m_Activity.getPackageName() + "/files/";
            }
        }
        return path;
    }

    /**
     * Returns 0 once an activity has been started for the URL and -1 when starting it threw; the
     * exception is only printed.
     */
    int kdOpenURL(String url)
    {
        int result;
        try
        {
            m_Activity.startActivity(KDUtils.intentForURL(url));
            result = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    String kdGetenv(String key)
    {
        return KDUtils.getMetaDataString(m_Activity, key);
    }

    /**
     * Java's default locale string, such as en_US.
     */
    String kdGetLocale()
    {
        return Locale.getDefault().toString();
    }

    /**
     * Shows an alert on the UI thread and reports a single result through kdShowMessageNative. At
     * most three buttons are used and extra entries are ignored; null or empty buttons gives a
     * dialog with no buttons.
     */
    void kdShowMessage(final String title, final String message, final String[] buttons)
    {
        KDUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shared flag that makes a click and the dismissal it causes report only one
                // result between them.
                final boolean[] hasResult = new boolean[1];
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!hasResult[0])
                        {
                            // Android's POSITIVE, NEGATIVE and NEUTRAL constants are -1, -2 and
                            // -3, so -(which + 1) maps them to 0, 1 and 2, the matching index in
                            // buttons.
                            kdShowMessageNative(-(which + 1));
                            hasResult[0] = true;
                            // The flag is already set when dismiss fires the dismiss listener, so
                            // that listener reports nothing more.
                            dialog.dismiss();
                        }
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(m_Activity).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(!hasResult[0])
                        {
                            // A dismissal with no button click, such as via the back key, reports
                            // -1.
                            kdShowMessageNative(-1);
                            hasResult[0] = true;
                        }
                    }
                });
                if(buttons != null)
                {
                    if(buttons.length > 0)
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], listener);
                    if(buttons.length > 1)
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[1], listener);
                    if(buttons.length > 2)
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[2], listener);
                }
                alertDialog.show();
            }
        });
    }

    AbsoluteLayout kdGetMainLayout()
    {
        if(m_MainLayout == null)
            m_MainLayout = new MainLayout(m_Activity);
        return m_MainLayout;
    }

    boolean kdGetIdleTimerState()
    {
        // True while the keep-screen-on flag is clear, meaning the idle timer may turn the screen
        // off.
        return (m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    void kdSetIdleTimerState(boolean state)
    {
        // true lets the screen sleep by clearing keep-screen-on; false keeps the screen on.
        if(state)
            m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    KDNativeWindow kdCreateWindow(int nativeHandle)
    {
        KDNativeWindow result = new KDNativeWindow(m_Activity, nativeHandle);
        result.setId(MAIN_VIEW_ID);
        return result;
    }

    KDNativeWebWindow kdCreateWebWindow(final int nativeHandle)
    {
        final KDNativeWebWindow[] result = new KDNativeWebWindow[1];
        // The array carries the view out of the runnable. It is read right after syncExec returns,
        // so it holds null if the runnable has not run by then.
        KDUtils.syncExec(new Runnable() {
            @Override
            public void run() {
                result[0] = new KDNativeWebWindow(m_Activity, nativeHandle);
            }
        });
        return result[0];
    }

    KDNativeVideoWindow kdCreateVideoWindow(int nativeHandle)
    {
        return new KDNativeVideoWindow(this, nativeHandle);
    }

    void kdWebWindowFlushCache()
    {
        KDNativeWebWindow.flushCache(m_Activity);
    }

    KDNativeStore kdCreateStore(int nativeHandle, String provider)
    {
        return KDNativeStore.create(this, nativeHandle, provider);
    }

    KDNativeFacebook kdCreateFacebook(int nativeHandle, String appId)
    {
        return new KDNativeFacebook(m_Activity, nativeHandle, appId);
    }

    KDNativeNotification kdCreateNotification(int nativeHandle)
    {
        return new KDNativeNotification(m_Activity, nativeHandle);
    }

    Object[] kdQueryScheduledNotifications()
    {
        return KDNativeNotification.queryScheduledNotifications(m_Activity);
    }

    Class<FlurryAgent> kdGetFlurryAgentClass()
    {
        return FlurryAgent.class;
    }

    Class<FiksuTrackingManager> kdGetFiksuAgentClass()
    {
        return FiksuTrackingManager.class;
    }

    /**
     * Appends the optional suffix to this class's package, e.g. subPackage ".amzn" with className
     * "Store" gives com.g5e.amzn.Store, and null gives com.g5e.Store.
     */
    static Class<?> kdGetSubPackageClass(String subPackage, String className) throws ClassNotFoundException
    {
        String prefix = KDNativeContext.class.getName();
        prefix = prefix.substring(0, prefix.lastIndexOf('.'));
        if(subPackage != null)
            prefix += subPackage;
        return Class.forName(prefix + "." + className);
    }

    /**
     * With no KNOWN_STORE_SUFFIXES entry in the package name, subPackage stays null and the class
     * comes from the base package.
     */
    Class<?> kdGetStoreClass(String className) throws ClassNotFoundException
    {
        String subPackage = null;
        String packageName = m_Activity.getPackageName();
        for(String packageSuffix : KNOWN_STORE_SUFFIXES)
        {
            if(packageName.contains(packageSuffix))
            {
                subPackage = packageSuffix;
                break;
            }
        }
        return kdGetSubPackageClass(subPackage, className);
    }

    /**
     * Overlay layout. It attaches to the screen when it gets its first child and detaches when its
     * last child is removed.
     */
    class MainLayout extends AbsoluteLayout implements ViewGroup.OnHierarchyChangeListener
    {
        /**
         * True only on API 9 and later when the activity is a NativeActivity; it decides both how
         * the layout attaches and where system keys go.
         */
        final boolean isNativeActivity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && m_Activity instanceof NativeActivity;
        /**
         * Dialog that hosts the layout in the NativeActivity case; null otherwise, and again after
         * detaching.
         */
        Dialog m_layoutHost;
        /**
         * In the non-native case, the view that had focus before the overlay was added; system
         * keys are passed to it.
         */
        View m_layoutFocus;

        public MainLayout(Context context)
        {
            super(context);
            setOnHierarchyChangeListener(this);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            // Non-system keys go to the children as usual. System keys go to the NativeActivity or
            // the saved focus view, and are reported unhandled when neither applies.
            if(!event.isSystem())
                return super.dispatchKeyEvent(event);
            else if(isNativeActivity)
                return ((NativeActivity)getContext()).dispatchKeyEvent(event);
            else if(m_layoutFocus != null)
                return m_layoutFocus.dispatchKeyEvent(event);
            return false;
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            // Attaches only when the first child arrives; later children join a layout that is
            // already on screen.
            if(getChildCount() == 1)
            {
                if(isNativeActivity)
                {
                    // The host dialog is translucent, full-screen and not cancelable, and its
                    // content is this layout, filling the window.
                    m_layoutHost = new Dialog(m_Activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
                    {
                        @Override
                        protected void onCreate(Bundle savedInstanceState)
                        {
                            super.onCreate(savedInstanceState);
                            requestWindowFeature(Window.FEATURE_NO_TITLE);
                            setCancelable(false);
                            addContentView(MainLayout.this,
                                new FrameLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT,
                                    Gravity.FILL));
                        }
                    };
                    m_layoutHost.show();
                }
                else
                {
                    // Focus is captured before the overlay is added, so system keys can still
                    // reach the earlier view.
                    m_layoutFocus = m_Activity.getCurrentFocus();
                    m_Activity.addContentView(MainLayout.this,
                        new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT,
                            Gravity.FILL));
                }
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child)
        {
             // Newer platforms remove the child before telling, older ones after.
             if(getChildCount() - (indexOfChild(child) < 0 ? 0 : 1) == 0)
            {
                 // Detaching removes the layout from its parent and dismisses any host dialog, so
                 // the next first child attaches it again.
                 ViewGroup layoutParent = (ViewGroup)getParent();
                 if(layoutParent != null)
                     layoutParent.removeView(MainLayout.this);
                 if(m_layoutHost != null)
                 {
                     m_layoutHost.dismiss();
                     m_layoutHost = null;
                 }
            }
        }
    }

    /**
     * kdShowMessageNative receives the dialog results from kdShowMessage, and kdOpenAssetFd serves
     * openAssetFd.
     */
    native void kdInitNative(int displayWidth, int displayHeight, int displayDensity, String bootId);
    native int kdEventsPendingNative();
    native void kdShowMessageNative(int result);
    native void kdShutdownNative();
    native void kdPauseNative();
    native void kdResumeNative();
    native void kdLowMemNative();
    native int kdPutenvNative(String envVar);
    native boolean kdMainNative(String[] argv);
    native int kdOpenAssetFd(String fileName, long[] offsetAndLength);
}
