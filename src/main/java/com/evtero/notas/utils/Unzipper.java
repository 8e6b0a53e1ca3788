/*
 * Unpacks the zip named at construction into the output folder, one entry at a time, streaming
 * each file's bytes through a single 8 KB buffer. Directory entries become folders. File entries
 * have their parent folders created first, then their contents copied. The first IOException ends
 * the run, logs both paths and returns false; files already written are left in place.
 */
package com.evtero.notas.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip into a folder.
 */
public class Unzipper {

    private static final String LOG_TAG = "Unzipper";
    private final String mZipFile;
    private final String mOutputFolder;

    public Unzipper(String zipFile, String outputFolder) {
        mZipFile = zipFile;
        mOutputFolder = outputFolder;
    }

    /**
     * Writes every entry of the zip under the output folder. Returns false on any read or write
     * error.
     */
    public boolean unzip() {
        // One buffer serves every entry, so memory use stays the same whatever the size of the
        // zip.
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(mZipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are relative paths, so an entry "a/b.txt" with output folder "/out"
                // is written to "/out/a/b.txt".
                File target = new File(mOutputFolder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // A zip need not hold a directory entry before each file, so the file's folder
                    // is made here if it is missing.
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        int length;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                }
                in.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error unzipping " + mZipFile + " to " + mOutputFolder + " " + e.toString());
            return false;
        }
    }
}
