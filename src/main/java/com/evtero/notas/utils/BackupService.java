package com.evtero.notas.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.notas.R;
import com.evtero.notas.SettingsFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Servicio que crea un zip de backup de la base de datos y muestra una notificación
 * que permite compartirlo con otras apps.
 */

public class BackupService extends Service {

    // ********************** VARIABLES
    private boolean debug = false;// Activar logs
    public static final String MY_BC_RCVR = "MyBroadcastRcvr";
    public static final String IS_SUCCESS = "isSuccess";
    private String mZipFile;
    public static final String LOG_TAG = "NotesBackupService";
    private String mChannelId; // Channel id for notification for Android Oreo and above.

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) {
            Log.d(LOG_TAG, "BackupService got created");
        }
        // Notification
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if device is Android Oreo or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and above, a channel must exist before posting. Creating it again
            // with the same id does not add a second channel.
            mChannelId = getString(R.string.notification_channel_id);
            CharSequence channelName = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Create notification channel
            NotificationChannel mChannel = new NotificationChannel(mChannelId, channelName, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            // Notify the system
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            Notification notification = new NotificationCompat.Builder(this, mChannelId)
                    .setContentTitle("AutoBackup")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentText("Natural Notes AutoBackup is running, please wait for it to finish.")
                    .build();

            // Notification id 1 is the running notice. On success it is replaced through
            // startForeground with AUTOBACKUP_ID.
            startForeground(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Location of the database
        String internalPath = Environment.getDataDirectory().toString();
        String internalFilePath = internalPath + Constants.DATABASE_PATH;
        //Database name
        String dbName = Constants.DATABASE_NAME;

        //Input file: internalFile
        File internalFile = getDatabasePath(dbName);

        //Output file: backupFile
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        String currentDateTimeString = dateFormat.format(new Date());

        // Open destination path: if not exists create
        File backupPath = new File(Environment.getExternalStorageDirectory() + "/" +
                SettingsFragment.getPrefBackupFolder(this) + "/" + currentDateTimeString);
        // If mkdirs fails, createNewFile below throws IOException and the backup counts as failed.
        if (!backupPath.exists()) {
            backupPath.mkdirs();
        }

        File backupFile = new File(backupPath, internalFile.getName());
        boolean mBackupOK = false;

        //Copiar internalFile a backupFile
        try {
            backupFile.createNewFile();
            copyFile(internalFile, backupFile);
            if (debug) {
                Log.v(LOG_TAG, "OK exported database to " + backupFile.getAbsolutePath());
            }

            // Create zip file
            Zipper zipper = new Zipper();
            // The zip is written inside the same folder it compresses.
            mZipFile = backupPath + "/" + Constants.ZIP_NAME;

            // The whole timestamp folder is zipped. In a fresh folder that is only the database
            // copy.
            if (zipper.zipFiles(backupPath.getAbsolutePath(), mZipFile)) {
                if (debug) {
                    Log.v(LOG_TAG, "OK zip created " + mZipFile);
                }

                // Delete copy of database from folder. We ONLY want the zip file for backups.
                File file = new File(backupPath + "/" + Constants.DATABASE_NAME);
                boolean deleted = file.delete();
                if (debug) {
                    if (deleted) {
                        Log.v(LOG_TAG, "Deleted copy of database at " + file.getAbsolutePath());
                    } else {
                        Log.v(LOG_TAG, "Failed to deleted copy of database at " + file.getAbsolutePath());
                    }
                }
                mBackupOK = true;
            } else {
                Log.e(LOG_TAG, "Error creating zip " + mZipFile);
                mBackupOK = false;
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception exporting database to " + backupFile.getAbsolutePath() + " " + e.toString());
            mBackupOK = false;
        }

        if (mBackupOK) {
            if (debug) {
                Log.v(LOG_TAG, "Backup zip created");
            }
            // Store date of last backup, for notification in Settings.
            SettingsFragment.setLastBackupDate(this);
            //Build the share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareIntent.setType("application/zip");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Constants.ZIP_NAME);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Send URI of a FileProvider Uri to avoid the security blocking of exposing a file:// uri to outside of the app.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this,
                    Constants.AUTO_BACKUPS_FILE_PROVIDER,
                    new File(mZipFile)));

            //Notification
            if (debug) {
                Log.v(LOG_TAG, "notes launched notification in BackupService!!!");
            }
            // Create the PendingIntent.
            PendingIntent goIntent = PendingIntent.getActivity(this,
                    Constants.AUTOBACKUP_ID, Intent.createChooser(shareIntent, getString(R.string.enviar_backup)),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //Create Notification with its Builder object
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_name));
            mBuilder.setContentTitle(getString(R.string.auto_backup_notif_tit));
            mBuilder.setContentText(getString(R.string.auto_backup_notif_txt));
            mBuilder.setSmallIcon(R.drawable.ic_backup_notification);
            mBuilder.setContentIntent(goIntent);
            mBuilder.setChannelId(mChannelId);
            mBuilder.setAutoCancel(true);

            // Display notification
            NotificationManager mNM = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note = mBuilder.build();
            note.flags = Notification.FLAG_AUTO_CANCEL;
            // On Android 8.0 and above, the result replaces the running notice.
            // stopForeground(false) then leaves foreground but keeps the notification on screen.
            // Older versions post it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (debug) {
                    Log.e(LOG_TAG, "notes Android O startForeground(1, notification)");
                }
                startForeground(Constants.AUTOBACKUP_ID, note);
                stopForeground(false);
            } else {
                // Send notification
                if (mNM != null) {
                    mNM.notify(Constants.AUTOBACKUP_ID, note);
                }
            }

            // Broadcast this message
            Intent i = new Intent(MY_BC_RCVR);
            i.putExtra(IS_SUCCESS, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        } else {
            if (debug) {
                Log.e(LOG_TAG, "Natural Notes auto backup service failed to create a backup zip");
            }
            // On failure, the foreground notification is removed.
            stopForeground(true);
        }

        // The backup is done, so the service ends here.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the contents of the source NIO File to destination NIO File.
     */
    private void copyFile(File srcFile, File dstFile) throws IOException {
        FileChannel inChannel = new FileInputStream(srcFile).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dstFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    } // End copyFile()

    /**
     * Copy the source folder and files to the given destination.
     * @param src Source File
     * @param dst Destination File
     */
    public void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            //if destination directory doesn't exist, then create it
            if(!dst.exists()){
                if (debug) {
                    Log.v(LOG_TAG, "copyDirectory creating dir " + dst.getAbsolutePath());
                }
                boolean ok = dst.mkdirs();
                if (debug) {
                    Log.v(LOG_TAG, "creation of dir " + dst.getAbsolutePath() + " boolean " + ok);
                }
            }
            // List all the files in the source directory
            String files[] = src.list();
            File fileSrc;
            File fileDst;
            for (int i=0; i<src.listFiles().length; i++) {
                //construct the src file
                fileSrc = new File(src, files[i]);
                //construct the dest file
                fileDst = new File(dst, files[i]);
                 //recursive copy
                copyDirectory(fileSrc, fileDst);
            }
        } else {
            //if file, then copy it
            //Use bytes stream to support all file types
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dst);
                if (debug) {
                    Log.v(LOG_TAG, "copyDirectory copying file to " + dst.getAbsolutePath());
                }
                byte[] buffer = new byte[1024];
                int length;
                //copy the file content in bytes
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
    } // End copyDirectory()

} // END BackupService
