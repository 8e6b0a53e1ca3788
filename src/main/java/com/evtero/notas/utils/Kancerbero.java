/*
 * Shows the password dialogs for notes and folders: setting a password, changing or removing it,
 * asking for it before an action, and falling back to a master password kept in the settings. Item
 * passwords are hashed by pasoPorKan and stored or compared through BaseDatos, while the master
 * password is compared as plain text with SettingsFragment.getPrefMaestro. When a check passes,
 * the pending action code in mActionId is carried out through Carpeta or Nota. The dialogs share
 * state through instance fields: each entry method writes them before building its dialog, and
 * later dialogs such as dialogAskForMasterPassword read whatever the last entry method left there.
 * A noteId of -1 makes each method that takes a noteId treat folderId as the target.
 */
package com.evtero.notas.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One instance holds the state of one password flow. Button listeners read the fields when they
 * are clicked, not when the dialog is built, so starting a new flow on the same instance while an
 * older dialog is open changes what that older dialog acts on.
 */
public class Kancerbero implements Kan {

    /**
     * Action to run once the password or master password is accepted. It is matched against
     * Carpeta constants in folder mode and against Constants values in note mode.
     */
    private int mActionId;
    /**
     * Identifies the calling screen. When it equals Constants.MAIN_ACTIVITY or
     * Constants.LIST_FOLDER_ACTIVITY, mContext is cast to MainActivity or ListFolderActivity to
     * end its action mode, so the value must match the real type of the context.
     */
    private int mActivityCallingConstant;
    // Globals
    private Context mContext;
    /**
     * A value of -1 marks the flow as a folder flow; it is otherwise passed to the Nota calls and
     * to dialogChangeRemovePassword.
     */
    private long mNoteId;
    private long mFolderId;
    /**
     * Row id used in every BaseDatos password call: noteId, or folderId when noteId is -1.
     */
    private long idAffected;
    private boolean isFolder;
    /**
     * Fixed at construction and passed to the Nota constructor and to BaseDatos.tipoRow.
     */
    private boolean mPlus;


    /**
     * The entry methods replace mContext with their own context argument. The constructor's
     * context is only used if dialogAskForMasterPassword is called before any of them.
     */
    public Kancerbero(Context context, boolean plus) {
        this.mContext = context;
        this.mPlus = plus;
    }

    /**
     * Hashes text with MD5 over the bytes from String.getBytes() and returns the digest as
     * lowercase hex. Stored hashes are compared with the output of this method, so any change to
     * its formatting makes existing passwords stop matching. It returns null if MD5 is
     * unavailable, and callers treat null as a failed hash.
     */
    public String pasoPorKan(String text) {
        String md5 = null;
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(text.getBytes());
            byte[] digest = crypt.digest();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // The 0xFF mask turns the signed byte into 0..255, so byte -1 gives 255 and then
                // "ff" instead of "ffffffff". No padding is added, so byte 5 adds the single
                // character "5".
                hex.append(Integer.toHexString(digest[i] & 0xFF));
            }
            md5 = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }


    /**
     * Shows the dialog for setting a new password. The ids, actionId and constant are stored in
     * fields first because the click listener and any follow-up dialog read them from there.
     */
    public void dialogAddPassword(Context context, long noteId, long folderId, final int actionId, final int constant) {


        this.mContext = context;
        this.mNoteId = noteId;
        this.mFolderId = folderId;
        mActionId = actionId;
        isFolder = false;
        idAffected = noteId;

        // -1 is the folder marker: for example noteId -1 with folderId 7 makes idAffected 7 and
        // selects the folder texts below.
        if (noteId == -1) {
            isFolder = true;
            idAffected = folderId;
        }

        mActivityCallingConstant = constant;

        LayoutInflater li = LayoutInflater.from(mContext);
        // The layout is inflated with no parent because AlertDialog.Builder.setView attaches it.
        View promptsView = li.inflate(R.layout.dialog_add_password, null);

        // Custom title
        View warningTitle = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView title = warningTitle.findViewById(R.id.title_text);

        // Only the title text differs between folders and notes; the layout is the same.
        if (isFolder) {
            title.setText(mContext.getResources().getString(R.string.txt_paso_title_anado_c));
        } else {
            title.setText(mContext.getResources().getString(R.string.txt_paso_title_anado));
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).setCustomTitle(warningTitle);

        // set dialog message
        alertDialogBuilder.setView(promptsView);

        final EditText passwordEditText = promptsView.findViewById(R.id.miPaso);
        final TextInputLayout textInputLayout = promptsView.findViewById(R.id.textInputLayout);

        // A placeholder listener is registered only so the positive button exists. AlertDialog
        // closes itself after a DialogInterface listener runs, so the real handler is set as a
        // View listener in onShow, which lets the dialog stay open when the field is empty.
        alertDialogBuilder.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // this is a dummy listener, the real one is overrided below
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final Dialog dialogAddPassword = alertDialogBuilder.create();

        // getButton works only once the dialog is created, so the positive button's listener is
        // replaced when the dialog is shown.
        dialogAddPassword.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonAccept = ((AlertDialog) dialogAddPassword).getButton(DialogInterface.BUTTON_POSITIVE);
                buttonAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The plain text is kept to show it back in the confirmation message; only
                        // its hash is stored.
                        String ponDato = passwordEditText.getText().toString();
                        // An empty field shows an error on the TextInputLayout and leaves the
                        // dialog open; nothing is written.
                        if (ponDato.length() > 0) {
                            String mikan = pasoPorKan(ponDato);
                            if (mikan != null) {
                                BaseDatos miBase = new BaseDatos(mContext);
                                miBase.open();
                                // anadoPaso stores the hash for idAffected, and its boolean result
                                // picks the success or error message.
                                if  (miBase.anadoPaso(idAffected, mikan)) {

                                    // If the stored master preference equals the literal "1234",
                                    // the paso_aviso_maestra text is added after a blank line; any
                                    // other value gives only the confirmation and the entered
                                    // password.
                                    if (SettingsFragment.getPrefMaestro(mContext).equals("1234")) {

                                        if (isFolder) {
                                            // warn of no password set
                                            dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_anadido_ok_c)
                                                    + "\n"
                                                    + ponDato
                                                    + "\n\n"
                                                    + mContext.getString(R.string.paso_aviso_maestra), mContext);

                                        } else {
                                            // warn of no password set
                                            dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_anadido_ok)
                                                    + "\n"
                                                    + ponDato
                                                    + "\n\n"
                                                    + mContext.getString(R.string.paso_aviso_maestra), mContext);
                                        }

                                    } else {
                                        if (isFolder) {
                                            // Do not warn of lost Master Password
                                            dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_anadido_ok_c) + "\n" + ponDato, mContext);
                                        } else {
                                            // Do not warn of lost Master Password
                                            dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_anadido_ok) + "\n" + ponDato, mContext);

                                        }
                                    }

                                } else {
                                    dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_error), mContext);
                                }

                                // The database is opened for each click and closed after the
                                // result dialog has been shown.
                                miBase.close();

                            } else {
                                // A null hash leads to the denied dialog, which stores the same
                                // ids again.
                                dialogPasswordDenied(mContext, mNoteId, mFolderId, mActionId);
                            }
                            // The calling screen's action mode is ended whether saving succeeded
                            // or failed. Any other constant skips this step.
                            if (mActivityCallingConstant == Constants.MAIN_ACTIVITY) {
                                ((MainActivity) mContext).actionModeCancelled();
                            } else if (mActivityCallingConstant == Constants.LIST_FOLDER_ACTIVITY) {
                                ((ListFolderActivity) mContext).actionModeCancelled();
                            }

                            // The dialog here is the onShow argument, the same add-password
                            // dialog, so it closes only after non-empty input.
                            dialog.cancel();

                        } else {
                            // Empty password field
                            textInputLayout.setError(mContext.getResources().getString(R.string.paso_campo_vacio));
                        }
                    }
                });
            }
        });

        // show it
        dialogAddPassword.show();
    }

    /**
     * Changes or removes an existing password. It takes no action or caller argument, so mActionId
     * and mActivityCallingConstant keep the values from the previous entry method, and the
     * action-mode step below uses that earlier caller.
     */
    public void dialogChangeRemovePassword(Context context, long noteId, long folderId) {


        this.mContext = context;
        this.mNoteId = noteId;
        this.mFolderId = folderId;
        isFolder = false;
        idAffected = noteId;

        // Same -1 folder rule as the other entry methods.
        if (noteId == -1) {
            isFolder = true;
            idAffected = folderId;
        }

        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_add_password, null);

        // Custom title
        View warningTitle = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView title = warningTitle.findViewById(R.id.title_text);

        // One title serves notes and folders; only the result messages differ.
        title.setText(mContext.getResources().getString(R.string.txt_paso_title_cambio));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).setCustomTitle(warningTitle);

        // set dialog message
        alertDialogBuilder.setView(promptsView);

        final EditText passwordEditText = promptsView.findViewById(R.id.miPaso);
        final TextInputLayout textInputLayout = promptsView.findViewById(R.id.textInputLayout);

        // Placeholder only; the real handler is set in onShow so that empty input does not close
        // the dialog.
        alertDialogBuilder.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // this is a dummy listener, the real one is overrided below
            }
        });

        // The neutral button removes the password with quitoPaso for idAffected and, like any
        // DialogInterface listener, closes the dialog. The text field is ignored on this path.
        alertDialogBuilder.setNeutralButton(R.string.quitar_paso, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                BaseDatos miBase = new BaseDatos(mContext);
                miBase.open();
                // The result of quitoPaso picks the folder or note success message, or paso_error.
                if (miBase.quitoPaso(idAffected)) {
                    if (isFolder) {
                        dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_quitado_ok_c), mContext);
                    } else {
                        dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_quitado_ok), mContext);
                    }

                } else {
                    dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_error), mContext);
                }
                miBase.close();

            }
        });

        alertDialogBuilder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final Dialog dialogChangePassword = alertDialogBuilder.create();

        dialogChangePassword.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Same onShow pattern as dialogAddPassword, so the dialog stays open after empty
                // input.
                Button buttonAccept = ((AlertDialog) dialogChangePassword).getButton(DialogInterface.BUTTON_POSITIVE);
                buttonAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String ponDato = passwordEditText.getText().toString();
                        if (ponDato.length() > 0) {
                            String mikan = pasoPorKan(ponDato);
                            if (mikan != null) {
                                BaseDatos miBase = new BaseDatos(mContext);
                                miBase.open();

                                // anadoPaso is used again here and writes the new hash for
                                // idAffected.
                                if (miBase.anadoPaso(idAffected, mikan)) {
                                    if (isFolder) {
                                        dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_anadido_ok_c)
                                                + "\n"
                                                + ponDato, mContext);
                                    } else {
                                        dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_anadido_ok)
                                                + "\n"
                                                + ponDato, mContext);
                                    }
                                } else {
                                    dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_error), mContext);
                                }
                                miBase.close();

                            } else {
                                // Unlike dialogAddPassword, a null hash here shows the generic
                                // error instead of the denied dialog.
                                dialogPasswordConfirmation(mContext.getString(R.string.tit_dialogo_paso), mContext.getString(R.string.paso_error), mContext);
                            }

                            // Uses whatever caller constant is in the field at click time.
                            if (mActivityCallingConstant == Constants.MAIN_ACTIVITY) {
                                ((MainActivity) mContext).actionModeCancelled();
                            } else if (mActivityCallingConstant == Constants.LIST_FOLDER_ACTIVITY) {
                                ((ListFolderActivity) mContext).actionModeCancelled();
                            }

                            dialog.cancel();
                        } else {
                            // Empty password field
                            textInputLayout.setError(mContext.getResources().getString(R.string.paso_campo_vacio));
                        }
                    }
                });
            }
        });

        // show it
        dialogChangePassword.show();
    }

    /**
     * Asks for an item's password before running actionId on it. When the password matches, the
     * action is carried out here; when it does not, the flow goes on to dialogPasswordDenied and
     * possibly the master password dialog.
     */
    public void dialogAskForPassword(Context context, long noteId, long folderId, final int actionId, final int constant) {


        this.mContext = context;
        mActivityCallingConstant = constant;
        this.mNoteId = noteId;
        this.mFolderId = folderId;
        mActionId = actionId;
        isFolder = false;
        idAffected = noteId;

        if (noteId == -1) {
            isFolder = true;
            idAffected = folderId;
        }

        LayoutInflater li = LayoutInflater.from(mContext);
        // This uses the give-password layout, not the add-password layout, but the same miPaso and
        // textInputLayout ids are looked up in it.
        View promptsView = li.inflate(R.layout.dialog_give_password, null);

        // Custom title
        View warningTitle = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView title = warningTitle.findViewById(R.id.title_text);

        title.setText(mContext.getResources().getString(R.string.txt_paso_title_protegido));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).setCustomTitle(warningTitle);

        // set dialog message
        alertDialogBuilder.setView(promptsView);

        final EditText passwordEditText = promptsView.findViewById(R.id.miPaso);
        final TextInputLayout textInputLayout = promptsView.findViewById(R.id.textInputLayout);

        // Placeholder so the button exists; the onShow listener replaces it.
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // this is a dummy listener, the real one is overrided below
            }
        });
        // Help closes this dialog and opens the master password dialog, which uses the ids and
        // action stored just above.
        alertDialogBuilder.setNeutralButton(R.string.menu_ayuda, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // dialog master password
                dialogAskForMasterPassword();

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final Dialog getPasswordDialog = alertDialogBuilder.create();

        getPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonAccept = ((AlertDialog) getPasswordDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                buttonAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String ponDato = passwordEditText.getText().toString();
                        if (ponDato.length() > 0) {
                            // The database stays open across the comparison so that tipoRow can
                            // run in the folder case; each branch closes it before going on.
                            BaseDatos miBase = new BaseDatos(mContext);
                            miBase.open();
                            // The input is hashed and compared as a hash through comparoPaso; a
                            // null hash is passed on unchanged.
                            String userInput = pasoPorKan(ponDato);
                            if (miBase.comparoPaso(userInput, idAffected)) {
                                if (isFolder) {

                                    // The Carpeta is built before the title lookup because both
                                    // feed the action below.
                                    Carpeta miCarpeta = new Carpeta(mContext);

                                    // tipoRow gives the folder title passed to the Carpeta calls.
                                    String tituloCarpeta = miBase.tipoRow(idAffected, mPlus);
                                    miBase.close();
                                    // Folder action codes come from Carpeta. Opening and exporting
                                    // use idAffected, while sharing and password changes use
                                    // mFolderId, which holds the same id in folder mode.
                                    switch (mActionId) {

                                        case Carpeta.ABRIR:
                                            miCarpeta.abrirCarpeta(idAffected, tituloCarpeta);
                                            break;
                                        case Carpeta.EXPORTAR_TXT_C:
                                            miCarpeta.exportarCarpeta(idAffected, tituloCarpeta, mContext);
                                            break;
                                        case Carpeta.CONTRASENA:
                                            // -1 is passed again so the change/remove dialog stays
                                            // in folder mode.
                                            dialogChangeRemovePassword(mContext, -1, mFolderId);
                                            break;
                                        // Sends the folder contents as text files through Carpeta.
                                        case Carpeta.EXPORTAR_TXT_C_SEND:
                                            miCarpeta.shareFolderAsTxtFiles(mFolderId, tituloCarpeta, mContext);
                                        default:
                                            break;
                                    }

                                } else {


                                    // The database is closed before the note action because none
                                    // of the note actions below use miBase.
                                    Nota miNota = new Nota(mContext, mPlus);
                                    miBase.close();
                                    // Note action codes come from Constants and use mNoteId and
                                    // mFolderId directly.
                                    switch (mActionId) {

                                        case Constants.ABRIR:
                                            miNota.abrirNota(mNoteId, mFolderId);
                                            break;
                                        case Constants.EDITAR_N:
                                            miNota.editarNota(mNoteId, mFolderId);
                                            break;
                                        case Constants.COMPARTIR:
                                            miNota.compartirNota(mNoteId);
                                            break;
                                        case Constants.EXPORTAR_TXT:
                                            miNota.exportarNota(mNoteId, mContext);
                                            break;
                                        case Constants.CONTRASENA:
                                            // Opens change/remove with the same note, which keeps
                                            // note mode.
                                            dialogChangeRemovePassword(mContext, mNoteId, mFolderId);
                                            break;
                                        case Constants.COMPARTIR_PLUS:
                                            // The calling-screen constant is passed on so Nota can
                                            // tell which screen started the share.
                                            miNota.modoCompartir(mNoteId, mContext, mActivityCallingConstant);
                                            break;
                                        // The reading activity is found through the fragment
                                        // instance kept by ReadNoteFragment. If that fragment has
                                        // no activity, nothing is revealed.
                                        case Constants.READ:
                                            // Reveal the note in the current fragment
                                            ReadNoteActivity readNoteActivity = (ReadNoteActivity) ReadNoteFragment.getInstance().getActivity();
                                            if (readNoteActivity != null) {
                                                ReadNoteFragment readNoteFragment = readNoteActivity.getCurrentReadNoteFragment();
                                                // Marks the current fragment as revealed and reloads
                                                // its data so the hidden text is shown.
                                                readNoteFragment.setRevealed(true);
                                                readNoteFragment.refreshNoteData();
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                }


                            } else {
                                // Closed here because the match branch closes it in its own
                                // sub-branches.
                                miBase.close();
                                dialogPasswordDenied(mContext, mNoteId, mFolderId, mActionId);

                            }

                            // Runs after both match and denial, so the caller's action mode ends
                            // either way.
                            if (mActivityCallingConstant == Constants.MAIN_ACTIVITY) {
                                ((MainActivity) mContext).actionModeCancelled();
                            } else if (mActivityCallingConstant == Constants.LIST_FOLDER_ACTIVITY) {
                                ((ListFolderActivity) mContext).actionModeCancelled();
                            }
                            // Closes the password dialog only after non-empty input.
                            dialog.cancel();

                        } else {
                            // Empty password field
                            textInputLayout.setError(mContext.getResources().getString(R.string.paso_campo_vacio));
                        }
                    }
                });
            }
        });

        // show it
        getPasswordDialog.show();
    }

    /**
     * Shows a message with a single OK button. It reads and writes no fields, so any flow can call
     * it with any context.
     */
    public void dialogPasswordConfirmation(String title, String message, Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        View warningTitle = li.inflate(R.layout.dialog_custom_warning_title, null);
        TextView titulo = warningTitle.findViewById(R.id.title_text);
        // The title always comes from tit_dialogo_paso.
        titulo.setText(context.getResources().getString(R.string.tit_dialogo_paso));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setCustomTitle(warningTitle);
        // setCancelable(false) stops the back key and outside taps from closing it; only OK closes
        // it.
        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show the dialog on screen
        alertDialog.show();
    }

    /**
     * Tells the user the password was wrong and offers an unlock through the master password. It
     * stores the ids and action again so that dialogAskForMasterPassword, which takes no
     * arguments, acts on this item.
     */
    public void dialogPasswordDenied(Context context, long noteId, long folderId, int actionId) {

        this.mContext = context;
        this.mNoteId = noteId;
        this.mFolderId = folderId;
        mActionId = actionId;
        idAffected = noteId;
        // With noteId -1 the folder id becomes the target and folder mode is set.
        if (noteId == -1) {
            isFolder = true;
            idAffected = folderId;
        }

        LayoutInflater li = LayoutInflater.from(mContext);
        View warningTitle = li.inflate(R.layout.dialog_custom_warning_title, null);
        TextView titulo = warningTitle.findViewById(R.id.title_text);
        titulo.setText(mContext.getResources().getString(R.string.tit_dialogo_paso));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setCustomTitle(warningTitle);
        // The dialog can only be closed with its buttons; the negative button shows OK and just
        // closes it.
        alertDialogBuilder.setMessage(R.string.contrasena_erronea).setCancelable(false)
                .setPositiveButton(R.string.contrasena_desbloquear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlock opens the master password dialog, which acts on the fields stored
                        // above.
                        dialogAskForMasterPassword();
                    }
                }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show the dialog on screen
        alertDialog.show();
    }

    /**
     * Asks for the master password and, when it is accepted, runs the pending action stored in the
     * fields. It takes no arguments, so one of the entry methods or dialogPasswordDenied must have
     * set the context, ids and action first.
     */
    public void dialogAskForMasterPassword() {

        // Get the layout inflater
        LayoutInflater li = LayoutInflater.from(mContext);
        // Reuses the give-password layout and its miPaso and textInputLayout ids.
        View promptsView = li.inflate(R.layout.dialog_give_password, null);

        // Custom title
        View warningTitle = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView title = warningTitle.findViewById(R.id.title_text);
        title.setText(mContext.getResources().getString(R.string.maestro_act_desbloq));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).setCustomTitle(warningTitle);

        // set dialog message
        alertDialogBuilder.setView(promptsView);

        final EditText passwordEditText = promptsView.findViewById(R.id.miPaso);
        final TextInputLayout textInputLayout = promptsView.findViewById(R.id.textInputLayout);

        // Placeholder so the button exists; the onShow listener replaces it.
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // this is a dummy listener, the real one is overrided below
            }
        });
        alertDialogBuilder.setNeutralButton(R.string.menu_ayuda, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // If the master preference is anything other than the literal "1234", help leads
                // to the lost-password dialog with no prefix; if it equals "1234", help leads to
                // the dialog that points to the settings.
                if (!SettingsFragment.getPrefMaestro(mContext).equals("1234")) {

                    dialogLostMasterPassword("", mContext);

                } else {
                    dialogGoToChangeMasterPassword(mContext);

                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        final Dialog dialogGetMasterPassword = alertDialogBuilder.create();

        dialogGetMasterPassword.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button buttonAccept = ((AlertDialog) dialogGetMasterPassword).getButton(DialogInterface.BUTTON_POSITIVE);
                buttonAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Compared as plain text, not through pasoPorKan.
                        String ponDato = passwordEditText.getText().toString();
                        if (ponDato.length() > 0) {

                            // The input must equal the stored preference and must not be "1234".
                            // For example, with the preference "1234", typing "1234" fails this
                            // test and leads to the settings prompt below.
                            if (ponDato.equals(SettingsFragment.getPrefMaestro(mContext)) && !ponDato.equals("1234")) {
                                if (isFolder) {

                                    // The folder path opens its own database connection just for
                                    // the title lookup and closes it before the action.
                                    Carpeta miCarpeta = new Carpeta(mContext);
                                    BaseDatos miBase = new BaseDatos(mContext);
                                    miBase.open();
                                    String tituloCarpeta = miBase.tipoRow(idAffected, mPlus);
                                    miBase.close();

                                    // Same folder dispatch as dialogAskForPassword, keyed on the
                                    // stored mActionId.
                                    switch (mActionId) {

                                        case Carpeta.ABRIR:
                                            miCarpeta.abrirCarpeta(idAffected, tituloCarpeta);
                                            break;
                                        case Carpeta.EXPORTAR_TXT_C:
                                            miCarpeta.exportarCarpeta(idAffected, tituloCarpeta, mContext);
                                            break;
                                        case Carpeta.CONTRASENA:
                                            // -1 keeps the change/remove dialog in folder mode.
                                            dialogChangeRemovePassword(mContext, -1, mFolderId);
                                            break;
                                        case Carpeta.EXPORTAR_TXT_C_SEND:
                                            miCarpeta.shareFolderAsTxtFiles(mFolderId, tituloCarpeta, mContext);
                                            break;
                                        default:
                                            break;
                                    }

                                } else {


                                    // Same note dispatch as dialogAskForPassword; no database is
                                    // needed here.
                                    Nota miNota = new Nota(mContext, mPlus);

                                    switch (mActionId) {

                                        case Constants.ABRIR:
                                            miNota.abrirNota(mNoteId, mFolderId);
                                            break;
                                        case Constants.EDITAR_N:
                                            miNota.editarNota(mNoteId, mFolderId);
                                            break;
                                        case Constants.COMPARTIR:
                                            miNota.compartirNota(mNoteId);
                                            break;
                                        case Constants.EXPORTAR_TXT:
                                            miNota.exportarNota(mNoteId, mContext);
                                            break;
                                        case Constants.CONTRASENA:
                                            dialogChangeRemovePassword(mContext, mNoteId, mFolderId);
                                            break;
                                        case Constants.COMPARTIR_PLUS:
                                            miNota.modoCompartir(mNoteId, mContext, mActivityCallingConstant);
                                            break;
                                        // Reveals the note in the current reading fragment when
                                        // that fragment still has an activity.
                                        case Constants.READ:
                                            // Reveal the note in the current fragment
                                            ReadNoteActivity readNoteActivity = (ReadNoteActivity) ReadNoteFragment.getInstance().getActivity();
                                            if (readNoteActivity != null) {
                                                ReadNoteFragment readNoteFragment = readNoteActivity.getCurrentReadNoteFragment();
                                                readNoteFragment.setRevealed(true);
                                                readNoteFragment.refreshNoteData();
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                }


                            } else {

                                // On failure, a preference equal to "1234" leads to the settings
                                // prompt. Otherwise the lost-password dialog opens, with the
                                // wrong-password text and a blank line in front of its message.
                                if (SettingsFragment.getPrefMaestro(mContext).equals("1234")) {
                                    dialogGoToChangeMasterPassword(mContext);
                                } else {
                                    dialogLostMasterPassword(mContext.getString(R.string.contrasena_erronea) + "\n\n", mContext);
                                }
                            }

                            // The caller's action mode is ended after both success and failure.
                            if (mActivityCallingConstant == Constants.MAIN_ACTIVITY) {
                                ((MainActivity) mContext).actionModeCancelled();
                            } else if (mActivityCallingConstant == Constants.LIST_FOLDER_ACTIVITY) {
                                ((ListFolderActivity) mContext).actionModeCancelled();
                            }
                            // Closes the master dialog only after non-empty input.
                            dialog.cancel();

                        } else {
                            // Empty password field
                            textInputLayout.setError(mContext.getResources().getString(R.string.paso_campo_vacio));
                        }
                    }
                });
            }
        });

        // show it
        dialogGetMasterPassword.show();
    }

    /**
     * Shown when the master password is lost or was typed wrong. wrongPassText is placed before
     * the fixed message, empty from help and an error line from a failed attempt. Retry reopens
     * dialogAskForMasterPassword with the current fields.
     */
    public void dialogLostMasterPassword(String wrongPassText, Context context) {

        this.mContext = context;

        LayoutInflater li = LayoutInflater.from(context);
        View warningTitle = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView titulo = warningTitle.findViewById(R.id.title_text);
        titulo.setText(mContext.getResources().getString(R.string.tit_dialogo_paso));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).setCustomTitle(warningTitle);
        // Not cancelable, so the user must pick retry or the support email.
        alertDialogBuilder.setMessage(wrongPassText + mContext.getString(R.string.contrasena_maestra_perdida)).setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.intenta_de_nuevo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialogAskForMasterPassword();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.email_asistencia), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a plain-text ACTION_SEND with recipient, subject and body, and
                        // wraps it in a chooser so the user picks the app that sends it.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.email_ayuda_asunto));
                        i.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.email_ayuda_txt));
                        mContext.startActivity(Intent.createChooser(i, mContext.getString(R.string.enviando)));

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show the dialog on screen
        alertDialog.show();
    }

    /**
     * Shown when the master password still equals the literal "1234". The positive button opens
     * SettingsActivity; the negative button only closes the dialog.
     */
    public void dialogGoToChangeMasterPassword(Context context) {

        this.mContext = context;

        LayoutInflater li = LayoutInflater.from(mContext);
        View warningTitle = li.inflate(R.layout.dialog_custom_password_title, null);
        TextView titulo = warningTitle.findViewById(R.id.title_text);
        titulo.setText(mContext.getResources().getString(R.string.tit_dialogo_paso));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext).setCustomTitle(warningTitle);
        // Not cancelable, so only the two buttons close it.
        alertDialogBuilder.setMessage(mContext.getString(R.string.contrasena_maestra_sin_cambiar)).setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.abrir_ajustes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Started from mContext, which the line above set to the context argument.
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        mContext.startActivity(intent);

                    }
                }).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show the dialog on screen
        alertDialog.show();
    }

}
