/*
 * Stand-in for the native engine (libmain.so): HydraGame's native methods. getPCMData decodes
 * nothing: it gives the named asset's bytes as they are.
 */
package libmain;

import com.dradavex.hydra.HydraGame;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(HydraGame.class)
public class ShadowHydraGame {

    @RealObject
    private HydraGame realGame;

    @Implementation
    protected void init() {
        Engine.record("HydraGame.init", realGame.getApkPath());
    }

    @Implementation
    protected byte[] getPCMData(String path) throws IOException {
        Engine.record("HydraGame.getPCMData", path);
        File apk = new File(realGame.getApkPath());
        ZipArchiveEntry entry = Engine.asset(apk, path);
        if (entry == null) {
            return null;
        }
        // Assets are stored uncompressed, so the bytes stand in the APK at the entry's offset.
        byte[] data = new byte[(int) entry.getSize()];
        RandomAccessFile file = new RandomAccessFile(apk, "r");
        try {
            file.seek(entry.getDataOffset());
            file.readFully(data);
        } finally {
            file.close();
        }
        return data;
    }
}
