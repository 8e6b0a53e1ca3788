/*
 * Drives the restore tab of BackupActivity under Robolectric and checks which notes MainActivity
 * lists afterwards. A typical test seeds notes through the shared db, makes a backup with
 * backUpNow, changes the notes, then restores. The restore goes through restoreFromList, which
 * picks a row of the backups-found dialog, or through pickFile, which answers the system picker
 * with a FileProvider uri. restoreNow is the common first step of both: it opens ViewPager page 1,
 * taps importar and accepts the warning. Older Plus databases and the free lists app's database
 * are built by hand with SQLiteDatabase under the external storage root. setUpRestore must run
 * before any of this so that files land where the activity searches and storage access is granted.
 */
package com.evtero.notas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.evtero.notas.model.NNote;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import static com.evtero.notas.BackupTest.clickButton;
import static com.evtero.notas.BackupTest.message;
import static com.evtero.notas.BackupTest.openBackup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The restore tab of BackupActivity: list mode, navigate mode, older Plus databases. */
public class RestoreTest extends NotasTestBase {

    /**
     * External storage root, read again before each test; every backup, older database and
     * free-app database these tests make is placed beneath it.
     */
    private File ext;

    @Before
    public void setUpRestore() throws Exception {
        ext = Environment.getExternalStorageDirectory();
        // As on a device: the system knows the zip type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        // With storage granted, the restore goes straight to the search for backups;
        // deniedThenRetryAndAllowOpensTheBackupsList shows the detour taken without it.
        grantStorage();
    }

    @Test
    public void listModeRestoresChosenBackup() throws Exception {
        long deleted = db.insertNote("Deleted later", "x", 0, false);
        db.insertNote("Kept", "y", 0, false);
        BackupActivity activity = openBackup();
        backUpNow(activity);
        // Deleting and adding after the backup makes the final title list prove that the backup's
        // contents came back: "Deleted later" returns and "Added later" goes.
        db.open().delete(deleted, false);
        db.insertNote("Added later", "z", 0, false);
        File olderDb = new File(ext, "elsewhere/notas.db");
        BackupTest.touch(olderDb);
        // Time 0 makes this file older than the zip just written, so the zip lands in row 0 of the
        // newest-first list.
        olderDb.setLastModified(0);

        // Newest first: the zip, then the older notas.db.
        assertEquals(2, restoreFromList(activity, 0));
        // Accepting the success dialog is what moves on to MainActivity.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertMainActivityNext(activity);
        assertEquals(List.of("Deleted later", "Kept"), titlesInMainList());
    }

    @Test
    public void secondRestoreFromListWorksToo() {
        db.insertNote("Kept", "y", 0, false);
        BackupActivity activity = openBackup();
        backUpNow(activity);
        db.insertNote("First", "z", 0, false);
        restoreFromList(activity, 0);
        // Declining the success dialog keeps BackupActivity open, so the next restore runs from
        // the same activity.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        // "Second" is added after the first restore; the expected ["Kept"] shows that the second
        // restore replaced it as well.
        db.open().insertNote("Second", "z", 0, false);
        restoreFromList(activity, 0);
        assertEquals(activity.getString(R.string.restaurada_OK), message());
        assertEquals(List.of("Kept"), titlesInMainList());
    }

    @Test
    public void cancelAfterRestoreThenBackToTheListShowsRestoredNotes() {
        db.insertNote("Kept", "y", 0, false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BackupActivity activity = openBackup();
        backUpNow(activity);
        db.insertNote("Added later", "z", 0, false);
        // MainActivity is stopped while the restore runs, so on its return it must load the list
        // again rather than keep the "Added later" row it showed before.
        main.pause().stop();
        restoreFromList(activity, 0);
        clickButton(DialogInterface.BUTTON_NEGATIVE);

        main.restart().resume().windowFocusChanged(true);
        assertEquals("Kept", main.get().getListData().get(0).getTitle());
        // The item count view must agree with the reloaded list: one note.
        assertEquals("1", ((TextView) main.get().findViewById(R.id.item_count)).getText().toString());
    }

    @Test
    public void navigateModeRestoresPickedFileAndRefusesOthers() throws Exception {
        db.insertNote("Kept", "y", 0, false);
        BackupActivity activity = openBackup();
        backUpNow(activity);
        // Each backup gets its own folder under nnotes_backup; with a single backup made,
        // listFiles()[0] is that folder, and it holds the zip.
        File zip = new File(new File(ext, "nnotes_backup").listFiles()[0], "nnotes_backup.zip");
        db.insertNote("Added later", "z", 0, false);
        File other = new File(ext, "notes.txt");
        BackupTest.touch(other);

        // A file that is not a backup is refused with backup_no_encuentro; declining that dialog
        // leaves the tab ready for the second pick.
        pickFile(activity, other);
        assertEquals(activity.getString(R.string.backup_no_encuentro), message());
        clickButton(DialogInterface.BUTTON_NEGATIVE);

        pickFile(activity, zip);
        assertEquals(activity.getString(R.string.restaurada_OK), message());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertMainActivityNext(activity);
        assertEquals(List.of("Kept"), titlesInMainList());
    }

    @Test
    public void olderPlusDatabaseRefusedWhenFreeMergedWhenPlus() {
        db.insertNote("Current", "y", 0, false);
        File plusDb = new File(ext, "old_app/notasplus.db");
        plusDb.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(plusDb, null)) {
            // Hand-built table of an older Plus database, holding one row with _id 4.
            old.execSQL("CREATE TABLE misnotas (_id integer PRIMARY KEY, titulo text, texto text, fecha date,"
                    + " orden integer, carpeta integer, tipo text, paso text)");
            old.execSQL("INSERT INTO misnotas VALUES (4, 'Old plus note', 'text', 'date', 1, 0, 'n', NULL)");
        }

        // Row 0 is the notasplus.db just written; without Plus the restore is refused with
        // backup_only_plus and the current notes stay.
        restoreFromList(openBackup(), 0);
        assertEquals(activityString(R.string.backup_only_plus), message());
        assertEquals(List.of("Current"), titlesInMainList());

        // With Plus set, a fresh BackupActivity restores the same file, and the list then holds
        // only the old note.
        setPlus();
        BackupActivity activity = openBackup();
        restoreFromList(activity, 0);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertMainActivityNext(activity);
        assertEquals(List.of("Old plus note"), titlesInMainList());
    }

    @Test
    public void plusRestoreEnablesPlusDatabaseThenOpensList() {
        setPlus();
        db.insertNote("Kept", "y", 0, true);
        BackupActivity activity = openBackup();
        backUpNow(activity);
        db.insertNote("Added later", "z", 0, true);
        restoreFromList(activity, 0);
        // DatabaseEnablePlus runs and its callback leads to the list, with no success dialog.
        assertMainActivityNext(activity);
        assertEquals(List.of("Kept"), titlesInMainList());
    }

    @Test
    public void enablingPlusKeepsFoldersAndPasswordsAndTheSharedConnection() {
        setPlus();
        long folder = db.insertFolder("Folder", 0);
        db.anadoPaso(folder, "hash");
        db.insertNote("Free note", "x", 0, false);                       // one row more in the notes table
        // The task runs here with a null callback; idle lets it finish before its effect on the
        // folder and its password is checked.
        new DatabaseEnablePlus(openBackup(), null).execute();
        idle();
        assertEquals("Folder", db.tipoRow(folder, true));                // db is on the shared connection
        assertTrue(db.tengoPaso(folder));
    }

    @Test
    public void deniedThenRetryAndAllowOpensTheBackupsList() {
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupActivity activity = openBackup();
        clickButton(DialogInterface.BUTTON_POSITIVE); // the backup tab's own request stays open
        restoreNow(activity);
        // Declining the prompt and then tapping the retry text brings the permission request back.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        BackupTest.findText(activity.getWindow().getDecorView(), activity.getString(R.string.retry)).performClick();
        idle();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        grantStorage();
        // Robolectric does not answer a permission request by itself, so the grant is delivered
        // here with the request code of the last request. With no backups on the card, the message
        // then names the three files searched for.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(String.format(activity.getString(R.string.backups_not_found), "nnotes_backup.zip",
                "notas.db", "notasplus.db"), message());
    }

    @Test
    public void freeAppImportKeepsAnApostropheInAListName() {
        // The doubled quote is SQL escaping, so the stored name is "Bob's list"; the import must
        // carry the apostrophe through.
        assertEquals(List.of("Bob's list"), importFreeApp("SELECT nombre FROM mislistas",
                "INSERT INTO mislistas VALUES (1, 'Bob''s list', 0, 'd', 'p')"));
    }

    @Test
    public void freeAppImportWithItemsButNoLists() {
        // The item's listid 5 has no row in mislistas; the concatenation "0 Milk" shows that the
        // import stores the item with listid 0.
        assertEquals(List.of("0 Milk"), importFreeApp("SELECT listid || ' ' || nombre FROM articulo",
                "INSERT INTO articulo VALUES (5, 'Milk', 'Dairy', 1)"));
    }

    // --- helpers

    /** The free lists app's database on the card, imported into this app's lists database; then
     * the first column of `query` there. */
    private List<String> importFreeApp(String query, String insert) {
        // The free app's database goes at the path given by ImportFreeAppDatabase's own constants,
        // with both source tables and the row from insert.
        File free = new File(ext, ImportFreeAppDatabase.DirEnSD_free + "/" + ImportFreeAppDatabase.NombreBD_free);
        free.getParentFile().mkdirs();
        String lists = "CREATE TABLE mislistas (_id integer PRIMARY KEY, nombre text, orden integer, fecha text, pmode text)";
        try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(free, null)) {
            d.execSQL(lists);
            d.execSQL("CREATE TABLE articulo (listid integer, nombre text, seccion text, orden integer)");
            d.execSQL(insert);
        }
        // The target lists database is prepared with its own schema, whose articulo table adds _id
        // and prioridad to the free app's columns.
        File plus = app.getDatabasePath("nlistasplus.db");
        try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(plus, null)) {
            d.execSQL(lists);
            d.execSQL("CREATE TABLE articulo (_id integer PRIMARY KEY, listid integer, nombre text,"
                    + " seccion text, prioridad integer, orden integer)");
        }
        new ImportFreeAppDatabase(openBackup(), null).execute();
        idle();
        List<String> found = new ArrayList<>();
        // The query runs on a new connection after the import has finished, and only column 0 of
        // each row is kept.
        try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(plus, null);
             android.database.Cursor c = d.rawQuery(query, null)) {
            while (c.moveToNext()) {
                found.add(c.getString(0));
            }
        }
        return found;
    }

    /** Backup tab: back up now, confirm, and decline sending it. */
    private static void backUpNow(BackupActivity activity) {
        activity.findViewById(R.id.exportar).performClick();
        idle();
        // The positive button confirms the backup; the negative one declines sending it.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Restore tab: restore now, accept the warning, tap row `row` of the backups found, accept.
     * Returns how many backups were listed. */
    private static int restoreFromList(BackupActivity activity, int row) {
        restoreNow(activity);
        // After the warning is accepted, the latest dialog is the list of backups found.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView listView = list.getListView();
        // getChildAt only reaches rows that have been laid out; row 0 is always among them in
        // these tests.
        listView.getChildAt(row).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // getCount counts every entry in the adapter, including rows that were not laid out.
        return listView.getCount();
    }

    private static void restoreNow(BackupActivity activity) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        activity.findViewById(R.id.importar).performClick();
        idle();
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Navigate mode: the system picker returns the file through the backups FileProvider. */
    private void pickFile(BackupActivity activity, File file) throws Exception {
        activity.findViewById(R.id.restore_radio_navigate).performClick();
        restoreNow(activity);
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The authority must match the backups provider, so that it can answer the file's name and
        // type.
        Uri uri = FileProvider.getUriForFile(app, "com.evtero.notas.backupsprovider", file);
        // The provider answers the name and type; the bytes come as a plain stream (closing a
        // provider's file descriptor needs java.io opened to Robolectric on this JVM).
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // Delivers the uri as if the picker had returned it, then lets the activity handle it.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static void assertMainActivityNext(BackupActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Moving on to MainActivity after a restore also finishes BackupActivity.
        assertTrue(activity.isFinishing());
    }

    private static List<String> titlesInMainList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> titles = new ArrayList<>();
        for (NNote note : main.getListData()) {
            titles.add(note.getTitle());
        }
        // Sorting makes the comparison independent of the list's display order.
        java.util.Collections.sort(titles);
        return titles;
    }

    private String activityString(int id) {
        return app.getString(id);
    }
}
