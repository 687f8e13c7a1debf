package com.g5e;

import android.app.Activity;
import android.content.Context;

/**
 * A local notification of the engine. The notifications the app has scheduled are kept in the
 * shared preferences named by PREFERENCES, one entry each.
 */
public class KDNativeNotification
{
    static final String PREFERENCES = "kd-notifications";

    protected final Activity m_Activity;
    protected final int m_NativeHandle;

    public KDNativeNotification(Activity activity, int nativeHandle)
    {
        m_Activity = activity;
        m_NativeHandle = nativeHandle;
    }

    /** One element for each scheduled notification; empty when there are none. */
    public static Object[] queryScheduledNotifications(Activity activity)
    {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getAll().values().toArray();
    }
}
