/*
 * Lets the user restore notes from a backup file. The file is either picked through the system
 * file chooser or chosen from a list of backups found on external storage. After a confirmation
 * dialog and a storage-permission check, one background task copies the chosen file into a restore
 * folder on external storage, and its result starts the next task: a zip pack is unzipped and its
 * database restored, a notas.db file replaces the app's database file, and a notasplus.db file has
 * its notes merged into the current database. The restore mode in mRestoreMode and the restore
 * type in mRestoreType are fragment fields shared by the dialogs, listeners and tasks, and
 * mRestoreType must be set before each copy task runs. Outcomes are reported through a success
 * dialog or an error dialog that offers to start again.
 */
package com.evtero.notas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evtero.notas.adapters.BackupFileAdapter;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;
import com.evtero.notas.utils.BackupFile;
import com.evtero.notas.utils.BackupManager;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.Unzipper;
import com.evtero.notas.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Restore tab fragment; its success dialog's accept button needs the host activity to be a
 * BackupActivity, and every restore path needs write access to external storage for its restore
 * folder.
 */
public class RestoreTabFragment extends Fragment {

    /**
     * When true, the verbose and debug log calls in this class and its tasks are emitted; error
     * logs are written regardless.
     */
    private boolean debug = false;
    /**
     * Tag used for every log line written by this fragment and its inner tasks.
     */
    private final String LOG_TAG = "TAB_RESTORE";

    // Folders to restore files
    public static final String APP_RESTORE_FOLDER = Environment.getExternalStorageDirectory() + "/nnotes_restore";
    /**
     * Ends with a slash, so callers append bare file names: APP_RESTORE_UNZIP_FOLDER + "notas.db"
     * gives <storage root>/nnotes_restore/unzipped/notas.db. Because it lies inside
     * APP_RESTORE_FOLDER, it is deleted along with that folder after a successful restore.
     */
    public static final String APP_RESTORE_UNZIP_FOLDER = APP_RESTORE_FOLDER + "/unzipped/";

    /**
     * Request code given to startActivityForResult by the picker and matched in onActivityResult;
     * results with other request codes are ignored there.
     */
    private static final int BACKUP_SELECT_CODE = 1; // unique number to select backup file
    /**
     * Bundle key under which onSaveInstanceState stores the restore mode and onCreate reads it
     * back.
     */
    private static final String RESTORE_MODE = "mRestoreMode";

    /**
     * Host activity captured in onCreate; it is the context for every dialog, progress dialog and
     * database helper in this class.
     */
    private Context mContext;
    /**
     * Anchor view for every snackbar shown here, set in onCreateView.
     */
    private View mContextView;
    private License mLicense;
    private BaseDatos mDataBase;

    /**
     * Backup picked in the list dialog; reset to null each time that dialog opens and set by its
     * item click listener.
     */
    private BackupFile mRestoreFileSelected;
    /**
     * Backups found on external storage by the last list dialog, in sorted order; the accept
     * button indexes into it with the adapter's selected position.
     */
    private ArrayList<BackupFile> mBackupFilesOnDeviceList;
    private BackupFileAdapter mBackupFileAdapter;
    /**
     * One of "zip", "db" or "db_plus". It is set just before a DownloadBackupFile runs, and that
     * task reads it to name the copied file and to choose the next task.
     */
    private String mRestoreType;
    /**
     * Set once in onCreate from the license; checked before any notasplus.db merge starts.
     */
    private boolean mPlus = false; // If want to restore a plus file we need plus license

    // Views
    private Button mRestoreNowButton;
    private TextView mRestoreCompatibleFilesTextView;
    private RadioButton mRestoreNavigateRadio;
    private RadioButton mRestoreListRadio;

    /**
     * One-element array holding "navigate" (system picker) or "select" (list of found backups).
     * The radio buttons write element 0, and it is read whenever a restore or a retry begins.
     */
    private String mRestoreMode[]; // navigate or list


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debug) Log.v(LOG_TAG, "in onCreate");

        // After recreation the saved string replaces the default. A bundle without the key yields
        // "navigate", not list mode: a state saved while element 0 was null has no key, so the
        // mode comes back as navigate.
        mRestoreMode = new String[] {"select"}; // By default is list
        if (savedInstanceState != null) {
            mRestoreMode[0] = savedInstanceState.getString(RESTORE_MODE);
            if (mRestoreMode[0] == null) {
                mRestoreMode = new String[] {"navigate"};
            }
        }

        // getActivity() is non-null here because onCreate runs while the fragment is attached;
        // mContext keeps that activity for the life of the fragment.
        mContext = getActivity();
        mLicense = License.getInstance(mContext);
        mDataBase = new BaseDatos(mContext);
        mDataBase.open();

        // The license is read only here for mPlus, so a later license change is not reflected in
        // it; RestoreDatabase asks the license again instead of using mPlus.
        if (mLicense.gotLicense()) { // It's plus!
            mPlus = true;
        }
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container, as onCreateView must return a view that the
        // fragment manager attaches itself.
        View rootView = inflater.inflate(R.layout.fragment_tab_restore, container, false);

        // Views
        mContextView = rootView.findViewById(R.id.main_layout);
        mRestoreCompatibleFilesTextView = (TextView) rootView.findViewById(R.id.restore_compatible_files);
        mRestoreNowButton = (Button) rootView.findViewById(R.id.importar);
        // The restore button only opens the confirmation dialog; the permission check and file
        // selection follow from that dialog's accept button.
        mRestoreNowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showImportDialog();
            }
        });
        // Lists the three file names the restore flow accepts; the same names are matched exactly
        // in onActivityResult and in the list dialog.
        mRestoreCompatibleFilesTextView.setText("nnotes_backup.zip, notas.db, notasplus.db");
        mRestoreNavigateRadio = (RadioButton) rootView.findViewById(R.id.restore_radio_navigate);
        // The radio listeners only update mRestoreMode[0]; the new mode takes effect the next time
        // a restore or a retry starts.
        mRestoreNavigateRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRestoreMode[0] = "navigate";
            }
        });
        mRestoreListRadio = (RadioButton) rootView.findViewById(R.id.restore_radio_list);
        mRestoreListRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRestoreMode[0] = "select";
            }
        });

        return rootView;
    }


    /**
     * Confirmation warning shown before any restore begins; only its accept button continues, to
     * the permission check for PERMISSIONS_REQUEST_RESTORE_BACKUP.
     */
    private void showImportDialog() {

        // Listener
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int switchOne) {
                // Accept starts the permission check and cancel does nothing more; both then reach
                // dialog.cancel(). Any other button value returns early and leaves the dialog as
                // it is.
                switch (switchOne) {
                    case DialogInterface.BUTTON_POSITIVE:
                        checkPermission(Constants.PERMISSIONS_REQUEST_RESTORE_BACKUP);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        return;
                }
                dialog.cancel();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

        // Inflate your layout to carry into the AlertDialog's title space
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getSystemService can return null; in that case the dialog keeps its default title
        // instead of the custom title layout. The same guard recurs in the other warning dialogs.
        if (inflater != null) {
            View customTitle = inflater.inflate(R.layout.dialog_custom_warning_title, null);
            TextView title = (TextView) customTitle.findViewById(R.id.title_text);
            title.setText(mContext.getResources().getString(R.string.dialogoImpTitulo));
            builder.setCustomTitle(customTitle);
        }

        // The string resource is a format template, and the three accepted file names fill its
        // arguments.
        builder.setMessage(String.format(getResources().getString(R.string.dialogoImpMens), "nnotes_backup.zip", "notas.db", "notasplus.db"));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dialogoAceptar, dialogListener);
        builder.setNegativeButton(R.string.dialogoCancelar, dialogListener)
        ;
        AlertDialog warningDialog = builder.create();
        warningDialog.show();
    }


    // Check if has storage permissions
    private void checkPermission(final int permissionConstant) {
        // Both restore actions write to the restore folder on external storage, so
        // WRITE_EXTERNAL_STORAGE is checked first. Without it, an explanation dialog comes before
        // the system request; with it, the action for permissionConstant runs at once.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

            // Inflate your layout to carry into the AlertDialog's title space
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View customTitle = inflater.inflate(R.layout.dialog_custom_permissions_title, null);
                TextView title = (TextView) customTitle.findViewById(R.id.title_text);
                title.setText(mContext.getResources().getString(R.string.dialogoPermisoEscribirTitulo));
                builder.setCustomTitle(customTitle);
            }

            builder.setMessage(getString(R.string.permisoBackup));
            builder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request code is the constant that was passed in, so the permission
                    // result can be routed back to the matching action.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionConstant);
                }
            });
            builder.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Show try again SnackBar
                    Snackbar.make(mContextView, R.string.backup_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry runs the same check again for the same action.
                            checkPermission(permissionConstant);
                        }
                    }).show();

                    dialog.cancel();
                }
            });
            builder.setCancelable(true);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else { // Permission previously granted
            // Only the two restore constants lead anywhere; any other value does nothing. For a
            // restore backup, "navigate" opens the system picker and every other mode value opens
            // the list dialog.
            switch (permissionConstant) {
                case Constants.PERMISSIONS_REQUEST_RESTORE_BACKUP:
                    if (mRestoreMode[0].equals("navigate")) { // Select backup file
                        showDialogChooseBackup();
                    } else { // List
                        showFindBackupsDialog();
                    }
                    break;
                case Constants.PERMISSIONS_REQUEST_RESTORE_FREE_BACKUP: // Import database
                    // ImportFreeAppDatabase is built with the context and the snackbar anchor and
                    // runs asynchronously.
                    new ImportFreeAppDatabase(mContext, mContextView).execute();
                    break;
            }
        }
    }


    // Callback with the request from calling requestPermissions(...) among others
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Each case checks only grantResults[0], because each request made from checkPermission
        // asks for a single permission. The granted path repeats the dispatch of checkPermission's
        // granted branch.
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_RESTORE_BACKUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mRestoreMode[0].equals("navigate")) { // Select backup file
                        showDialogChooseBackup();
                    } else { // List
                        showFindBackupsDialog();
                    }

                } else { // Permission denied, boo!
                    snackBarPermissionNotGranted();
                }
                break;
            case Constants.PERMISSIONS_REQUEST_RESTORE_FREE_BACKUP: // Import database
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ImportFreeAppDatabase(mContext, mContextView).execute();
                } else {
                    snackBarPermissionNotGranted();
                }
                break;
        }
    }

    /**
     * The indefinite snackbar stays up until it is dismissed. The OK action has an empty listener
     * because tapping a Snackbar action already dismisses it.
     */
    private void snackBarPermissionNotGranted () {
        Snackbar.make(mContextView, R.string.backup_permission_not_granted,
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }


    // SELECT RESTORE FILE IN RESTORE MODE NAVIGATE (Buttons)

    // Show the buttons Dialog
    private void showDialogChooseBackup() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "nnotes_backup.zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Starting through the fragment rather than the activity delivers the result to this
            // fragment's onActivityResult.
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.txt_sel_backup)), BACKUP_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // If no activity can handle the chooser, a short snackbar reports it and the flow
            // stops here.
            Snackbar.make(mContextView, getResources().getString(R.string.backup_no_encuentro), Snackbar.LENGTH_SHORT).show();
            Log.e(LOG_TAG, "Device has no intent to select backup files");
        }
    }


    // SELECT RESTORE FILE IN RESTORE MODE LIST (Buttons)
    private void showFindBackupsDialog() {

        // Builds a single-choice dialog over the backups found on external storage, or a message
        // when there are none. The copy starts from the accept button, not from item clicks.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitle = inflater.inflate(R.layout.dialog_custom_title, null);
        ImageView titleIcon = (ImageView) customTitle.findViewById(R.id.dialog_title_icon);
        titleIcon.setVisibility(View.GONE);
        TextView title = (TextView) customTitle.findViewById(R.id.title_text);
        title.setText(mContext.getResources().getString(R.string.txt_sel_backup));
        builder.setCustomTitle(customTitle);

        boolean tengoBackups = false;
        mRestoreFileSelected = null; // Each dialog starts with no backup chosen
        // buscarBackupsTodoTipo is given the external storage root and 0; the list it returns
        // decides which of the two branches below builds the dialog.
        BackupManager backupManager = new BackupManager();

        // Search for backups
        mBackupFilesOnDeviceList = backupManager.buscarBackupsTodoTipo(Environment.getExternalStorageDirectory(), 0);

        if (mBackupFilesOnDeviceList.size() > 0) {
            tengoBackups = true;
            // The list is sorted by BackupFile's own ordering, and the adapter is built from the
            // sorted list, so an adapter position and a list index refer to the same backup.
            Collections.sort(mBackupFilesOnDeviceList);
            String files[] = new String[mBackupFilesOnDeviceList.size()];

            for (int i = 0; i < mBackupFilesOnDeviceList.size(); i++){
                files[i] = mBackupFilesOnDeviceList.get(i).getPath() + "\n\n"
                        + mBackupFilesOnDeviceList.get(i).getPrettyDate() + "\n\n";
            }

            mBackupFileAdapter = new BackupFileAdapter(mContext, R.layout.row_backup_file,
                    mBackupFilesOnDeviceList.toArray (new BackupFile[mBackupFilesOnDeviceList.size()]));
            // -1 leaves no row checked when the dialog opens; each click stores the adapter's item
            // for that row in mRestoreFileSelected.
            builder.setSingleChoiceItems(mBackupFileAdapter, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mRestoreFileSelected = mBackupFileAdapter.getItem(which);
                        }
                    }
            );
        } else {
            // With no backups, the list is replaced by a message naming the three accepted files.
            // Accept then does nothing, because finalTengoBackups is false.
            title.setText(R.string.backup_title);
            builder.setMessage(String.format(getString(R.string.backups_not_found), "nnotes_backup.zip", "notas.db", "notasplus.db"));
        }

        // Copied into a final local so the anonymous accept listener can read it.
        final boolean finalTengoBackups = tengoBackups;
        builder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The selection branch runs only when backups exist and mRestoreFileSelected is
                // still null. It then takes the row from the adapter's getSelected() and uses it
                // as an index into the sorted list.
                if (finalTengoBackups && mRestoreFileSelected == null) { // Has backups but didn't selected file
                    if (mBackupFileAdapter.getSelected() >= 0) {
                        mRestoreFileSelected = mBackupFilesOnDeviceList.get(mBackupFileAdapter.getSelected());
                        // Uri.fromFile gives a file Uri, which ContentResolver.openInputStream in
                        // DownloadBackupFile opens just like the picker's content Uris.
                        Uri backUpUri = Uri.fromFile(new File(mRestoreFileSelected.getPath()));
                        // Names are compared exactly, case included: "notas.db" restores as a
                        // database, while a file named "Notas.db" or "notas(1).db" reaches
                        // showCantImportDialog.
                        if (mRestoreFileSelected.getName().equals("nnotes_backup.zip")) { // ZIP
                            mRestoreType = "zip";
                            new DownloadBackupFile().execute(backUpUri);
                        } else if (mRestoreFileSelected.getName().equals("notas.db")) { // DATABASE
                            mRestoreType = "db";
                            new DownloadBackupFile().execute(backUpUri);
                        } else if (mRestoreFileSelected.getName().equals("notasplus.db")) { // DATABASE PLUS
                            mRestoreType = "db_plus";
                            // For listed files, the plus license is checked here before any copy.
                            // Files from the picker are checked after the copy, in
                            // DownloadBackupFile.onPostExecute.
                            if (mPlus) {
                                new DownloadBackupFile().execute(backUpUri);
                            } else { // Free version can't restore plus database
                                showPlusOnlyDialog();
                            }
                        } else {
                            showCantImportDialog();
                        }
                    } else {
                        // A negative getSelected() means no row is selected, and that case is
                        // treated like an unusable file.
                        showCantImportDialog();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog warningDialog = builder.create();
        warningDialog.show();
    }


    // Open ZIP, database or notasplus database
    private class DownloadBackupFile extends AsyncTask<Uri, Void, Boolean> {

        /**
         * Created with the task on the UI thread, shown in onPreExecute and dismissed in
         * onPostExecute, so it covers the whole copy.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(mContext, R.style.AlertDialogCustom);
        /**
         * Destination of the copy inside APP_RESTORE_FOLDER; chosen in doInBackground and passed
         * by its absolute path to the next task.
         */
        private File mRestoreFile;
        private Uri mBackupFileUri;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_downloading_zip));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            // True only when the copy finished without an IOException and the destination file
            // exists afterwards; false leads to showCantImportDialog.
            Boolean result = false;
            mBackupFileUri = params[0]; // Backup uri

            if (debug) Log.v(LOG_TAG, "Opening backup file to restore: " + mBackupFileUri);

            // The destination name follows mRestoreType, read from the fragment. "zip" gives
            // .../nnotes_restore/nnotes_backup.zip and "db_plus" gives .../notasplus.db; any other
            // value, including "db", gives .../notas.db.
            if (mRestoreType.equals("zip")) {
                mRestoreFile = new File(APP_RESTORE_FOLDER + "/nnotes_backup.zip");
            } else if (mRestoreType.equals("db_plus")) {
                mRestoreFile = new File(APP_RESTORE_FOLDER + "/notasplus.db");
            } else {
                mRestoreFile = new File(APP_RESTORE_FOLDER + "/notas.db");
            }

            File restoreFolder = new File (APP_RESTORE_FOLDER);
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // surfaces when the output stream is opened and throws an IOException.
            if (!restoreFolder.exists()) {
                restoreFolder.mkdirs(); // Create
            }

            try {
                createRestoreFile(); // Copy the backup from the uri to the restore file

                if (mRestoreFile.exists()) {
                    result = true;
                    if (debug)
                        Log.v(LOG_TAG, "Created restore file successfully: " + mRestoreFile.getAbsolutePath());
                } else {
                    Log.e(LOG_TAG, "Error creating restore file: " + mRestoreFile.getAbsolutePath());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error opening backup file to restore "  + e.toString());
            }

            return result;
        }

        private void createRestoreFile() throws IOException {

            // openInputStream throws FileNotFoundException, an IOException, when the Uri cannot be
            // opened; the exception propagates to the catch in doInBackground.
            InputStream is = getActivity().getContentResolver().openInputStream(mBackupFileUri);

            String restoreFilePath = mRestoreFile.getAbsolutePath();
            OutputStream output = null;
            try {
                // FileOutputStream truncates any file already at this path, so a leftover copy
                // from an earlier restore is replaced rather than appended to.
                output = new FileOutputStream(restoreFilePath);

                byte[] buffer = new byte[1024];
                int length;
                if (is != null) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream. The
                    // length argument writes only the bytes actually read, which matters for the
                    // last, shorter chunk.
                    while ((length = is.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                }
                output.flush();
            } finally {
                // Both streams are closed in finally, output first, whether or not the copy threw;
                // an exception from close propagates to the caller.
                if (output != null) {
                    output.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (mProgressDialog.isShowing()) {
                // isShowing guards the dismiss, so a dialog that is already closed is not
                // dismissed again.
                mProgressDialog.dismiss();
            }

            // Each successful copy starts one follow-up step chosen by mRestoreType: the zip is
            // unzipped, notasplus.db is merged only for plus users, and any other type is treated
            // as a notas.db replacement.
            if (success) { // Download file ok
                if (mRestoreType.equals("zip")) { // "nnotes_backup.zip"

                    new UnzipRestoreFile().execute(mRestoreFile.getAbsolutePath()); // unzip and query inside

                } else if (mRestoreType.equals("db_plus")) { // "notasplus.db"

                    if (mPlus) { // Only if it's plus!
                        String absolutePath = mRestoreFile.getAbsolutePath();
                        new RestoreOldPlusDatabase().execute(absolutePath); // Restore it!
                    } else { // Free version can't restore plus database
                        showPlusOnlyDialog();
                    }

                } else { // From db

                    // The copied file's absolute path is passed, so RestoreDatabase reads this
                    // copy instead of its default source in the unzip folder.
                    new RestoreDatabase().execute(mRestoreFile.getAbsolutePath());
                }

            } else { // Download file not ok
                showCantImportDialog();
            }
        }
    }


    /**
     * Error dialog used when a backup cannot be picked, identified or copied; try again reopens
     * the selection path for the current mode.
     */
    private void showCantImportDialog() {

        // Listener
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int switchOne) {
                switch (switchOne) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // The mode is read when the button is clicked, so a radio change made
                        // before the retry is honoured.
                        if (mRestoreMode[0].equals("navigate")) {
                            showDialogChooseBackup();
                        } else { // List
                            showFindBackupsDialog();
                        }

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

        // Inflate your layout to carry into the AlertDialog's title space
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View customTitle = inflater.inflate(R.layout.dialog_custom_warning_title, null);
            TextView title = (TextView) customTitle.findViewById(R.id.title_text);
            title.setText(mContext.getResources().getString(R.string.backup_error));
            builder.setCustomTitle(customTitle);
        }

        builder.setMessage(String.format(getResources().getString(R.string.backup_no_encuentro), "nnotes_backup.zip", "notas.db", "notasplus.db"));
        builder.setPositiveButton(R.string.try_again, dialogListener);
        builder.setNegativeButton(R.string.dialogoCancelar, dialogListener);
        builder.setCancelable(true);

        AlertDialog warningDialog = builder.create();
        warningDialog.show();
    }


    /**
     * Tells a user without the plus license that a notasplus.db backup cannot be restored; its
     * single OK button only closes it, and no restore continues.
     */
    private void showPlusOnlyDialog() {

        // Listener
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int switchOne) {
                switch (switchOne) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

        // Inflate your layout to carry into the AlertDialog's title space
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View customTitle = inflater.inflate(R.layout.dialog_custom_warning_title, null);
            TextView title = (TextView) customTitle.findViewById(R.id.title_text);
            title.setText(mContext.getResources().getString(R.string.backup_error));
            builder.setCustomTitle(customTitle);
        }

        builder.setMessage(mContext.getResources().getString(R.string.backup_only_plus));
        builder.setPositiveButton(R.string.ok, dialogListener);
        builder.setCancelable(true);

        AlertDialog warningDialog = builder.create();
        warningDialog.show();
    }


    /**
     * Shown when unzipping or restoring fails. Unlike showCantImportDialog, its try again always
     * opens the system picker, whatever the current mode.
     */
    private void showCantRestoreDialog() {

        // Listener
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int switchOne) {
                switch (switchOne) {
                    case DialogInterface.BUTTON_POSITIVE:
                        showDialogChooseBackup();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

        builder.setTitle(R.string.backup_error);
        builder.setMessage(getResources().getString(R.string.restore_cant_unzip));
        builder.setPositiveButton(R.string.try_again, dialogListener);
        builder.setNegativeButton(R.string.dialogoCancelar, dialogListener);
        builder.setCancelable(true);

        AlertDialog warningDialog = builder.create();
        warningDialog.show();
    }


    private void showRestoreSuccessDialog() {

        // Listener
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int switchOne) {
                switch (switchOne) {
                    // Accept casts the host activity to BackupActivity and calls
                    // launchMainActivity, so hosting this fragment in any other activity would
                    // throw ClassCastException here.
                    case DialogInterface.BUTTON_POSITIVE:
                        ((BackupActivity)getActivity()).launchMainActivity();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

        // Inflate your layout to carry into the AlertDialog's title space
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View customTitle = inflater.inflate(R.layout.dialog_custom_title, null);
            ImageView titleIcon = (ImageView) customTitle.findViewById(R.id.dialog_title_icon);
            titleIcon.setImageResource(R.drawable.ic_restore_cloud_white);
            TextView title = (TextView) customTitle.findViewById(R.id.title_text);
            title.setText(mContext.getResources().getString(R.string.dialogoImpTitulo));
            builder.setCustomTitle(customTitle);
        }

        builder.setMessage(getResources().getString(R.string.restaurada_OK));
        builder.setPositiveButton(R.string.dialogoAceptar, dialogListener);
        builder.setNegativeButton(R.string.dialogoCancelar, dialogListener);
        builder.setCancelable(true);

        AlertDialog warningDialog = builder.create();
        warningDialog.show();
    }


    @Override
    public void onSaveInstanceState (Bundle outState) {

        // Only a non-null mode is saved. When nothing is saved, onCreate falls back to "navigate"
        // rather than to the default list mode.
        super.onSaveInstanceState(outState);

        // Save mRestoreMode
        if (mRestoreMode != null && mRestoreMode[0] != null) {
            outState.putString(RESTORE_MODE, mRestoreMode[0]);
        }
    }


    // RESTORE BACKUP FILE
    public String getMimeType(Uri uri) {

        // Tries the extension in the Uri string first and the content resolver second. A Uri
        // ending in nnotes_backup.zip has the extension zip, which maps to application/zip. A
        // content Uri without a known extension gets null from the map and falls back to the
        // provider's reported type, which can itself be null.
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null){
            mimeType = getActivity().getContentResolver().getType(uri);
        }

        if (debug) {
            Log.v(LOG_TAG, "Url " + uri.toString());
            Log.v(LOG_TAG, "myMimeType " + mimeType);
        }

        return mimeType;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(debug) Log.d(LOG_TAG, "onActivityResult(" + requestCode + ","
                + resultCode + "," + data);

        // Only the picker's request code is handled. Any non-OK result, such as the user backing
        // out of the picker, shows the can't-import dialog so the user can retry.
        if(requestCode == BACKUP_SELECT_CODE) { // SELECT BACKUP FILE

            if(resultCode == Activity.RESULT_OK) {

                Uri backUpUri = data.getData();
                String mimeType = getMimeType(backUpUri);

                if (backUpUri != null) {

                    // The cursor over the picked Uri is used only to read the DISPLAY_NAME column
                    // of its first row.
                    Cursor cursor = getActivity().getContentResolver()
                            .query(backUpUri, null, null, null, null);

                    if (cursor != null) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        cursor.moveToFirst();
                        String backUpName = cursor.getString(nameIndex);

                        if(debug) Log.v(LOG_TAG, "User selected backup file: " + data.getData());
                        if(debug) Log.v(LOG_TAG, "Backup file name from URI: " + backUpName);
                        if(debug) Log.v(LOG_TAG, "Backup file mimeType from URI: " + mimeType);

                        // A file is accepted only when both its type and its exact name match. A
                        // picked notas.db reported as application/octet-stream sets "db", while
                        // the same name with any other type goes to showCantImportDialog. The
                        // plus-license check for notasplus.db comes later, in DownloadBackupFile.
                        if (mimeType != null) { // Not null
                            if (mimeType.equals("application/zip") && backUpName.equals("nnotes_backup.zip")) { // ZIP
                                mRestoreType = "zip";
                                new DownloadBackupFile().execute(backUpUri);
                            } else if (mimeType.equals("application/octet-stream") && backUpName.equals("notas.db")) { // DATABASE
                                mRestoreType = "db";
                                new DownloadBackupFile().execute(backUpUri);
                            } else if (mimeType.equals("application/octet-stream") && backUpName.equals("notasplus.db")) { // DATABASE PLUS
                                mRestoreType = "db_plus";
                                new DownloadBackupFile().execute(backUpUri);
                            } else {
                                showCantImportDialog();
                            }
                        } else {
                            showCantImportDialog();
                        }
                        // Closed after the dispatch; the started task uses only the Uri, never the
                        // cursor.
                        cursor.close();
                    } else {
                        showCantImportDialog();
                    }
                } else {
                    showCantImportDialog();
                }

            } else {

                if (debug) Log.v(LOG_TAG, "User failed to select backup file");
                showCantImportDialog(); // Offer him to try again

            }
        }
    }


    // Unzip Nnotes backup pack (.zip)
    private class UnzipRestoreFile extends AsyncTask<String, Void, Boolean> {

        /**
         * Created with the task, shown while the unzip runs and dismissed in onPostExecute.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(mContext, R.style.AlertDialogCustom);
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_unzipping));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The zip path comes from DownloadBackupFile and its contents go to
            // APP_RESTORE_UNZIP_FOLDER; the task reports only the boolean that Unzipper.unzip()
            // returns.
            String inputZip = params[0];
            String outputFolder = APP_RESTORE_UNZIP_FOLDER;

            Unzipper unzipper = new Unzipper(inputZip, outputFolder);
            if (unzipper.unzip()) {
                if (debug) Log.v(LOG_TAG, "Unzipped OK to " + outputFolder);
                return true;
            } else {
                Log.e(LOG_TAG, "Error unzipping to " + outputFolder);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // notas.db in the pack takes priority: if both databases are present, only notas.db is
            // restored. The empty-string argument makes RestoreDatabase use its default source,
            // which is the same unzipped notas.db path checked here.
            if (success) {
                // Restore database first
                String path = APP_RESTORE_UNZIP_FOLDER + "notas.db";
                File current = new File (path);
                if (current.exists()) { // notas.db file exists, replace
                    new RestoreDatabase().execute("");

                } else { // Zip pack without notas.db inside
                    path = APP_RESTORE_UNZIP_FOLDER + "notasplus.db";
                    current = new File (path);
                    // notasplus.db is used only when the pack lacks notas.db, and it is merged
                    // only for plus users. Its full path is passed, so RestoreOldPlusDatabase does
                    // not fall back to its own default.
                    if (current.exists()) { // notasplus.db file exists, restore

                        if (mPlus) {
                            new RestoreOldPlusDatabase().execute(path); // Restore it!
                        } else { // Free version can't restore plus database
                            showPlusOnlyDialog();
                        }
                    }
                }
            } else {
                // A failed unzip shows the restore error dialog, whose retry opens the system
                // picker.
                showCantRestoreDialog();
            }
        }
    }


    // Replace notas.db with the backup database
    private class RestoreDatabase extends AsyncTask<String, Void, Boolean> {

        private final ProgressDialog mProgressDialog = new ProgressDialog(mContext, R.style.AlertDialogCustom);

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_copying));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            if (debug) Log.v(LOG_TAG, "RestoreDatabase doInBackground");

            // True only when the source file exists and replaceDatabase copies it without an
            // IOException.
            Boolean ok = false;
            String defaultDatabaseSource = APP_RESTORE_UNZIP_FOLDER + "notas.db";

            // An empty argument selects the unzipped notas.db. Any other value is used as the path
            // as given, such as the copy made by DownloadBackupFile.
            String myNewDatabasePath = params[0].equals("") ? defaultDatabaseSource : params[0]; // File from user
            File newDatabase = new File (myNewDatabasePath);

            if (debug) Log.v(LOG_TAG, "Replace mode: replacing the database with " + newDatabase.getPath());
            if (newDatabase.exists()) { // Check new backup database

                try {
                    // Just open DB to close it and allow the restoration
                    BaseDatos databaseForClose = new BaseDatos(mContext);
                    databaseForClose.open();
                    // closeForReal must run before replaceDatabase, which writes directly over the
                    // file at getDatabasePath("notas.db").
                    databaseForClose.closeForReal();

                    // Replace the backup
                    ok = replaceDatabase(newDatabase.getPath());

                    if (debug) Log.v(LOG_TAG, "replaced: " + ok);
                } catch (IOException e) {
                    Log.e(LOG_TAG,"Error restoring database: " + e);
                    ok = false;
                }

            } else { // notas.db not found in the zip or in the folder!
                Log.v(LOG_TAG, "newDatabase.exists() is false" + newDatabase.getPath());

                return false;
            }

            return ok;
        }

        // Copy and replace current notas.db file
        private boolean replaceDatabase(String newDatabase) throws IOException {

            // Open the backup db as the input stream
            String inFileName = newDatabase;
            // If the source vanished after the exists check, FileInputStream throws
            // FileNotFoundException; it reaches the catch in doInBackground as an IOException and
            // the task returns false.
            InputStream myInput = new FileInputStream(inFileName);

            // Open the local database file
            String outFileName = mContext.getDatabasePath("notas.db").getPath();
            if (debug) Log.v(LOG_TAG, "Restoring database from: " + inFileName + " to " + outFileName);
            OutputStream myOutput = null;
            try {
                // Opening the output truncates the current notas.db, so from here on its old
                // contents are gone; the loop then writes the backup's bytes in 1024-byte chunks.
                myOutput = new FileOutputStream(outFileName);

                // Transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                // Close the streams
                if (myOutput != null) {
                    myOutput.close();
                }
                myInput.close();
            }

            // True whenever this line is reached; any failure leaves the method through an
            // exception instead.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // On success the whole restore folder is deleted, including the copied file and the
            // unzip folder, before the database is reopened.
            if (success) {
                // Remove restore folder
                File restoreFolder = new File(APP_RESTORE_FOLDER);
                Utils.deleteRecursive(restoreFolder, debug, LOG_TAG);

                // Open/update database
                BaseDatos updatedDatabase = new BaseDatos(mContext);
                // openNonSingleton is called on a fresh BaseDatos after the file swap; this helper
                // is not kept in a field.
                updatedDatabase.openNonSingleton();

                // Enable plus database if licensed
                if (mLicense.gotLicense()) {
                    if (debug) Log.v(LOG_TAG, "Enable plus database");
                    new DatabaseEnablePlus(mContext, mContextView).execute();
                } else {
                    if (debug) Log.v(LOG_TAG, "No need to enable plus database");
                    showRestoreSuccessDialog();
                }
            } else {
                // After a failed replacement the restore folder is not deleted, so its files stay
                // in place for a retry.
                showCantRestoreDialog();
            }
        }
    }


    // RESTORE FROM OLD PLUS DATABASE (.db) file notasplus.db
    private class RestoreOldPlusDatabase extends AsyncTask<String, Void, Boolean> {

        private final ProgressDialog mProgressDialog = new ProgressDialog(mContext, R.style.AlertDialogCustom);

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.restore_copying));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            if (debug) Log.v(LOG_TAG, "RestoreOldPlusDatabase doInBackground");

            // Copies the source into the app's database folder as notasplus.db, then merges the
            // notes of that copy into the current database; the task's result is the merge's
            // result.
            Boolean ok = false;
            String defaultDatabaseSource = APP_RESTORE_UNZIP_FOLDER + "/nnotes_backup_zip/notasplus.db";

            // An empty argument selects the default path under the unzip folder; any other value
            // is read as a full file path.
            String myNewDatabasePath = params[0].equals("") ? defaultDatabaseSource : params[0]; // File from user

            // The finally block runs even when the copy throws, but the restore runs only after a
            // finished copy, never from an older or partial notasplus.db.
            boolean copied = false;
            try {
                copyOldPlusDatabaseToRestore(myNewDatabasePath);
                copied = true;
            } catch (IOException e) {
                // A failed copy is only printed. copied stays false, so the finally block logs an
                // error and ok stays false.
                e.printStackTrace();
            } finally {

                // The merge always reads the copy at getDatabasePath("notasplus.db"), never the
                // source path.
                String notasplusPath = mContext.getDatabasePath("notasplus.db").getPath();
                File newDatabase = new File (notasplusPath);
                if (copied && newDatabase.exists()) { // Check new backup database
                    ok = restoreFromOldPlusDatabase(newDatabase.getPath()); // Move its notes into the current database

                } else {
                    Log.e(LOG_TAG, "Backup database " + newDatabase + " does not exist!!");
                }
            }

            return ok;
        }

        // Restores the notes of a notasplus.db backup into the current database
        private boolean restoreFromOldPlusDatabase(String backupDatabase) {

            // Counts the notes for which both inserts succeeded; at the end it is compared with
            // the backup's note count.
            int restoredNotes = 0; // Result
            int newNotes;

            // Uses the database from BaseDatos.DatabaseHelper's getReadableDatabase for the
            // deletes and inserts as well. This works because getReadableDatabase returns a
            // writable database whenever one can be opened.
            SQLiteDatabase openHelperDatabase = new BaseDatos.DatabaseHelper(mContext).getReadableDatabase();

            // Attach backup DB to active DB of Nnotes
            String sql = "ATTACH DATABASE '"+ backupDatabase + "' AS backup";
            // ATTACH makes the backup's tables reachable under the schema name backup on this
            // connection. backup.misnotas can then be queried while plain tabla and misnotas still
            // refer to the main database.
            openHelperDatabase.execSQL(sql);
            if(debug) Log.v(LOG_TAG, "backup DB attached!!");

            // Select all notes from notasplus backup DB
            String query = "SELECT * FROM backup.misnotas ORDER BY orden ASC";
            // Rows are read in ascending orden, so notes are inserted in their list order.
            Cursor diarioCursor = openHelperDatabase.rawQuery(query, null);

            if (diarioCursor != null) { // Table with notes

                newNotes = diarioCursor.getCount();

                if (debug) {
                    Log.v(LOG_TAG, "Selecting all notes from notasplus backup DB:");
                    Log.v(LOG_TAG, "SELECT * FROM backup.misnotas ORDER BY _id ASC");
                    Log.v(LOG_TAG, "Restoring " + newNotes + " new notes");
                }

                diarioCursor.moveToFirst(); // Move the cursor at first note
                int nNotes = diarioCursor.getCount(); // Number of notes

                // A backup with no notes returns false before anything is deleted, so an empty
                // backup never clears the current notes.
                if (nNotes > 0) { // Has notes!

                    // Clear table and misnotas table from main DB
                    String sqlDeleteTabla = "DELETE FROM tabla";
                    openHelperDatabase.execSQL(sqlDeleteTabla);
                    String sqlDeleteMisnotas = "DELETE FROM misnotas";
                    openHelperDatabase.execSQL(sqlDeleteMisnotas);

                    if (debug) Log.v(LOG_TAG, "Emptied tables");

                    // Load notes in main DB and count them
                    for (int j = 0; j < diarioCursor.getCount(); j++) { // All notes

                        // Each note keeps its backup _id in both tables, which ties its tabla row
                        // to its misnotas row.
                        int documentId = diarioCursor.getInt(diarioCursor.getColumnIndex("_id")); // nota_id

                        // INSERT NOTE IN TABLE (TABLA)
                        ContentValues nuevaNota = new ContentValues();
                        nuevaNota.put("_id", documentId); // nota_id
                        nuevaNota.put("titulo", diarioCursor.getString(diarioCursor.getColumnIndex("titulo"))); // 1 titulo
                        // titulo is copied as it is, while a null texto is stored as an empty
                        // string.
                        String texto = diarioCursor.getString(diarioCursor.getColumnIndex("texto")); // 2 texto
                        if (texto == null) {
                            texto = "";
                        }
                        // insert returns -1 on failure. The misnotas row is written only when the
                        // tabla insert returned a positive row id, so no note gets a misnotas row
                        // without its tabla row.
                        nuevaNota.put("texto", texto);

                        // INSERT NOTE IN TABLE
                        if (openHelperDatabase.insert("tabla", null, nuevaNota) > 0) { // Inserted OK

                            // INSERT NOTE IN MISNOTAS TABLE
                            ContentValues misNotasValues = new ContentValues();

                            misNotasValues.put("_id", documentId);

                            misNotasValues.put("orden",
                                    diarioCursor.getString(diarioCursor.getColumnIndex("orden"))); // 3 orden

                            misNotasValues.put("tipo",
                                    diarioCursor.getString(diarioCursor.getColumnIndex("tipo"))); // 4 tipo

                            // A null carpeta is stored as "0"; orden, tipo, fecha and paso are
                            // copied as strings with no default.
                            String carpeta = diarioCursor.getString(diarioCursor.getColumnIndex("carpeta")); // 5 carpeta
                            if (carpeta == null) {
                                carpeta = "0";
                            }
                            misNotasValues.put("carpeta", carpeta);

                            misNotasValues.put("fecha",
                                    diarioCursor.getString(diarioCursor.getColumnIndex("fecha")));

                            misNotasValues.put("paso",
                                    diarioCursor.getString(diarioCursor.getColumnIndex("paso")));

                            misNotasValues.put("orden",
                                    diarioCursor.getString(diarioCursor.getColumnIndex("orden")));

                            // restoredNotes is incremented only when both inserts for this note
                            // succeeded.
                            if (openHelperDatabase.insert("misnotas", null, misNotasValues) > 0) {
                                restoredNotes++; // Added 1
                            }
                        }

                        // The cursor advances after each row, and the loop bound is getCount(), so
                        // the loop stops after the last row.
                        diarioCursor.moveToNext(); // Next note
                    }
                    diarioCursor.close();

                    if (debug) Log.v(LOG_TAG, "Restored " + restoredNotes + " notes");

                    // The merge counts as done only if every backup note was restored in full. For
                    // 12 backup notes, 12 successful pairs return true, while 11 return false and
                    // lead to the restore error dialog.
                    if (restoredNotes == newNotes) {
                        return true;
                    }
                }
            }

            return false;
        }


        private void copyOldPlusDatabaseToRestore(String sourceDatabasePath) throws IOException {

            InputStream sourceDatabase;
            // Throws FileNotFoundException, an IOException, when the source is missing, before
            // anything is written.
            sourceDatabase = new FileInputStream(sourceDatabasePath);

            // Restore notasplus.db to destination database
            String destinationDatabasePath = mContext.getDatabasePath("notasplus.db").getPath();

            if (debug) Log.v(LOG_TAG, "Restoring database from: " + sourceDatabasePath + " to " + destinationDatabasePath);

            OutputStream out = null;
            try {
                // Overwrites any notasplus.db already in the app's database folder with the source
                // bytes, copied in 1024-byte chunks.
                out = new FileOutputStream(destinationDatabasePath);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = sourceDatabase.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                // Both streams are closed in finally, output first, so the copy is closed before
                // the merge attaches it.
                if (out != null) {
                    out.close();
                }
                sourceDatabase.close();
            }
        }


        @Override
        protected void onPostExecute(final Boolean success) {

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Success removes the restore folder and shows the success dialog directly; unlike
            // RestoreDatabase, there is no plus-enabling step.
            if (success) {
                // Remove restore folder
                File restoreFolder = new File(APP_RESTORE_FOLDER);
                Utils.deleteRecursive(restoreFolder, debug, LOG_TAG);

                showRestoreSuccessDialog();
            } else {
                showCantRestoreDialog();
            }
        }
    }
}
