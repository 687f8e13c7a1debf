/*
 * Stand-in for the native engine (libmain.so): the Facebook result callbacks.
 */
package libmain;

import com.g5e.KDNativeFacebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only records its handle and result in Engine; nothing else happens.
 */
@Implements(KDNativeFacebook.class)
public class ShadowKDNativeFacebook {

    @Implementation
    protected static void kdFacebookEndLogin(int nativeHandle, int result) {
        Engine.record("kdFacebookEndLogin", nativeHandle, result);
    }

    @Implementation
    protected static void kdFacebookEndLogout(int nativeHandle, int result) {
        Engine.record("kdFacebookEndLogout", nativeHandle, result);
    }

    @Implementation
    protected static void kdFacebookEndDialog(int nativeHandle, int result) {
        Engine.record("kdFacebookEndDialog", nativeHandle, result);
    }

    @Implementation
    protected static void kdFacebookEndUpload(int nativeHandle, int result) {
        Engine.record("kdFacebookEndUpload", nativeHandle, result);
    }
}
