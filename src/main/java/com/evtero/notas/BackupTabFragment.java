/*
 * Shows the backup tab: where backups are written, the last backup date, how many backups exist on
 * the device, a switch for periodic automatic backups and a button to back up now. Each step that
 * touches external storage first goes through checkPermission with a request code. If write access
 * is already granted, the matching action runs at once; otherwise the user is asked, and
 * onRequestPermissionsResult resumes the same action. A manual backup runs in CreateDbBackup,
 * which copies the database file into a timestamped folder, zips that folder, deletes the loose
 * copy, records the backup date and offers to share the zip. Automatic backups are a persisted
 * periodic JobScheduler job identified by Constants.BACKUP_JOB_ID.
 */
package com.evtero.notas;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;
import com.evtero.notas.utils.ArchivosInOut;
import com.evtero.notas.utils.BackupFile;
import com.evtero.notas.utils.BackupManager;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.ScheduledBackupService;
import com.evtero.notas.utils.Zipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the Context, license state and view references from onCreate and onCreateView, and the
 * helpers below read them. Helpers that touch views therefore need onCreateView to have run first;
 * only cancelAutoBackup checks for a missing anchor view.
 */
public class BackupTabFragment extends Fragment {

    /**
     * Gates only verbose and debug logging. Error logs, and the delete-result logs in
     * CreateDbBackup, are written whatever its value.
     */
    private boolean debug=false;
    private final String LOG_TAG="TAB_BACKUP";

    /**
     * The activity, captured in onCreate. It is the Context for dialogs, preferences, the
     * database, job scheduling and permission checks, so it is only usable while the fragment is
     * attached.
     */
    private Context mContext;

    private License mLicense;

    /**
     * License state read once in onCreate. onCreateView queries the license again instead, while
     * cancelAutoBackup uses this cached value to decide whether to show its snackbar.
     */
    private boolean mPlus;

    /**
     * Opened in onCreate and kept for the fragment's lifetime; nothing in this class queries it
     * directly.
     */
    private BaseDatos mDataBase;

    private Button mBackupNowButton;
    private TextView mBackupNumberTextView;
    private TextView mBackupDateTextView;
    private SwitchMaterial mBackupAutoSwitch;
    /**
     * Result of the latest scan by reloadBackupDataForUser. When the scan returns null, the
     * displayed count is 0.
     */
    private ArrayList<BackupFile> mBackupFilesOnDeviceList;

    private MaterialButton mBackupPathChangeButton;
    private TextView mBackupPathTextView;
    private TextView mAutoBackupTitle;
    /**
     * Anchor for every snackbar. cancelAutoBackup checks it for null because it can be called
     * before this is assigned.
     */
    private View mContextView;

    public BackupTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debug)Log.v(LOG_TAG,"in onCreate");

        mContext=getActivity();

        mLicense=License.getInstance(mContext);

        // The database must be opened before anything else in the fragment relies on it.
        mDataBase = new BaseDatos(mContext);
        mDataBase.open();

        mPlus=mLicense.gotLicense();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView=inflater.inflate(R.layout.fragment_tab_backup, container, false);

        // Assigned before cancelAutoBackup can run further down, so the cancel snackbar has an
        // anchor.
        mContextView=fragmentView.findViewById(R.id.main_layout);

        mBackupPathChangeButton=fragmentView.findViewById(R.id.backup_path_change);
        mBackupPathChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShowBackupPath();
            }
        });
        mBackupPathTextView=(TextView)fragmentView.findViewById(R.id.backup_path);
        mBackupDateTextView=(TextView)fragmentView.findViewById(R.id.backup_date);
        mBackupNumberTextView=(TextView)fragmentView.findViewById(R.id.backup_count);

        mAutoBackupTitle=(TextView)fragmentView.findViewById(R.id.backup_auto_title);
        mBackupAutoSwitch=(SwitchMaterial)fragmentView.findViewById(R.id.backup_auto_status);


        // The stored preference is shown only when a license is present. Without one, the switch
        // is forced off and disabled and the job is cancelled, so automatic backups stop even if
        // the preference still says true.
        boolean autoBackups=SettingsFragment.getPrefAutoBackup(mContext);
        if (mLicense.gotLicense()) {
            mAutoBackupTitle.setTextAppearance(mContext, R.style.backupRowTitle);
            mAutoBackupTitle.setText(getString(R.string.auto_backup_txt));
            mBackupAutoSwitch.setChecked(autoBackups);
        } else {
            mAutoBackupTitle.setText(getString(R.string.auto_backup_txt)+ " "+getString(R.string.only_plus));
            mAutoBackupTitle.setTextAppearance(mContext,R.style.backupRowTitle_disabled);
            mBackupAutoSwitch.setChecked(false);
            mBackupAutoSwitch.setEnabled(false);
            cancelAutoBackup();
        }

        // The listener is attached after the initial setChecked calls, so restoring the saved
        // state does not fire it. Each toggle first stores the preference, then schedules or
        // cancels the job.
        mBackupAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(debug)Log.v(LOG_TAG,"Autobackups changed to "+isChecked);
                if (isChecked){
                    SettingsFragment.setPrefAutoBackup(mContext,true);
                    scheduleAutoBackup();
                } else {
                    SettingsFragment.setPrefAutoBackup(mContext,false);
                    cancelAutoBackup();
                }
            }
        });

        mBackupNowButton=(Button)fragmentView.findViewById(R.id.exportar);
        mBackupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });

        // The card reads external storage, so filling it goes through the permission check. With
        // permission already granted it is filled at once; otherwise it is filled after the user
        // answers.
        checkPermission(PERMISSION_FOR_BACKUP_INFO);

        return fragmentView;
    }

    /**
     * Builds the path shown to the user: the external storage root, the configured folder name,
     * the backup_date_time string where CreateDbBackup puts the timestamp folder, then the zip
     * name. With the default folder this reads
     * <root>/nnotes_backup/<backup_date_time>/nnotes_backup.zip.
     */
    private void fillInBackupCard() {
        String suggestedBackupPath=Environment.getExternalStorageDirectory()+"/"+SettingsFragment.getPrefBackupFolder(mContext)+"/"+getString(R.string.backup_date_time)+"/nnotes_backup.zip";
        mBackupPathTextView.setText(suggestedBackupPath);
        //get last backup date from preferences
        reloadBackupDataForUser();
    }

    /**
     * Reads the last backup date from preferences and asks BackupManager for backups starting at
     * the external storage root, passing 0 as the second argument. It runs on load, after a folder
     * change and after each successful backup, so the count stays current.
     */
    private void reloadBackupDataForUser() {
        mBackupDateTextView.setText(SettingsFragment.getLastBackupDate(mContext));
        BackupManager manager=new BackupManager();
        mBackupFilesOnDeviceList=manager.buscarBackupsTodoTipo(Environment.getExternalStorageDirectory(),0);
        int numberBackups=0;
        if (mBackupFilesOnDeviceList!=null)numberBackups=mBackupFilesOnDeviceList.size();
        // The count is joined to an empty string because setText(int) would treat a bare int as a
        // resource id.
        mBackupNumberTextView.setText(""+numberBackups);
    }

    /**
     * Lets the user edit only the folder name; the storage root before it and the
     * timestamp-and-zip suffix after it are shown as fixed text.
     */
    private void dialogShowBackupPath() {

        View backupPathContent= LayoutInflater.from(mContext).inflate(R.layout.dialog_backup_folder, null);
        AlertDialog.Builder backupPathBuilder =new AlertDialog.Builder(mContext);

        // The custom title is optional. If no inflater service is returned, the dialog simply has
        // no custom title.
        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (factory != null) {
            View titleView = factory.inflate(R.layout.dialog_custom_title, null);
            titleView.findViewById(R.id.dialog_title_icon).setVisibility(View.GONE);
            ((TextView)titleView.findViewById(R.id.title_text)).
                    setText(mContext.getResources().getString(R.string.backup_path));
            backupPathBuilder.setCustomTitle(titleView);
        }

        backupPathBuilder.setView(backupPathContent);

        TextView backupPathTextView=(TextView)backupPathContent.findViewById(R.id.backup_folder_path);
        backupPathTextView.setText(Environment.getExternalStorageDirectory()+"/");
        final EditText editableFolderNameView=(EditText)backupPathContent.findViewById(R.id.backup_folder_name);
        editableFolderNameView.setHint("nnotes_backup");
        editableFolderNameView.setText(SettingsFragment.getPrefBackupFolder(mContext));

        TextView backupContentTextView=(TextView)backupPathContent.findViewById(R.id.backup_folder_content);
        backupContentTextView.setText("/"+getString(R.string.backup_date_time)+"/nnotes_backup.zip");

        backupPathBuilder.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String backupFolderName="";
                String editable=editableFolderNameView.getText().toString();
                // An empty field falls back to nnotes_backup; any other text is passed through
                // ArchivosInOut.safeFolder before it is stored.
                if (editable.length()>0) {
                    backupFolderName = ArchivosInOut.safeFolder(editable);
                } else backupFolderName="nnotes_backup";
                SettingsFragment.setPrefBackupFolder(mContext,backupFolderName);
                dialog.cancel();
                Snackbar.make(mContextView,R.string.backup_folder_success, Snackbar.LENGTH_LONG).show();
                // Refreshes the displayed path and backup count so they use the new folder.
                fillInBackupCard();
            }
        });

        backupPathBuilder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        backupPathBuilder.create();
        backupPathBuilder.show();
    }

    /**
     * Registers a persisted periodic job under Constants.BACKUP_JOB_ID. Because JobScheduler keys
     * jobs by id, scheduling again replaces the existing job rather than adding a second one.
     * setPersisted keeps the job across device reboots.
     */
    public void scheduleAutoBackup(){

        if (debug) Log.v(LOG_TAG,"scheduleAutoBackup()");

        JobScheduler jobScheduler=(JobScheduler)getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int autoBackupJob=Constants.BACKUP_JOB_ID;
        // Every ten days
        long backupInterval=864000000L;
        JobInfo jobInfo=new JobInfo.Builder(autoBackupJob,new ComponentName(getActivity().getPackageName(),ScheduledBackupService.class.getName()))
                .setPersisted(true)
                .setPeriodic(backupInterval)
                .build();
        if (jobScheduler!=null){
            if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS){
                if (debug) Log.d(LOG_TAG,"Notification job scheduled successfully with interval "+backupInterval);
            }else {
                // A failure is only logged; the switch and the preference stay on.
                Log.e(LOG_TAG,"Error scheduling notification job "+backupInterval);
            }
        }
    }

    /**
     * Cancelling an id that has no scheduled job does nothing. That is why onCreateView can call
     * this unconditionally for unlicensed users each time the view is created.
     */
    private void cancelAutoBackup() {

        if (debug) Log.v(LOG_TAG,"cancelAutoBackup()");
        JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(Constants.BACKUP_JOB_ID);
            if (debug) Log.v(LOG_TAG,"Automatic backups cancelled");
            if (mContextView!=null) {
                // The confirmation appears only for licensed users and only once the anchor view
                // exists.
                if(mPlus)Snackbar.make(mContextView, R.string.auto_backup_cancelled, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when the primary external storage state is MEDIA_MOUNTED. A read-only mount
     * reports a different state and so counts as unavailable.
     */
    public static boolean externalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks for confirmation before backing up. On OK, storage availability is checked first; only
     * then is the permission checked, and that check is what starts CreateDbBackup.
     */
    private void showExportDialog() {
        DialogInterface.OnClickListener oyenteDialog= new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int boton) {
                switch (boton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        if (BackupTabFragment.externalStorageAvailable()) {
                            checkPermission(PERMISSION_TO_CREATE_DB_BACKUP);
                        } else {
                            Log.e(LOG_TAG,"No external storage found");
                            dialogCantExport();
                        }
                        // The confirmation is dismissed on both paths, after the backup or the
                        // error dialog has been started.
                        dialog.cancel();
                        break;

                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder exportBuilder =
                new AlertDialog.Builder(mContext,R.style.AlertDialogCustom);

        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (factory != null) {
            View titleView = factory.inflate(R.layout.dialog_custom_title, null);
            titleView.findViewById(R.id.dialog_title_icon).setVisibility(View.GONE);
            ((TextView)titleView.findViewById(R.id.title_text)).
                    setText(mContext.getResources().getString(R.string.dialogoExpTitulo));
            exportBuilder.setCustomTitle(titleView);
        }
        exportBuilder.setMessage(R.string.dialogoExpMens);
        exportBuilder.setPositiveButton(R.string.dialogoAceptar, oyenteDialog);
        exportBuilder.setNegativeButton(R.string.dialogoCancelar, oyenteDialog);
        exportBuilder.setCancelable(true);

        exportBuilder.create();
        exportBuilder.show();
    }


    /**
     * Shown when external storage is not mounted. The message is the sinBackup string with the zip
     * file name formatted into it.
     */
    private void dialogCantExport() {
        DialogInterface.OnClickListener oyenteDialog= new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int boton) {
                switch (boton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;

                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder cantExportBuilder =
                new AlertDialog.Builder(mContext,R.style.AlertDialogCustom);

        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (factory != null) {
            View titleView = factory.inflate(R.layout.dialog_custom_warning_title, null);
            ((TextView)titleView.findViewById(R.id.title_text)).
                    setText(mContext.getResources().getString(R.string.backup_error));
            cantExportBuilder.setCustomTitle(titleView);
        }

        // The zip name fills the format placeholder in the sinBackup resource.
        String sinBackupString=String.format(getResources().getString(R.string.sinBackup),"nnotes_backup.zip");
        cantExportBuilder.setMessage(sinBackupString);

        cantExportBuilder.setPositiveButton(R.string.dialogoAceptar, oyenteDialog);
        cantExportBuilder.setCancelable(true);

        cantExportBuilder.create();

        cantExportBuilder.show();
    }


    //Constants for permissions
    public static final int PERMISSION_FOR_BACKUP_INFO=23;

    /**
     * Each request code selects an action in both checkPermission and onRequestPermissionsResult,
     * so the three values must stay distinct.
     */
    public static final int PERMISSION_TO_CREATE_DB_BACKUP=10;

    public static final int MY_PERMISSIONS_IMPORT_FREE_APPLICATION_DATA =20;


    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, whatever the code. If it is missing, an explanation
     * dialog comes first, and the system request is made only from its OK button, carrying the
     * code so the result can resume the same action. If it is granted, the action runs
     * immediately.
     */
    private void checkPermission(final int permissionConstant) {

        /*
         * If the permission to write is not granted, request the permission.
         * Otherwise run the action that needed the permission
         */
        if(ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder permissionRequest =
                    new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);

            LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (factory != null) {
                View titleView = factory.inflate(R.layout.dialog_custom_permissions_title, null);
                ((TextView) titleView.findViewById(R.id.title_text)).
                        setText(mContext.getResources().getString(R.string.dialogoPermisoEscribirTitulo));
                permissionRequest.setCustomTitle(titleView);
            }

            String permissionText=getString(R.string.permisoBackup);
            permissionRequest.setMessage(permissionText);

            permissionRequest.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The request goes through the activity, so the result arrives at the
                    // activity's onRequestPermissionsResult. This fragment's override receives it
                    // only when the activity passes it on.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionConstant);
                }
            });
            permissionRequest.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Inform the user the button has been clicked AND permission denied
                    Snackbar.make(mContextView, R.string.backup_permission_not_granted, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkPermission(PERMISSION_FOR_BACKUP_INFO);
                                }
                            })
                            .show();
                    dialog.cancel();
                }
            });

            permissionRequest.setCancelable(true);

            permissionRequest.create().show();

        } else {

            /* Permission granted */
            //If permission had been granted and user presses create backup, perform backup
            switch (permissionConstant) {
                case PERMISSION_TO_CREATE_DB_BACKUP:
                    new CreateDbBackup().execute();
                    break;
                case PERMISSION_FOR_BACKUP_INFO:
                    fillInBackupCard();
                    break;
                case MY_PERMISSIONS_IMPORT_FREE_APPLICATION_DATA:
                    new ImportFreeAppDatabase(mContext,mContextView).execute();
            }
        }

    }

    /**
     * Callback received when a permissions request is resolved with the result of the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // A request counts as granted only when the result array is non-empty and its first entry
        // is PERMISSION_GRANTED. An interrupted request delivers an empty array and is treated as
        // a denial.
        switch(requestCode){
            case PERMISSION_FOR_BACKUP_INFO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fillInBackupCard();
                } else {
                    snackBarPermissionNotGranted();
                }
                break;
            case PERMISSION_TO_CREATE_DB_BACKUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new CreateDbBackup().execute();
                } else {
                    snackBarPermissionNotGranted();
                }
                break;
            case MY_PERMISSIONS_IMPORT_FREE_APPLICATION_DATA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ImportFreeAppDatabase(mContext,mContextView).execute();
                } else {
                    snackBarPermissionNotGranted();
                }
                break;
        }

    }

    /**
     * Tells the user that the storage permission was not granted
     */
    private void snackBarPermissionNotGranted() {
        // Tapping a snackbar action dismisses the snackbar, so the empty OK handler only gives the
        // user a way to close the indefinite message.
        Snackbar.make(mContextView, R.string.backup_permission_not_granted, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show();
    }

    /**
     * Copy db to a safe location on SDcard
     */
    private class CreateDbBackup extends AsyncTask<String,Void,Boolean> {

        /**
         * Set in doInBackground and read in onPostExecute only on success. AsyncTask guarantees
         * onPostExecute runs after the background work has finished.
         */
        private String mZipFile;
        private File mBackupFile;

        // Create progress bar before task
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(),R.style.AlertDialogCustom);

        /**
         * Runs on the UI thread before doInBackground, so the dialog is visible for the whole copy
         * and zip.
         */
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.copiandoMens));
            mProgressDialog.show();
        }

        /* Perform backup in background thread */
        protected Boolean doInBackground(String... params){

            //Get path of database
            File dbInternalName = mContext.getDatabasePath("notas.db");

            //Get backup folder name and create new folder
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
            // The yyyy-MM-dd-HHmmss format gives one folder per second. The folders sort by time,
            // and only backups started within the same second share a folder.
            Date currentTime = new Date();
            String formattedDate=dateFormat.format(currentTime);
            File backupFolder = new File(Environment.getExternalStorageDirectory()+"/"
                    +SettingsFragment.getPrefBackupFolder(mContext)+"/"+formattedDate);
            // The mkdirs result is ignored. If the folder cannot be made, createNewFile below
            // throws an IOException and the task fails there.
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }

            //Set external backup file name
            mBackupFile = new File(backupFolder, dbInternalName.getName());

            // Any IOException while creating or copying the file ends the task with false, before
            // a zip is attempted.
            try {
                mBackupFile.createNewFile();
                copyFile(dbInternalName, mBackupFile);
                if (debug) Log.v(LOG_TAG,"OK exported database to "+mBackupFile.getAbsolutePath());
            } catch (IOException ioe) {
                Log.e("Exporting database to "+mBackupFile.getAbsolutePath(),ioe.toString());
                return false;
            }

            // The zip is named inside the same folder that is passed to Zipper below.
            mZipFile=backupFolder+"/nnotes_backup.zip";
            Zipper zipper=new Zipper();
            // At this point the timestamp folder holds the fresh database copy. A false return
            // from the zipper fails the task and leaves the loose copy in place.
            if(zipper.zipFiles(backupFolder.getAbsolutePath(), mZipFile)) {
                if (debug) Log.v(LOG_TAG,"OK zip created "+mZipFile);
            } else {
                Log.e(LOG_TAG,"Error creating zip "+mZipFile);
                return false;
            }

            //Delete the non zipped backup file
            File nonZipFile = new File(backupFolder + "/" + dbInternalName.getName());
            boolean deleted = nonZipFile.delete();
            if (deleted) {
                Log.v(LOG_TAG, "Deleted copy of database at " + nonZipFile.getAbsolutePath());
            } else {
                Log.v(LOG_TAG, "Failed to deleted copy of database at " + nonZipFile.getAbsolutePath());
            }

            return true;

        }

        //This 'onPostExecute' method is run in UI thread when the async task finishes
        protected void onPostExecute(Boolean success){

            // Dismissed before the result dialog or snackbar appears, and only if it is still
            // showing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (success){
                //Set shared preference of Last backup date
                SettingsFragment.setLastBackupDate(mContext);

                /*Look for backups after updating preferences*/
                reloadBackupDataForUser();

                /*
                 * If backup successful show details of file and offer option to send to others
                 */
                final File backupLocationFinal=new File(mZipFile);

                AlertDialog.Builder copiado =
                        new AlertDialog.Builder(mContext);

                LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (factory != null) {
                    View titleView = factory.inflate(R.layout.dialog_custom_title, null);
                    ((ImageView)titleView.findViewById(R.id.dialog_title_icon)).
                            setImageResource(R.drawable.ic_backup_cloud_white);
                    ((TextView)titleView.findViewById(R.id.title_text)).
                            setText(mContext.getResources().getString(R.string.menu_backup));
                    copiado.setCustomTitle(titleView);
                }

                Resources res=getResources();
                // The same absolute path is shown in the message and reused to build the share
                // Uri.
                String backupPathString=backupLocationFinal.getAbsolutePath();
                copiado.setMessage(String.format(res.getString(R.string.copiada_OK),backupPathString));

                // Accepting opens a share chooser for the zip; declining only closes the dialog.
                copiado.setPositiveButton(R.string.afirmativo, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int boton) {
                        //Option to send file

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        //Type lets any application that accepts zip files receive it
                        sendIntent.setType("application/zip");
                        // Lets the chosen receiver read the content Uri; a raw file path would not
                        // be readable by other apps.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "nnotes_backup.zip");
                        // Get the shareable url
                        Uri backupFileUri = FileProvider.getUriForFile(mContext,
                                "com.evtero.notas.backupsprovider",
                                new File(backupPathString));
                        // The Uri comes from FileProvider with authority
                        // com.evtero.notas.backupsprovider. A provider with that authority, whose
                        // configured paths cover the backup folder, must be declared for the app,
                        // or getUriForFile throws IllegalArgumentException.
                        sendIntent.putExtra(Intent.EXTRA_STREAM, backupFileUri);
                        mContext.startActivity(Intent.createChooser(sendIntent,
                                mContext.getString(R.string.enviar_backup)));
                    }
                });
                copiado.setNegativeButton(R.string.negativo, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int boton) {
                        dialog.cancel();
                    }
                });
                copiado.setCancelable(true);

                copiado.create().show();
            } else {

                // On failure, an indefinite snackbar offers a retry.
                Snackbar.make(mContextView, R.string.copiada_NO, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new instance is needed because an AsyncTask can execute only
                                // once.
                                new CreateDbBackup().execute();
                            }
                        })
                        .show();

            }


        }

        /**
         * Copies the whole file with one transferTo call, from position 0 for the source's size.
         * Both channels are closed in finally, and any IOException from opening or transferring
         * passes up to doInBackground.
         */
        void copyFile(File src, File dst) throws IOException {
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try
            {
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            finally
            {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }

    }

}
