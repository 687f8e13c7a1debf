/*
 * Loads 16-bit PCM sounds, from WAV assets through the owner or from raw bytes, and mixes them on
 * its own thread into one streaming AudioTrack. Other threads queue Commands with addCommand or
 * playSound. run takes each batch off the queue under the queue's lock and applies it to the voice
 * list with execute. It then mixes FRAMES_PER_WRITE frames, clamps them to 16 bits, writes them,
 * and reports the ids of finished voices. mVoices is touched only from run and the private methods
 * it calls, so the voices need no lock. quit sets a flag under the queue's lock and joins the
 * thread.
 */
package com.dradavex.hydra;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sound effects: 16-bit PCM sounds mixed on this thread into one AudioTrack. Commands from other
 * threads are queued and carried out in order; with nothing queued or playing the thread waits.
 */
public final class AudioPool extends Thread
{
    /**
     * Called on the pool's thread, after the write in which the voice ended; a voice with id 0 is
     * never reported.
     */
    public interface OnSoundCompletionListener {
        public void onSoundCompletion(int id);
    }

    public enum CommandType {
        PLAY, STOP, PAUSE, PAUSE_ALL, LOOP, PAN, PITCH, VOLUME, UNLOAD
    }

    /**
     * For PLAY, value is the volume and flag is loop. For PAUSE and PAUSE_ALL, flag is the paused
     * state, and for LOOP it is loop. For UNLOAD, flag says whether the id's sound is dropped as
     * well.
     */
    public static final class Command {
        final CommandType type;
        final int id;
        final float value;
        final boolean flag;
        // sound is set only by playSound(path, ...): the cached data to play once, with its pitch.
        // pan is set by both kinds of play.
        Sound sound;
        /**
         * A PLAY by id keeps these defaults, so it plays at pitch 1 and centred.
         */
        float pitch = 1.0f;
        float pan;

        public Command(CommandType type, int id) {
            this(type, id, 0.0f, false);
        }

        public Command(CommandType type, int id, boolean flag) {
            this(type, id, 0.0f, flag);
        }

        public Command(CommandType type, int id, float value) {
            this(type, id, value, false);
        }

        public Command(CommandType type, int id, float value, boolean flag) {
            this.type = type;
            this.id = id;
            this.value = value;
            this.flag = flag;
        }
    }

    static final class Sound {
        final short[] samples;
        final int channels;
        final int frames;
        /** Source frames for each output frame at pitch 1. */
        final float step;

        Sound(short[] samples, int channels, int sampleRate, int outputRate) {
            this.samples = samples;
            this.channels = channels;
            // Integer division drops a partial frame: 1001 stereo samples give 500 frames.
            this.frames = samples.length / channels;
            // A sound at 11025 Hz played at 22050 Hz gives 0.5, so each source frame is read for
            // two output frames.
            this.step = (float) sampleRate / outputRate;
        }
    }

    static final class Voice {
        final int id;
        final Sound sound;
        float volume, pan, pitch;
        boolean loop, paused;
        /**
         * A fractional source frame index; mix truncates it to pick a frame.
         */
        double position;

        Voice(int id, Sound sound) {
            this.id = id;
            this.sound = sound;
        }
    }

    /** Output frames mixed for each write to the AudioTrack. */
    static final int FRAMES_PER_WRITE = 512;

    /**
     * The chunk ids named by each constant, as little-endian getInt reads them from the file.
     */
    private static final int RIFF = 0x46464952, WAVE = 0x45564157, FMT = 0x20746d66, DATA = 0x61746164;

    private final SoundMan mOwner;
    private final int mPolyphony;
    private final int mSampleRate;
    private final int mChannels;
    private final String mAppTag;

    /**
     * Concurrent because register puts on callers' threads while execute reads on the pool's
     * thread.
     */
    private final Map<Integer, Sound> mSounds = new ConcurrentHashMap<Integer, Sound>();
    /**
     * Starts at 1, so 0 stays free as "no sound".
     */
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final LinkedHashMap<String, Sound> mCache;
    /**
     * Also the monitor that run waits on; mQuit is read and written only under this lock.
     */
    private final List<Command> mQueue = new ArrayList<Command>();
    /**
     * In age order: execute appends, so index 0 is the oldest voice.
     */
    private final List<Voice> mVoices = new ArrayList<Voice>();
    private volatile OnSoundCompletionListener mListener;
    private boolean mQuit;

    public AudioPool(SoundMan owner, int polyphony, final int cacheSize, int sampleRate, boolean stereo, String appTag) {
        super("AudioPool");
        mOwner = owner;
        mPolyphony = polyphony;
        mSampleRate = sampleRate;
        mChannels = stereo ? 2 : 1;
        mAppTag = appTag;
        // In access order, so the least recently used sound leaves first.
        mCache = new LinkedHashMap<String, Sound>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Sound> eldest) {
                return size() > cacheSize;
            }
        };
    }

    public void setOnSoundCompletionListener(OnSoundCompletionListener listener) {
        // Volatile, and run reads it once per write, so a change takes effect from the next write.
        mListener = listener;
    }

    /**
     * Loads a 16-bit PCM WAV through the owner's assets. Returns its id, or 0 (an id that plays
     * nothing) when it is missing or unreadable; quiet leaves that failure out of the log.
     */
    public int loadSound(String asset, boolean quiet) {
        return register(readSound(asset, quiet));
    }

    /** Takes 16-bit PCM at the pool's sample rate and channels; 0 for no data. */
    public int loadPCMSound(byte[] pcm, boolean quiet) {
        if (pcm == null) {
            if (!quiet) {
                Log.e(mAppTag, "ERROR: No PCM data to load");
            }
            return 0;
        }
        // The data is taken to be at the output rate, so step is 1; an odd byte count loses its
        // last byte.
        return register(new Sound(toSamples(ByteBuffer.wrap(pcm), 0, pcm.length), mChannels, mSampleRate, mSampleRate));
    }

    public void cacheSoundData(String path) {
        // Fills the cache ahead of playSound; a failure is logged and nothing is cached.
        cachedSound(path);
    }

    /** Plays the sound once from the cache, loading it into the cache on a miss. */
    public void playSound(String path, float volume, float pitch, float pan) {
        // A miss reads the file on the caller's thread.
        Sound sound = cachedSound(path);
        if (sound != null) {
            // Id 0 keeps this voice's end out of the listener; only commands sent with id 0 reach
            // it.
            Command command = new Command(CommandType.PLAY, 0, volume, false);
            command.sound = sound;
            command.pitch = pitch;
            command.pan = pan;
            addCommand(command);
        }
    }

    public void addCommand(Command command) {
        synchronized (mQueue) {
            mQueue.add(command);
            // Wakes run if it is waiting on an empty queue.
            mQueue.notifyAll();
        }
    }

    /** Ends the thread, which releases its AudioTrack. */
    public void quit() {
        synchronized (mQueue) {
            mQuit = true;
            mQueue.notifyAll();
        }
        // Joining from the pool's own thread would wait forever. On a thread that was never
        // started, join returns at once.
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        int channelConfig = mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // At least one write's worth: 512 frames × 2 channels × 2 bytes = 2048 bytes in stereo.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                FRAMES_PER_WRITE * mChannels * 2);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Ints, so the sum of several voices may exceed 16 bits before clamping.
        int[] mix = new int[FRAMES_PER_WRITE * mChannels];
        byte[] out = new byte[mix.length * 2];
        List<Integer> finished = new ArrayList<Integer>();
        try {
            track.play();
            while (true) {
                List<Command> commands;
                synchronized (mQueue) {
                    // A loop, because wait may return with nothing to do. Paused voices alone let
                    // the thread sleep.
                    while (!mQuit && mQueue.isEmpty() && !isPlaying()) {
                        mQueue.wait();
                    }
                    // Checked before any command runs, so commands still queued at quit are
                    // dropped.
                    if (mQuit) {
                        break;
                    }
                    // A copy, so execute runs outside the lock and callers adding commands don't
                    // wait for it.
                    commands = new ArrayList<Command>(mQueue);
                    mQueue.clear();
                }
                for (Command command : commands) {
                    execute(command);
                }
                if (isPlaying()) {
                    mix(mix, finished);
                    // A fresh wrap each time starts writing at index 0 of out.
                    ByteBuffer bytes = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
                    for (int sample : mix) {
                        // Two voices summing to 40000 write 32767.
                        bytes.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
                    }
                    // The byte[] write blocks in MODE_STREAM until the track takes the data, which
                    // paces the loop to playback.
                    track.write(out, 0, out.length);
                    OnSoundCompletionListener listener = mListener;
                    // The listener runs on this thread, so a slow listener delays the next write.
                    for (int id : finished) {
                        if (listener != null && id != 0) {
                            listener.onSoundCompletion(id);
                        }
                    }
                    finished.clear();
                }
            }
        } catch (InterruptedException e) {
            // ends the thread
        } finally {
            // Runs on quit and on any exception, so the track is always stopped and released.
            track.stop();
            track.release();
        }
    }

    private boolean isPlaying() {
        for (Voice voice : mVoices) {
            if (!voice.paused) {
                return true;
            }
        }
        return false;
    }

    private void execute(Command command) {
        if (command.type == CommandType.PLAY) {
            // A PLAY for an unknown or unloaded id does nothing.
            Sound sound = command.sound != null ? command.sound : mSounds.get(command.id);
            if (sound == null) {
                return;
            }
            // The oldest voice gives way when all are taken.
            if (mVoices.size() >= mPolyphony) {
                // The oldest voice is dropped without a completion callback.
                mVoices.remove(0);
            }
            Voice voice = new Voice(command.id, sound);
            voice.volume = command.value;
            voice.loop = command.flag;
            voice.pitch = command.pitch;
            voice.pan = command.pan;
            mVoices.add(voice);
            return;
        }
        // Goes backwards so that remove(i) doesn't skip a voice. Every voice with a matching id is
        // changed, so several plays of one sound change together.
        for (int i = mVoices.size() - 1; i >= 0; --i) {
            Voice voice = mVoices.get(i);
            if (command.type != CommandType.PAUSE_ALL && voice.id != command.id) {
                continue;
            }
            switch (command.type) {
                case STOP:
                case UNLOAD:
                    mVoices.remove(i);
                    break;
                case PAUSE:
                case PAUSE_ALL:
                    // true pauses and false resumes.
                    voice.paused = command.flag;
                    break;
                case LOOP:
                    voice.loop = command.flag;
                    break;
                case PAN:
                    voice.pan = Math.max(-1.0f, Math.min(1.0f, command.value));
                    break;
                case PITCH:
                    voice.pitch = command.value;
                    break;
                case VOLUME:
                    voice.volume = command.value;
                    break;
                default:
                    break;
            }
        }
        // Without the flag, UNLOAD only stops the voices and the id can still be played. With it,
        // later PLAYs of the id find nothing. Voices removed here are never reported.
        if (command.type == CommandType.UNLOAD && command.flag) {
            mSounds.remove(command.id);
        }
    }

    /** Mixes one write's worth of the playing voices; voices that reach their end leave. */
    private void mix(int[] mix, List<Integer> finished) {
        // Cleared first because the voices add into it.
        java.util.Arrays.fill(mix, 0);
        for (int i = mVoices.size() - 1; i >= 0; --i) {
            Voice voice = mVoices.get(i);
            if (voice.paused) {
                continue;
            }
            Sound sound = voice.sound;
            // -1 is the left side only, 1 the right side only.
            float left = voice.volume * (voice.pan > 0 ? 1 - voice.pan : 1);
            float right = voice.volume * (voice.pan < 0 ? 1 + voice.pan : 1);
            for (int frame = 0; frame < FRAMES_PER_WRITE; ++frame) {
                // Checked before each read, so the index below is always inside the sound.
                if (voice.position >= sound.frames) {
                    // A zero-frame sound leaves even when looping, since the modulo below would
                    // give NaN.
                    if (!voice.loop || sound.frames == 0) {
                        mVoices.remove(i);
                        finished.add(voice.id);
                        break;
                    }
                    // Keeps the fraction: with 100 frames, position 100.5 becomes 0.5.
                    voice.position %= sound.frames;
                }
                int base = (int) voice.position * sound.channels;
                int l = sound.samples[base];
                // The frame's last channel: the same sample as l for a mono source, the right one
                // for stereo.
                int r = sound.samples[base + sound.channels - 1];
                if (mChannels == 1) {
                    // Mono output averages both channels and uses volume alone, so pan has no
                    // effect.
                    mix[frame] += (int) ((l + r) / 2 * voice.volume);
                } else {
                    mix[2 * frame] += (int) (l * left);
                    mix[2 * frame + 1] += (int) (r * right);
                }
                // step 0.5 at pitch 2 advances exactly one source frame per output frame.
                voice.position += sound.step * voice.pitch;
            }
        }
    }

    private int register(Sound sound) {
        if (sound == null) {
            return 0;
        }
        int id = mNextId.getAndIncrement();
        mSounds.put(id, sound);
        return id;
    }

    /**
     * The lock is held during the file read, so concurrent misses wait and a path is read only
     * once.
     */
    private Sound cachedSound(String path) {
        synchronized (mCache) {
            Sound sound = mCache.get(path);
            if (sound == null) {
                sound = readSound(path, false);
                if (sound != null) {
                    mCache.put(path, sound);
                }
            }
            return sound;
        }
    }

    private Sound readSound(String asset, boolean quiet) {
        try {
            AssetFileDescriptor afd = mOwner.getAssetFileDescriptor(asset);
            if (afd == null) {
                // Turned into an IOException so that it is logged like any other read failure.
                throw new FileNotFoundException(asset);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = afd.createInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return parseWav(ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
        } catch (IOException e) {
            if (!quiet) {
                Log.e(mAppTag, "ERROR: Unable to load sound '" + asset + "'", e);
            }
            return null;
        }
    }

    private Sound parseWav(ByteBuffer wav) throws IOException {
        int length = wav.limit();
        // The file needs the RIFF id at 0 and the WAVE id at 8 before chunks are walked from 12.
        if (length < 12 || wav.getInt(0) != RIFF || wav.getInt(8) != WAVE) {
            throw new IOException("Not a WAV file");
        }
        int channels = 0, rate = 0;
        for (int pos = 12; pos + 8 <= length; ) {
            int id = wav.getInt(pos), size = wav.getInt(pos + 4);
            pos += 8;
            if (id == FMT) {
                // Within fmt: format code at 0 (1 is PCM), channels at 2, rate at 4, bits per
                // sample at 14.
                if (wav.getShort(pos) != 1 || wav.getShort(pos + 14) != 16) {
                    throw new IOException("Not 16-bit PCM");
                }
                channels = wav.getShort(pos + 2);
                rate = wav.getInt(pos + 4);
            } else if (id == DATA && channels > 0) {
                // The size is cut to the bytes present, so a truncated file still plays what it
                // has.
                return new Sound(toSamples(wav, pos, Math.min(size, length - pos)), channels, rate, mSampleRate);
            }
            // Chunks are padded to even length: a 17-byte chunk advances 18.
            pos += size + (size & 1);
        }
        throw new IOException("No PCM data");
    }

    private static short[] toSamples(ByteBuffer bytes, int offset, int length) {
        short[] samples = new short[length / 2];
        // Set here because loadPCMSound passes a fresh wrap, which is big-endian.
        bytes.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples.length; ++i) {
            samples[i] = bytes.getShort(offset + 2 * i);
        }
        return samples;
    }
}
