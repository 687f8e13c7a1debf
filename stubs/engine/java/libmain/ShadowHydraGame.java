/*
 * Stand-in for the native engine (libmain.so): HydraGame's native methods. getPCMData decodes
 * nothing: it gives the named asset's bytes as they are.
 */
package libmain;

import com.dradavex.hydra.HydraGame;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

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
        ZipFile apk = ZipFile.builder().setFile(new File(realGame.getApkPath())).get();
        try {
            ZipArchiveEntry entry = apk.getEntry("assets/" + path);
            if (entry == null) {
                return null;
            }
            InputStream in = apk.getInputStream(entry);
            return IOUtils.toByteArray(in);
        } finally {
            apk.close();
        }
    }
}
