/*
 * Robolectric tests of folders, a Plus feature. They cover creating folders from the FAB in the
 * main list and inside a folder, opening them with their path and count, and the folder screen's
 * menu: rename, delete, move, export, send and import of TXT files. They also check that drag
 * reordering is kept. Each test creates its data through db, then opens screens the way the user
 * does: main() builds a fresh MainActivity and open() taps a row and builds the activity it
 * started. orders reads the stored order column straight from the database. drag replays
 * ItemTouchHelper's callbacks.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.adapters.FolderListAdapter;
import com.evtero.notas.adapters.MainListAdapter;
import com.evtero.notas.utils.FolderListItemMoveCallback;
import com.evtero.notas.utils.ListItemMoveCallback;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folders (Plus): made from the FAB, opened from the list, and the folder screen's menu. */
public class FoldersTest extends NotesUiBase {

    /**
     * Each call builds a new MainActivity, so its list is reloaded from the database.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The user taps the folder's row; ListFolderActivity opens on it. */
    private ListFolderActivity open(Activity from, String title) {
        row(from, title).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ListFolderActivity.class.getName(), intent.getComponent().getClassName());
        ListFolderActivity list = Robolectric.buildActivity(ListFolderActivity.class, intent).setup().get();
        idle();
        return list;
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    /**
     * First submits an empty name, which must keep the dialog open with the error shown, then the
     * real name, which must close it.
     */
    private void nameFolder(Dialog d, String name) {
        type(d, R.id.nombre_carpeta_nueva, "");
        ok(d);
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.no_nombre_carpeta), String.valueOf(
                ((TextInputLayout) d.findViewById(R.id.folder_name_input_layout)).getError()));
        type(d, R.id.nombre_carpeta_nueva, name);
        ok(d);
        assertFalse(d.isShowing());
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * 0 means the root, listed with listAll(true); any other id uses listFolder. The loop reads
     * without moveToFirst, so it expects both queries to return a cursor already on its first row.
     */
    private List<Integer> orders(long folder) {
        List<Integer> orders = new ArrayList<>();
        Cursor c = folder == 0 ? db.listAll(true) : db.listFolder(folder);
        while (!c.isAfterLast()) {
            orders.add(c.getInt(c.getColumnIndex("orden")));
            c.moveToNext();
        }
        c.close();
        return orders;
    }

    @Test
    public void newFolderFromTheFab() {
        // Without Plus the folder FAB is hidden.
        assertEquals(View.GONE, main().findViewById(R.id.fab_folder).getVisibility()); // free: no folders
        setPlus();
        MainActivity main = main();
        main.findViewById(R.id.fab_folder).performClick();
        nameFolder(dialog(), "Work");
        assertEquals(Arrays.asList("Work"), rows(main));

        ListFolderActivity work = open(main, "Work");
        View fab = work.findViewById(R.id.fab_folder);
        fab.performClick();
        // The FAB flies to the centre first; the dialog opens when its animation ends. Its first
        // and last frames are drawn as the view system does it.
        android.view.animation.Animation flight = fab.getAnimation();
        // The animation is driven by hand at its first frame and at start plus its duration, so it
        // ends and its listener opens the dialog.
        long start = SystemClock.uptimeMillis();
        flight.getTransformation(start, new android.view.animation.Transformation());
        flight.getTransformation(start + flight.getDuration(), new android.view.animation.Transformation());
        nameFolder(dialog(), "Sub");
        assertEquals(Arrays.asList("Sub"), rows(work));
    }

    @Test
    public void openShowsThePathAndTheCount() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        note("One", "1", work);
        long sub = db.insertFolder("Sub", work);
        note("Two", "2", sub);
        ListFolderActivity list = open(main(), "Work");
        assertEquals("Work", text(list, R.id.tituloCarpeta));
        assertEquals("2", text(list, R.id.item_count));
        ListFolderActivity inner = open(list, "Sub");
        // A folder opened from inside another shows its full path ending with "/", while a
        // top-level folder shows only its name.
        assertEquals("Work/Sub/", text(inner, R.id.tituloCarpeta));
        assertEquals("1", text(inner, R.id.item_count));
    }

    @Test
    public void renameFolder() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        MainActivity main = main();
        ListFolderActivity list = open(main, "Work");
        menu(list, R.id.action_edit);
        Dialog d = dialog();
        assertEquals("Work", ((android.widget.EditText) d.findViewById(R.id.nombre_carpeta_nueva)).getText().toString());
        nameFolder(d, "Job");
        assertEquals("Job", text(list, R.id.tituloCarpeta));
        assertEquals("Job", db.getTituloCarpeta(work));
        // The dialog is refilled from the current name, not the one it had when the screen opened.
        menu(list, R.id.action_edit); // a second rename starts from the new name
        assertEquals("Job", ((android.widget.EditText) dialog().findViewById(R.id.nombre_carpeta_nueva)).getText().toString());
    }

    @Test
    public void deleteFolderWithEverythingInside() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        long one = note("One", "1", work);
        long sub = db.insertFolder("Sub", work);
        long two = note("Two", "2", sub);
        note("Stays", "s", 0);
        MainActivity main = main();
        ListFolderActivity list = open(main, "Work");
        menu(list, R.id.action_delete);
        Dialog d = dialog();
        assertEquals(app.getString(R.string.borrar_confirmacion_carpeta) + " 'Work'", message(d));
        ok(d);
        // Deleting finishes the folder screen with RESULT_OK. Each removed id then yields an item
        // with a null title: the folder, its note, the subfolder and that subfolder's note.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        for (long id : new long[]{work, one, sub, two}) {
            assertEquals(null, db.getItem(id, true).getTitle());
        }
        // The result is handed to MainActivity by hand so it reloads its list.
        shadowOf(main).receiveResult(new Intent(main, ListFolderActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("Stays"), rows(main));
        assertEquals(Arrays.asList(1), orders(0));
    }

    @Test
    public void moveThisFolderIntoAnother() {
        setPlus();
        long b = db.insertFolder("B", 0);
        long work = db.insertFolder("Work", 0);
        db.insertFolder("Sub", work);
        ListFolderActivity list = open(main(), "Work");
        menu(list, R.id.action_move_into);
        Dialog d = dialog();
        // The choices list "Main" and B but neither Work itself nor its subfolder Sub.
        assertEquals(Arrays.asList("Main", "B"), choices(d));
        choose(d, "B");
        ok(d);
        // getCarpeta now returns B's id as Work's parent, and the title changes to the new path.
        assertEquals(b, db.getCarpeta(work));
        assertEquals("B/Work/", text(list, R.id.tituloCarpeta));
    }

    @Test
    public void movingThisFolderRenumbersWhereItWasAndKeepsItsLevelsWithinFive() {
        setPlus();
        note("Last", "l", 0);
        long work = db.insertFolder("Work", 0);
        db.insertFolder("Sub", work);
        note("First", "f", 0);
        long parent = 0;
        // Builds the chain D1/D2/D3/D4, one folder per level.
        for (int level = 1; level <= 4; level++) {
            parent = db.insertFolder("D" + level, parent);
        }
        ListFolderActivity list = open(main(), "Work");
        menu(list, R.id.action_move_into);
        Dialog d = dialog();
        // Work and Sub are two levels: D1/D2/D3 (level 3) is the deepest place they fit in.
        assertEquals(Arrays.asList("Main", "D1", "D1/D2/", "D1/D2/D3/"), choices(d));
        choose(d, "D1");
        ok(d);
        // Before the move the root reads D1, First, Work, Last, because each new item goes first.
        assertEquals(Arrays.asList(1, 2, 3), orders(0)); // D1, First, Last: Work's place is closed
    }

    @Test
    public void exportFolderAsTxtFiles() throws Exception {
        setPlus();
        grantStorage();
        long work = db.insertFolder("Work", 0);
        note("One", "uno", work);
        lock(note("Locked", "l", work), "pw");
        long sub = db.insertFolder("Sub", work);
        note("Two", "dos", sub);
        ListFolderActivity list = open(main(), "Work");
        menu(list, R.id.menu_exportar);
        Dialog confirm = dialog();
        // The confirmation names the target folder and a count of 2, since the locked note is not
        // counted. It also names the locked note's file, which is never written.
        assertTrue(message(confirm), message(confirm).contains("nnotes_txt/work"));
        assertTrue(message(confirm).contains("2 " + app.getString(R.string.exporting_notes_number)));
        assertTrue(message(confirm).contains("/locked.txt"));
        ok(confirm);
        assertEquals("uno", new String(Files.readAllBytes(external("nnotes_txt/work/one.txt").toPath()), StandardCharsets.ISO_8859_1));
        // Subfolders become subfolders of the export: Sub's note lands in work/sub.
        assertEquals("dos", new String(Files.readAllBytes(external("nnotes_txt/work/sub/two.txt").toPath()), StandardCharsets.ISO_8859_1));
        assertFalse(external("nnotes_txt/work/locked.txt").exists());
        String done = message(dialog());
        assertTrue(done, done.contains("/one.txt") && done.contains("/sub/two.txt"));
        assertTrue(done, done.contains(external("nnotes_txt/work").getAbsolutePath()));
    }

    @Test
    public void sendFolderAsTxtFiles() {
        setPlus();
        grantStorage();
        long work = db.insertFolder("Work", 0);
        note("One", "uno", work);
        long sub = db.insertFolder("Sub", work);
        note("Two", "dos", sub);
        ListFolderActivity list = open(main(), "Work");
        menu(list, R.id.menu_send_txt);
        Intent send = shadowOf(list).getNextStartedActivity();
        // Sending writes the files under nnotes_txt/att and shares them in one
        // ACTION_SEND_MULTIPLE with the folder's name as subject.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Work", send.getStringExtra(Intent.EXTRA_SUBJECT));
        List<String> paths = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            paths.add(uri.getPath());
        }
        assertEquals(2, paths.size());
        // The order of the streams is not fixed, so each path may be in either position.
        assertTrue(paths.toString(), paths.get(0).endsWith("nnotes_txt/att/one.txt") || paths.get(1).endsWith("nnotes_txt/att/one.txt"));
        assertTrue(paths.toString(), paths.get(0).endsWith("nnotes_txt/att/sub/two.txt") || paths.get(1).endsWith("nnotes_txt/att/sub/two.txt"));
    }

    @Test
    public void importTxtFilesIntoTheFolder() throws Exception {
        setPlus();
        grantStorage();
        // The file to import is written at the root of external storage.
        try (FileOutputStream out = new FileOutputStream(external("groceries.txt"))) {
            out.write("bread".getBytes(StandardCharsets.ISO_8859_1));
        }
        long work = db.insertFolder("Work", 0);
        ListFolderActivity list = open(main(), "Work");
        menu(list, R.id.menu_importar);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ImportTxtActivity importer = Robolectric.buildActivity(ImportTxtActivity.class, intent).setup().get();
        idle();
        // Ticks the file's checkbox in the importer, then confirms.
        row((RecyclerView) importer.findViewById(R.id.file_list), R.id.nombreArchivo, "groceries.txt").findViewById(R.id.miCheckBox).performClick();
        ok(dialog());
        // The importer's result is handed back by hand so the folder screen adds the note.
        shadowOf(list).receiveResult(intent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
        // The note's title comes from the file name: "groceries.txt" gives "Groceries". The new
        // note belongs to Work.
        assertEquals(Arrays.asList("Groceries"), rows(list));
        assertEquals(work, db.getItem(db.getHijos(work).get(0), true).getFolder());
    }

    @Test
    public void dragToReorderStaysAfterAReload() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        note("C", "c", work);
        note("B", "b", work);
        note("A", "a", work); // new items go first: A, B, C
        ListFolderActivity list = open(main(), "Work");
        assertEquals(Arrays.asList("A", "B", "C"), rows(list));
        RecyclerView rv = list.findViewById(R.id.folder_list);
        FolderListItemMoveCallback folderDrag = new FolderListItemMoveCallback((FolderListAdapter) rv.getAdapter());
        // Dragging A from position 0 to 2 gives B, C, A. A new folder screen, built only from the
        // folder's id and title, reloads from the database and must show the same order.
        drag(rv, folderDrag, 0, 2);
        assertEquals(Arrays.asList("B", "C", "A"), rows(Robolectric.buildActivity(ListFolderActivity.class,
                new Intent().putExtra("_id", work).putExtra("titulo", "Work")).setup().get()));

        // Z is created after Work, so the root reads Z, Work; dragging row 0 to 1 swaps them.
        note("Z", "z", 0); // the root: Z, Work
        MainActivity main = main();
        rv = main.findViewById(R.id.folder_list);
        drag(rv, new ListItemMoveCallback((MainListAdapter) rv.getAdapter()), 0, 1);
        assertEquals(Arrays.asList("Work", "Z"), rows(main()));
    }

    /** As ItemTouchHelper reports a drag from one row to another: a move per row passed, then the drop. */
    private static void drag(RecyclerView rv, androidx.recyclerview.widget.ItemTouchHelper.Callback callback, int from, int to) {
        // Called first so the rows are bound before view holders are looked up by position.
        rows((Activity) rv.getContext());
        RecyclerView.ViewHolder dragged = rv.findViewHolderForAdapterPosition(from);
        callback.onSelectedChanged(dragged, androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG);
        // Moves one row at a time toward the target, as ItemTouchHelper does. After each move the
        // list is measured and laid out again, so the holders at the new positions can be found.
        for (int i = from; i != to; i += from < to ? 1 : -1) {
            callback.onMove(rv, rv.findViewHolderForAdapterPosition(i), rv.findViewHolderForAdapterPosition(i + (from < to ? 1 : -1)));
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
        }
        // clearView ends the drag the way a drop does; the reloads in the test show the new order
        // was stored.
        callback.clearView(rv, dragged);
        idle();
    }
}
