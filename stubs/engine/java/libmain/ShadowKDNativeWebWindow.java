/*
 * Stand-in for the native engine (libmain.so): the web window's page events.
 */
package libmain;

import com.g5e.KDNativeWebWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(KDNativeWebWindow.class)
public class ShadowKDNativeWebWindow extends ShadowWebView {

    @Implementation
    protected static void kdHandlePageStarted(int nativeHandle) {
        Engine.record("kdHandlePageStarted", nativeHandle);
    }

    @Implementation
    protected static void kdHandlePageFinished(int nativeHandle) {
        Engine.record("kdHandlePageFinished", nativeHandle);
    }

    @Implementation
    protected static void kdHandleReceivedError(int nativeHandle) {
        Engine.record("kdHandleReceivedError", nativeHandle);
    }

    @Implementation
    protected static boolean kdHandleUrlLoad(int nativeHandle, String url) {
        Engine.record("kdHandleUrlLoad", nativeHandle, url);
        // Always false in this stub, whatever the handle or URL.
        return false;
    }
}
