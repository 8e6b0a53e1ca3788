/*
 * Robolectric tests of the backup screen, which is opened through MainActivity's menu. They cover
 * the path, date and count shown on the screen, renaming the backup folder, a manual backup and
 * sharing it, the scheduled job handing off to BackupService, and the storage-permission flow.
 * Each test that needs storage grants it before opening the screen; without it, the screen first
 * shows a rationale dialog. The static helpers act on the most recent dialog and on views found by
 * id or by text. zipHoldsDatabaseWith checks a backup's content by opening the zipped database and
 * querying it.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.notas.utils.BackupService;
import com.evtero.notas.utils.ScheduledBackupService;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backup tab of BackupActivity, reached from MainActivity's menu, and the auto backup job. */
public class BackupTest extends NotasTestBase {

    /**
     * External storage root, read again before each test because each test runs with its own
     * storage folder.
     */
    private File ext;

    @Before
    public void setUpBackup() throws Exception {
        ext = Environment.getExternalStorageDirectory();
    }

    @Test
    public void backupTabShowsPathDateAndCountAndFreeSwitchOff() throws Exception {
        grantStorage();
        // Empty files are placed before the screen opens, so whatever the screen scans already
        // sees them.
        touch(new File(ext, "old/2020-01-01-000000/nnotes_backup.zip"));
        touch(new File(ext, "other/notas.db"));
        touch(new File(ext, "other/notes.db"));
        BackupActivity activity = openBackup();
        // Until a backup is made, the path shows the date pattern itself in place of the
        // per-backup folder name.
        assertEquals(ext + "/nnotes_backup/yyyy-MM-dd-HHmmss/nnotes_backup.zip", text(activity, R.id.backup_path));
        assertEquals("Never", text(activity, R.id.backup_date));
        assertEquals("2", text(activity, R.id.backup_count));
        SwitchMaterial auto = activity.findViewById(R.id.backup_auto_status);
        // Auto backup is disabled without Plus; the job test calls setPlus and finds the switch
        // enabled.
        assertFalse(auto.isEnabled());
        assertFalse(auto.isChecked());
    }

    @Test
    public void changeBackupFolder() {
        grantStorage();
        BackupActivity activity = openBackup();
        // The typed name is normalised: lower case, spaces to underscores, ñ to "ny", parentheses
        // dropped and the slash kept, so "My Backups/Año (2)" becomes "my_backups/anyo_2".
        setFolder(activity, "My Backups/Año (2)");
        assertEquals("my_backups/anyo_2", SettingsFragment.getPrefBackupFolder(activity));
        assertEquals(ext + "/my_backups/anyo_2/yyyy-MM-dd-HHmmss/nnotes_backup.zip", text(activity, R.id.backup_path));
        // An empty name brings back the default folder "nnotes_backup".
        setFolder(activity, "");
        assertEquals(ext + "/nnotes_backup/yyyy-MM-dd-HHmmss/nnotes_backup.zip", text(activity, R.id.backup_path));
    }

    @Test
    public void backUpNowWritesZipAndOffersToSendIt() throws Exception {
        grantStorage();
        db.insertNote("Shopping", "milk", 0, false);
        BackupActivity activity = openBackup();
        activity.findViewById(R.id.exportar).performClick();
        idle();
        // The first positive button confirms the backup; the result dialog that follows carries
        // the zip's path.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        File[] backups = new File(ext, "nnotes_backup").listFiles();
        // Exactly one timestamped folder is expected, holding nothing but the zip.
        assertEquals(1, backups.length);
        File zip = new File(backups[0], "nnotes_backup.zip");
        assertEquals(1, backups[0].list().length);
        assertTrue(zipHoldsDatabaseWith(zip, "Shopping"));
        assertFalse("Never".equals(text(activity, R.id.backup_date)));
        assertEquals("1", text(activity, R.id.backup_count));
        assertTrue(message().contains(zip.getAbsolutePath()));

        // The result dialog's positive button shares the zip through a chooser that wraps an
        // ACTION_SEND intent.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evtero.notas.backupsprovider", uri.getAuthority());
        // Querying the shared Uri through the content resolver proves the provider resolves it to
        // the zip: the reported SIZE must equal the file's length.
        try (android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(zip.length(), c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void autoBackupJobWritesZipAndNotifies() throws Exception {
        grantStorage();
        setPlus();
        db.insertNote("Diary", "today", 0, true);
        // A device refuses a persisted job without RECEIVE_BOOT_COMPLETED, and startForeground
        // without FOREGROUND_SERVICE (target 28+); Robolectric checks neither.
        List<String> asked = java.util.Arrays.asList(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(asked.contains(android.Manifest.permission.RECEIVE_BOOT_COMPLETED));
        assertTrue(asked.contains(android.Manifest.permission.FOREGROUND_SERVICE));
        BackupActivity activity = openBackup();
        SwitchMaterial auto = activity.findViewById(R.id.backup_auto_status);
        assertTrue(auto.isEnabled());
        // Turning the switch on must schedule exactly one periodic job, backed by
        // ScheduledBackupService.
        auto.performClick();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(ScheduledBackupService.class.getName(), jobs.get(0).getService().getClassName());

        // The system runs the job; it hands the backup to BackupService.
        ScheduledBackupService job = Robolectric.buildService(ScheduledBackupService.class).create().get();
        // The job never reads its parameters, so null is enough here.
        job.onStartJob(null);
        // Robolectric records the startForegroundService call as a started service, which gives
        // back the intent aimed at BackupService.
        Intent started = shadowOf(job).getNextStartedService();
        assertEquals(BackupService.class.getName(), started.getComponent().getClassName());
        // The service is created with the job's intent, then given one start command with flags 0
        // and start id 1.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, started)
                .create().startCommand(0, 1);
        // The zip is checked as soon as the start command returns, so the backup is expected to
        // finish within that call.
        File[] backups = new File(ext, "nnotes_backup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(zipHoldsDatabaseWith(new File(backups[0], "nnotes_backup.zip"), "Diary"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notes backed up", shadowOf(manager.getActiveNotifications()[0].getNotification())
                .getContentTitle());
        // The service must stop itself once its work is done.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A second click turns auto backup off and cancels the job.
        auto.performClick();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void storageDeniedShowsMessageAndRetry() {
        // Storage is not granted, so opening the screen shows the rationale dialog first.
        BackupActivity activity = openBackup();
        // The rationale dialog: Cancel gives the message with a retry.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.backup_permission_not_granted)));
        findText(activity.getWindow().getDecorView(), activity.getString(R.string.retry)).performClick();
        idle();
        // Retry asks again; this time the user allows it.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The request the activity made is read back so the system's answer can be sent with the
        // same code and permissions.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        grantStorage();
        // Robolectric does not answer the permission request itself, so the grant is delivered by
        // hand.
        activity.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ext + "/nnotes_backup/yyyy-MM-dd-HHmmss/nnotes_backup.zip", text(activity, R.id.backup_path));
    }

    // --- helpers

    static BackupActivity openBackup() {
        // Going through MainActivity's menu checks the intent it sends; BackupActivity is then
        // built from that intent, so any extras reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_backup);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
        // Runs posted work such as the permission check or dialogs, so callers find the screen
        // settled.
        idle();
        return activity;
    }

    private void setFolder(Activity activity, String name) {
        activity.findViewById(R.id.backup_path_change).performClick();
        idle();
        // The folder dialog is the most recent one just after the click and idle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.backup_folder_name)).setText(name);
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Acts on the most recently shown dialog, so each call must come after the dialog it targets
     * appears.
     */
    static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null. contentEquals compares any CharSequence, styled text included.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** FileProvider caches its roots statically; each test has its own external storage folder. */
    static void touch(File file) throws Exception {
        // Missing parent folders are created; the stream then leaves an empty file, or empties an
        // existing one.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
    }

    /** Unzips notas.db from the zip's root and looks for a note title in it. */
    static boolean zipHoldsDatabaseWith(File zip, String title) throws Exception {
        // SQLite opens databases by path, so the entry is copied to a temporary file first.
        File out = File.createTempFile("unzipped", ".db");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            // The zip must hold notas.db at its root as its first entry, and no other entry.
            assertEquals("notas.db", entry.getName());
            try (FileOutputStream copy = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    copy.write(buffer, 0, n);
                }
            }
            assertNull(in.getNextEntry());
        }
        try (android.database.sqlite.SQLiteDatabase copy = android.database.sqlite.SQLiteDatabase.openDatabase(
                out.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = copy.rawQuery("SELECT _id FROM tabla WHERE titulo=?", new String[]{title})) {
            // True only when exactly one row in table tabla has the given titulo.
            return c.getCount() == 1;
        }
    }
}
