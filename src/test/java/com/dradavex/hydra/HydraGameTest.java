/*
 * Robolectric tests of HydraGame's device queries, file and UUID helpers, SIM check and intents,
 * and of ZipResourceFile reading an expansion zip. Each test gets its own activity and a stereo
 * 22050 Hz game with polyphony 2 and no zip. After each test the game's sound is shut down.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HydraGameTest {

    /**
     * Built anew for each test, as JUnit makes a new instance per test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HydraGame game = game(activity, null, 2);

    /**
     * A null zip means the game has no expansion file to read audio from.
     */
    static HydraGame game(Context context, String zip, int polyphony) {
        HydraConfig config = new HydraConfig();
        config.context = context;
        config.APP_TAG = "test";
        config.audioAssetLocation = zip;
        config.audioMaxSounds = polyphony;
        config.audioCachedSounds = 2;
        config.audioSampleRate = 22050;
        config.audioStereo = true;
        return new HydraGame(config);
    }

    /** A zip of name and data pairs, stored or deflated. */
    static File zip(int method, Object... entries) throws IOException {
        File file = File.createTempFile("assets", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            byte[] data = (byte[]) entries[i + 1];
            ZipEntry entry = new ZipEntry((String) entries[i]);
            entry.setMethod(method);
            // CRC and size are set before writing because ZipOutputStream needs them for STORED
            // entries.
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            entry.setSize(data.length);
            out.putNextEntry(entry);
            out.write(data);
        }
        out.close();
        return file;
    }

    @After
    public void quit() {
        // Ends the game's sound after every test.
        game.quitSound();
    }

    @Test
    public void answersAboutTheDevice() {
        assertEquals("eng", game.GetCurrentLocaleLang());
        assertEquals(activity.getFilesDir().getAbsolutePath(), game.GetFilePath());
        assertEquals(activity.getApplicationInfo().sourceDir, game.getApkPath());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), game.getYear());
        // The rotation is set through the display's shadow, which getScreenOrientation then
        // reports.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, game.getScreenOrientation());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.xdpi = 300;
        metrics.ydpi = 320;
        // With xdpi 300 and ydpi 320 the result is 320, and with xdpi 330 it is 330: the larger of
        // the two.
        assertEquals(320, game.getScreenDPI(), 0);
        metrics.xdpi = 330;
        assertEquals(330, game.getScreenDPI(), 0);
        game.logFlurryEvent("player", "level", "3");
        game.printHeapInfo();
        // The logs come in call order under the config's APP_TAG.
        assertEquals("HydraGame Log Flurry Event: player:level:3", ShadowLog.getLogsForTag("test").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("test").get(1).msg.startsWith("*** Total Heap: "));
    }

    @Test
    public void createsParentDirectories() {
        File file = new File(activity.getFilesDir(), "saves/slot1/game.sav");
        assertTrue(game.createParentDirs(file.getPath()));
        assertTrue(file.getParentFile().isDirectory());
        // A second call on directories that already exist still returns true.
        assertTrue(game.createParentDirs(file.getPath()));
    }

    @Test
    public void deviceUuidStaysUntilTheDataIsCleared() {
        String uuid = game.getUUID();
        assertEquals(uuid, game.getUUID());
        // Clears the preferences that DeviceUuidFactory keeps its UUID in; the next call must give
        // a different one.
        activity.getSharedPreferences("device_uuid", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(uuid, game.getUUID());
    }

    @Test
    public void validSimPhoneIsAGsmOrCdmaPhoneWithAReadySim() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(game.isValidSimPhone());
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertTrue(game.isValidSimPhone());
        // A ready SIM is not enough when the phone type is SIP, and a GSM phone fails without a
        // ready SIM.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_SIP);
        assertFalse(game.isValidSimPhone());
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertFalse(game.isValidSimPhone());
    }

    @Test
    public void opensWebPagesAndMailAndGoesOnWhenNoAppHandlesThem() {
        game.launchWebPage("http://example.com/");
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        game.sendEmail("help@example.com", "Hint", "Stuck");
        // Mail is sent through a chooser whose wrapped intent is in EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // startActivity now throws when no activity resolves the intent. Both calls must carry on,
        // and nothing is recorded as started.
        shadowOf(activity.getApplication()).checkActivities(true);
        game.launchWebPage("http://example.com/");
        game.sendEmail("help@example.com", "Hint", "Stuck");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void zipResourceFileGivesStoredEntriesInPlace() throws IOException {
        ZipResourceFile zip = new ZipResourceFile(zip(ZipEntry.STORED, "a.bin", new byte[] { 1, 2, 3 }).getPath());
        AssetFileDescriptor entry = zip.getAssetFileDescriptor("a.bin");
        assertEquals(3, entry.getLength());
        InputStream in = entry.createInputStream();
        assertArrayEquals(new byte[] { 1, 2, 3 }, new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read() });
        in.close();
        assertNull(zip.getAssetFileDescriptor("b.bin"));
        // A deflated entry gives null, as only stored entries can be handed out in place.
        assertNull(new ZipResourceFile(zip(ZipEntry.DEFLATED, "c.bin", new byte[100]).getPath()).getAssetFileDescriptor("c.bin"));
        try {
            // A missing zip file throws IOException.
            new ZipResourceFile("/no/such.zip");
            fail();
        } catch (IOException e) {
            // the sound manager then uses the APK's assets
        }
    }
}
