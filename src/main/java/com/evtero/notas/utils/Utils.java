package com.evtero.notas.utils;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;

import com.evtero.notas.SettingsFragment;

import java.io.File;
import java.security.SecureRandom;

/**
 * Small helpers shared by the current screens.
 */
public class Utils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * True when the device can authenticate with biometrics and the user turned the option on.
     */
    public static boolean checkUserBiometricSupport(Context context) {
        return checkBiometricSupport(context) && SettingsFragment.getBiometricUse(context);
    }

    /**
     * True when the device can authenticate with biometrics.
     */
    public static boolean checkBiometricSupport(Context context) {
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * A random alphanumeric string of 32 characters.
     */
    public static String randomString() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Deletes a file, or a folder with everything in it; when debug is on, each deletion is
     * logged under logTag.
     */
    public static void deleteRecursive(File fileOrDirectory, boolean debug, String logTag) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child, debug, logTag);
                }
            }
        }
        boolean deleted = fileOrDirectory.delete();
        if (debug) Log.v(logTag, (deleted ? "Deleted " : "Failed to delete ") + fileOrDirectory.getAbsolutePath());
    }
}
