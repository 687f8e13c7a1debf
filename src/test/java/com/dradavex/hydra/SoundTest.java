/*
 * Tests the game's sound effects and music through HydraGame, using a stored zip that holds a
 * 1000-frame WAV and a dummy MP3. The test class is SoundMan's event listener, so it counts
 * finished sounds and finished music. A ShadowAudioTrack listener records the first stereo frame
 * of each PCM write. It then blocks on a semaphore until the test releases a permit, so each test
 * decides how many buffers the mixer thread may write. The await helper polls while that thread
 * catches up.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import libmain.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;

@RunWith(RobolectricTestRunner.class)
public class SoundTest implements SoundMan.EventListener {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HydraGame game;
    /** The first stereo frame of each write to the AudioTrack. */
    private final List<List<Integer>> writes = Collections.synchronizedList(new ArrayList<List<Integer>>());
    private final List<Integer> finished = Collections.synchronizedList(new ArrayList<Integer>());
    private int musicFinished;
    /** Each write to the AudioTrack takes a permit, so the test paces the mixer. */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Reads two little-endian shorts at byte offsets 0 and 2, the left and right samples of the
     * first frame. The frame is recorded before the permit is taken, so a write that is waiting on
     * the gate is already counted.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> {
        ByteBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        writes.add(Arrays.asList((int) pcm.getShort(0), (int) pcm.getShort(2)));
        gate.acquireUninterruptibly();
    };

    /** A mono 16-bit WAV at 22050 Hz whose samples all have the value. */
    static byte[] wav(int frames, int value) {
        // 44 header bytes plus 2 bytes per 16-bit mono frame; for example, 1000 frames give 2044
        // bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 header bytes after this field plus the data size, and the fmt chunk
        // is 16 bytes long.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16);
        // PCM format 1, one channel, 22050 Hz, byte rate 44100 (22050 frames times 2 bytes), block
        // align 2 and 16 bits per sample.
        wav.putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(2 * frames);
        for (int i = 0; i < frames; ++i) {
            wav.putShort((short) value);
        }
        return wav.array();
    }

    @Before
    public void setUp() throws Exception {
        ShadowAudioTrack.addAudioDataListener(track);
        game = HydraGameTest.game(activity, HydraGameTest.zip(ZipEntry.STORED, "beep.wav", wav(1000, 1000),
                "theme.mp3", new byte[64]).getPath(), 2);
        game.mSoundMan.setEventListener(this);
    }

    @After
    public void tearDown() {
        // Releases enough permits for any write waiting on the gate to return before quitSound, so
        // the mixer thread is not left blocked during shutdown.
        gate.release(1000000);
        game.quitSound();
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    @Override
    public void musicFinished() {
        ++musicFinished;
    }

    @Override
    public void soundFinished(int soundId) {
        finished.add(soundId);
    }

    /**
     * Polls every 10 ms, for up to about 5 s, until the list reaches the size. It then waits
     * another 50 ms, so any extra entries appear before the exact-size assertions run.
     */
    private static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; ++i) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }

    @Test
    public void soundPlaysToItsEndAndReportsItOnce() throws Exception {
        gate.release(1000);
        int beep = game.loadSound("beep.wav");
        assertEquals(beep, game.playSound(beep, 0.5f, false, 0));
        await(finished, 1);
        assertEquals(Arrays.asList(beep), finished);
        // Volume 0.5 on samples of 1000 gives 500 on both channels, and the 1000-frame sound takes
        // exactly two writes.
        assertEquals(Arrays.asList(500, 500), writes.get(0));
        assertEquals(2, writes.size());
    }

    @Test
    public void loopingSoundEndsOnlyOnceLoopIsCleared() throws Exception {
        int beep = game.loadSound("beep.wav");
        game.playSound(beep, 1, true, 0);
        // The first write is recorded before it waits on the empty gate, so ten permits let 11
        // writes be recorded, the last one still blocked.
        gate.release(10);
        await(writes, 11);
        assertTrue(finished.isEmpty());
        game.setSoundLoop(beep, false);
        gate.release(1000);
        await(finished, 1);
        assertEquals(Arrays.asList(beep), finished);
    }

    @Test
    public void pausedSoundHoldsUntilResumed() throws Exception {
        int beep = game.loadSound("beep.wav");
        game.playSound(beep, 1, false, 0);
        // The first write is recorded and then held by the empty gate, so the pause takes effect
        // while the mixer is stopped there.
        await(writes, 1);
        game.pauseSound(beep, true);
        gate.release(1000);
        Thread.sleep(200);
        assertEquals(1, writes.size());
        assertTrue(finished.isEmpty());
        game.resumeAllSounds();
        await(finished, 1);
        assertEquals(Arrays.asList(beep), finished);
    }

    @Test
    public void stoppedAndUnloadedSoundsEndWithoutCompletion() throws Exception {
        int beep = game.loadSound("beep.wav");
        game.playSound(beep, 1, false, 0);
        await(writes, 1);
        game.stopSound(beep);
        game.unloadSound(beep, true);
        gate.release(1000);
        // Playing the unloaded id must add no write to the single one made before the stop.
        game.playSound(beep, 1, false, 0);
        Thread.sleep(200);
        assertEquals(1, writes.size());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void noMoreVoicesThanThePolyphonyPlayAtTheirVolumeAndPan() throws Exception {
        int beep = game.loadSound("beep.wav");
        game.playSound(beep, 1, false, 0);
        await(writes, 1);
        game.playSound(beep, 1, false, 0);
        game.playSound(beep, 1, false, 0);
        game.playSound(beep, 1, false, 0);
        game.setSoundVolume(beep, 0.5f);
        game.setSoundPan(beep, -1);
        gate.release(1);
        await(writes, 2);
        // The frame expected after four plays with volume 0.5 and full-left pan is 1000 on the
        // left and 0 on the right.
        assertEquals(Arrays.asList(1000, 0), writes.get(1));
    }

    @Test
    public void soundsPlayedByPathComeFromTheCache() throws Exception {
        gate.release(1000);
        game.cacheSoundData("beep.wav");
        // With no external asset file, beep.wav can only come from the cache, and missing.wav from
        // nowhere.
        game.mSoundMan.setExternalAssetFile(null);
        game.playSound("missing.wav", 1);
        game.playSound("beep.wav", 1);
        await(writes, 2);
        // At volume 1 the samples stay at 1000 on both channels. Sounds played by path add nothing
        // to the finished list.
        assertEquals(Arrays.asList(1000, 1000), writes.get(0));
        assertEquals(2, writes.size());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void missingSoundsGiveIdZeroAndOggGoesThroughTheEngine() throws Exception {
        gate.release(1000);
        assertEquals(0, game.loadSound("missing.wav"));
        assertEquals(0, game.loadSound("music/theme.ogg"));
        // Engine.calls shows that the .ogg path went to getPCMData, even though the load still
        // returned id 0.
        assertEquals(Arrays.asList("HydraGame.getPCMData(music/theme.ogg)"), Engine.calls("HydraGame.getPCMData"));
        game.playSound(0, 1, false, 0);
        Thread.sleep(200);
        assertTrue(writes.isEmpty());
    }

    @Test
    public void musicPlaysFromTheZipOrTheApkAndCountsItsLoops() {
        // Every media source reports a duration of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game.mSoundMan.playMusic("theme.mp3", 1);
        assertTrue(game.isMusicPlaying());
        // At 1100 ms the 1000 ms track is still playing with no finish reported; only by 2100 ms
        // has one finish arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(game.isMusicPlaying());
        assertEquals(0, musicFinished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, musicFinished);

        game.playMusic("theme.mp3");
        game.pauseMusic();
        assertFalse(game.isMusicPlaying());
        game.resumeMusic();
        game.setMusicVolume(0.25f);
        assertTrue(game.isMusicPlaying());
        game.stopMusic();
        assertFalse(game.isMusicPlaying());

        // Without the external zip, theme.mp3 is not found, while benchmark.txt is a shipped
        // asset, so it plays from the APK.
        game.mSoundMan.setExternalAssetFile(null);
        game.playMusic("theme.mp3");
        assertFalse(game.isMusicPlaying());
        game.playMusic("benchmark.txt");
        assertTrue(game.isMusicPlaying());
    }
}
