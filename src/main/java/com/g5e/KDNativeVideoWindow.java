package com.g5e;

/**
 * The engine's video window: the native context that shows it and the engine's handle.
 */
public class KDNativeVideoWindow
{
    protected final KDNativeContext m_Context;
    protected final int m_NativeHandle;

    public KDNativeVideoWindow(KDNativeContext context, int nativeHandle)
    {
        m_Context = context;
        m_NativeHandle = nativeHandle;
    }
}
