/*
 * Stand-in for the native engine (libmain.so): the native methods of com.g5e.KDNativeContext.
 */
package libmain;

import com.g5e.KDNativeContext;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@Implements(KDNativeContext.class)
public class ShadowKDNativeContext {

    @Implementation
    protected void kdInitNative(int displayWidth, int displayHeight, int displayDensity, String bootId) {
        Engine.record("kdInitNative", displayWidth, displayHeight, displayDensity, bootId);
    }

    @Implementation
    protected int kdEventsPendingNative() {
        Engine.record("kdEventsPendingNative");
        // Always 0 here, so each frame of KDNativeActivity's loop calls yield only once.
        return 0;
    }

    @Implementation
    protected void kdShowMessageNative(int result) {
        Engine.record("kdShowMessageNative", result);
    }

    @Implementation
    protected void kdShutdownNative() {
        Engine.record("kdShutdownNative");
    }

    @Implementation
    protected void kdPauseNative() {
        Engine.record("kdPauseNative");
    }

    @Implementation
    protected void kdResumeNative() {
        Engine.record("kdResumeNative");
    }

    @Implementation
    protected void kdLowMemNative() {
        Engine.record("kdLowMemNative");
    }

    @Implementation
    protected int kdPutenvNative(String envVar) {
        Engine.record("kdPutenvNative", envVar);
        Engine.putenv(envVar);
        return 0;
    }

    @Implementation
    protected boolean kdMainNative(String[] argv) {
        Engine.record("kdMainNative", (Object) argv);
        // True until a test calls Engine.end.
        return !Engine.isEnded();
    }

    /** The asset inside the APK that KD_APK_PATH names: its descriptor, offset and length, or -1. */
    @Implementation
    protected int kdOpenAssetFd(String fileName, long[] offsetAndLength) throws IOException {
        Engine.record("kdOpenAssetFd", fileName);
        // Needs KD_APK_PATH to have been put through kdPutenvNative first; the path's first seven
        // characters, the length of "/native", are dropped.
        File apk = new File(Engine.env("KD_APK_PATH").substring("/native".length()));
        ZipArchiveEntry entry = Engine.asset(apk, fileName);
        if (entry == null) {
            return -1;
        }
        offsetAndLength[0] = entry.getDataOffset();
        offsetAndLength[1] = entry.getSize();
        return openFd(apk);
    }

    /** A descriptor of the file that nothing on the Java side closes: the caller owns it. */
    private static int openFd(File file) throws IOException {
        FileDescriptor fd = new FileInputStream(file).getFD();
        try {
            Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregisterCleanup.setAccessible(true);
            unregisterCleanup.invoke(fd);
            Field descriptor = FileDescriptor.class.getDeclaredField("fd");
            descriptor.setAccessible(true);
            return descriptor.getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
