package com.evtero.notas.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of a folder into a zip, each entry at the zip's root.
 */
public class Zipper {

    private static final String LOG_TAG = "Zipper";

    /**
     * Zips every file directly inside folder into zipPath, leaving out the zip itself.
     * Returns false when the zip could not be written.
     */
    public boolean zipFiles(String folder, String zipPath) {
        File zipFile = new File(zipPath);
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (!file.isFile() || file.getAbsolutePath().equals(zipFile.getAbsolutePath())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error zipping " + folder + " to " + zipPath + " " + e.toString());
            return false;
        }
    }
}
