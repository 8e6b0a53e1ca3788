package com.evtero.notas.utils;

import android.os.Environment;

/**
 * File helpers of the current screens.
 */
public class FileUtils {

    /**
     * True only for MEDIA_MOUNTED. A read-only mount counts as absent, because export has to write.
     */
    public static boolean tengoTarjetaSD() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }
}
