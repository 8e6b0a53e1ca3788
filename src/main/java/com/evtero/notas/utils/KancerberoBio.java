/*
 * Gates protecting, unprotecting and opening notes and folders behind a biometric prompt, with the
 * master password as the fallback. A caller first runs setupBiometricAuthentication, then one of
 * dialogAddPassword, dialogAskForPassword or dialogChangeRemovePassword. Each of these records the
 * request in fields (action, protected action, note or folder id, calling activity) and starts the
 * prompt. On success, from the biometric callback or from the master password dialog, doAction
 * reads those fields back, cancels the caller's action mode, and then protects, unprotects or runs
 * the protected note or folder action. The fields are shared, mutable state, so only one request
 * can be pending at a time, and a new request overwrites the previous one.
 */
package com.evtero.notas.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.evtero.notas.ListFolderActivity;
import com.evtero.notas.MainActivity;
import com.evtero.notas.R;
import com.evtero.notas.ReadNoteActivity;
import com.evtero.notas.ReadNoteFragment;
import com.evtero.notas.SettingsActivity;
import com.evtero.notas.SettingsFragment;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.model.Carpeta;
import com.evtero.notas.model.Nota;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KancerberoBio implements Kan {

    /**
     * Host activity set in setupBiometricAuthentication: it is the FragmentActivity the prompt
     * attaches to, and every runOnUiThread call goes through it, so it must be set before any
     * dialog or action runs.
     */
    private Activity mActivity;
    private BiometricPrompt mBiometricPrompt;
    /**
     * Selects which activity's action mode doAction cancels and is passed on to
     * Nota.modoCompartir; dialogChangeRemovePassword leaves the value from the previous request in
     * place.
     */
    private int mActivityCallingConstant;
    /**
     * True when the request names no note (note id -1), so mIdAffected holds the folder id instead
     * of the note id.
     */
    private boolean mIsFolder;
    private long mNoteId;
    private long mFolderId;
    /**
     * Row id that is protected, unprotected or opened: the note id, or the folder id when
     * mIsFolder is true.
     */
    private long mIdAffected;

    /**
     * Passed unchanged to Nota and to BaseDatos.tipoRow.
     */
    private boolean mPlus;
    /**
     * One of PROTECT, OPEN or REMOVE_PROTECTION, or -1 before any request; with -1 doAction only
     * cancels the action mode.
     */
    private int mAction;
    /**
     * Constants or Carpeta action code switched on by doNoteProtectedAction and
     * doFolderProtectedAction; -1 when protecting, which matches no case.
     */
    private int mProtectedAction;

    /**
     * Every Log.v call in this class is guarded by this flag, so nothing is logged while it is
     * false.
     */
    private boolean debug = false;
    private final String LOG_TAG = "KancerberoBio";
    /**
     * Replaced by the context argument of each public dialog method, and later cast to
     * MainActivity or ListFolderActivity in doAction, so callers pass the activity itself.
     */
    private Context mContext;
    private BiometricPrompt.PromptInfo mBiometricDialog;

    // Constants to decide which action to take
    private static final int PROTECT = 100;
    private static final int OPEN = 200;
    private static final int REMOVE_PROTECTION = 300;

    /**
     * Only stores settings; the prompt is not built here, so setupBiometricAuthentication must run
     * before any method that calls authenticate, or mBiometricPrompt is still null.
     */
    public KancerberoBio(Context context, boolean plus) {

        mContext = context;

        mPlus = plus;

        // Action to take
        mAction = -1;

        // The protected action to perform (in case of open)
        mProtectedAction = -1;

        if (debug) {
            Log.v(LOG_TAG, "constructor mAction: " + mAction + " mProtectedAction: " + mProtectedAction);
        }
    }

    public void setupBiometricAuthentication(Activity activity) {

        mActivity = activity;

        // The prompt delivers its callbacks on this worker thread, which is why UI work inside
        // them is posted with runOnUiThread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The cast requires the activity passed in to be a FragmentActivity.
        mBiometricPrompt = new BiometricPrompt((FragmentActivity) mActivity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                if (debug) {
                    Log.v(LOG_TAG, "ERROR code: " + errorCode + " " + errString);
                }
                // code 13 ERROR_NEGATIVE_BUTTON, negative button pressed
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    // Tap on biometric prompt "Back to master password"
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogAskForMasterPassword();
                        }
                    });
                } else if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {

                    // Any other unrecoverable error
                    if (debug) {
                        Log.v(LOG_TAG, "BiometricPrompt.ERROR_NEGATIVE_BUTTON " +
                                "unrecoverable error");
                    }
                    // We inform to the user of the error using the same dialog but just to inform.
                    String message = "\n" + errString.toString();
                    // Cancelling (ERROR_USER_CANCELED) closes silently; every other error code is
                    // shown in the informational dialog, which posts itself to the UI thread.
                    dialogPasswordConfirmation(mContext.getString(R.string.biometric_protection_title), message, mContext);
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (debug) {
                    Log.v(LOG_TAG, "Success, biometric is recognized mAction is " + mAction);
                    Log.v(LOG_TAG, "mIdAffected " + mIdAffected);
                    Log.v(LOG_TAG, "mProtectedAction " + mProtectedAction);
                }
                // Runs on the executor thread, not the UI thread, so doAction and the note actions
                // it calls start from a background thread on this path.
                doAction();
            }

            @Override
            public void onAuthenticationFailed() {
                // A face or fingerprint that was not recognised leaves the prompt open for another
                // try, so nothing is done here beyond logging.
                super.onAuthenticationFailed();
                if (debug) {
                    Log.v(LOG_TAG, "Not recognized");
                }
            }
        });

        // Does not need a cancel button, user can use the fallback "master password",
        // that's why the negative button is added here.
        mBiometricDialog = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(mContext.getString(R.string.bio_authentication_title))
                .setSubtitle(mContext.getString(R.string.bio_authentication_subtitle))
                .setDescription(mContext.getString(R.string.bio_authentication_desc))
                .setNegativeButtonText(mContext.getString(R.string.maestro_act_desbloq))
                .build();
    }

    // Use this method to remove a password
    private void removeProtection() {

        // quitoPaso returning false is reported as an error; on true the message depends on
        // whether a folder or a note was unprotected.
        BaseDatos datos = new BaseDatos(mContext);
        datos.open();
        if (datos.quitoPaso(mIdAffected)) {
            if (mIsFolder) {
                String message = "\n" + mContext.getString(R.string.biometric_protection_removed_folder);
                dialogPasswordConfirmation(mContext.getString(R.string.biometric_protection_title), message, mContext);
            } else {
                String message = "\n" + mContext.getString(R.string.biometric_protection_removed_note);
                dialogPasswordConfirmation(mContext.getString(R.string.biometric_protection_title), message, mContext);
            }
        } else {
            // Unrecoverable error
            String message = "\n" + mContext.getString(R.string.paso_error);
            dialogPasswordConfirmation(mContext.getString(R.string.biometric_protection_title), message, mContext);
        }
        // The dialogs are queued to the UI thread, so the database closes before they appear.
        datos.close();
    }

    // Use this method to add a password.
    private void passwordProtect() {

        BaseDatos datos = new BaseDatos(mContext);
        datos.open();
        // The stored password is random and never shown; access is then gated by the biometric
        // prompt or the master password rather than by this value.
        String pass = Utils.randomString();
        // When anadoPaso returns false, no dialog is shown.
        if (datos.anadoPaso(mIdAffected, pass)) {
            if (mIsFolder) {
                String message = "\n" + mContext.getString(R.string.biometric_protection_added_folder);
                dialogPasswordConfirmation(mContext.getString(R.string.biometric_protection_title), message, mContext);
            } else {
                String message = "\n" + mContext.getString(R.string.biometric_protection_added_note);
                dialogPasswordConfirmation(mContext.getString(R.string.biometric_protection_title), message, mContext);
            }
        }
        datos.close();
    }

    @Override
    public void dialogAddPassword(Context context, long nId, long fId, int acc, int constant) {

        // Reset to -1 so a leftover open action from an earlier request cannot match a case in
        // doAction.
        mAction = PROTECT;
        mProtectedAction = -1;

        if (debug) {
            Log.v(LOG_TAG, "dialogAddPassword mAction is PROTECT 100");
        }

        mActivityCallingConstant = constant;
        mContext = context;

        mNoteId = nId;
        mFolderId = fId;
        mIsFolder = false;

        mIdAffected = nId;

        // Example: nId -1 and fId 7 give mIsFolder true and mIdAffected 7; nId 12 gives note 12.
        if (nId == -1) {
            mIsFolder = true;
            mIdAffected = fId;
        }

        // Returns at once; the result arrives later in onAuthenticationSucceeded, which calls
        // doAction.
        mBiometricPrompt.authenticate(mBiometricDialog);
    }

    // doAction() is called in mBiometricPrompt.authenticate() onAuthenticationSucceeded()
    @Override
    public void dialogChangeRemovePassword(Context context, long nId, long fId) {

        // mActivityCallingConstant is not updated here, so the calling activity from the previous
        // request still decides which action mode doAction cancels.
        mAction = REMOVE_PROTECTION;
        mProtectedAction = REMOVE_PROTECTION;

        if (debug) {
            Log.v(LOG_TAG, "dialogChangeRemovePassword mAction is REMOVE_PROTECTION 300");
        }

        mContext = context;

        mNoteId = nId;
        mFolderId = fId;
        mIsFolder = false;

        mIdAffected = nId;

        if (nId == -1) {
            mIsFolder = true;
            mIdAffected = fId;
        }

        mBiometricPrompt.authenticate(mBiometricDialog);
    }

    // doAction() is called in mBiometricPrompt.authenticate() onAuthenticationSucceeded()
    @Override
    public void dialogAskForPassword(Context context, long nId, long fId, int acc, int constant) {

        mAction = OPEN;
        mProtectedAction = acc;

        // 15: note password action, 22: folder password action
        if (acc == Constants.CONTRASENA || acc == Carpeta.CONTRASENA) {
            // A password action code skips the open path, so a successful check removes the
            // protection directly instead of running the protected-action switch.
            mAction = REMOVE_PROTECTION;
        }

        if (debug) {
            Log.v(LOG_TAG, "dialogAskForPassword mAction is OPEN 200");
            Log.v(LOG_TAG, "dialogAskForPassword() mProtectedAction " + mProtectedAction);
        }

        mContext = context;

        mActivityCallingConstant = constant;

        // Note
        mNoteId = nId;
        // Fol
        mFolderId = fId;
        mIsFolder = false;

        mIdAffected = nId;
        mProtectedAction = acc;

        if (debug) {
            Log.v(LOG_TAG, "dialogAskForPassword() mNoteId " + mNoteId + " mFolderId " + mFolderId);
        }

        // Same rule as the other requests: a note id of -1 switches the target to the folder.
        if (nId == -1) {
            mIsFolder = true;
            mIdAffected = mFolderId;
        }

        if (debug) {
            Log.v(LOG_TAG, "dialogAskForPassword() mIsFolder " + mIsFolder + " mIdAffected " + mIdAffected);
        }

        // On success doAction uses the fields set above, for example OPEN with Constants.ABRIR
        // opens note mNoteId in folder mFolderId.
        mBiometricPrompt.authenticate(mBiometricDialog);
    }

    @Override
    public void dialogPasswordDenied(Context context, long nId, long fId, int constant) {

    }

    // Dialog to inform if a note or folder is password protected now or not anymore
    @Override
    public void dialogPasswordConfirmation(String tit, String msj, Context context) {

        // The title is always the biometric protection string and the icon the fingerprint
        // drawable, whatever title argument is passed.
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.dialog_custom_title, null);

        ImageView image = promptsView.findViewById(R.id.dialog_title_icon);
        image.setImageResource(R.drawable.ic_fingerprint_white);
        TextView tv = promptsView.findViewById(R.id.title_text);
        tv.setText(context.getResources().getString(R.string.biometric_protection_title));

        // Set title to the Dialog
        AlertDialog.Builder dialogConfirmation = new AlertDialog.Builder(context)
                .setCustomTitle(promptsView);

        // Not cancelable, so the dialog only closes through OK.
        final AlertDialog.Builder dialogBuilder = dialogConfirmation
                .setMessage(msj)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Show dialog on UI Thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creating and showing must happen on the UI thread because this method is also
                // called from the biometric worker thread.
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    // Ask for master password as fallback to biometric authentication
    @Override
    public void dialogAskForMasterPassword() {

        // Built from mContext, so this requires the activity context stored by the last request.
        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_give_password, null);

        View tvDialog = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView tv = tvDialog.findViewById(R.id.title_text);
        tv.setText(mContext.getResources().getString(R.string.maestro_act_desbloq));

        // Set title to the Dialog
        AlertDialog.Builder dialogConfirmation = new AlertDialog.Builder(mContext)
                .setCustomTitle(tvDialog);

        dialogConfirmation.setView(promptsView);

        final EditText etMasterPassword = promptsView.findViewById(R.id.miPaso);
        final TextInputLayout tilMasterPassword = promptsView.findViewById(R.id.textInputLayout);

        // This empty listener only makes the OK button exist; its real handler is replaced in
        // onShow, so a wrong or empty entry does not dismiss the dialog.
        dialogConfirmation.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Help closes this dialog and branches on whether the master password still has its
        // default value: if it was changed, the lost-password dialog opens with no error prefix;
        // otherwise the user is sent toward settings.
        dialogConfirmation.setNeutralButton(R.string.menu_ayuda, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

                // "1234" is the default master password
                if (!SettingsFragment.getPrefMaestro(mContext).equals("1234")) {
                    dialogLostMasterPassword("", mContext);
                } else {
                    dialogGoToChangeMasterPassword(mContext);
                }
            }
        });

        dialogConfirmation.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the dialog but don't close when OK button is pressed, this is done in setOnShowListener
        final AlertDialog dialogGetMasterPassword = dialogConfirmation.create();

        // Get the dialog just before it is shown, set onClickListener for positive button
        dialogGetMasterPassword.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the button once the dialog is shown, which is why the
                // listener is swapped in onShow.
                Button yesButton = dialogGetMasterPassword.getButton(AlertDialog.BUTTON_POSITIVE);
                // Do not auto dismiss with OK button, an then close the dialog if contraseña correct
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Accepted only if the text equals the stored master password and is not
                        // the default value, so an unchanged default never unlocks anything even
                        // when typed correctly.
                        String clave = etMasterPassword.getText().toString();
                        // An empty field shows an error on the TextInputLayout and keeps the
                        // dialog open.
                        if (clave.length() > 0) {
                            // Contraseña correcta si concuerda con la clave maestra y no es la de por defecto
                            if (clave.equals(SettingsFragment.getPrefMaestro(mContext)) && !clave.equals("1234")) {
                                // After this is closed, then go and do the action
                                doAction();
                                // doAction runs first, on the UI thread, and only then is the
                                // dialog closed.
                                dialog.cancel();
                            } else {
                                // A wrong entry leads to the lost-password dialog with the error
                                // text prepended if a custom master password exists, or to the
                                // change-in-settings dialog if the default is still in place.
                                if (!SettingsFragment.getPrefMaestro(mContext).equals("1234")) {
                                    dialogLostMasterPassword(mContext.getString(R.string.contrasena_erronea) +
                                            "\n\n", mContext);
                                } else {
                                    dialogGoToChangeMasterPassword(mContext);
                                }
                            }

                        } else {
                            // Muestro error porque esta vacio
                            tilMasterPassword.setError(mContext.getResources().getString(R.string.paso_campo_vacio));
                        }
                    }
                });
            }
        });

        // Shown directly, so this must be called on the UI thread; the biometric error callback
        // posts it there.
        dialogGetMasterPassword.show();
    }

    @Override
    public void dialogLostMasterPassword(String extraMsg, Context context) {

        // context must be an Activity, because the support button starts the chooser from it.
        mContext = context;

        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView tv = promptsView.findViewById(R.id.title_text);
        tv.setText(mContext.getResources().getString(R.string.tit_dialogo_paso));

        // Set title to the Dialog
        AlertDialog.Builder dialogConfirmation = new AlertDialog.Builder(mContext)
                .setCustomTitle(promptsView);

        final AlertDialog.Builder dialogBuilder = dialogConfirmation
                .setMessage(extraMsg + mContext.getString(R.string.contrasena_maestra_perdida))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.intenta_de_nuevo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry opens a new master password dialog, which then calls doAction for
                        // the same pending request if the password is correct.
                        dialogAskForMasterPassword();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.email_asistencia), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Opens a chooser for any app that handles a plain-text ACTION_SEND,
                        // filled with the support address, subject and body text.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@notes.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.email_ayuda_asunto));
                        intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.email_ayuda_txt));
                        mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.enviando)));
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void dialogGoToChangeMasterPassword(Context context) {

        // context must be an Activity, because the settings button starts SettingsActivity
        // from it.
        mContext = context;

        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView tv = promptsView.findViewById(R.id.title_text);
        tv.setText(mContext.getResources().getString(R.string.tit_dialogo_paso));

        // Set title to the Dialog
        AlertDialog.Builder dialogConfirmation = new AlertDialog.Builder(mContext)
                .setCustomTitle(promptsView);

        final AlertDialog.Builder dialogBuilder = dialogConfirmation
                .setMessage(mContext.getString(R.string.contrasena_maestra_sin_cambiar))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.abrir_ajustes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Go to settings here
                        Intent i = new Intent(mContext, SettingsActivity.class);
                        // Only opens settings; the pending request is not resumed from here.
                        mContext.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called after a successful biometric or master password check; it relies on the fields set by
     * the last dialog method.
     */
    private void doAction() {

        // 2000: called from MainActivity, 3000: called from ListFolderActivity
        if (mActivityCallingConstant == Constants.MAIN_ACTIVITY) {
            // The cast matches the constant, so the context stored for that request must be the
            // activity named by the constant; any other constant cancels nothing.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).actionModeCancelled();
                }
            });
        } else if (mActivityCallingConstant == Constants.LIST_FOLDER_ACTIVITY) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ListFolderActivity) mContext).actionModeCancelled();
                }
            });
        }

        // Only one branch runs; mAction -1 reaches none of them.
        if (mAction == PROTECT) {

            passwordProtect();

            if (debug) {
                Log.v(LOG_TAG, "mAction is PROTECT");
            }

        } else if (mAction == OPEN) {

            if (debug) {
                Log.v(LOG_TAG, "mAction is OPEN");
            }

            // Access password protected notes or folders
            BaseDatos datos = new BaseDatos(mContext);
            // Opened here and closed below; doFolderProtectedAction also closes it after reading
            // the folder title.
            datos.open();

            if (mIsFolder) {
                // Compruebo si el id es de carpeta
                if (debug) {
                    Log.v(LOG_TAG, "folder");
                }
                // Folder actions need the folder title, which is read from this database.
                doFolderProtectedAction(datos);

            } else {
                if (debug) {
                    Log.v(LOG_TAG, "note");
                }
                // Es nota
                final Nota note = new Nota(mContext, mPlus);

                // Note actions look up their data through Nota, so only the ids are passed on.
                doNoteProtectedAction(note);

            }
            datos.close();

        } else if (mAction == REMOVE_PROTECTION) {

            if (debug) {
                Log.v(LOG_TAG, "mProtectedAction is REMOVE_PROTECTION");
            }

            removeProtection();
        }
    }

    /**
     * Runs the note action code stored in mProtectedAction; any code without a case does nothing.
     */
    private void doNoteProtectedAction(final Nota note) {
        switch (mProtectedAction) {
            case Constants.ABRIR:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.ABRIR");
                }
                // Open and edit run on the calling thread, which is the biometric worker thread on
                // that path and the UI thread after the master password.
                note.abrirNota(mNoteId, mFolderId);
                break;
            case Constants.EDITAR_N:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.EDITAR_N");
                }
                note.editarNota(mNoteId, mFolderId);
                break;
            case Constants.COMPARTIR:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.COMPARTIR");
                }
                note.compartirNota(mNoteId);
                break;
            case Constants.COMPARTIR_PLUS:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.COMPARTIR_PLUS");
                }
                // Share and export touch the UI, so they are posted to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        note.modoCompartir(mNoteId, mContext, mActivityCallingConstant);
                    }
                });
                break;
            case Constants.EXPORTAR_TXT:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.EXPORTAR_TXT");
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        note.exportarNota(mNoteId, mContext);
                    }
                });
                break;
            case Constants.READ:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.READ");
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is null when the read fragment is not attached, and then
                        // nothing is refreshed.
                        ReadNoteActivity readNoteActivity = (ReadNoteActivity) ReadNoteFragment.getInstance().getActivity();
                        if (readNoteActivity != null) {
                            // Get current visible ReadNoteFragment
                            ReadNoteFragment fragment = readNoteActivity.getCurrentReadNoteFragment();
                            // Set note revealed AFTER correct password given, then refresh the note
                            fragment.setRevealed(true);
                            // Revealed is set first, so the refresh shows the note content.
                            fragment.refreshNoteData();
                        }
                    }
                });
                break;
            case Constants.CONTRASENA:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Constants.CONTRASENA");
                }
                // Starts a fresh authentication, so removing protection needs a second successful
                // check.
                dialogChangeRemovePassword(mContext, mNoteId, mFolderId);
                break;
        }
    }

    private void doFolderProtectedAction(BaseDatos datos) {
        // Reads the folder title first and closes the database before dispatching; unmatched
        // action codes do nothing.
        final Carpeta miCarpeta = new Carpeta(mContext);
        // The title comes from mIdAffected, which is the folder id on this path.
        final String tituloCarpeta = datos.tipoRow(mIdAffected, mPlus);
        datos.close();
        switch (mProtectedAction) {
            case Carpeta.ABRIR:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Carpeta.ABRIR");
                }
                miCarpeta.abrirCarpeta(mIdAffected, tituloCarpeta);
                break;
            case Carpeta.EXPORTAR_TXT_C:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Carpeta.EXPORTAR_TXT_C");
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        miCarpeta.exportarCarpeta(mIdAffected, tituloCarpeta, mContext);
                    }
                });
                break;
            case Carpeta.EXPORTAR_TXT_C_SEND:
                // Share the folder as text files
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        miCarpeta.shareFolderAsTxtFiles(mIdAffected, tituloCarpeta, mContext);
                    }
                });
                break;
            case Carpeta.CONTRASENA:
                if (debug) {
                    Log.v(LOG_TAG, "mProtectedAction is Carpeta.CONTRASENA");
                }
                // Passing -1 as the note id makes dialogChangeRemovePassword treat mFolderId as
                // the target.
                dialogChangeRemovePassword(mContext, -1, mFolderId);
                break;
        }
    }
}
