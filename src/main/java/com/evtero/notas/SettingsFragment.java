/*
 * Builds the settings screen from an XML preference resource, then either unlocks or locks entries
 * depending on whether the License instance reports a license. When licensed, the master-password
 * entry opens a chain of dialogs: a stored password still equal to the "1234" default goes
 * straight to the new-password dialog, otherwise the current one must be typed and matched first.
 * The export-folder entry opens a folder-name dialog. Static getters and setters let other code
 * read and write the same stored values without an instance. onCreatePreferences must run first,
 * because it fills mContext, mLicense and the preference references the other methods use.
 */
package com.evtero.notas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.evtero.notas.kan.License;
import com.evtero.notas.utils.ArchivosInOut;
import com.evtero.notas.utils.Kancerbero;
import com.evtero.notas.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static final String LOG_TAG = "NotesPrefsFrag";
    /**
     * Key for the last backup timestamp, kept as a literal rather than a string resource;
     * setLastBackupDate writes it and getLastBackupDate reads it.
     */
    private static final String PREFERENCE_BACKUP_DATE = "backup_date";
    /**
     * Static, so it is shared by all instances and rewritten by loadKeysFromStrings each time a
     * fragment builds its preferences.
     */
    private static String mOrderAlphabeticalyPreferenceKey;
    private Context mContext;
    private License mLicense;
    private Preference mMasterPasswordPreference;
    /**
     * Gates every Log.v call in this class; while false nothing is logged.
     */
    private boolean debug = false;
    private Preference mBackQuestionPreference;
    private Preference mOrderAlphabeticalyPreference;
    private Preference mShowVoiceInputPreference;
    private Preference mFontSizePreference;
    private Preference mExportTxtFolderPreference;
    private SharedPreferences mSharedPreferences;
    private Preference mEncodingPreference;
    private AlertDialog mAlertDialogGetPassword;
    /**
     * Typed as CheckBoxPreference rather than Preference so the free path can also force it
     * unchecked.
     */
    private CheckBoxPreference mBiometricPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before any findPreference lookup below, or those lookups would
        // find nothing and return null.
        addPreferencesFromResource(R.xml.preferences);

        // Cached because listeners and dialogs created later use it for resources, inflaters and
        // the static preference helpers.
        mContext = getActivity();

        mSharedPreferences = getPreferenceScreen().getSharedPreferences();

        mLicense = License.getInstance(mContext);
        if (debug) {
            Log.v(LOG_TAG, "License is " + mLicense.gotLicense());
        }

        // Order matters: showNeutralPreferences fills the Preference fields that togglePreferences
        // and its helpers then dereference.
        loadKeysFromStrings();
        showNeutralPreferences();
        togglePreferences();
    }

    private void loadKeysFromStrings() {
        mOrderAlphabeticalyPreferenceKey =
                getActivity().getResources().getString(R.string.pref_alpha_order_key);
    }

    private void showNeutralPreferences() {
        // Each entry is found by a key from string resources; a key absent from the XML yields
        // null, and the later setSummary or setEnabled call on it would throw a
        // NullPointerException.
        mBackQuestionPreference = getPreferenceManager().findPreference(getString(R.string.pref_back_question_key));
        mOrderAlphabeticalyPreference = getPreferenceManager().findPreference(getString(R.string.pref_alpha_order_key));
        mMasterPasswordPreference = getPreferenceManager().findPreference(getString(R.string.pref_maestro_key));
        mShowVoiceInputPreference = getPreferenceManager().findPreference(getString(R.string.pref_voice_input_key));
        mFontSizePreference = getPreferenceManager().findPreference(getString(R.string.pref_fontsize_key));
        mExportTxtFolderPreference = getPreferenceManager().findPreference(getString(R.string.pref_txt_folder_key));
        mEncodingPreference = getPreferenceManager().findPreference(getString(R.string.pref_encoding_key));
    }

    /**
     * Shows Paid Preferences
     */
    public void togglePreferences() {
        // The biometric checkbox is looked up here, not in showNeutralPreferences, because only
        // the licensed and unlicensed setups touch it; exactly one of the two setups runs per
        // call.
        mBiometricPreference = getPreferenceManager().findPreference(mContext.getResources().getString(R.string.pref_biometric));
        if (mLicense.gotLicense()) {
            showPlusPreferences();
        } else {
            showFreePreferences();
        }
    }

    private void showFreePreferences() {
        // Each locked entry keeps its XML summary with the only_plus text appended, and is
        // disabled so it cannot be opened.
        mMasterPasswordPreference.setSummary(mMasterPasswordPreference.getSummary() +
                getString(R.string.only_plus));
        mMasterPasswordPreference.setEnabled(false);
        mShowVoiceInputPreference.setSummary(mShowVoiceInputPreference.getSummary() +
                getString(R.string.only_plus));
        mShowVoiceInputPreference.setEnabled(false);
        mFontSizePreference.setSummary(mFontSizePreference.getSummary() +
                getString(R.string.only_plus));
        mFontSizePreference.setEnabled(false);
        mExportTxtFolderPreference.setSummary(mExportTxtFolderPreference.getSummary() +
                getString(R.string.only_plus));
        mExportTxtFolderPreference.setEnabled(false);

        mEncodingPreference.setSummary(mEncodingPreference.getSummary() +
                getString(R.string.only_plus));
        mEncodingPreference.setEnabled(false);

        mBiometricPreference.setSummary(mBiometricPreference.getSummary() + getString(R.string.only_plus));
        mBiometricPreference.setEnabled(false);
        // Besides being disabled, the checkbox is cleared, so an unlicensed user is not left with
        // biometric use switched on.
        mBiometricPreference.setChecked(false);
    }

    private void showPlusPreferences() {
        // Clicking the master-password entry decides which dialog opens by reading the stored
        // password on each click, so a password changed meanwhile is taken into account.
        mMasterPasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String currentMasterPassword = SettingsFragment.getPrefMaestro(mContext);

                if (debug) {
                    Log.v(LOG_TAG, "Maestro actual consultado");
                }
                // "1234" is the same fallback getPrefMaestro returns when nothing is stored, so a
                // user who never set a password skips the confirmation step.
                if (currentMasterPassword.equals("1234")) {
                    // Está la password por defecto
                    if (debug) {
                        Log.v(LOG_TAG, "Está la default no pido confirmación");
                    }
                    dialogNewMasterPassword();
                } else {
                    // La contraseña del usuario
                    if (debug) {
                        Log.v(LOG_TAG, "NO está la default SI pido confirmación");
                    }
                    dialogCurrentMasterPassword();
                }
                // Returning true marks the click as handled, so the preference does no default
                // action of its own.
                return true;
            }
        });

        mMasterPasswordPreference.getOnPreferenceChangeListener();

        // Biometric Check
        if (Utils.checkBiometricSupport(mContext)) {
            // Supports
            mBiometricPreference.setVisible(true);
            // Shown and enabled with its own summary only when Utils.checkBiometricSupport reports
            // support; on devices without support the entry is hidden entirely.
            mBiometricPreference.setSummary(getString(R.string.pref_biometric_txt));
            mBiometricPreference.setEnabled(true);
        } else {
            // No Supports
            mBiometricPreference.setVisible(false);
        }

        mExportTxtFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled after opening the folder dialog.
                dialogChangeExportTxtFolder();
                return true;
            }
        });
    }

    private void dialogChangeExportTxtFolder() {
        // Inflated with a null parent because the view becomes the dialog's content, not part of
        // this fragment's layout.
        View vista = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_backup_folder, null);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View customTitleView = inflater.inflate(R.layout.dialog_custom_title, null);
        ImageView mTitleIcon = (ImageView) customTitleView.findViewById(R.id.dialog_title_icon);
        // The title layout's icon is hidden so only the text title shows.
        mTitleIcon.setVisibility(View.GONE);
        TextView mTitleText = (TextView) customTitleView.findViewById(R.id.title_text);
        mTitleText.setText(mContext.getResources().getString(R.string.carpeta_txt_pointer));

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setCustomTitle(customTitleView);
        builder.setView(vista);

        // The external storage root is shown as a fixed prefix; the user edits only the folder
        // name under it.
        final String rootFolder = Environment.getExternalStorageDirectory() + "/";
        TextView tw = (TextView) vista.findViewById(R.id.backup_folder_path);
        tw.setText(rootFolder);

        final EditText folderEditText = (EditText) vista.findViewById(R.id.backup_folder_name);
        // The hint shows the default name, and the field is prefilled with the stored value, which
        // getPrefExportTxtFolder has already lowercased with spaces turned to underscores.
        folderEditText.setHint("nnotes_txt");
        String currentFolder = getPrefExportTxtFolder(mContext);
        folderEditText.setText(currentFolder);

        TextView ft = (TextView) vista.findViewById(R.id.backup_folder_content);
        // The layout's content view is hidden here; this dialog only needs the path and name
        // fields.
        ft.setVisibility(View.GONE);

        builder.setPositiveButton(R.string.txt_guardar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String carpeta = "";
                        String newFolder = folderEditText.getText().toString();
                        // Empty input falls back to the default "nnotes_txt"; any other text goes
                        // through ArchivosInOut.safeFolder before being stored.
                        if (newFolder.length() > 0) {
                            carpeta = ArchivosInOut.safeFolder(newFolder);
                        } else carpeta = "nnotes_txt";

                        // Stored with apply(), so the write finishes in the background after the
                        // dialog closes.
                        SettingsFragment.setPrefExportTxtFolder(mContext, carpeta);

                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(R.string.txt_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create();
        // show() builds the dialog from the builder and displays it.
        builder.show();
    }

    public static String getPrefEncoding(Context contexto) {
        // Returns "ISO-8859-1" when no encoding has been chosen.
        return PreferenceManager.getDefaultSharedPreferences(contexto).getString(contexto.getString(R.string.pref_encoding_key), "ISO-8859-1");
    }

    public static boolean getBiometricUse(Context contexto) {
        return PreferenceManager.getDefaultSharedPreferences(contexto).getBoolean(contexto.getResources().getString(R.string.pref_biometric), false);
    }

    public static float getPrefFontSize(Context contexto) {
        // The size is stored as a string and parsed to float, so the unset default "18" gives
        // 18.0f; a stored value that is not a number would make Float.valueOf throw
        // NumberFormatException.
        return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(contexto).getString(contexto.getString(R.string.pref_fontsize_key), "18"));
    }

    public static void setLastBackupDate(Context context) {
        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stored in a fixed sortable pattern that getLastBackupDate parses back with the same
        // pattern; commit() writes synchronously before returning.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        mEditor.putString(PREFERENCE_BACKUP_DATE, format.format(new Date()));
        mEditor.commit();
    }

    public static String getLastBackupDate(Context context) {

        String fecha = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_BACKUP_DATE, context.getString(R.string.backup_date_not_set));
        // When nothing is stored, the default is the localized "not set" text, which is returned
        // as is instead of being parsed as a date.
        if (fecha.equals(context.getString(R.string.backup_date_not_set))) {
            return fecha;
        }
        // The stored text is parsed with the same pattern used by setLastBackupDate and then
        // reformatted in the device's default date-time style for display.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        Date date = null;
        try {
            date = format.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateFormat.getDateTimeInstance().format(date);
    }

    public static boolean getPrefAutoBackup(Context context) {
        // Auto backup is off unless it has been switched on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_auto_backup), false);
    }

    public static void setPrefAutoBackup(Context context, boolean value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean(context.getString(R.string.pref_auto_backup), value);
        // commit() blocks until the value is written, so a read right after sees it.
        e.commit();
    }

    public static boolean getPrefVoiceInput(Context context) {
        // Voice input is off by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_voice_input_key), false);
    }

    public static String getPrefExportTxtFolder(Context context) {
        // Normalized on read, not on write: a stored "My Notes" comes back as "my_notes", and an
        // unset value gives "nnotes_txt".
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_txt_folder_key), "nnotes_txt").replace(" ", "_").toLowerCase();
    }

    public static void setPrefExportTxtFolder(Context context, String folder) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString(context.getString(R.string.pref_txt_folder_key), folder);
        e.apply();
    }

    public static String getPrefBackupFolder(Context context) {
        // Same normalization as the export folder, with "nnotes_backup" as the default.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_backup_folder_key), "nnotes_backup").replace(" ", "_").toLowerCase();
    }

    public static void setPrefBackupFolder(Context context, String folder) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString(context.getString(R.string.pref_backup_folder_key), folder);
        e.apply();
    }

    /**
     * Consulto la Preferencia que contiene el dato del Maestro.
     *
     * @param contexto, pongo el contexto
     * @return String, devuelve la contraseña maestro
     */
    public static String getPrefMaestro(Context contexto) {
        // The master password lives in its own private preferences file whose name equals its key,
        // not in the default preferences the other helpers use; "1234" is returned while nothing
        // is stored, and callers compare against that literal.
        SharedPreferences preferencia = contexto.getSharedPreferences(contexto.getString(R.string.pref_maestro_key), Context.MODE_PRIVATE);

        return preferencia.getString(contexto.getString(R.string.pref_maestro_key),
                "1234");
    }

    /**
     * Consulto la Preferencia que guarda si se ha marcado o no la pregunta secreta.
     *
     * @param contexto, pongo el contexto
     * @return boolean, devuelve true o false
     */
    public static boolean getPrefQuestion(Context contexto) {
        // Defaults to true, so the back question setting counts as on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(contexto).getBoolean(contexto.getString(R.string.pref_back_question_key), true);
    }

    /**
     * Consulto la Preferencia que guarda si se ha marcado si queremos que el orden sea alfabetico o no.
     *
     * @param contexto, pongo el contexto
     * @return boolean, devuelve true o false
     */
    public static boolean getOrdenAlpha(Context contexto) {
        // Alphabetical ordering is off by default.
        return PreferenceManager.getDefaultSharedPreferences(contexto).getBoolean(contexto.getString(R.string.pref_alpha_order_key), false);
    }

    /**
     * Dialogo para añadir una nueva contraseña maestro..
     */
    private void dialogNewMasterPassword() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View anadirPaso = inflater.inflate(R.layout.dialog_new_masterpass, null);

        View customTitleView = inflater.inflate(R.layout.dialog_custom_password_title, null);
        TextView mTitleText = (TextView) customTitleView.findViewById(R.id.title_text);
        mTitleText.setText(mContext.getResources().getString(R.string.maestro_neo_title));
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setCustomTitle(customTitleView);
        builder.setView(anadirPaso);

        final EditText nombrePasoInput = (EditText) anadirPaso.findViewById(R.id.miPaso);

        // A positive button must be declared here so the dialog creates it; its real click handler
        // is attached after the dialog is shown.
        builder.setPositiveButton(R.string.txt_guardar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // La acción real se hace en OnShowListener para evitar que se cierre el Dialog si el campo está vacio.
                    }
                });

        builder.setNegativeButton(R.string.txt_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final Dialog dialogNewMasterPassword = builder.create();

        // The dialog's buttons exist only once it is shown, which is why the handler is installed
        // in onShow rather than on the builder.
        dialogNewMasterPassword.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // Replacing the button's own click listener stops the automatic dismiss
                // AlertDialog performs for builder buttons, so the dialog can stay open on an
                // error.
                final Button button = ((AlertDialog) dialogNewMasterPassword).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClick) {

                        // Non-empty input is written to the private master-password file; commit()
                        // is used so its success is known before the confirmation is shown.
                        if (nombrePasoInput.getText().toString().length() > 0) {
                            SharedPreferences preferencia = mContext.getSharedPreferences(mContext.getString(R.string.pref_maestro_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferencia.edit();

                            editor.putString(mContext.getString(R.string.pref_maestro_key), nombrePasoInput.getText().toString());
                            boolean exito = editor.commit();

                            // The confirmation with the new password only appears if the write
                            // succeeded, but the dialog is dismissed in both cases.
                            if (exito) {
                                contrasenaCambiada(nombrePasoInput.getText().toString());

                                if (debug) {
                                    Log.v(LOG_TAG, "Contra cambiada");
                                }
                            }

                            dialog.dismiss();
                        } else {

                            // Empty input leaves the dialog open and shows the error on the
                            // field's TextInputLayout; the lookup works because the content is
                            // attached once shown.
                            TextInputLayout inputLayout = (TextInputLayout) dialogNewMasterPassword.findViewById(R.id.master_pass_input_layout);
                            inputLayout.setError(getString(R.string.paso_campo_vacio));
                        }

                    }
                });
            }

        });

        dialogNewMasterPassword.show();
    }

    /**
     * Muestro la confirmación de la nueva contraseña maestro.
     */
    private void contrasenaCambiada(String passCambiado) {

        Kancerbero kancerbero = new Kancerbero(mContext, true);
        // Shows the new password in the message, set off by blank lines, between the success text
        // and the reminder text.
        kancerbero.dialogPasswordConfirmation(getString(R.string.tit_dialogo_paso), getString(R.string.maestro_cambiado_ok) + "\n\n" + passCambiado + "\n\n" + getString(R.string.maestro_no_olvides), mContext);

    }

    /**
     * Aviso de que la contraseña introducida es errónea.
     */
    private void contrasenaErronea() {

        Kancerbero kancerbero = new Kancerbero(mContext, true);
        // Tells the user the typed password did not match the stored one.
        kancerbero.dialogPasswordConfirmation(getString(R.string.tit_dialogo_paso), getString(R.string.contrasena_erronea), mContext);

    }

    /**
     * Dialogo para obtener la contraseña maestro actual..
     */
    private void dialogCurrentMasterPassword() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View anadirPaso = inflater.inflate(R.layout.dialog_get_current_masterpass, null);

        View customTitleView = inflater.inflate(R.layout.dialog_custom_password_title, null);
        TextView mTitleText = (TextView) customTitleView.findViewById(R.id.title_text);
        mTitleText.setText(mContext.getResources().getString(R.string.maestro_act_title));
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setCustomTitle(customTitleView);
        builder.setView(anadirPaso);

        final EditText nombrePasoInput = (EditText) anadirPaso.findViewById(R.id.miPaso);

        builder.setPositiveButton(R.string.txt_guardar,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // La acción real se hace en OnShowListener para evitar que se cierre el Dialog si el campo está vacio.
                    }
                });

        // The help button closes this dialog and then, if a non-default password is stored, calls
        // dialogLostMasterPassword; with the default still in place it calls
        // dialogGoToChangeMasterPassword instead.
        builder.setNeutralButton(R.string.menu_ayuda,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        Kancerbero kancerbero = new Kancerbero(mContext, true);
                        if (!getPrefMaestro(mContext).equals("1234")) {
                            kancerbero.dialogLostMasterPassword("", mContext);
                        } else {
                            // Esta la password por Defecto
                            kancerbero.dialogGoToChangeMasterPassword(mContext);
                        }
                    }
                });

        builder.setNegativeButton(R.string.txt_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final Dialog getPasswordDialog = builder.create();

        getPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                final Button button = ((AlertDialog) getPasswordDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClick) {

                        // A match opens the new-password dialog and a mismatch shows the error
                        // dialog; this dialog is dismissed either way, so another attempt means
                        // clicking the preference again.
                        if (nombrePasoInput.getText().toString().length() > 0) {
                            String maestro = getPrefMaestro(mContext);
                            if (nombrePasoInput.getText().toString().equals(maestro)) {
                                dialogNewMasterPassword();
                            } else {
                                contrasenaErronea();
                            }
                            dialog.dismiss();

                        } else {

                            // Empty input keeps the dialog open and flags the field, found through
                            // the inflated content view.
                            TextInputLayout inputLayout = (TextInputLayout) anadirPaso.findViewById(R.id.master_pass_input_layout);
                            inputLayout.setError(getString(R.string.paso_campo_vacio));
                        }

                    }
                });
            }

        });

        getPasswordDialog.show();
    }
}
