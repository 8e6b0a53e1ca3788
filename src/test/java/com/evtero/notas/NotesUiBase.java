/*
 * Helpers shared by the note, reader and folder UI tests, built on NotasTestBase's database and
 * looper. They seed notes, protect one with a password, find and operate the latest dialog, read
 * the rows of a RecyclerView list, read a Snackbar and drive a list screen's selection action
 * mode. Every helper that reads or taps the UI runs idle() before reading or after tapping, so the
 * effects of the last tap have happened before the next assertion. Rows are found by laying the
 * list out at a fixed size and scanning its children for a TextView's text, so only rows that fit
 * that size are seen.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.utils.Kancerbero;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the note, reader and folder tests: the user's taps on lists, dialogs and menus. */
public abstract class NotesUiBase extends NotasTestBase {

    /** A note at the root (or in a folder) as the app stores it with the licence. */
    protected long note(String title, String text, long folder) {
        return db.insertNote(title, text, folder, true);
    }

    protected void lock(long id, String password) {
        // Turns the password into the value pasoPorKan gives from a Kancerbero built with true,
        // then stores that value on the note with anadoPaso.
        db.anadoPaso(id, new Kancerbero(app, true).pasoPorKan(password));
    }

    protected static Dialog dialog() {
        // Idles first so a dialog posted by the previous tap has been shown; fails when no dialog
        // was ever shown or the latest one has already been dismissed.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        if (!d.isShowing()) fail("the latest dialog is not showing");
        return d;
    }

    protected static String message(Dialog d) {
        TextView view = d.findViewById(android.R.id.message);
        // Null when the dialog has no standard message view, as with list or custom-view dialogs.
        return view == null ? null : view.getText().toString();
    }

    /**
     * which is one of DialogInterface's BUTTON_* constants; the branch picks the appcompat or the
     * platform AlertDialog, and any other Dialog type throws a ClassCastException.
     */
    protected static void press(Dialog d, int which) {
        Button button = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        idle();
    }

    protected static void ok(Dialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    protected static void type(Dialog d, int editId, String text) {
        ((EditText) d.findViewById(editId)).setText(text);
    }

    protected static ListView list(Dialog d) {
        return d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
    }

    /**
     * Labels are taken with String.valueOf of each adapter item, in adapter order, so they match
     * what the items' toString gives.
     */
    protected static List<String> choices(Dialog d) {
        ListView lv = list(d);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            items.add(String.valueOf(lv.getAdapter().getItem(i)));
        }
        return items;
    }

    protected static void choose(Dialog d, String item) {
        ListView lv = list(d);
        // With repeated labels indexOf picks the first; a missing label fails with the whole list
        // of choices.
        int i = choices(d).indexOf(item);
        if (i < 0) fail(item + " not in " + choices(d));
        // The click goes to a freshly made row view for position i, which is enough for the list's
        // item-click listener.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        idle();
    }

    /** The row of the list (MainActivity / ListFolderActivity) that shows this title. */
    protected static View row(Activity activity, String title) {
        return row((RecyclerView) activity.findViewById(R.id.folder_list), R.id.titulo_lista, title);
    }

    protected static List<String> rows(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.folder_list);
        // A list that is not VISIBLE gives no rows, so children left over in a hidden list are
        // never read.
        return rv.getVisibility() != View.VISIBLE ? new ArrayList<String>() : rowTexts(rv, R.id.titulo_lista);
    }

    /** The texts of the list's rows (the TextView with the given id in each row), in order. */
    protected static List<String> rowTexts(RecyclerView list, int textId) {
        // Children come back in layout order; rows past the laid-out height are not children and
        // are left out.
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    protected static View row(RecyclerView list, int textId, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = child.findViewById(textId);
            // Children without the TextView are skipped, and the first child whose text matches is
            // returned.
            if (t != null && t.getText().toString().equals(text)) {
                return child;
            }
        }
        fail("no row " + text + " in " + rowTexts(list, textId));
        // Unreachable after fail, which throws; the return only satisfies the compiler.
        return null;
    }

    private static void layOut(RecyclerView list) {
        // Idles first so pending adapter updates are applied, then measures and lays out at an
        // exact 1080 by 5000 so the RecyclerView creates child views for the rows that fit.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** The activity the given one started last (and clears it). */
    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes what it returns, so two calls in a row see two different
        // starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The Snackbar's text (null when none) and its action button. */
    protected static String snackbar(Activity activity) {
        idle();
        // The text view is looked up by the material library's id anywhere in the window, so it is
        // found whichever layout the Snackbar was attached to.
        TextView t = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    protected static void snackbarAction(Activity activity) {
        // Throws a NullPointerException when no Snackbar with an action is on screen.
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The selection's action mode of a list screen (null when none). */
    protected static ActionMode actionMode(Activity activity) {
        try {
            // getDeclaredField sees only fields of the activity's own class, so mActionMode must
            // be declared on the concrete screen class; any reflection failure becomes an
            // AssertionError.
            Field f = activity.getClass().getDeclaredField("mActionMode");
            f.setAccessible(true);
            return (ActionMode) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void action(Activity activity, int itemId) {
        // Fails with a NullPointerException when no action mode is active; idle() lets the
        // action's effects run.
        actionMode(activity).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }
}
