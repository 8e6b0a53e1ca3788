/*
 * Exercises search: the menu entry in MainActivity, the manifest wiring that sends ACTION_SEARCH
 * to SearchResultsActivity, and that activity's results. The helper search builds the intent the
 * system would deliver, with the query in SearchManager.QUERY and the class set directly, then
 * sets the activity up. count reads the results caption and results returns the RecyclerView. The
 * tests check the caption text and the row order, then what a tap starts: ReadNoteActivity for a
 * note, ListFolderActivity for a folder, or a password dialog first when the folder is locked.
 */
package com.evtero.notas;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.utils.Kancerbero;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search: MainActivity's search entry, then the ACTION_SEARCH that reaches SearchResultsActivity. */
public class SearchTest extends NotesUiBase {

    private static SearchResultsActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        intent.setClassName("com.evtero.notas", SearchResultsActivity.class.getName());
        return Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
    }

    private static String count(SearchResultsActivity activity) {
        return ((TextView) activity.findViewById(R.id.resultadoString)).getText().toString();
    }

    private static RecyclerView results(SearchResultsActivity activity) {
        return activity.findViewById(R.id.results_list);
    }

    @Test
    public void searchFromMainShowsAndOpensTheMatchingNotes() throws Exception {
        db.insertNote("Shopping list", "milk and eggs", 0, false);
        long recipes = db.insertNote("Recipes", "Eggs benedict", 0, false);
        db.insertNote("Other", "nothing", 0, false);

        // The menu entry raises the search (the system's search dialog, which Robolectric does not draw).
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) main.getSystemService(Context.SEARCH_SERVICE);
        // Robolectric does not draw the search dialog, so a non-null private mSearchDialog is the
        // evidence that the menu item raised a search.
        assertNotNull(ReflectionHelpers.getField(searchManager, "mSearchDialog"));
        // The search MainActivity raises is the one SearchResultsActivity answers.
        PackageManager pm = app.getPackageManager();
        ActivityInfo mainInfo = pm.getActivityInfo(new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
        // The relative name resolves against the app package, which points MainActivity's default
        // search at SearchResultsActivity.
        assertEquals(".SearchResultsActivity", mainInfo.metaData.getString("android.app.default_searchable"));
        Intent raised = new Intent(Intent.ACTION_SEARCH).setClassName(app, SearchResultsActivity.class.getName());
        ResolveInfo answer = pm.resolveActivity(raised, PackageManager.GET_META_DATA);
        assertEquals(R.xml.searchable, answer.activityInfo.metaData.getInt("android.app.searchable"));
        List<String> searchActivities = new ArrayList<>();
        // Lists every activity in this package that accepts ACTION_SEARCH; the failure message
        // prints them.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0)) {
            searchActivities.add(info.activityInfo.name);
        }
        assertTrue(searchActivities.toString(), searchActivities.contains(SearchResultsActivity.class.getName()));

        SearchResultsActivity results = search("eggs");
        // "eggs" matches "milk and eggs" and "Eggs benedict" regardless of case, but nothing in
        // "Other", so there are 2 results.
        assertEquals("2 results for eggs", count(results));
        assertEquals(Arrays.asList("Shopping list", "Recipes"), rowTexts(results(results), R.id.titulo_lista));

        row(results(results), R.id.titulo_lista, "Recipes").performClick();
        Intent read = nextStarted(results);
        assertEquals(ReadNoteActivity.class.getName(), read.getComponent().getClassName());
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class, read).setup().get();
        idle();
        assertEquals("Recipes", ((TextView) reader.getCurrentReadNoteFragment().getView()
                .findViewById(R.id.nt_Titulo)).getText().toString());
        // The _id extra is read through Number so that the check holds whether it was put as an
        // int or a long.
        assertEquals(recipes, ((Number) read.getExtras().get("_id")).longValue());
    }

    @Test
    public void noMatchShowsTheQuery() {
        db.insertNote("Shopping list", "milk", 0, false);
        SearchResultsActivity results = search("zebra");
        assertEquals("No results for zebra", count(results));
        // When nothing matches, no adapter is set on the list.
        assertNull(results(results).getAdapter());
    }

    @Test
    public void foldersOpenAndALockedFolderAsksItsPassword() {
        setPlus();
        long box = db.insertFolder("Eggs box", 0);
        long vault = db.insertFolder("Eggs vault", 0);
        // The stored password is what pasoPorKan gives for "pw", so typing "pw" in the dialog
        // unlocks it.
        db.anadoPaso(vault, new Kancerbero(app, true).pasoPorKan("pw"));
        long hidden = db.insertFolder("Hidden", 0);
        db.anadoPaso(hidden, new Kancerbero(app, true).pasoPorKan("pw"));
        db.insertNote("Secret eggs", "in a locked folder", hidden, true);
        db.insertNote("Breakfast", "eggs", box, true);

        SearchResultsActivity results = search("eggs");
        assertEquals("3 results for eggs", count(results));
        // 3 results: the two folders named with "Eggs" and "Breakfast", whose text has "eggs".
        // "Secret eggs" sits in the locked folder Hidden and is left out.
        assertEquals(Arrays.asList("Eggs box", "Eggs vault", "Breakfast"), rowTexts(results(results), R.id.titulo_lista));

        row(results(results), R.id.titulo_lista, "Eggs box").performClick();
        Intent open = nextStarted(results);
        assertEquals(ListFolderActivity.class.getName(), open.getComponent().getClassName());
        // An unlocked folder opens straight away, carrying its id in "_id".
        assertEquals(box, open.getLongExtra("_id", -1));

        row(results(results), R.id.titulo_lista, "Eggs vault").performClick();
        // A locked folder asks for its password first; ListFolderActivity starts only after the
        // right one is confirmed.
        Dialog ask = dialog();
        ((EditText) ask.findViewById(R.id.miPaso)).setText("pw");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        open = nextStarted(results);
        assertEquals(ListFolderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(vault, open.getLongExtra("_id", -1));
    }

    @Test
    public void upGoesBackToMain() {
        SearchResultsActivity results = search("eggs");
        // Up is handled by navigating to the manifest's parent (the platform's navigateUpTo,
        // which Robolectric does not carry out).
        assertTrue(shadowOf(results).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), results.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
