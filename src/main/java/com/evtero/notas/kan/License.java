/*
 * Keeps the app's license flag and an installation ID, which are loaded from a private
 * SharedPreferences file named by PREFS_NAME when the first instance is created. All state lives
 * in static fields, so the single instance returned by getInstance is only a handle to them.
 * setLicense writes the flag back both to the preferences and to memory. setLicense falls back to
 * the Context saved by the first getInstance call, so that call must come before setLicense is
 * passed a null context.
 */
package com.evtero.notas.kan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

// Class responsible for storing the license (valid) state of the app in SharedPreferences

public class License {

    /**
     * Mirrors the "valid" preference key and is shared by every caller. It stays false until a
     * stored true is read or setLicense(…, true) runs.
     */
    private static boolean valid;
    private static License mLicense;
    private static Context mContext;
    /**
     * Random UUID string that is kept under the "install" key, so it stays the same across
     * launches once it has been saved.
     */
    private static String installID;
    private static PurchaseInfoGPlay purchaseInfo;
    public static final String LOG_TAG = "nNotesLicense";
    public static final String PREFS_NAME = "lnna"; // name to hide
    private boolean debug = false;



    /**
     * Reads the stored values into the static fields first, so a saved install ID is reused. A new
     * UUID is created and saved only when no "install" key exists.
     */
    private License(Context context) {
                getStoredLicense(context);
        // Get installation ID, or generate if it doesn't exist
        if (installID == null) {
            String uuid = UUID.randomUUID().toString();
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("install", uuid);
            editor.apply();
            // Set in memory at once because apply() writes in the background, so getInstallID
            // returns the new ID even before the write finishes.
            installID = uuid;
            if (debug) Log.v(LOG_TAG,"Stored install id "+installID);
        }
    }

    /**
     * Only the first call creates the instance and stores its context in mContext. Later calls
     * ignore their context argument.
     */
    public static License getInstance(Context context) {
        if (mLicense == null) {
            mLicense = new License(context);
            mContext = context;
        }
        return mLicense;
    }

    public boolean gotLicense() {
        return valid;
    }

    private void getStoredLicense(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        valid = settings.getBoolean("valid", false);
        installID = settings.getString("install", null);
        if (debug) Log.v(LOG_TAG,"getStoredLicense result valid "+valid+" install ID "+installID);
    }

    public String getInstallID() {
        return installID;
    }

    public PurchaseInfoGPlay getPurchaseInfo() {
        return purchaseInfo;
    }

    public void setPurchaseInfo(PurchaseInfoGPlay pi) {
        purchaseInfo = pi;
    }

    /**
     * Both branches write the "valid" key and the static flag together, so gotLicense and the
     * stored value stay in step. Passing a null context uses mContext, which stays null until
     * getInstance has run.
     */
    public static void setLicense(Context context,boolean license) {
        if (context == null) context = mContext;
        if (license) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("valid", true);
            editor.apply();
            valid = true;
        } else {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("valid", false);
            editor.apply();
            valid = false;
        }
    }
}
