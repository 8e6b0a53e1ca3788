/*
 * Drives the plain ListActivity screens through Robolectric: opening a .txt from a VIEW intent,
 * the note list with its agreement dialog, options and context menus, a folder list, text import,
 * the note viewer with paging and swipes, search, settings with the folder picker, backup and
 * help. Each test seeds notes straight into the shared notas.db through the base's db, builds a
 * screen, performs a user's tap and checks the started intent, the dialog or toast shown, or the
 * titles read back from the list adapter's cursor. Started screens are built from the exact intent
 * the previous one started, and results are handed back with receiveResult, so a flow is followed
 * one screen at a time. startNatural writes the agreement preference first, since on a first run
 * NaturalNotas opens with the agreement dialog.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older version's plain Activity screens, reached from their own entry: AbroTxt (a .txt file
 * opened from another app) leads to NaturalNotas, and everything else is reached from there.
 */
public class OldScreensTest extends NotasTestBase {

    // ---------------------------------------------------------------- AbroTxt

    @Test
    public void abroTxt_showsTheFileAndSavingListsItInNaturalNotas() throws Exception {
        // The agreement is accepted first so the NaturalNotas started after saving goes straight
        // to its list.
        acceptEula();
        AbroTxt abro = openTxt(txtFile("mi_nota.txt", "hola\nmundo"));
        // The title comes from the file name: "mi_nota.txt" loses its extension and its underscore
        // becomes a space, giving "mi nota".
        assertEquals("mi nota", text(abro, R.id.nt_Titulo));
        // Each line of the file comes back followed by a newline, so "hola\nmundo" is shown as
        // "hola\nmundo\n".
        assertEquals("hola\nmundo\n", text(abro, R.id.nt_Texto));

        // Saving does not return a result; it starts NaturalNotas, whose list then holds the new
        // note.
        abro.findViewById(R.id.guardar).performClick();
        Intent next = shadowOf(abro).getNextStartedActivity();
        assertEquals(NaturalNotas.class.getName(), next.getComponent().getClassName());
        NaturalNotas natural = Robolectric.buildActivity(NaturalNotas.class, next).setup().get();
        assertEquals(List.of("mi nota"), titles(natural));
    }

    @Test
    public void abroTxt_aFileItCannotReadGivesAnEmptyNoteThatIsNotSaved() {
        // The file is never created, so only its name is known: the title "borrada" still comes
        // from it and the text is empty.
        AbroTxt abro = openTxt(new File(Environment.getExternalStorageDirectory(), "borrada.txt"));
        assertEquals("borrada", text(abro, R.id.nt_Titulo));
        assertEquals("", text(abro, R.id.nt_Texto));
        abro.findViewById(R.id.guardar).performClick();
        // Nothing is started and listAll(false) finds no rows, so an empty note from an unreadable
        // file is not stored.
        assertNull(shadowOf(abro).getNextStartedActivity());
        assertEquals(0, db.listAll(false).getCount());
    }

    // ---------------------------------------------------------------- NaturalNotas

    @Test
    public void naturalNotas_showsTheAgreementOnTheFirstRunOnly() {
        ActivityController<NaturalNotas> first = Robolectric.buildActivity(NaturalNotas.class).setup();
        // With no agreement stored, the first dialog shown is the agreement, identified by its
        // eula_title title.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
        first.windowFocusChanged(false); // the agreement takes the focus
        // The options menu still offers menu_cerrar while the agreement is up.
        assertNotNull(optionsMenu(first.get()).findItem(R.id.menu_cerrar));
        // Accepting sets the list adapter, which was not needed before for the menu check.
        press(eula, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(first.get().getListAdapter());

        // Resetting ShadowDialog clears the first run's dialog, so a null latest dialog proves the
        // second start showed none.
        ShadowDialog.reset();
        NaturalNotas again = Robolectric.buildActivity(NaturalNotas.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(again.getListAdapter());
    }

    @Test
    public void naturalNotas_refusingTheAgreementCloses() {
        ActivityController<NaturalNotas> first = Robolectric.buildActivity(NaturalNotas.class).setup();
        // The negative button refuses the agreement and finishes the activity.
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.get().isFinishing());
        // The controller then runs the rest of the lifecycle so the finished activity is destroyed
        // within the test.
        first.pause().stop().destroy();
    }

    @Test
    public void naturalNotas_listsTheNotes() {
        // The list keeps insertion order, "Uno" before "Dos".
        addNote("Uno", "primera");
        addNote("Dos", "segunda");
        assertEquals(List.of("Uno", "Dos"), titles(startNatural()));
    }

    @Test
    public void naturalNotas_addsANoteInTheEditor() {
        NaturalNotas natural = startNatural();
        // The add button starts the editor with a plain start, read back with
        // getNextStartedActivity.
        natural.findViewById(R.id.botAnadirNota).performClick();
        Intent toEditor = shadowOf(natural).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), toEditor.getComponent().getClassName());

        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, toEditor).setup().get();
        ((EditText) editor.findViewById(R.id.edt_titulo)).setText("Compra");
        ((EditText) editor.findViewById(R.id.edt_texto)).setText("pan y leche");
        editor.findViewById(R.id.guardar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The editor's own result intent is forwarded, and the titles are read right after with no
        // idle() in between.
        shadowOf(natural).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(List.of("Compra"), titles(natural));
    }

    @Test
    public void naturalNotas_opensANoteInVeoItem() {
        long id = addNote("Uno", "primera");
        NaturalNotas natural = startNatural();
        ListView list = natural.getListView();
        // The click passes the row view, position 0 and the note's id as the row id; the viewer
        // receives that id as a long "_id" extra.
        list.performItemClick(list.getChildAt(0), 0, id);
        Intent toViewer = shadowOf(natural).getNextStartedActivity();
        assertEquals(VeoItem.class.getName(), toViewer.getComponent().getClassName());
        assertEquals(id, toViewer.getLongExtra("_id", -1));
    }

    @Test
    public void naturalNotas_contextMenuOpensEditsSendsAndDeletes() {
        long id = addNote("Uno", "primera");
        NaturalNotas natural = startNatural();
        // The context menu offers open, edit, send and delete in that order.
        assertEquals(List.of(app.getString(R.string.popmenu_abrir), app.getString(R.string.popmenu_editar),
                app.getString(R.string.enviar), app.getString(R.string.popmenu_borrar)),
                contextItems(natural, 0));

        // Each contextClick reopens the context menu on row 0, so the four actions are tried one
        // after another on the same note.
        contextClick(natural, 0, R.string.popmenu_abrir);
        assertEquals(VeoItem.class.getName(), shadowOf(natural).getNextStartedActivity().getComponent().getClassName());

        contextClick(natural, 0, R.string.popmenu_editar);
        Intent toEditor = shadowOf(natural).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), toEditor.getComponent().getClassName());
        assertEquals(id, toEditor.getLongExtra("_id", -1));

        contextClick(natural, 0, R.string.enviar);
        // Sending goes through a chooser: the started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT, whose text is the note's text.
        Intent sent = shadowOf(natural).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("primera", sent.getStringExtra(Intent.EXTRA_TEXT));

        contextClick(natural, 0, R.string.popmenu_borrar);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message is borrar_confirmacion, a space and the title in single quotes,
        // "'Uno'" here.
        assertEquals(app.getString(R.string.borrar_confirmacion) + " 'Uno'", shadowOf(confirm).getMessage());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The extra idle() lets the list refresh after the delete, leaving no titles.
        idle();
        assertEquals(List.of(), titles(natural));
    }

    @Test
    public void naturalNotas_searchesThroughNotaSearch() throws Exception {
        addNote("Casa", "tejado");
        NaturalNotas natural = startNatural();
        // The manifest meta-data names the default searchable activity by its relative name
        // ".NotaSearch".
        ActivityInfo info = app.getPackageManager().getActivityInfo(natural.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(".NotaSearch", info.metaData.getString("android.app.default_searchable"));
        assertTrue(shadowOf(natural).clickMenuItem(R.id.menu_buscar));
        boolean handles = false;
        // Every activity in the package that resolves ACTION_SEARCH is checked; |= keeps the
        // result true once NotaSearch is found, whatever the order.
        for (android.content.pm.ResolveInfo target : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0)) {
            handles |= NotaSearch.class.getName().equals(target.activityInfo.name);
        }
        assertTrue(handles);
        // "teja" matches "tejado" in the note's text, so a search by part of a word finds the note
        // "Casa".
        assertEquals(List.of("Casa"), titles(search("teja")));
    }

    @Test
    public void naturalNotas_menuOpensTheOtherScreensAndCloses() {
        NaturalNotas natural = startNatural();
        Menu menu = optionsMenu(natural);
        // All eight items must exist in the menu built through onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        for (int item : new int[] {R.id.menu_anadir, R.id.menu_buscar, R.id.menu_importar, R.id.menu_mas,
                R.id.menu_backup, R.id.menu_ajustes, R.id.menu_ayuda, R.id.menu_cerrar}) {
            assertNotNull(menu.findItem(item));
        }
        // Each startedBy consumes the intent it reads, so the four checks do not see each other's
        // starts.
        assertEquals(Backup.class.getName(), startedBy(natural, R.id.menu_backup));
        assertEquals(Ajustes.class.getName(), startedBy(natural, R.id.menu_ajustes));
        assertEquals(Ayuda.class.getName(), startedBy(natural, R.id.menu_ayuda));
        assertEquals(ImportTxtActivity.class.getName(), startedBy(natural, R.id.menu_importar));

        // menu_mas shows a dialog whose positive button starts an ACTION_VIEW intent for a fixed
        // store address.
        shadowOf(natural).clickMenuItem(R.id.menu_mas);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(natural).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.evtero.notasplus", store.getDataString());

        shadowOf(natural).clickMenuItem(R.id.menu_cerrar);
        assertTrue(natural.isFinishing());
    }

    @Test
    public void naturalNotas_aRefreshClosesTheListsPreviousCursor() {
        addNote("Uno", "primera");
        NaturalNotas natural = startNatural();
        // The adapter's current cursor is kept; after losing focus the test requires it closed and
        // the same note listed from a new one.
        Cursor before = ((CursorAdapter) natural.getListAdapter()).getCursor();
        natural.onWindowFocusChanged(false);
        assertTrue(before.isClosed());
        assertEquals(List.of("Uno"), titles(natural));
    }

    // ---------------------------------------------------------------- ListadoCarpeta

    @Test
    public void listadoCarpeta_aRefreshClosesTheListsPreviousCursor() {
        addNote("Uno", "primera");
        // ListadoCarpeta is opened with _id 0 as a long and a "titulo" extra; 0 is the folder
        // addNote stores into.
        ListadoCarpeta carpeta = Robolectric.buildActivity(ListadoCarpeta.class,
                new Intent(app, ListadoCarpeta.class).putExtra("_id", 0L).putExtra("titulo", "Raiz")).setup().get();
        Cursor before = ((CursorAdapter) carpeta.getListAdapter()).getCursor();
        carpeta.onWindowFocusChanged(false);
        assertTrue(before.isClosed());
        assertEquals(List.of("Uno"), titles(carpeta));
    }

    // ---------------------------------------------------------------- TXT import

    @Test
    public void txtImport_fromNaturalNotasImportsInImportTxtActivityAndLists() throws Exception {
        // Both storage permissions are granted so the import screen can read the file on external
        // storage.
        grantStorage();
        File file = txtFile("lista_compra.txt", "pan");
        NaturalNotas natural = startNatural();
        shadowOf(natural).clickMenuItem(R.id.menu_importar);
        Intent toImport = shadowOf(natural).getNextStartedActivity();
        assertEquals(ImportTxtActivity.class.getName(), toImport.getComponent().getClassName());

        ImportTxtActivity importer = Robolectric.buildActivity(ImportTxtActivity.class, toImport).setup().get();
        idle();
        // The import list is a RecyclerView, so it is measured and laid out at 480 by 800 to
        // create its rows before they are searched.
        androidx.recyclerview.widget.RecyclerView files = importer.findViewById(R.id.file_list);
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        View row = null;
        // Each row's CheckBox carries the file path as its tag; the row whose tag equals the test
        // file's path is kept, the last one if several match.
        for (int i = 0; i < files.getChildCount(); i++) {
            CheckBox box = findCheckBox(files.getChildAt(i));
            if (box != null && file.getPath().equals(String.valueOf(box.getTag()))) {
                row = box;
            }
        }
        assertNotNull(row);
        // Clicking the checkbox opens an appcompat confirmation dialog, whose positive button runs
        // the import and sets RESULT_OK.
        row.performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());

        shadowOf(natural).receiveResult(toImport, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
        // The imported title comes from the name "lista_compra.txt": extension dropped, underscore
        // to space and first letter in upper case, giving "Lista compra".
        assertEquals(List.of("Lista compra"), titles(natural));
    }

    @Test
    public void txtImport_fromListadoCarpetaImportsOnce() throws Exception {
        grantStorage();
        File file = txtFile("una.txt", "sola");
        // as Carpeta.abrirCarpeta opens a folder's list
        ListadoCarpeta carpeta = Robolectric.buildActivity(ListadoCarpeta.class,
                new Intent(app, ListadoCarpeta.class).putExtra("_id", 0L).putExtra("titulo", "Raiz")).setup().get();
        shadowOf(carpeta).clickMenuItem(R.id.menu_importar);
        Intent toImport = shadowOf(carpeta).getNextStartedActivity();
        assertEquals(ImportTxtActivity.class.getName(), toImport.getComponent().getClassName());

        db.insertNote("Una", "sola", 0, false); // what ImportTxtActivity imported
        // The result carries the file's path as "rutaArchivo"; the list still shows "Una" once, so
        // receiving it does not insert the file again.
        shadowOf(carpeta).receiveResult(toImport, Activity.RESULT_OK,
                new Intent().putExtra("rutaArchivo", file.getPath()));
        assertEquals(List.of("Una"), titles(carpeta));
    }

    // ---------------------------------------------------------------- shared notas.db

    @Test
    public void database_oldScreensOpenItAfterTheCurrentOnesAndTheOtherWayRound() throws Exception {
        // current first (the test base opened it), then the old screens
        addNote("Actual", "de la version actual");
        // A note stored through the current BaseDatos is listed by the old screen.
        assertEquals(List.of("Actual"), titles(startNatural()));

        // old first on a new file, then the current screens
        db.closeForReal();
        resetHelper();
        app.deleteDatabase("notas.db");
        AbroTxt abro = openTxt(txtFile("vieja.txt", "de la version vieja"));
        abro.findViewById(R.id.guardar).performClick();
        // A new BaseDatos opens the file the old screen created and finds its one note under the
        // "titulo" column.
        db = new com.evtero.notas.data.BaseDatos(app).open();
        Cursor all = db.listAll(false);
        assertEquals(1, all.getCount());
        assertEquals("vieja", all.getString(all.getColumnIndexOrThrow("titulo")));
        all.close();
        // insertNote returns the new row id, above 0 when the insert worked.
        assertTrue(db.insertNote("Plus", "en su carpeta", 0, true) > 0);
        // Both notes are listed in insertion order, including "Plus", stored with the last
        // argument true.
        assertEquals(List.of("vieja", "Plus"), titles(startNatural()));
    }

    // ---------------------------------------------------------------- VeoItem

    @Test
    public void veoItem_showsANoteAndPagesWithButtonsAndSwipe() {
        addNote("Uno", "primera");
        long dos = addNote("Dos", "segunda");
        addNote("Tres", "tercera");
        // The viewer is opened on the middle note of three, so both directions can be tried.
        VeoItem veo = openInVeoItem(dos);
        assertEquals("Dos", text(veo, R.id.nt_Titulo));
        assertEquals("segunda", text(veo, R.id.nt_Texto));
        // The counter reads position over total: the second of three shows "2 / 3".
        assertEquals("2 / 3", text(veo, R.id.paginacion));

        veo.findViewById(R.id.botDer).performClick();
        assertEquals("Tres", text(veo, R.id.nt_Titulo));
        assertEquals("3 / 3", text(veo, R.id.paginacion));
        // On the last note botDer turns INVISIBLE, and botIzq then goes back to "Dos".
        assertEquals(View.INVISIBLE, veo.findViewById(R.id.botDer).getVisibility());
        veo.findViewById(R.id.botIzq).performClick();
        assertEquals("Dos", text(veo, R.id.nt_Titulo));

        swipe(veo.findViewById(R.id.elScroll), 300, 20); // right to left: next
        assertEquals("Tres", text(veo, R.id.nt_Titulo));
        swipe(veo.findViewById(R.id.elScroll), 20, 300); // left to right: previous
        assertEquals("Dos", text(veo, R.id.nt_Titulo));
    }

    @Test
    public void veoItem_sharesEditsAndDeletes() {
        long id = addNote("Uno", "primera");
        addNote("Dos", "segunda");
        VeoItem veo = openInVeoItem(id);

        // Sharing goes through a chooser wrapping the ACTION_SEND intent, with the title as
        // subject and the text as body.
        veo.findViewById(R.id.botShare).performClick();
        Intent sent = shadowOf(veo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Uno", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("primera", sent.getStringExtra(Intent.EXTRA_TEXT));

        veo.findViewById(R.id.botEdit).performClick();
        Intent toEditor = shadowOf(veo).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), toEditor.getComponent().getClassName());
        assertEquals(id, toEditor.getLongExtra("_id", -1));

        // The delete menu asks for confirmation; accepting deletes the note and finishes the
        // viewer, leaving only "Dos" in the list.
        assertTrue(shadowOf(veo).clickMenuItem(R.id.menu_borrar));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.borrar_confirmacion) + " 'Uno'", shadowOf(confirm).getMessage());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(veo.isFinishing());
        assertEquals(List.of("Dos"), titles(startNatural()));
    }

    @Test
    public void veoItem_exportsTheNoteAsTxt() throws Exception {
        grantStorage();
        long id = addNote("Mi Nota", "texto exportado");
        VeoItem veo = openInVeoItem(id);
        assertNotNull(optionsMenu(veo).findItem(R.id.menu_exportar));
        assertTrue(shadowOf(veo).clickMenuItem(R.id.menu_exportar));
        // The file name comes from the title: "Mi Nota" becomes "mi_nota.txt", in lower case with
        // the space as underscore, inside the export folder.
        File exported = new File(Ajustes.getPrefExpFolder(veo), "mi_nota.txt");
        // The file holds only the note's text, without the title, read back as ISO-8859-1.
        assertEquals("texto exportado", read(exported, "ISO-8859-1"));
        // The result dialog shows exportado_a, a newline and the file's full path.
        assertEquals(app.getString(R.string.exportado_a) + "\n" + exported.getPath(),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void listadoCarpeta_sharingAsATxtFileThatCannotBeWrittenSaysSo() throws Exception {
        addNote("Uno", "primera");
        ListadoCarpeta carpeta = Robolectric.buildActivity(ListadoCarpeta.class,
                new Intent(app, ListadoCarpeta.class).putExtra("_id", 0L).putExtra("titulo", "Raiz")).setup().get();
        // A plain file named "att" is created where a folder of that name would go inside the
        // export folder.
        File att = new File(Ajustes.getPrefExpFolder(carpeta), "att");
        att.getParentFile().mkdirs();
        assertTrue(att.createNewFile()); // a file where the attachments' folder goes
        contextClick(carpeta, 0, R.string.enviar);
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at position 1 of the send-mode dialog is chosen before the positive button, and
        // the failure then shows undefined_error.
        mode.getListView().performItemClick(null, 1, 1);
        press(mode, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.undefined_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    // ---------------------------------------------------------------- NotaSearch

    @Test
    public void notaSearch_countsListsAndOpensMatches() {
        // "rojo" occurs in the text of "Casa" and "Coche" but not "Perro", so two matches are
        // expected.
        addNote("Casa", "tejado rojo");
        long id = addNote("Coche", "rojo");
        addNote("Perro", "ladra");
        NotaSearch found = search("rojo");
        // The plural resource is chosen by quantity 2 and formatted with the count 2 and the
        // query.
        assertEquals(app.getResources().getQuantityString(R.plurals.resultados_busqueda, 2, 2, "rojo"),
                text(found, R.id.resultadoString));
        assertEquals(List.of("Casa", "Coche"), titles(found));

        ListView list = found.getListView();
        // Row 1 is "Coche"; clicking it opens the viewer with that note's id.
        list.performItemClick(list.getChildAt(1), 1, id);
        Intent toViewer = shadowOf(found).getNextStartedActivity();
        assertEquals(VeoItem.class.getName(), toViewer.getComponent().getClassName());
        assertEquals(id, toViewer.getLongExtra("_id", -1));

        NotaSearch none = search("azul");
        // A query without matches shows sin_resultados formatted with the query, and the list is
        // empty.
        assertEquals(app.getString(R.string.sin_resultados, "azul"), text(none, R.id.noHayResultados));
        assertEquals(0, none.getListView().getCount());
    }

    @Test
    public void notaSearch_deletingTheOnlyMatchEmptiesTheList() {
        addNote("Casa", "tejado");
        NotaSearch found = search("teja");
        contextClick(found, 0, R.string.popmenu_borrar);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        // Deleting the only match switches to the no-results text and clears the results counter
        // to "".
        assertEquals(app.getString(R.string.sin_resultados, "teja"), text(found, R.id.noHayResultados));
        assertEquals("", text(found, R.id.resultadoString));
        assertEquals(0, found.getListView().getCount());
    }

    // ---------------------------------------------------------------- Ajustes

    @Test
    public void ajustes_showsTheSettingsTheCurrentScreensRead() {
        Ajustes ajustes = Robolectric.buildActivity(Ajustes.class).setup().get();
        PreferenceScreen screen = ajustes.getPreferenceScreen();
        // without a licence the Plus settings are not shown
        assertNull(screen.findPreference("preferencia_maestro"));
        assertNull(screen.findPreference("preferencia_fontsize"));

        // ordenar_alfabetico starts false and one click sets it; SettingsFragment and Ajustes both
        // read the new value.
        assertFalse(SettingsFragment.getOrdenAlpha(app));
        click(screen, "ordenar_alfabetico");
        assertTrue(SettingsFragment.getOrdenAlpha(app));
        assertTrue(Ajustes.getOrdenAlpha(app));

        // mostrar_pregunta starts true and one click clears it, seen the same way by both readers.
        assertTrue(SettingsFragment.getPrefQuestion(app));
        click(screen, "mostrar_pregunta");
        assertFalse(SettingsFragment.getPrefQuestion(app));
        assertFalse(Ajustes.getPrefQuestion(app));
    }

    @Test
    public void ajustes_picksOrCreatesTheExportFolderInExploradorCarpetas() {
        grantStorage();
        ActivityController<Ajustes> controller = Robolectric.buildActivity(Ajustes.class).setup();
        Ajustes ajustes = controller.get();
        // Clicking the export folder preference starts ExploradorCarpetas for a result.
        click(ajustes.getPreferenceScreen(), "preferencia_carpeta");
        Intent toPicker = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(ExploradorCarpetas.class.getName(), toPicker.getComponent().getClassName());

        ExploradorCarpetas picker = Robolectric.buildActivity(ExploradorCarpetas.class, toPicker).setup().get();
        // botAnadir asks for a name, and accepting creates "exportados" at the root of external
        // storage.
        picker.findViewById(R.id.botAnadir).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.nombre_dir_nuevo)).setText("exportados");
        press(name, AlertDialog.BUTTON_POSITIVE);
        File created = new File(Environment.getExternalStorageDirectory(), "exportados");
        assertTrue(created.isDirectory());

        // The new folder's row is found by its ExploradorItem name and made with getView; checking
        // its CheckBox brings up a dialog whose positive button finishes the picker.
        ListView list = picker.getListView();
        ListAdapter adapter = list.getAdapter();
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("exportados".equals(((ExploradorItem) adapter.getItem(i)).getName())) {
                row = adapter.getView(i, null, list);
            }
        }
        ((CheckBox) row.findViewById(R.id.miCheckBox)).setChecked(true);
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());

        // The picker's own result code and intent are forwarded to the settings screen.
        shadowOf(ajustes).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The stored folder is the path in lower case, while the summary shows carpeta_summary, a
        // space and the path as created.
        assertEquals(created.getPath().toLowerCase(), Ajustes.getPrefExpFolder(ajustes));
        assertEquals(app.getString(R.string.carpeta_summary) + " " + created.getPath(),
                ajustes.getPreferenceScreen().findPreference("preferencia_carpeta").getSummary());
    }

    // ---------------------------------------------------------------- Backup

    @Test
    public void backup_copiesTheDatabaseAndRestoresIt() throws Exception {
        grantStorage();
        long id = addNote("Guardada", "en la copia");
        Backup backup = Robolectric.buildActivity(Backup.class).setup().get();
        // Export copies notas.db into the export folder after confirmation, and the toast shows
        // copiada_OK formatted with that folder.
        backup.findViewById(R.id.exportar).performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(app.getString(R.string.copiada_OK, Ajustes.getPrefExpFolder(backup)), latestToast());
        assertTrue(new File(Ajustes.getPrefExpFolder(backup), "notas.db").isFile());

        // The note is deleted after the copy, so the restore can be seen to bring it back.
        db.delete(id, false);
        assertEquals(List.of(), titles(startNatural()));

        backup = Robolectric.buildActivity(Backup.class).setup().get();
        // A new Backup screen restores from the copy after confirmation, and the note is listed
        // again.
        backup.findViewById(R.id.importar).performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(app.getString(R.string.restaurada_OK), latestToast());
        assertEquals(List.of("Guardada"), titles(startNatural()));
    }

    // ---------------------------------------------------------------- Ayuda

    @Test
    public void ayuda_showsTheHelpRowsForTheLicenceItHas() {
        Ayuda ayuda = Robolectric.buildActivity(Ayuda.class).setup().get();
        // Without the licence these six help rows are GONE while evteRo stays VISIBLE.
        for (int row : new int[] {R.id.ay_tip_muevo, R.id.ay_exp, R.id.ay_imp, R.id.ay_contra, R.id.ay_ajustes,
                R.id.ay_maestra}) {
            assertEquals(View.GONE, ayuda.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, ayuda.findViewById(R.id.evteRo).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private void acceptEula() {
        // commit writes the preference at once, so the next NaturalNotas built finds the agreement
        // accepted.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
    }

    /**
     * Accepts the agreement, builds the list and idles so the list is filled before the caller
     * reads it.
     */
    private NaturalNotas startNatural() {
        acceptEula();
        NaturalNotas natural = Robolectric.buildActivity(NaturalNotas.class).setup().get();
        idle();
        return natural;
    }

    private long addNote(String title, String text) {
        return db.insertNote(title, text, 0, false);
    }

    /**
     * Writes the text as ISO-8859-1 bytes at the root of external storage, replacing any file of
     * that name.
     */
    private File txtFile(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    private static String read(File file, String encoding) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), encoding);
    }

    private AbroTxt openTxt(File file) {
        // The file URI with type text/plain is resolved through the package manager, so the
        // manifest must route it to AbroTxt before the activity is built.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        ActivityInfo target = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(AbroTxt.class.getName(), target.name);
        return Robolectric.buildActivity(AbroTxt.class, view).setup().get();
    }

    /**
     * Clicks the row whose item id equals the note's id and builds the viewer from the intent that
     * click started.
     */
    private VeoItem openInVeoItem(long id) {
        NaturalNotas natural = startNatural();
        ListView list = natural.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(list.getChildAt(i), i, id);
            }
        }
        Intent toViewer = shadowOf(natural).getNextStartedActivity();
        return Robolectric.buildActivity(VeoItem.class, toViewer).setup().get();
    }

    private NotaSearch search(String query) {
        // The intent names NotaSearch directly and carries the query under SearchManager.QUERY, as
        // a search would deliver it.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, NotaSearch.class)
                .putExtra(SearchManager.QUERY, query);
        NotaSearch found = Robolectric.buildActivity(NotaSearch.class, search).setup().get();
        idle();
        return found;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> titles(ListActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        // A list screen that has no adapter yet gives no titles.
        if (adapter == null) return titles;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is the cursor moved to row i, read by its "titulo" column.
            Cursor row = (Cursor) adapter.getItem(i);
            titles.add(row.getString(row.getColumnIndexOrThrow("titulo")));
        }
        return titles;
    }

    private static Menu optionsMenu(Activity activity) {
        // A fresh RoboMenu goes through onCreateOptionsMenu and then onPrepareOptionsMenu, so
        // visibility set while preparing is included.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String startedBy(Activity activity, int menuItem) {
        // The click must be handled, and the started intent is consumed as its class name is read.
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Long-presses a row and returns the titles of the context menu the screen offers. */
    private static List<String> contextItems(ListActivity activity, int position) {
        AlertDialog menu = openContextMenu(activity, position);
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // The menu is dismissed after reading so it is not left showing on the screen.
        menu.dismiss();
        return titles;
    }

    private static void contextClick(ListActivity activity, int position, int title) {
        AlertDialog menu = openContextMenu(activity, position);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their title string; the first match is clicked with a null view
            // and id 0, then idle() runs its effects.
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(activity.getString(title))) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no context item " + activity.getString(title));
    }

    private static AlertDialog openContextMenu(ListActivity activity, int position) {
        // ShadowDialog is reset first so the latest dialog is the context menu the long-press
        // opens, which Robolectric shows as an AlertDialog.
        ShadowDialog.reset();
        assertTrue(activity.getListView().getChildAt(position).showContextMenu());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(PreferenceScreen screen, String key) {
        Preference preference = screen.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The preference's position is found by identity in the root adapter; one that is not
            // shown throws.
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("not shown: " + key);
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events at height 50, 10 ms apart: down at fromX, a move halfway, up at toX.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private static String latestToast() {
        // The toast carries its own view, whose message is read through R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static CheckBox findCheckBox(View view) {
        // Searches depth-first and returns the first CheckBox found, or null when the view holds
        // none.
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox box = findCheckBox(group.getChildAt(i));
                if (box != null) return box;
            }
        }
        return null;
    }

    private static void resetHelper() throws Exception {
        java.lang.reflect.Field field = com.evtero.notas.data.BaseDatos.DatabaseHelper.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        // Clearing the static helper instance makes the next BaseDatos open build a new helper on
        // the current file.
        field.set(null, null);
    }
}
