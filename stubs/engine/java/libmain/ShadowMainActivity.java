/*
 * Stand-in for the native engine (libmain.so): MainActivity's native init.
 */
package libmain;

import com.g5e.mastersofmystery1.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

    /**
     * Only records its arguments; no native engine initialization runs.
     */
    @Implementation
    protected void init(String apkPath, int screenWidth, int screenHeight, float bgWidth, float bgHeight) {
        Engine.record("MainActivity.init", apkPath, screenWidth, screenHeight, bgWidth, bgHeight);
    }
}
