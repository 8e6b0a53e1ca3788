/*
 * Declares the password dialogs without building any of them, so each implementation decides how
 * they look. Every method receives the Context to show in, except dialogAskForMasterPassword,
 * which takes no parameters.
 */
package com.evtero.notas.utils;

import android.content.Context;

/**
 * The password dialogs, with or without biometrics (Kancerbero, KancerberoBio).
 */
public interface Kan {

    void dialogAddPassword(Context context, long nId, long fId, int acc, int constant);

    void dialogChangeRemovePassword(Context context, long nId, long fId);

    void dialogAskForPassword(Context context, long nId, long fId, int acc, int constant);

    void dialogPasswordDenied(Context context, long nId, long fId, int constant);

    void dialogPasswordConfirmation(String tit, String msj, Context context);

    void dialogAskForMasterPassword();

    void dialogLostMasterPassword(String extraMsg, Context context);

    void dialogGoToChangeMasterPassword(Context context);
}
