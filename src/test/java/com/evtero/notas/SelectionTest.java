/*
 * Covers long-press selection and its action-mode menu, both at the root (MainActivity) and inside
 * a folder (ListFolderActivity). main and folder build those activities; select long-presses rows
 * by title, and title and shown read the action mode's title and item visibility. The tests cover
 * menu items following the selection and the licence, duplicating with a name check, and sharing
 * notes as .txt files while leaving locked ones out. They also cover deleting folders with
 * everything inside and the move-into list, which leaves out the moved items, their content and
 * folders too deep. A last test checks the folder button after the selection ends.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import com.evtero.notas.kan.License;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Long-press selection and its actions, at the root (MainActivity) and in a folder (ListFolderActivity). */
public class SelectionTest extends NotesUiBase {

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListFolderActivity folder(long id, String title) {
        return Robolectric.buildActivity(ListFolderActivity.class,
                new Intent().putExtra("_id", id).putExtra("titulo", title)).setup().get();
    }

    /**
     * A long press toggles the row, so pressing a selected title again removes it from the
     * selection.
     */
    private static void select(Activity a, String... titles) {
        for (String title : titles) {
            row(a, title).performLongClick();
            idle();
        }
    }

    private static String title(Activity a) {
        return String.valueOf(actionMode(a).getTitle());
    }

    private static boolean shown(Activity a, int itemId) {
        Menu menu = actionMode(a).getMenu();
        return menu.findItem(itemId).isVisible();
    }

    @Test
    public void titleCountsTheSelectionAndSingleItemActionsFollowIt() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        note("Inside", "i", work);
        db.insertFolder("Sub", work);
        note("Alpha", "a", 0);
        // The same sequence runs at the root and inside Work, with the note and folder of each
        // level.
        for (Activity a : new Activity[]{main(), folder(work, "Work")}) {
            String noteTitle = a instanceof MainActivity ? "Alpha" : "Inside";
            String folderTitle = a instanceof MainActivity ? "Work" : "Sub";
            select(a, noteTitle);
            assertEquals("1 item selected", title(a));
            assertTrue(shown(a, R.id.action_duplicate) && shown(a, R.id.action_pass));
            select(a, folderTitle);
            assertEquals("2 items selected", title(a));
            // With a note and a folder both selected, neither duplicate nor pass is shown.
            assertFalse(shown(a, R.id.action_duplicate) || shown(a, R.id.action_pass));
            select(a, noteTitle);
            assertEquals("1 item selected", title(a));
            // With only the folder left, pass comes back but duplicate stays hidden: duplicate
            // needs a single note, while pass works on a single item of either kind.
            assertFalse(shown(a, R.id.action_duplicate));
            assertTrue(shown(a, R.id.action_pass));
        }
        // On the free licence a selected note still offers duplicate and delete, but not pass or
        // move-into.
        License.setLicense(app, false);
        MainActivity free = main();
        select(free, "Alpha");
        assertTrue(shown(free, R.id.action_duplicate) && shown(free, R.id.action_delete));
        assertFalse(shown(free, R.id.action_pass) || shown(free, R.id.action_move_into));
    }

    /** Selects the note, duplicates it (an empty name is refused first) and checks the selection ended. */
    private void duplicate(Activity a, String title, String copy) {
        select(a, title);
        action(a, R.id.action_duplicate);
        Dialog d = dialog();
        type(d, R.id.note_name, "");
        // An empty name puts the no_titulo error on the input layout and keeps the dialog open.
        ok(d);
        assertEquals(app.getString(R.string.no_titulo),
                String.valueOf(((TextInputLayout) d.findViewById(R.id.note_name_input_layout)).getError()));
        type(d, R.id.note_name, copy);
        ok(d);
        assertFalse(d.isShowing());
        assertNull(actionMode(a));
    }

    @Test
    public void duplicateOneNoteRefusesAnEmptyName() {
        db.insertNote("Recipe", "flour", 0, false);
        MainActivity main = main();
        duplicate(main, "Recipe", "Recipe 2");
        assertEquals(Arrays.asList("Recipe", "Recipe 2"), rows(main));
        android.database.Cursor c = db.busco("Recipe 2", false);
        // The copy keeps the original's text.
        assertEquals("flour", c.getString(c.getColumnIndex("texto")));
        c.close();

        setPlus();
        long box = db.insertFolder("Box", 0);
        note("Plan", "steps", box);
        ListFolderActivity list = folder(box, "Box");
        duplicate(list, "Plan", "Plan B");
        assertEquals(Arrays.asList("Plan B", "Plan"), rows(list));
    }

    /** The files of the ACTION_SEND_MULTIPLE the selection was shared with; the share's return ends the selection. */
    private static List<String> sharedFiles(Activity a) {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> files = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            assertEquals("com.evtero.notas.fileprovider", uri.getAuthority());
            files.add(uri.getLastPathSegment());
        }
        // The selection ends only when the share activity returns.
        shadowOf(a).receiveResult(send, Activity.RESULT_OK, null);
        idle();
        assertNull(actionMode(a));
        return sorted(files);
    }

    @Test
    public void shareSelectedAsTxtFilesLeavesLockedNotesOut() {
        setPlus();
        grantStorage();
        long work = db.insertFolder("Work", 0);
        lock(note("Locked", "l", work), "pw");
        long sub = db.insertFolder("Sub", work);
        note("Two", "2", sub);
        note("One", "1", work);
        note("Top", "t", 0);
        ListFolderActivity list = folder(work, "Work");
        select(list, "Locked");
        action(list, R.id.action_share);
        // A selection holding only the locked note shares nothing and shows not_shared_protected.
        assertEquals(app.getString(R.string.not_shared_protected), snackbar(list));
        select(list, "One", "Sub");
        action(list, R.id.action_share);
        // Selecting a folder shares the notes inside it and in its subfolders, one file per note,
        // named after the lowercased title plus .txt.
        assertEquals(Arrays.asList("one.txt", "two.txt"), sharedFiles(list));

        MainActivity main = main();
        select(main, "Top", "Work");
        action(main, R.id.action_share);
        // Sharing Work from the root takes its nested notes but still leaves the locked one out.
        assertEquals(Arrays.asList("one.txt", "top.txt", "two.txt"), sharedFiles(main));
    }

    @Test
    public void deleteSelectedFoldersWithAllTheirContent() {
        setPlus();
        long work = db.insertFolder("Work", 0);
        long in1 = note("In1", "x", work);
        long sub = db.insertFolder("Sub", work);
        long in2 = note("In2", "x", sub);
        long alpha = note("Alpha", "a", 0);
        note("Beta", "b", 0);
        long box = db.insertFolder("Box", 0);
        note("Keep", "k", box);
        long inner = db.insertFolder("Inner", box);
        long deep = db.insertFolder("Deep", inner);
        long bottom = note("Bottom", "b", deep);
        long loose = note("Loose", "l", box);
        MainActivity main = main();
        select(main, "Work", "Alpha");
        action(main, R.id.action_delete);
        Dialog d = dialog();
        // The confirmation lists each folder as "Name/" with its contents indented below, and the
        // two children of Work may come in either order.
        assertTrue(message(d), message(d).contains(" - Work/\n     - Sub\n     - In1") || message(d).contains(" - Work/\n     - In1\n     - Sub"));
        assertTrue(message(d).contains(" - Alpha"));
        ok(d);
        assertEquals(Arrays.asList("Box", "Beta"), rows(main));

        ListFolderActivity list = folder(box, "Box");
        select(list, "Inner", "Loose");
        action(list, R.id.action_delete);
        ok(dialog());
        assertEquals(Arrays.asList("Keep"), rows(list));
        for (long id : new long[]{work, in1, sub, in2, alpha, inner, deep, bottom, loose}) {
            // Every deleted id, nested ones included, now yields an item with no title.
            assertNull(db.getItem(id, true).getTitle());
        }
        assertEquals(3, db.listAll(true).getCount() + db.listFolder(box).getCount());
    }

    @Test
    public void moveIntoLeavesOutTheItemsTheirContentAndFoldersTooDeep() {
        setPlus();
        long a = db.insertFolder("A", 0);
        long a1 = db.insertFolder("A1", a);
        db.insertFolder("A2", a1);
        long b = db.insertFolder("B", 0);
        long d1 = db.insertFolder("D1", 0);
        long d2 = db.insertFolder("D2", d1);
        db.insertFolder("D3", d2);
        long n = note("N", "n", 0);
        MainActivity main = main();
        select(main, "A", "N");
        action(main, R.id.action_move_into);
        Dialog d = dialog();
        // A holds two levels below it: D1/D2 (level 2) is the deepest it fits in. (Paths of nested
        // folders end in "/".)
        assertEquals(Arrays.asList("B", "D1", "D1/D2/", "Main"), sorted(choices(d)));
        choose(d, "B");
        ok(d);
        assertEquals(b, db.getCarpeta(a));
        assertEquals(b, db.getCarpeta(n));
        assertFalse(rows(main).contains("A") || rows(main).contains("N"));

        ListFolderActivity list = folder(b, "B");
        select(list, "A");
        action(list, R.id.action_move_into);
        d = dialog();
        // From inside B, the current folder B is no longer offered and Main is.
        assertEquals(Arrays.asList("D1", "D1/D2/", "Main"), sorted(choices(d)));
        choose(d, "Main");
        ok(d);
        assertEquals(0, db.getCarpeta(a));
        list.onWindowFocusChanged(true); // the dialog has closed
        assertEquals(Arrays.asList("N"), rows(list));
    }

    @Test
    public void moveIntoCountsTheDeepestBranchOfAFolder() {
        setPlus();
        long a = db.insertFolder("A", 0);
        db.insertFolder("X", a); // no folders inside: the first branch is the shallow one
        long y = db.insertFolder("Y", a);
        db.insertFolder("Z", y);
        long d1 = db.insertFolder("D1", 0);
        long d2 = db.insertFolder("D2", d1);
        db.insertFolder("D3", d2);
        MainActivity main = main();
        select(main, "A");
        action(main, R.id.action_move_into);
        // A's depth comes from its deepest branch Y/Z, so the choices match those of the previous
        // test.
        assertEquals(Arrays.asList("D1", "D1/D2/", "Main"), sorted(choices(dialog())));
    }

    @Test
    public void endingTheSelectionKeepsTheFolderButtonWhereItWasHidden() {
        setPlus();
        long parent = 0;
        for (int level = 1; level <= 5; level++) {
            parent = db.insertFolder("L" + level, parent);
        }
        note("Deep", "d", parent);
        ListFolderActivity list = folder(parent, "L5");
        View fab = list.findViewById(R.id.fab_folder);
        // At the fifth level the new-folder button is hidden from the start.
        assertEquals(View.GONE, fab.getVisibility());
        select(list, "Deep");
        select(list, "Deep"); // unselected: the selection ends
        assertNull(actionMode(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.fab_note).getVisibility());
        // Ending the selection brings the note button back but must not show the folder button
        // again.
        assertTrue(fab.getVisibility() != View.VISIBLE);
    }

    private static List<String> sorted(List<String> items) {
        // Sorts a copy, so the list passed in keeps its order.
        List<String> copy = new ArrayList<>(items);
        java.util.Collections.sort(copy);
        return copy;
    }
}
