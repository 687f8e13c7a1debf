package com.dradavex.hydra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dradavex.util.DeviceUuidFactory;

import java.io.File;
import java.util.Calendar;

/**
 * Platform services for the Hydra native game code: sound, paths,
 * device information and intents.
 */
public class HydraGame
{
    protected final String APP_TAG;
    protected final SoundMan mSoundMan;
    protected final Context mContext;
    protected final HydraConfig mConfig;

    
    /**
     * Constructor -- sets up the sound manager from the config
     */
    public HydraGame(final HydraConfig config)
    {
        mConfig = config;
        mContext = config.context;
        APP_TAG = config.APP_TAG;

        // Create the SoundMan with the config
        mSoundMan = new SoundMan(
            config.context,
            config.audioMaxSounds,
            config.audioCachedSounds,
            config.audioSampleRate,
            config.audioStereo
        );

        // Set the external asset file used by the sound manager
        mSoundMan.setExternalAssetFile(config.audioAssetLocation);
    }

    /**
     * Get the ISO 639-2T three letter language code from the platform
     */
    public String GetCurrentLocaleLang()
    {
        // Returns the three-letter code, for example "eng" for English.
        return mContext.getResources().getConfiguration().locale.getISO3Language();
    }

    /**
     * Get the absolute path of the application's files directory.
     */
    public String GetFilePath()
    {
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Cache sound data
     * @param fileName
     */
    public void cacheSoundData(String fileName) {
        mSoundMan.cacheSoundData(fileName);
    }

    /**
     * Create the parent directories
     * @param path
     */
    public boolean createParentDirs(String path) {
        boolean success = false;
        try {
            File file = new File(path);
            // True if the parent directory already exists or mkdirs() creates it. False if
            // mkdirs() fails or a SecurityException is caught and logged.
            success = file.getParentFile().exists() || file.getParentFile().mkdirs();
        } catch (SecurityException e) {
            Log.e(APP_TAG, "ERROR: Unable to create parent directories for '"+path+"'", e);
        }
        return success;
    }

    /**
     * Retrieves the file path of the APK on the device
     */
    public String getApkPath()
    {
        return mContext.getApplicationInfo().sourceDir;
    }

    /**
     * Native method that gets PCM data from a compressed file
     * @param path
     */
    public native byte[] getPCMData(String path);

    /**
     * Get the screen DPI
     */
    public float getScreenDPI() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Uses the larger of the two axis densities, so xdpi 320 and ydpi 316 give 320.
        return dm.xdpi > dm.ydpi ? dm.xdpi : dm.ydpi;
    }

    /**
     * Returns the screen orientation
     */
    @SuppressWarnings("deprecation")
    public int getScreenOrientation() {
        // Returns the default display's rotation value as reported by the deprecated
        // getOrientation().
        return ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    }

    /**
     * Get a unique UUID for the device.
     */
    public String getUUID() {
        // A new DeviceUuidFactory is built on every call.
        return new DeviceUuidFactory(mContext).getDeviceUuid().toString();
    }

    /**
     * Get the current four digit year
     */
    public int getYear() {
        // Uses the default time zone, so the year can differ from UTC around New Year.
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Native initialization
     */
    public native void init();

    /**
     * Check if music is playing
     */
    public boolean isMusicPlaying() {
        return mSoundMan.isMusicPlaying();
    }

    /**
     * Check whether the device is a GSM or CDMA phone with a ready SIM card.
     */
    public boolean isValidSimPhone() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            int type = tm.getPhoneType();
            Log.d(APP_TAG, "Device determined to be phone type :" + type);
            // Only GSM and CDMA phones are checked further. Every other phone type, and a null
            // TelephonyManager, gives false.
            switch (type) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    // Only SIM_STATE_READY returns true. Every other state breaks out and falls
                    // through to the outer default, ending in false.
                    switch (tm.getSimState()) {
                        case TelephonyManager.SIM_STATE_READY:
                            return true;
                        case TelephonyManager.SIM_STATE_ABSENT:
                        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                        case TelephonyManager.SIM_STATE_UNKNOWN:
                        default:
                            break;
                    }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Launch a URL
     * @param url
     */
    public void launchWebPage(String url) {
        try {
            Log.d(APP_TAG, "Launching web page '"+url+"'");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(APP_TAG, "ERROR: Unable to launch web page '"+url+"'", e);
        }
    }

    /**
     * Load sound data
     * @param path
     */
    public int loadSound(String path) {
        int res;
        // Any path containing ".ogg" anywhere, not only as its suffix, is decoded to PCM natively.
        // Every other path is loaded by name.
        if (path.indexOf(".ogg") != -1) {
            Log.d(APP_TAG, "OGG TO LOAD: '"+path+"' index of ogg");
            res = mSoundMan.loadPCMSound(getPCMData(path));
        } else {
            res = mSoundMan.loadSound(path);
        }
        return res;
    }

    /**
     * Flurry log function -- only writes the event to the log.
     *
     * @param uniqueId
     * @param key
     * @param value
     */
    public void logFlurryEvent(String uniqueId, String key, String value) {
        // Nothing is sent anywhere. The event is only written to the debug log.
        Log.d(APP_TAG, "HydraGame Log Flurry Event: "+uniqueId+":"+key+":"+value);
    }

    /**
     * Pause all sounds
     */
    public void pauseAllSounds() {
        mSoundMan.pauseAllSounds(true);
    }

    /**
     * Pause music
     */
    public void pauseMusic() {
        mSoundMan.pauseMusic();
    }

    /**
     * Pause the sound id by a bool flag
     * @param soundId
     * @param pause
     */
    public void pauseSound(int soundId, boolean pause) {
        mSoundMan.pauseSound(soundId, pause);
    }

    /**
     * Play music from path
     * @param path
     */
    public void playMusic(String path) {
        // A loop count of -1 makes SoundMan loop this music forever.
        mSoundMan.playMusic(path, -1);
    }

    /**
     * Play sound
     * @param soundId
     * @param volume
     * @param loop
     * @param pan
     */
    public int playSound(int soundId, float volume, boolean loop, float pan) {
        // Returns the same soundId that was passed in.
        return mSoundMan.playSound(soundId, volume, loop, pan);
    }

    /**
     * Play sound
     * @param pathToSound
     * @param volume
     */
    public void playSound(String pathToSound, float volume) {
        // Plays once with the default pitch and pan
        mSoundMan.playSound(pathToSound, volume);
    }

    /**
     * Logs the native heap sizes
     */
    public void printHeapInfo() {
        Log.d(APP_TAG,
            "*** Total Heap: "+Debug.getNativeHeapSize()+" bytes\n"+
            "*** Allocated: "+Debug.getNativeHeapAllocatedSize()+" bytes\n"+
            "*** Free: "+Debug.getNativeHeapFreeSize()+" bytes\n"
        );
    }

    /**
     * Clean up
     */
    public void quitSound() {
        // Stops any music first, then quits the sound pool.
        mSoundMan.release();
    }

    /**
     * Resume all
     */
    public void resumeAllSounds() {
        // pauseAllSounds(false) is the resume path. There is no separate resume command.
        mSoundMan.pauseAllSounds(false);
    }

    /**
     * Resume music
     */
    public void resumeMusic() {
        mSoundMan.resumeMusic();
    }

    /**
     * Send an email through a chooser
     * @param recipient
     * @param subject
     * @param message
     */
    public void sendEmail(String recipient, String subject, String message) {
        Log.d(APP_TAG, "Sending email ...");
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            // Wrapped in a chooser. A missing handler raises ActivityNotFoundException, which is
            // caught and logged.
            mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(APP_TAG, "ERROR: There are no email clients installed", ex);
        }
    }

    /**
     * Set the volume of the music
     * @param volume
     */
    public void setMusicVolume(float volume) {
        mSoundMan.setMusicVolume(volume);
    }

    /**
     * Set the sound to loop
     * @param soundId
     * @param loop
     */
    public void setSoundLoop(int soundId, boolean loop) {
        mSoundMan.setSoundLoop(soundId, loop);
    }

    /**
     * Set the sound pan
     * @param soundId
     * @param pan
     */
    public void setSoundPan(int soundId, float pan) {
        mSoundMan.setSoundPan(soundId, pan);
    }

    /**
     * Set the pitch
     * @param soundId
     * @param pitch
     */
    public void setSoundPitch(int soundId, float pitch) {
        mSoundMan.setSoundPitch(soundId, pitch);
    }

    /**
     * Set the volume
     * @param soundId
     * @param volume
     */
    public void setSoundVolume(int soundId, float volume) {
        mSoundMan.setSoundVolume(soundId, volume);
    }

    /**
     * Stop music
     */
    public void stopMusic() {
        mSoundMan.stopMusic();
    }

    /**
     * Stop sound
     * @param soundId
     */
    public void stopSound(int soundId) {
        mSoundMan.stopSound(soundId);
    }

    /**
     * Unload sound
     * @param soundId
     * @param alive
     */
    public void unloadSound(int soundId, boolean alive) {
        mSoundMan.unloadSound(soundId, alive);
    }
}
