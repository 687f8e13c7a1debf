package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.util.concurrent.FutureTask;

/**
 * Helpers shared by the engine bridge: display data, UI-thread execution, resources by name and
 * manifest settings.
 */
public class KDUtils
{
    /** The application context, set by KDActivity when it is created. */
    static Context s_Context;

    private static final Handler s_UiHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("deprecation")
    public static DisplayMetrics getDisplayMetrics(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static ParcelFileDescriptor adoptParcelFd(int fd)
    {
        return ParcelFileDescriptor.adoptFd(fd);
    }

    public static Intent intentForURL(String url)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The application's meta-data value under the key, as text, or null when it is absent.
     */
    public static String getMetaDataString(Context context, String key)
    {
        try
        {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : value.toString();
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /** Runs at once when called on the UI thread, else posts to it. */
    public static void runOnUiThread(Runnable action)
    {
        if(Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            s_UiHandler.post(action);
    }

    public static void asyncExec(Runnable action)
    {
        s_UiHandler.post(action);
    }

    /** Runs on the UI thread and returns once the action has run. */
    public static void syncExec(Runnable action)
    {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            action.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(action, null);
        s_UiHandler.post(task);
        try
        {
            task.get();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The application's string resource of that name. */
    public static String getString(String name)
    {
        return s_Context.getString(s_Context.getResources().getIdentifier(name, "string", s_Context.getPackageName()));
    }

    public static boolean isTabletDisplay(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The whole screen on a phone; three quarters of each side, centred, on a tablet. */
    public static ViewGroup.LayoutParams getRecommendedPopupLayout(Context context)
    {
        if(!isTabletDisplay(context))
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ViewGroup.LayoutParams(metrics.widthPixels * 3 / 4, metrics.heightPixels * 3 / 4);
    }

    /** The named drawable resource of the application. */
    @SuppressWarnings("deprecation")
    public static Drawable createBitmap(Context context, String name)
    {
        Context app = context.getApplicationContext();
        return app.getResources().getDrawable(app.getResources().getIdentifier(name, "drawable", app.getPackageName()));
    }
}
