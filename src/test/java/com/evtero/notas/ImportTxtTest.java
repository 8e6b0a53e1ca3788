/*
 * Robolectric tests that drive the .txt import screen end to end. Before each test a small tree of
 * files is written under the external storage root. open() then takes the for-result intent that
 * MainActivity or ListFolderActivity started and builds ImportTxtActivity from that same intent,
 * so the caller's carpeta extra reaches the screen. Tests tick rows or click folders in the file
 * list and answer the confirmation dialog. They then feed the importer's result back to the
 * caller, to check that its list and the database hold the new notes.
 */
package com.evtero.notas;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.model.NNote;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TXT import (ImportTxtActivity) from MainActivity's menu and from a folder's menu. */
public class ImportTxtTest extends NotesUiBase {

    private File storage;

    /**
     * Fixture: one .txt at the root, docs with two .txt files and a .md, and pics with only a
     * .jpg; the tests expect readme.md and the whole pics folder to be left out of the listing.
     */
    @Before
    public void files() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        // The CRLF here is expected back as \n, with a newline after the last line too.
        write("a_note.txt", "first line\r\nsecond");
        write("docs/b.txt", "bee");
        write("docs/c.txt", "sea");
        write("docs/readme.md", "not a txt");
        write("pics/x.jpg", "no txt here");
    }

    private void write(String path, String text) throws Exception {
        File file = new File(storage, path);
        // mkdirs creates docs and pics first; Files.write fails when the parent directory is
        // missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static RecyclerView files(ImportTxtActivity activity) {
        return activity.findViewById(R.id.file_list);
    }

    /**
     * Clicks the check box of the row whose name matches exactly; in these tests that click is
     * what opens the confirmation dialog.
     */
    private static void tick(ImportTxtActivity activity, String name) {
        ((CheckBox) row(files(activity), R.id.nombreArchivo, name).findViewById(R.id.miCheckBox)).performClick();
    }

    /** Starts the screen the caller asked for, with its intent. */
    private static ImportTxtActivity open(Activity caller) {
        // Consumes the pending for-result start, so a second call would see the next one.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ImportTxtActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(13, started.requestCode);
        // Built from the started intent itself, so the screen reads the same carpeta extra the
        // caller set.
        return Robolectric.buildActivity(ImportTxtActivity.class, started.intent).setup().get();
    }

    /**
     * Sorts the array in place and returns a list view over it, for values whose order comes from
     * the file system.
     */
    private static List<String> sorted(String[] items) {
        Arrays.sort(items);
        return Arrays.asList(items);
    }

    @Test
    public void importAFileFromMainActivity() throws Exception {
        // Granted before the screen starts, so the listing loads at once instead of the
        // explanation dialog seen in deniedPermissionExplainsAndRetries.
        grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_import_txt);
        ImportTxtActivity importer = open(main);
        assertEquals(0L, importer.getIntent().getLongExtra("carpeta", -1));

        assertEquals(storage.getPath(), ((TextView) importer.findViewById(R.id.tituloDirectorio)).getText().toString());
        assertEquals(Arrays.asList("a_note.txt", "docs"), rowTexts(files(importer), R.id.nombreArchivo));

        tick(importer, "a_note.txt");
        Dialog ask = dialog();
        assertEquals("Import the file: a_note.txt", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.imp_ok), snackbar(importer));

        // The note is looked up by its text through busco; its title comes from the file name, so
        // a_note.txt gives A note.
        NNote note = db.getItem(db.busco("first line", false).getLong(0), false);
        assertEquals("A note", note.getTitle());
        assertEquals("first line\nsecond\n", note.getText());

        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // Hands the importer's result back to MainActivity; idle lets its refresh run before the
        // list is read.
        shadowOf(main).receiveResult(importer.getIntent(), shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
        idle();
        assertEquals(Arrays.asList("A note"), rowTexts(main.findViewById(R.id.folder_list), R.id.titulo_lista));
    }

    @Test
    public void importAFolderIntoTheFolderItCameFrom() {
        setPlus();
        grantStorage();
        long work = db.insertFolder("Work", 0);
        Intent folderIntent = new Intent(app, ListFolderActivity.class).putExtra("_id", work).putExtra("titulo", "Work");
        ListFolderActivity folder = Robolectric.buildActivity(ListFolderActivity.class, folderIntent).setup().get();
        shadowOf(folder).clickMenuItem(R.id.menu_importar);
        ImportTxtActivity importer = open(folder);
        assertEquals(work, importer.getIntent().getLongExtra("carpeta", -1));

        // Into the folder and back up through the parent row.
        row(files(importer), R.id.nombreArchivo, "docs").performClick();
        // Inside docs the parent row comes first, and readme.md is not listed.
        assertEquals(Arrays.asList("UP ONE LEVEL", "b.txt", "c.txt"), rowTexts(files(importer), R.id.nombreArchivo));
        row(files(importer), R.id.nombreArchivo, "UP ONE LEVEL").performClick();
        assertEquals(Arrays.asList("a_note.txt", "docs"), rowTexts(files(importer), R.id.nombreArchivo));

        tick(importer, "docs");
        Dialog ask = dialog();
        // Folder listing order is the file system's.
        assertTrue(message(ask), message(ask).startsWith("Import the .txt files of the folder docs\n\n"));
        // The part after the blank line lists one name per line, each ending in \n, so split with
        // limit -1 keeps a trailing empty string: b.txt\nc.txt\n gives b.txt, c.txt, "" and sorts
        // to "", b.txt, c.txt.
        assertEquals(Arrays.asList("", "b.txt", "c.txt"), sorted(message(ask).split("\n\n")[1].split("\n", -1)));
        press(ask, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        shadowOf(folder).receiveResult(importer.getIntent(), shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
        idle();
        assertEquals(Arrays.asList("B", "C"), sorted(rowTexts(folder.findViewById(R.id.folder_list), R.id.titulo_lista).toArray(new String[0])));
        // Both notes land in the folder the import started from, not in the root.
        assertEquals(2, db.getItemCount(work));
    }

    @Test
    public void oneImporterQueuesOnlyTheFilesOfEachDialog() {
        grantStorage();
        ImportTxtActivity screen = Robolectric.buildActivity(ImportTxtActivity.class,
                new Intent(app, ImportTxtActivity.class).putExtra("carpeta", 0L)).setup().get();
        // A separate Importador on the same list: once the file dialog is confirmed, a second
        // dialog for pics, which holds no .txt, must report nothing to import rather than offer
        // a_note.txt again.
        Importador importer = new Importador(screen, 0L, files(screen));
        importer.dialogoConfirmoImportacion(screen, new File(storage, "a_note.txt").getPath());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        importer.dialogoConfirmoImportacion(screen, new File(storage, "pics").getPath());
        assertEquals(app.getString(R.string.no_hay_para_importar), message(dialog()));
    }

    @Test
    public void deniedPermissionExplainsAndRetries() {
        // No grantStorage here, so the screen opens with its permission explanation dialog and an
        // empty list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_import_txt);
        ImportTxtActivity importer = open(main);
        Dialog ask = dialog();
        assertEquals(app.getString(R.string.permisoImportarNota), message(ask));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.import_permission_not_granted), snackbar(importer));
        assertEquals(0, files(importer).getAdapter().getItemCount());

        snackbarAction(importer);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The snackbar action brings the explanation back; accepting it requests the permission
        // with request code 21.
        assertEquals(21, shadowOf(importer).getLastRequestedPermission().requestCode);
        grantStorage();
        // The grant and the callback are delivered by hand; after them the listing fills.
        importer.onRequestPermissionsResult(21, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("a_note.txt", "docs"), rowTexts(files(importer), R.id.nombreArchivo));
    }
}
