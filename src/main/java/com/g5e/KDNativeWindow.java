package com.g5e;

import android.app.Activity;
import android.view.SurfaceView;

/**
 * The engine's drawing surface for one of its native windows.
 */
public class KDNativeWindow extends SurfaceView
{
    protected final int m_NativeHandle;

    public KDNativeWindow(Activity context, int nativeHandle)
    {
        super(context);
        m_NativeHandle = nativeHandle;
    }
}
