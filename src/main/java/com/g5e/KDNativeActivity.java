package com.g5e;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the native engine: builds its KDNativeContext, starts it, and calls the engine's main once
 * a frame on the UI thread until the engine says it is done, which finishes the activity.
 */
public class KDNativeActivity extends KDActivity
{
    /** About one frame at 60 frames a second. */
    static final long FRAME_MILLIS = 16;

    protected KDNativeContext m_NativeContext;
    private final Handler m_FrameHandler = new Handler(Looper.getMainLooper());

    private final Runnable m_Frame = new Runnable()
    {
        @Override
        public void run()
        {
            boolean running;
            // Pending engine events are handled at once, without waiting for the next frame.
            do
                running = m_NativeContext.yield();
            while(running && m_NativeContext.kdEventsPendingNative() > 0);

            if(running)
                m_FrameHandler.postDelayed(this, FRAME_MILLIS);
            else
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_NativeContext = new KDNativeContext(this);
        m_NativeContext.start();
        m_FrameHandler.post(m_Frame);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_NativeContext.kdPauseNative();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_NativeContext.kdResumeNative();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        m_NativeContext.kdLowMemNative();
    }

    @Override
    protected void onDestroy()
    {
        m_FrameHandler.removeCallbacks(m_Frame);
        m_NativeContext.stop();
        super.onDestroy();
    }
}
