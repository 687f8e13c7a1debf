package com.dradavex.hydra;

import android.content.Context;

/**
 * Settings that the activity fills before it creates the HydraGame.
 */
public class HydraConfig
{
    public Context context;
    public String APP_TAG;

    /** The zip (APK expansion file) that sounds and music are read from; the APK's assets when it can't be opened. */
    public String audioAssetLocation;
    public int audioMaxSounds;
    public int audioCachedSounds;
    public int audioSampleRate;
    public boolean audioStereo;
}
