/*
 * Stand-in for the APK expansion libraries (the downloader and zip file libraries, which no registry
 * serves as a jar). Only the members that the app calls.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;

/** A zip whose stored (uncompressed) entries are read in place, through descriptors of the zip file. */
public class ZipResourceFile {

    private final File mFile;
    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        mZip = ZipFile.builder().setFile(mFile).get();
    }

    /** The entry's bytes inside the zip file; null for an absent or compressed entry. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipArchiveEntry entry = mZip.getEntry(assetPath);
        if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getSize());
        } catch (IOException e) {
            return null;
        }
    }
}
