/*
 * Drives the main list, the editor and the reader through Robolectric the way a user reaches them,
 * on the fresh database and free licence that NotasTestBase sets up before each test. Notes are
 * seeded straight into the database with db.insertNote, then an activity is built and idle() runs
 * the main looper so queued work has finished before views are read. Each screen a tap starts is
 * taken from the starter's shadow and built from that same intent, and its result is handed back
 * with receiveResult so the starting screen reloads. The licence test switches to the paid state
 * with setPlus partway through and builds the screens again to see the change.
 */
package com.evtero.notas;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.model.NNote;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (MainActivity), the editor and the reader, as a user reaches them. */
public class MainTest extends NotasTestBase {

    /**
     * Builds MainActivity through create, start and resume with setup(), then idles so work posted
     * to the main looper during setup has run before the caller reads the list or the counter.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Throws if the id is not found under root or is not a TextView, which makes a missing view
     * fail the test at once.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items rather than laid-out children, so it needs no measure or layout
     * pass.
     */
    private static int rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.folder_list);
        return list.getAdapter().getItemCount();
    }

    /**
     * Checks both states of the start screen: the empty view with a count of "0", then two stored
     * notes giving "2" and two rows.
     */
    @Test
    public void firstStartShowsEmptyViewThenSavedNotesWithCount() {
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.item_count));

        db.insertNote("uno", "primer texto", 0, false);
        db.insertNote("dos", "segundo texto", 0, false);
        // A second MainActivity is built instead of refreshing the first, so the two notes come
        // from a fresh load of the database.
        main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.item_count));
        assertEquals(2, rows(main));
    }

    @Test
    public void newNoteFromFabIsSavedAndListed() {
        MainActivity main = startMain();
        main.findViewById(R.id.fab_note).performClick();
        // getNextStartedActivityForResult removes the intent it returns, so each call sees only
        // the next start.
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditNoteActivity.class.getName(), editIntent.getComponent().getClassName());

        // The editor is built from the very intent MainActivity sent, so whatever extras it
        // carries reach the editor unchanged.
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, editIntent).setup().get();
        ((EditText) editor.findViewById(R.id.edt_titulo)).setText("Compra");
        // With a title but no text the save is refused: the toast shows no_texto and the editor
        // stays open.
        editor.findViewById(R.id.guardar).performClick();
        // The toast carries its own view, whose message is read through R.id.text.
        assertEquals(app.getString(R.string.no_texto), text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.edt_texto)).setText("pan y leche");
        editor.findViewById(R.id.guardar).performClick();
        // Once the text is filled in, the same button saves, sets RESULT_OK and finishes the
        // editor.
        assertTrue(editor.isFinishing());
        assertEquals(EditNoteActivity.RESULT_OK, shadowOf(editor).getResultCode());

        // The result is delivered by hand with an empty intent; idle() lets the list's reload
        // finish before the row count is checked.
        shadowOf(main).receiveResult(editIntent, EditNoteActivity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, rows(main));
        // With one note stored, index 0 of the list's data is the new note with the typed title
        // and text.
        List<NNote> data = main.getListData();
        assertEquals("Compra", data.get(0).getTitle());
        assertEquals("pan y leche", data.get(0).getText());
    }

    @Test
    public void tapNoteOpensReaderThatPagesThroughNotes() {
        db.insertNote("A", "texto A", 0, false);
        db.insertNote("B", "texto B", 0, false);
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.folder_list);
        // Row 0 is note "A", the first of the two inserted; tapping it starts the reader for a
        // result.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent readIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ReadNoteActivity.class.getName(), readIntent.getComponent().getClassName());

        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class, readIntent).setup().get();
        idle();
        // The counter reads position over total, so the first of two notes shows "1 / 2".
        assertEquals("1 / 2", text(reader.getWindow().getDecorView(), R.id.paginacion));
        assertEquals("texto A", currentText(reader));

        // botDer moves one page on; on the last page it turns INVISIBLE, which keeps its space in
        // the layout unlike GONE.
        reader.findViewById(R.id.botDer).performClick();
        idle();
        assertEquals("2 / 2", text(reader.getWindow().getDecorView(), R.id.paginacion));
        assertEquals("texto B", currentText(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.botDer).getVisibility());

        // botIzq moves back, so the counter returns to "1 / 2".
        reader.findViewById(R.id.botIzq).performClick();
        idle();
        assertEquals("1 / 2", text(reader.getWindow().getDecorView(), R.id.paginacion));
    }

    /** The text of the page on screen (the pager's primary fragment shows its menu). */
    private static String currentText(ReadNoteActivity reader) {
        // Fragments without a view are skipped; the first one that passes the check decides, and
        // an AssertionError is thrown when none does.
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.isMenuVisible()) {
                return text(f.getView(), R.id.nt_Texto);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /**
     * Opens the reader straight from an intent without the list, with the note id passed as an int
     * extra under "_id" and 0 under "carpeta".
     */
    private static ReadNoteActivity startReader(long id) {
        Intent readIntent = new Intent(RuntimeEnvironment.getApplication(), ReadNoteActivity.class)
                .putExtra("_id", (int) id).putExtra("carpeta", 0);
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class, readIntent).setup().get();
        idle();
        return reader;
    }

    @Test
    public void editFromReaderMenuIsSavedAndShown() {
        long id = db.insertNote("Viaje", "maletas", 0, false);
        ReadNoteActivity reader = startReader(id);
        // clickMenuItem returns true only when the menu handled menu_editar, which the assertion
        // requires.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menu_editar));
        Intent editIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The editor intent carries the note's id as a long extra, read back with -1 as the absent
        // value.
        assertEquals(id, editIntent.getLongExtra("_id", -1));

        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, editIntent).setup().get();
        EditText texto = editor.findViewById(R.id.edt_texto);
        assertEquals("maletas", texto.getText().toString());
        texto.setText("maletas y billetes");
        editor.findViewById(R.id.guardar).performClick();
        // The edit is in the database as soon as save is pressed, before any result reaches the
        // reader.
        assertEquals("maletas y billetes", db.getItem(id, false).getText());

        shadowOf(reader).receiveResult(editIntent, EditNoteActivity.RESULT_OK, new Intent());
        // Focus is handed back to the reader, as when the editor closes, and idle() runs the
        // posted work before the page text is read.
        reader.onWindowFocusChanged(true);
        idle();
        assertEquals("maletas y billetes", currentText(reader));
    }

    @Test
    public void licence() {
        // A fresh install is the free version: no folder FAB, the reader's free menu.
        long nota = db.insertNote("libre", "texto", 0, false);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.fab_folder).getVisibility());
        // In the free state the export item exists in the options menu but is hidden, while the
        // reader's menu has no menu_contra item at all.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_export_txt).isVisible());
        assertNull(shadowOf(startReader(nota)).getOptionsMenu().findItem(R.id.menu_contra));

        // With the licence (set by test code) the root shows its notes and folders in their order.
        setPlus();
        // The folder is created at the root (parent 0) and one note goes into it, one to the root.
        long carpeta = db.insertFolder("Trabajo", 0);
        db.insertNote("dentro", "en la carpeta", carpeta, true);
        db.insertNote("raiz", "en la raiz", 0, true);
        main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_folder).getVisibility());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_export_txt).isVisible());
        List<NNote> data = main.getListData();
        // The root lists two rows: the root note first with type "n", then the folder with type
        // "c"; "dentro" stays inside its folder and "libre", stored with the last insertNote
        // argument false, is not among them.
        assertEquals(2, data.size());
        assertEquals("raiz", data.get(0).getTitle());
        assertEquals("n", data.get(0).getType());
        assertEquals("Trabajo", data.get(1).getTitle());
        assertEquals("c", data.get(1).getType());
        // The same note that had no menu_contra item in the free state now shows it in the reader.
        assertNotNull(shadowOf(startReader(nota)).getOptionsMenu().findItem(R.id.menu_contra));

        // With Plus the editor saves a new note into the folder it was opened for.
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class,
                new Intent(app, EditNoteActivity.class).putExtra("carpeta", carpeta)).setup().get();
        ((EditText) editor.findViewById(R.id.edt_texto)).setText("otra");
        editor.findViewById(R.id.guardar).performClick();
        // The folder holds "dentro" plus the note just saved into it, so it counts 2.
        assertEquals(2, db.getItemCount(carpeta));
    }
}
