/*
 * Robolectric tests that drive the note reader through its menu. Each test seeds the database
 * through db, then opens ReadNoteActivity by clicking a row in MainActivity or ListFolderActivity
 * and building the reader from the intent that click started. It then clicks menu items and
 * answers dialogs with the NotesUiBase helpers. Assertions cover started intents, files under
 * external storage, database rows and dialog or snackbar text. The main field is shared between
 * open and the tests that later hand a result back to the list or read the intent it started.
 */
package com.evtero.notas;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader (ReadNoteActivity / ReadNoteFragment) and its menu, reached from the main list. */
public class ReaderTest extends NotesUiBase {

    /**
     * Main list built by the latest call to open; the delete test delivers the reader's result to
     * it and then checks its rows.
     */
    private MainActivity main;

    /** The user taps the note's row in the main list; the reader opens on it. */
    private ActivityController<ReadNoteActivity> open(String title) {
        // A fresh MainActivity is built on every call, so calling open twice gives a second list
        // and a second reader, as the swipe-tip test does.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(main, title).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadNoteActivity.class.getName(), intent.getComponent().getClassName());
        // The reader is built from the exact intent the row click started, so the extras the list
        // puts there reach the reader; the controller is returned so a test can recreate the
        // activity.
        ActivityController<ReadNoteActivity> reader = Robolectric.buildActivity(ReadNoteActivity.class, intent).setup();
        idle();
        return reader;
    }

    /**
     * Clicks the item through the Robolectric shadow, then calls idle() so the tests assert only
     * after it.
     */
    private static void menu(Activity reader, int id) {
        shadowOf(reader).clickMenuItem(id);
        idle();
    }

    /**
     * Resolves a path under Robolectric's external storage directory, where exported and shared
     * .txt files are expected under nnotes_txt.
     */
    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Decodes with the given charset; the UTF-8 test reads "niño", which matches only if the file
     * was written in that encoding.
     */
    private static String read(File file, String charset) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    @Test
    public void shareFreeSendsTheText() {
        // Free version: the note is inserted directly and setPlus() is not called, and the share
        // click leads straight to a chooser with no mode dialog.
        db.insertNote("Shopping", "milk\neggs", 0, false);
        ReadNoteActivity reader = open("Shopping").get();
        menu(reader, R.id.menu_compartir);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Shopping", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("milk\neggs", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharePlusAsTxtFileSendsItThroughTheFileProvider() throws Exception {
        setPlus();
        grantStorage();
        note("Shopping list", "milk", 0);
        ReadNoteActivity reader = open("Shopping list").get();
        menu(reader, R.id.menu_compartir);
        Dialog mode = dialog();
        // The plus version first offers exactly these two modes, in this order.
        assertEquals(Arrays.asList(app.getString(R.string.compartir_texto), app.getString(R.string.compartir_archivo_txt)), choices(mode));
        choose(mode, app.getString(R.string.compartir_archivo_txt));
        ok(mode);
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evtero.notas.fileprovider", uri.getAuthority());
        // The title "Shopping list" becomes shopping_list.txt in nnotes_txt/att: lower case, with
        // the space turned into an underscore.
        File file = external("nnotes_txt/att/shopping_list.txt");
        assertTrue(uri.getPath().endsWith("nnotes_txt/att/shopping_list.txt"));
        assertEquals("milk", read(file, "ISO-8859-1"));
    }

    @Test
    public void duplicateRefusesAnEmptyTitle() {
        setPlus();
        long folder = db.insertFolder("Work", 0);
        note("Plan", "steps", folder);
        // The folder list is opened with the folder's id and title as the "_id" and "titulo"
        // extras, and the reader is started from that list.
        ListFolderActivity list = Robolectric.buildActivity(ListFolderActivity.class,
                new Intent().putExtra("_id", folder).putExtra("titulo", "Work")).setup().get();
        row(list, "Plan").performClick();
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        menu(reader, R.id.menu_duplicate);
        Dialog d = dialog();
        assertEquals("Plan", ((android.widget.EditText) d.findViewById(R.id.note_name)).getText().toString());
        // With an empty name the OK press leaves the dialog showing and the reader open; only
        // "Plan B" goes through.
        type(d, R.id.note_name, "");
        ok(d);
        assertTrue(d.isShowing());
        type(d, R.id.note_name, "Plan B");
        ok(d);
        assertTrue(reader.isFinishing());
        // titlesIn sorts the titles, so the check does not depend on the order the database
        // returns.
        assertEquals(Arrays.asList("Plan", "Plan B"), titlesIn(folder));
    }

    @Test
    public void deleteAsksAndTheListNoLongerShowsIt() {
        setPlus();
        note("Old", "x", 0);
        note("Keep", "y", 0);
        ReadNoteActivity reader = open("Old").get();
        menu(reader, R.id.menu_borrar);
        Dialog d = dialog();
        // The confirmation names the note with its title in single quotes.
        assertTrue(message(d).contains("'Old'"));
        ok(d);
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The reader only sets RESULT_OK; the test hands that result to main itself and then
        // checks that the list shows only "Keep".
        shadowOf(main).receiveResult(new Intent(main, ReadNoteActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("Keep"), rows(main));
    }

    @Test
    public void moveIntoAFolder() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        long idea = note("Idea", "x", 0);
        ReadNoteActivity reader = open("Idea").get();
        menu(reader, R.id.menu_mover);
        Dialog d = dialog();
        // The folder choices start with "Main", followed by the folders in the database.
        assertEquals(Arrays.asList("Main", "Work"), choices(d));
        choose(d, "Work");
        ok(d);
        assertEquals(work, db.getCarpeta(idea));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void exportAsTxtWritesTheFileInTheChosenEncoding() throws Exception {
        setPlus();
        grantStorage();
        // commit() stores the encoding synchronously, so the export below already sees UTF-8.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_encoding_key), "UTF-8").commit();
        long work = db.insertFolder("Work", 0);
        long year = db.insertFolder("Año 1", work);
        note("Café", "niño", year);
        Intent intent = new Intent().putExtra("_id", year).putExtra("titulo", "Año 1");
        ListFolderActivity list = Robolectric.buildActivity(ListFolderActivity.class, intent).setup().get();
        row(list, "Café").performClick();
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        menu(reader, R.id.menu_exportar);
        // The path mirrors the folder nesting: "Work"/"Año 1"/"Café" becomes work/anyo_1/cafe.txt,
        // in lower case, with ñ written as ny, the accent dropped and spaces turned into
        // underscores.
        File file = external("nnotes_txt/work/anyo_1/cafe.txt");
        assertEquals("niño", read(file, "UTF-8"));
        assertTrue(message(dialog()).contains(file.getPath()));
    }

    @Test
    public void exportWithoutPermissionTellsWhyAndRetries() {
        // Storage is not granted here, so exporting first shows the permisoExportarNota
        // explanation instead of writing.
        note("Memo", "x", 0);
        setPlus();
        ReadNoteActivity reader = open("Memo").get();
        menu(reader, R.id.menu_exportar);
        Dialog ask = dialog();
        assertEquals(app.getString(R.string.permisoExportarNota), message(ask));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.export_permission_not_granted), snackbar(reader));
        // The snackbar action opens a new explanation dialog; OK then requests
        // WRITE_EXTERNAL_STORAGE.
        snackbarAction(reader);
        Dialog again = dialog();
        assertTrue(again != ask && again.isShowing());
        ok(again);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the request with a denial, using its request code, and checks that no
        // file was written.
        reader.onRequestPermissionsResult(shadowOf(reader).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(external("nnotes_txt/memo.txt").exists());
    }

    @Test
    public void swipeTipShowsWithThreeNotesUntilDismissed() {
        // With two notes no tip appears; after a third note is added, opening a note shows it.
        note("One", "1", 0);
        note("Two", "2", 0);
        open("One");
        assertNull(ShadowDialog.getLatestDialog());
        note("Three", "3", 0);
        open("One");
        Dialog tip = dialog();
        ((CheckBox) tip.findViewById(R.id.dismiss_checkbox)).setChecked(true);
        ok(tip);
        // Clears the latest-dialog record, so the null check below sees only dialogs from opening
        // "Two" after the tip was dismissed.
        ShadowDialog.reset();
        open("Two");
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static View view(ReadNoteActivity reader, int id) {
        // Looks the view up in the fragment currently shown by the reader.
        return reader.getCurrentReadNoteFragment().getView().findViewById(id);
    }

    private static void password(String password) {
        // Types the password into the miPaso field of the latest dialog and confirms it.
        Dialog d = dialog();
        type(d, R.id.miPaso, password);
        ok(d);
    }

    @Test
    public void lockedNoteStaysRevealedWhenTheScreenIsRecreated() {
        setPlus();
        lock(note("Secret", "pin 1234", 0), "pw");
        ActivityController<ReadNoteActivity> controller = open("Secret");
        ReadNoteActivity reader = controller.get();
        // A locked note's text stays GONE until the unlock button and the right password reveal
        // it.
        assertEquals(View.GONE, view(reader, R.id.nt_Texto).getVisibility());
        view(reader, R.id.desbloquearNota).performClick();
        password("pw");
        assertEquals(View.VISIBLE, view(reader, R.id.nt_Texto).getVisibility());
        // recreate() rebuilds the activity, and the text must stay visible and keep its content.
        reader = controller.recreate().get();
        idle();
        assertEquals(View.VISIBLE, view(reader, R.id.nt_Texto).getVisibility());
        assertEquals("pin 1234", ((android.widget.TextView) view(reader, R.id.nt_Texto)).getText().toString());
    }

    @Test
    public void lockedNoteSharedAsTxtAfterALatePermissionIsSharedNotExported() {
        setPlus();
        lock(note("Secret", "pin", 0), "pw");
        ReadNoteActivity reader = open("Secret").get();
        menu(reader, R.id.menu_compartir);
        password("pw");
        Dialog mode = dialog();
        choose(mode, app.getString(R.string.compartir_archivo_txt));
        ok(mode);
        Dialog ask = dialog();
        // Sharing a .txt file without storage access shows the permisoExportarTxtAttach
        // explanation before the permission is requested.
        assertEquals(app.getString(R.string.permisoExportarTxtAttach), message(ask));
        ok(ask);
        grantStorage();
        reader.onRequestPermissionsResult(shadowOf(reader).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The note is still locked: its password is asked again, then how to share it.
        password("pw");
        mode = dialog();
        choose(mode, app.getString(R.string.compartir_archivo_txt));
        ok(mode);
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(external("nnotes_txt/secret.txt").exists());
    }

    @Test
    public void moveIntoTheFolderItIsAlreadyInDoesNothing() {
        setPlus();
        db.insertFolder("Work", 0);
        long idea = note("Idea", "x", 0);
        ReadNoteActivity reader = open("Idea").get();
        menu(reader, R.id.menu_mover);
        // OK is pressed with the preselected "Main", the folder the note is already in, so the
        // reader stays open and the folder stays 0.
        ok(dialog()); // "Main" is chosen
        assertFalse(reader.isFinishing());
        assertEquals(0, db.getCarpeta(idea));
    }

    @Test
    public void exportInTheFreeVersionWritesTheNote() throws Exception {
        grantStorage();
        db.insertNote("Memo", "call", 0, false);
        ReadNoteActivity reader = open("Memo").get();
        menu(reader, R.id.menu_exportar);
        // In the free version a note in the root folder is written directly to
        // nnotes_txt/memo.txt, read back as ISO-8859-1.
        File file = external("nnotes_txt/memo.txt");
        assertEquals("call", read(file, "ISO-8859-1"));
        assertTrue(message(dialog()).contains(file.getPath()));
    }

    @Test
    public void shareAsTxtWithoutStorageSaysItFailed() {
        setPlus();
        grantStorage();
        note("Memo", "call", 0);
        ReadNoteActivity reader = open("Memo").get();
        // Storage is marked as removed only after the reader opened, so only the share step sees
        // it missing: a try_again dialog and no started activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu(reader, R.id.menu_compartir);
        Dialog mode = dialog();
        choose(mode, app.getString(R.string.compartir_archivo_txt));
        ok(mode);
        assertEquals(app.getString(R.string.try_again), message(dialog()));
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    public void openingANoteAfterItsPasswordOpensThatNote() {
        setPlus();
        long second = note("Second", "2", 0);
        // "First" is inserted after "Second" and shown first in the list, so opening the wrong row
        // would show "First".
        note("First", "1", 0); // shown first in the list
        lock(second, "pw");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The password prompt is called directly with the locked note's id, and the reader it
        // starts must show that note's title.
        new com.evtero.notas.utils.Kancerbero(main, true).dialogAskForPassword(main, second, 0L, 11, 2000);
        password("pw");
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Second", ((android.widget.TextView) view(reader, R.id.nt_Titulo)).getText().toString());
    }

    private java.util.List<String> titlesIn(long folder) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // The loop reads from the cursor's current position until it passes the last row, so it
        // relies on listFolder returning the cursor already on its first row.
        android.database.Cursor c = db.listFolder(folder);
        while (!c.isAfterLast()) {
            titles.add(c.getString(c.getColumnIndex("titulo")));
            c.moveToNext();
        }
        c.close();
        java.util.Collections.sort(titles);
        return titles;
    }
}
