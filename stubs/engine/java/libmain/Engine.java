/*
 * Stand-in for the native engine, libmain.so, which is not rebuilt here. The Shadow* classes beside
 * this one take the place of the app's native methods under Robolectric: each call is recorded here,
 * in order and with its arguments, for tests and the start to read.
 */
package libmain;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Engine {

    private static final List<String> CALLS = new ArrayList<String>();
    /** The variables that kdPutenvNative received. */
    public static final Map<String, String> ENV = new LinkedHashMap<String, String>();
    private static volatile boolean ended;

    private Engine() {
    }

    static synchronized void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; ++i) {
            call.append(i == 0 ? "" : ", ");
            call.append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
        }

        CALLS.add(call.append(')').toString());
    }

    /** Every call so far, as "method(arguments)". */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(CALLS);
    }

    /** The calls of one method. */
    public static synchronized List<String> calls(String method) {
        List<String> result = new ArrayList<String>();
        for (String call : CALLS) {
            if (call.startsWith(method + "(")) {
                result.add(call);
            }
        }
        return result;
    }

    /** From now on the engine's main returns false: the engine is done. */
    public static void end() {
        ended = true;
    }

    static boolean isEnded() {
        return ended;
    }

    public static synchronized void reset() {
        CALLS.clear();
        ENV.clear();
        ended = false;
    }

    /** The stored entry assets/name of the APK, with the APK's zip, or null when it has none. */
    static ZipArchiveEntry asset(File apk, String name) throws IOException {
        ZipFile zip = ZipFile.builder().setFile(apk).get();
        try {
            return zip.getEntry("assets/" + name);
        } finally {
            zip.close();
        }
    }
}
