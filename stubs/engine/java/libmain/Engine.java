/*
 * Stand-in for the native engine, libmain.so, which is not rebuilt here. The Shadow* classes beside
 * this one take the place of the app's native methods under Robolectric: each call is recorded here,
 * in order and with its arguments, for tests and the start to read.
 */
package libmain;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Engine {

    private static final List<String> CALLS = new ArrayList<String>();
    private static final Map<String, String> ENV = new LinkedHashMap<String, String>();
    private static volatile boolean ended;
    /** The application of the test that the record belongs to: each test starts a new record. */
    private static Object application;

    private Engine() {
    }

    private static synchronized void sameTest() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            CALLS.clear();
            ENV.clear();
            ended = false;
        }
    }

    static synchronized void record(String method, Object... args) {
        sameTest();
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; ++i) {
            call.append(i == 0 ? "" : ", ");
            call.append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
        }

        CALLS.add(call.append(')').toString());
    }

    /** Every call so far, as "method(arguments)". */
    public static synchronized List<String> calls() {
        sameTest();
        return new ArrayList<String>(CALLS);
    }

    /** The calls of one method. */
    public static synchronized List<String> calls(String method) {
        List<String> result = new ArrayList<String>();
        for (String call : calls()) {
            if (call.startsWith(method + "(")) {
                result.add(call);
            }
        }
        return result;
    }

    /** The value of a variable that kdPutenvNative received, or null. */
    public static synchronized String env(String name) {
        sameTest();
        return ENV.get(name);
    }

    static synchronized void putenv(String envVar) {
        int split = envVar.indexOf('=');
        ENV.put(envVar.substring(0, split), envVar.substring(split + 1));
    }

    /** From now on the engine's main returns false: the engine is done. */
    public static void end() {
        sameTest();
        ended = true;
    }

    static boolean isEnded() {
        return ended;
    }

    /** The APK's entry assets/name (stored uncompressed), or null when it has none. */
    static ZipArchiveEntry asset(File apk, String name) throws IOException {
        ZipFile zip = ZipFile.builder().setFile(apk).get();
        try {
            return zip.getEntry("assets/" + name);
        } finally {
            zip.close();
        }
    }
}
