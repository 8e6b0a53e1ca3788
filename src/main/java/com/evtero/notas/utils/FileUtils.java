package com.evtero.notas.utils;

import com.evtero.notas.Backup;

/**
 * File helpers of the current screens.
 */
public class FileUtils {

    /**
     * True only when external storage is mounted writable: the same check as Backup's.
     */
    public static boolean tengoTarjetaSD() {
        return Backup.tengoTarjetaSD();
    }
}
