/*
 * Robolectric tests of the TXT export screen with Plus, opened through MainActivity's menu. Before
 * each test, a note sits at the root, a note sits in the folder Work, and another root note is
 * password-locked; the export must leave out the locked note. Tapping a note exports it. "All
 * notes" exports the folder being viewed. Folder rows open that folder, and the header shows the
 * target path. Without storage permission, a rationale dialog and a snackbar with a retry lead to
 * a request with code 12 for a single note or 14 for "All notes". allow checks that request and
 * sends the grant back.
 */
package com.evtero.notas;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.utils.Kancerbero;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TXT export (ExportTxtActivity) as reached from MainActivity's menu, with Plus. */
public class ExportTxtTest extends NotesUiBase {

    /**
     * Id of the folder Work, whose note is exported into the subfolder "work".
     */
    private long workId;
    private File storage;

    @Before
    public void notes() {
        setPlus();
        storage = Environment.getExternalStorageDirectory();
        db.insertNote("Shopping list", "milk", 0, true);
        workId = db.insertFolder("Work", 0);
        db.insertNote("Plan", "step one", workId, true);
        // The third note is given a password, so every listing and export must skip it.
        long secret = db.insertNote("Secret", "hidden", 0, true);
        db.anadoPaso(secret, new Kancerbero(app, true).pasoPorKan("pw"));
    }

    /** MainActivity's menu entry opens the export screen on the root. */
    private ExportTxtActivity openExport() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_export_txt);
        Intent intent = nextStarted(main);
        assertEquals(ExportTxtActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ExportTxtActivity.class, intent).setup().get();
    }

    private static RecyclerView list(ExportTxtActivity activity) {
        return activity.findViewById(R.id.notes_list);
    }

    /**
     * The header holds the full target folder, ending with "/".
     */
    private static String header(ExportTxtActivity activity) {
        return ((TextView) activity.findViewById(R.id.tituloDirectorio)).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Files are decoded as Latin-1, one byte per character, which matches the ASCII texts
        // compared here.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void tappingANoteWritesItsTxtFile() throws Exception {
        grantStorage();
        ExportTxtActivity export = openExport();
        // The root lists "All notes" first, then folders, then notes.
        assertEquals(storage.getPath() + "/nnotes_txt/", header(export));
        // The locked note is left out.
        assertEquals(Arrays.asList("All notes", "Work", "Shopping list"), rowTexts(list(export), R.id.nombreArchivo));

        row(list(export), R.id.nombreArchivo, "Shopping list").performClick();

        // The file name is the title in lower case with spaces turned into underscores: "Shopping
        // list" gives shopping_list.txt.
        File file = new File(storage, "nnotes_txt/shopping_list.txt");
        assertEquals("milk", read(file));
        assertEquals("Exported to:\n" + file.getPath(), message(dialog()));
    }

    @Test
    public void openingAFolderAndExportingAll() throws Exception {
        grantStorage();
        ExportTxtActivity export = openExport();
        row(list(export), R.id.nombreArchivo, "Work").performClick();
        // Inside a folder, an "UP ONE LEVEL" row comes before "All notes".
        assertEquals(Arrays.asList("UP ONE LEVEL", "All notes", "Plan"), rowTexts(list(export), R.id.nombreArchivo));
        assertEquals(storage.getPath() + "/nnotes_txt/work/", header(export));

        row(list(export), R.id.nombreArchivo, "All notes").performClick();
        Dialog confirm = dialog();
        // The confirmation names the target folder relative to external storage.
        assertTrue(message(confirm), message(confirm).startsWith("Export to folder: nnotes_txt/work\n"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals("step one", read(new File(storage, "nnotes_txt/work/plan.txt")));
        // The result message ends with the exported files' paths relative to the target folder.
        assertTrue(message(dialog()), message(dialog()).endsWith("\n/plan.txt"));

        row(list(export), R.id.nombreArchivo, "UP ONE LEVEL").performClick();
        // Going up restores the root's three rows.
        assertEquals(3, rowTexts(list(export), R.id.nombreArchivo).size());
        assertEquals(storage.getPath() + "/nnotes_txt/", header(export));
    }

    /** The user allows the storage permission asked with this request code. */
    private void allow(ExportTxtActivity export, int requestCode) {
        // Checks the request the activity made before answering it, so a wrong code or permission
        // fails here.
        assertEquals(requestCode, shadowOf(export).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(export).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        // Robolectric does not deliver the permission result, so it is sent by hand; idle then
        // runs the export that was waiting.
        export.onRequestPermissionsResult(requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void deniedPermissionExplainsAndRetries() throws Exception {
        ExportTxtActivity export = openExport();
        // Storage is not granted, so tapping the note asks first with the note rationale.
        row(list(export), R.id.nombreArchivo, "Shopping list").performClick();
        Dialog ask = dialog();
        assertEquals(app.getString(R.string.permisoExportarNota), message(ask));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.export_permission_not_granted), snackbar(export));
        File file = new File(storage, "nnotes_txt/shopping_list.txt");
        // Refusing the permission must write nothing.
        assertFalse(file.exists());

        // The snackbar's retry brings the rationale back; accepting it requests code 12, and the
        // grant completes the export of the note tapped earlier.
        snackbarAction(export);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        allow(export, 12);
        assertEquals("milk", read(file));
    }

    @Test
    public void exportAllAfterThePromptAndAgainInAFolder() throws Exception {
        ExportTxtActivity export = openExport();
        // "All notes" of the root, allowed from the permission prompt.
        row(list(export), R.id.nombreArchivo, "All notes").performClick();
        // "All notes" uses its own rationale and request code 14.
        assertEquals(app.getString(R.string.permisoExportarCarpeta), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        allow(export, 14);
        // After the grant, the export still waits on its usual confirmation dialog.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("milk", read(new File(storage, "nnotes_txt/shopping_list.txt")));
        // The root export also goes into the folder Work, writing work/plan.txt.
        assertEquals("step one", read(new File(storage, "nnotes_txt/work/plan.txt")));
        // Closes the result dialog before the next steps open new ones.
        dialog().dismiss();

        // Then the "All notes" of a folder exports that folder.
        new File(storage, "nnotes_txt/work/plan.txt").delete();
        row(list(export), R.id.nombreArchivo, "Work").performClick();
        row(list(export), R.id.nombreArchivo, "All notes").performClick();
        Dialog confirm = dialog();
        assertTrue(message(confirm), message(confirm).startsWith("Export to folder: nnotes_txt/work\n"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("step one", read(new File(storage, "nnotes_txt/work/plan.txt")));
    }

    @Test
    public void openedWithoutExtrasListsTheRoot() {
        // With no extras the screen falls back to the root.
        ExportTxtActivity export = Robolectric.buildActivity(ExportTxtActivity.class).setup().get();
        assertEquals(Arrays.asList("All notes", "Work", "Shopping list"), rowTexts(list(export), R.id.nombreArchivo));
    }

    @Test
    public void menuChangesTheExportFolder() {
        ExportTxtActivity export = openExport();
        shadowOf(export).clickMenuItem(R.id.menu_editar);
        Dialog folder = dialog();
        ((EditText) folder.findViewById(R.id.backup_folder_name)).setText("My Notes");
        press(folder, DialogInterface.BUTTON_POSITIVE);
        assertEquals(storage.getPath() + "/my_notes/", header(export));
        assertEquals("my_notes", SettingsFragment.getPrefExportTxtFolder(app));
    }
}
