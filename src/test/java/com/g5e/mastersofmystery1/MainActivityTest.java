package com.g5e.mastersofmystery1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.dradavex.hydra.HydraConfig;

import libmain.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so init, the engine's start and
     * the first frames have run before any test body.
     */
    private final ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = game.get();

    @Test
    public void startsTheEngineAndShowsTheWings() {
        String apk = activity.getApkPath();
        // The APK path reaches the engine prefixed with "/native";
        // ShadowKDNativeContext.kdOpenAssetFd strips that prefix again before it opens the APK.
        assertEquals("/native" + apk, Engine.env("KD_APK_PATH"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.env("KD_DATA_PATH"));
        // 320, 470 and 160 match Robolectric's default screen, 320x470 at mdpi; a bootId of null
        // is recorded as "null" by String.valueOf.
        assertEquals(Arrays.asList("kdInitNative(320, 470, 160, null)"), Engine.calls("kdInitNative"));
        assertEquals(Arrays.asList("HydraGame.init(" + apk + ")"), Engine.calls("HydraGame.init"));
        // The last two arguments are floats, so they are recorded as "320.0" and "470.0".
        assertEquals(Arrays.asList("MainActivity.init(" + apk + ", 320, 470, 320.0, 470.0)"), Engine.calls("MainActivity.init"));
        // Only the first call is checked because the main loop keeps adding kdMainNative calls;
        // the argv array is recorded through Arrays.toString, hence the brackets.
        assertEquals("kdMainNative([com.g5e.mastersofmystery1])", Engine.calls("kdMainNative").get(0));
        assertTrue(activity.findViewById(R.id.layout_wings).isShown());

        assertEquals(320, activity.deviceWidth());
        assertEquals(470, activity.deviceHeight());
        assertEquals(Build.PRODUCT, activity.deviceName());
        // Reads the private field hydra of the activity, then that object's mConfig, by
        // reflection.
        HydraConfig config = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "hydra"), "mConfig");
        assertTrue(config.audioAssetLocation, config.audioAssetLocation.endsWith(
                "/Android/obb/com.g5e.mastersofmystery1/main.1.com.g5e.mastersofmystery1.obb"));
    }

    @Test
    public void lifecycleReachesTheEngineAndTheMainLoopStopsWithIt() {
        // Running 100 ms of posted main-looper work lets the frame loop repeat; more than 5
        // kdMainNative calls show that it reschedules itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Engine.calls("kdMainNative").size() > 5);
        int seen = Engine.calls().size();
        game.pause();
        game.resume();
        activity.onLowMemory();
        game.pause().stop().destroy();
        List<String> calls = new ArrayList<String>(Engine.calls().subList(seen, Engine.calls().size()));
        // Frame and event-poll calls interleave with the lifecycle calls, so they are dropped. The
        // expected list then reads: pause and resume, low memory, then a second pause from
        // pause().stop().destroy(), and shutdown from destroy; stop adds nothing.
        calls.removeIf(call -> call.startsWith("kdMainNative") || call.startsWith("kdEventsPendingNative"));
        assertEquals(Arrays.asList("kdPauseNative()", "kdResumeNative()", "kdLowMemNative()", "kdPauseNative()",
                "kdShutdownNative()"), calls);
        int frames = Engine.calls("kdMainNative").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // No new frames after destroy show that the loop stopped with the activity.
        assertEquals(frames, Engine.calls("kdMainNative").size());
    }

    @Test
    public void engineEndingFinishesTheActivity() {
        // From now on kdMainNative returns false; the next frame, run within the 20 ms idle, sees
        // that, and the activity finishes.
        Engine.end();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(activity.isFinishing());
    }
}
