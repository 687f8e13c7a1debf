package com.dradavex.hydra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

/**
 * Music runs on a MediaPlayer owned here. Sound effects go to an AudioPool that is started in the
 * constructor and driven mostly through queued commands.
 */
public final class SoundMan
    implements MediaPlayer.OnCompletionListener, AudioPool.OnSoundCompletionListener
{
    public interface EventListener {
        public void musicFinished();
        public void soundFinished(int soundId);
    }

     // listener for music and sound completion:
     private EventListener mListener;
     
     // context used for resources and assets
     private final Context mContext;
     
     // external expansion file: May be null
     private ZipResourceFile mResourceFile;

     // app tag
     private final String mAppTag;

     // music player:
     private MediaPlayer mMusicPlayer;
     /**
      * Negative means loop forever through setLooping(). Otherwise it counts the remaining
      * replays, so loop 2 plays the track 3 times.
      */
     private int mMusicLoopCount;
     /**
      * Kept across tracks and applied to each new player, so setting it with no music playing
      * still takes effect on the next playMusic().
      */
     private float mMusicVolume;
     
     // sound player:
     private final AudioPool mSounds;

     public SoundMan(Context context,
                     int polyphony,
                     int soundCacheSize,
                     int sampleRate,
                     boolean stereo)
     {
          mContext = context;
          mMusicVolume = 1.0f;

          // Look up the log tag from the app's string resources
          String packageName = mContext.getPackageName();
          // The app must define a string resource named "logtag". If it is missing, the id is 0
          // and getString() throws.
          int logtagId = mContext.getResources().getIdentifier("logtag", "string", packageName); // id for logtag
          mAppTag = mContext.getResources().getString(logtagId);
          Log.d(mAppTag, "Your logtag is '"+mAppTag+"'");

          // sound effects:
          mSounds = new AudioPool(this, polyphony, soundCacheSize, sampleRate, stereo, mAppTag);
          // The completion listener is registered before start() so the pool has it from the
          // outset.
          mSounds.setOnSoundCompletionListener(this);
          mSounds.start();
     }
     
     public void cacheSoundData(String pathToSound) {
    	 mSounds.cacheSoundData(pathToSound);
     }
     
    public AssetFileDescriptor getAssetFileDescriptor(String asset)
           throws IOException
    {
         // Uses the APK's assets while no expansion zip is set.
         return (mResourceFile == null ? mContext.getAssets().openFd(asset) : mResourceFile.getAssetFileDescriptor(asset));
    }
     
    public float getMusicVolume() {
        return mMusicVolume;
    }

    public boolean isMusicPlaying() {
        return mMusicPlayer != null && mMusicPlayer.isPlaying();
    }

    /** Called by main thread */
    public int loadPCMSound(final byte[] pcm)
    { 
        return mSounds.loadPCMSound(pcm, false);
    }
    
    /** Called by main thread */
    public int loadSound(final String asset)
    { 
        return mSounds.loadSound(asset, false);
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completions from any player other than the current one are ignored.
        if (mMusicPlayer == mediaPlayer) {
            // Each completion with a positive count restarts the track and uses up one replay.
            if (mMusicLoopCount > 0) {
                --mMusicLoopCount;
                mMusicPlayer.start();
            } else if (mMusicLoopCount == 0) { // loop forever == -1
                if(mListener != null) {
                    mListener.musicFinished();
                }
            }
        }          
    }

    public void onSoundCompletion(int id) {
        if(mListener != null) {
            mListener.soundFinished(id);
        }
    }

    /** Pause or resume all sounds */
    public void pauseAllSounds(boolean pause) {
        // Id 0 is a placeholder because PAUSE_ALL targets every sound. The flag chooses pause
        // (true) or resume (false).
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.PAUSE_ALL, 0, pause));
    }

    public void pauseMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
    }

    /**
     * Pause or resume the sound with the given ID.
     *
     * @param id The ID returned from the loadSound() command.
     * @param pause true to pause, false to resume.
     */
    public void pauseSound(final int id, final boolean pause) { 
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.PAUSE, id, pause));
    }

    /**
     * Plays music from an asset, stopping any music already playing.
     * 
     * To cancel playing music see stopMusic().
     * @param asset the music asset to play.
     * @param loop A negative value loops forever, otherwise the number of additional plays.
     */
    @SuppressWarnings("deprecation")
    public void playMusic(final String asset, int loop)
    {
        AssetFileDescriptor afd = null;
        try {
            // Releases the previous player before this one is created, so only one music player
            // exists at a time.
            stopMusic(); // stop last song
            afd = getAssetFileDescriptor(asset);
            // A null descriptor is turned into an IOException so it is logged like any other load
            // failure.
            if (afd == null) {
                throw new IOException("ERROR: Unable to get asset file descriptor");
            }
            // Set before the player exists so onCompletion sees the new count.
            mMusicLoopCount = loop;
            mMusicPlayer = new MediaPlayer();
            mMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Only negative counts use the MediaPlayer's own looping. Positive counts are handled
            // in onCompletion.
            mMusicPlayer.setLooping(loop < 0);
            mMusicPlayer.setOnCompletionListener(this);
            mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
            // prepare() is synchronous and blocks the caller until the track is ready.
            mMusicPlayer.prepare();
            mMusicPlayer.start();
        } catch (IOException ex) {
            Log.e(mAppTag, "ERROR: Unable to play music file: '"+ asset +"'", ex);
        } finally {
            // Closed only after the player has been given the descriptor and prepared, or failed.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ex) {
                    // nothing left to do with it
                }
            }
        }
    }

    /**
     * Play a sound previously loaded with loadSound().
     *
     * @param id The ID returned from the loadSound() command.
     * @param volume The volume of the sound.
     * @param loop Set to true to continuously loop the sound, or false to play once.
     * @param pan the stereo position of the sound.
     * @return The given ID.
     */
    public int playSound(final int id, final float volume, boolean loop, final float pan)
    {
        AudioPool.Command command = new AudioPool.Command(
            AudioPool.CommandType.PLAY, id, volume, loop);
        command.pan = pan;
        mSounds.addCommand(command);
        // The same id is returned. No new playback handle is created.
        return id; 
    }

    /**
     * Plays a sound file once. Pitch and pan are default 1.0f
     * and 0.0f respectively.
     *
     * @param pathToSound path to the sound file to be played
     * @param volume the volume of the sound
     */
    public void playSound(final String pathToSound, final float volume) {
        mSounds.playSound(pathToSound, volume, 1.0f, 0.0f);
    }

    /**
     * Plays a sound file once.
     *
     * @param pathToSound path to the sound file to be played
     * @param volume the volume of the sound
     * @param pitch the pitch of the sound
     * @param pan the stereo position of the sound
     */
    public void playSound(final String pathToSound, final float volume, final float pitch, final float pan) {
        mSounds.playSound(pathToSound, volume, pitch, pan);
    }

    /**
     * Stops the music and quits the sound pool.
     */
    public void release()
    {
        // Music is stopped before the pool quits.
        stopMusic();
        mSounds.quit();
    }
    
    public void resumeMusic() {
        if (mMusicPlayer != null) {
            // Does nothing after stopMusic(), because that clears the player.
            mMusicPlayer.start();
        }
    }

    /**
     * Returns the previous listener. Passing null stops all callbacks.
     */
    public EventListener setEventListener(final EventListener callback)
    {
        final EventListener old = mListener;
        mListener = callback;
        return old;
    }
    
    /**
     * Sets a zip file to be used as the source of assets. With a null
     * or empty path, or if the file can't be opened, the apk's assets
     * are used.
     *
     * @param pathToResourceFile path to the zip file
     */
    public void setExternalAssetFile(final String pathToResourceFile) {
        // Clear resource file...
        mResourceFile = null;

        // Assign it if the path length is greater than 0..
        if((pathToResourceFile != null) && (pathToResourceFile.length() > 0)) {
            try {
                // If opening fails, mResourceFile stays null and assets fall back to the APK.
                mResourceFile = new ZipResourceFile(pathToResourceFile);
                Log.d(mAppTag, "Using '"+ pathToResourceFile+"' as external asset file");
            } catch (IOException ex) {
                Log.e(mAppTag, "ERROR: Unable to open external asset file '"+ pathToResourceFile +"' as a ZipResourceFile");
                ex.printStackTrace();
            }
        }
    }

    public void setMusicVolume(final float volume) {
        // Stored even with no player, so the next playMusic() picks it up.
        mMusicVolume = volume;
        if (mMusicPlayer != null) {
            mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);
        }
    }
    
    /**
     * Sets whether a sound loops.
     *
     * @param id The ID previously returned from play().
     * @param loop true to loop the sound.
     */
    public void setSoundLoop(final int id, final boolean loop) {
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.LOOP, id, loop));
    }

    /**
     * Sets the sound's stereo position.
     *
     * @param id The ID previously returned from play().
     * @param pan the stereo position.
     */
    public void setSoundPan(final int id, final float pan) {
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.PAN, id, pan));
    }

    /**
     * Sets the sound's pitch.
     *
     * @param id the ID returned from play() of the sound you want to control
     * @param pitch the pitch of the sound.
     */
    public void setSoundPitch(final int id, final float pitch) {
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.PITCH, id, pitch));
    }
    
    /**
     * Sets the volume of a sound.
     *
     * @param id The ID previously returned from play().
     * @param volume The volume of the sound effect.
     */
    public void setSoundVolume(final int id, final float volume) {
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.VOLUME, id, volume));
    }
    
    /**
     * Stops playing music.
     */
    public void stopMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer.release();
            // Cleared so that isMusicPlaying(), pauseMusic() and resumeMusic() see no music.
            mMusicPlayer = null;
        }
    }
    
    public void stopSound(final int id) {
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.STOP, id));
    }

    /**
     * Unloads a sound.
     *
     * @param id The ID returned from the loadSound() command.
     * @param removeData flag passed on with the unload command.
     */
    public void unloadSound(final int id, final boolean removeData) {
        // The removeData flag is passed through with the UNLOAD command.
        mSounds.addCommand(new AudioPool.Command(
            AudioPool.CommandType.UNLOAD, id, removeData));
    }
}
