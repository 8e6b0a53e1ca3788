/*
 * Tests, under Robolectric, the settings screen and the places that read its values. A free
 * install sees the plus-only preferences disabled, with a marker at the end of each summary. A
 * plus install can set the master password, the txt export folder and the fingerprint switch
 * through dialogs. Each test builds fresh activities through main() or settings() after writing a
 * value with put(), so the new activity reads the value as written. click() and titles() measure
 * and lay out a RecyclerView by hand, so its rows exist as children before they are searched.
 */
package com.evtero.notas;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.model.Nota;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.evtero.notas.LockTest.answer;
import static com.evtero.notas.LockTest.latest;
import static com.evtero.notas.LockTest.message;
import static com.evtero.notas.LockTest.press;
import static com.evtero.notas.LockTest.row;
import static com.evtero.notas.LockTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SettingsActivity (SettingsFragment on R.xml.preferences) and the places that read its settings.
 */
public class SettingsTest extends NotasTestBase {

    @Test
    public void freeShowsThePlusSettingsDisabled() {
        // No setPlus call here, so the test runs in the base class's default state. Settings is
        // opened from the toolbar menu, and the fragment is built from the very intent
        // MainActivity started.
        MainActivity main = main();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsFragment settings = settings(intent);

        // Each of these six plus-only keys must be disabled, and its summary must end with the
        // only_plus text; the two keys in the next loop stay usable without plus.
        for (int key : new int[]{R.string.pref_maestro_key, R.string.pref_biometric, R.string.pref_voice_input_key,
                R.string.pref_fontsize_key, R.string.pref_encoding_key, R.string.pref_txt_folder_key}) {
            Preference preference = settings.findPreference(s(key));
            assertFalse(s(key), preference.isEnabled());
            assertTrue(s(key), preference.getSummary().toString().endsWith(s(R.string.only_plus)));
        }
        for (int key : new int[]{R.string.pref_back_question_key, R.string.pref_alpha_order_key}) {
            assertTrue(settings.findPreference(s(key)).isEnabled());
        }
    }

    @Test
    public void plusSetsAndChangesTheMasterPassword() {
        setPlus();
        SettingsFragment settings = settings(null);

        click(settings, R.string.pref_maestro_title);                       // default: a new one at once
        AlertDialog neo = latest();
        assertEquals(s(R.string.maestro_neo_title), text(neo, R.id.title_text));
        press(neo, AlertDialog.BUTTON_POSITIVE);                            // empty: refused
        assertEquals(s(R.string.paso_campo_vacio), ((TextInputLayout) neo.findViewById(R.id.master_pass_input_layout)).getError().toString());
        // The answer goes to the still-open new-password dialog, and the confirmation message
        // shows the saved password between blank lines.
        answer("abcd");
        assertEquals("abcd", SettingsFragment.getPrefMaestro(app));
        assertEquals(s(R.string.maestro_cambiado_ok) + "\n\nabcd\n\n" + s(R.string.maestro_no_olvides), message(latest()));

        click(settings, R.string.pref_maestro_title);                       // now the current one first
        assertEquals(s(R.string.maestro_act_title), text(latest(), R.id.title_text));
        // A wrong current password only shows an error and leaves the stored password as it was,
        // so the next attempt opens the dialog again from the start.
        answer("wrong");
        assertEquals(s(R.string.contrasena_erronea), message(latest()));
        assertEquals("abcd", SettingsFragment.getPrefMaestro(app));
        click(settings, R.string.pref_maestro_title);
        answer("abcd");
        // Only after the right current password does the new-password dialog follow.
        assertEquals(s(R.string.maestro_neo_title), text(latest(), R.id.title_text));
        answer("efgh");
        assertEquals("efgh", SettingsFragment.getPrefMaestro(app));
    }

    @Test
    public void plusTxtExportFolderDialog() {
        setPlus();
        SettingsFragment settings = settings(null);

        click(settings, R.string.carpeta_txt_pointer);
        AlertDialog dialog = latest();
        // The dialog shows the external storage root with a trailing slash as the fixed prefix;
        // only the folder name below it can be edited, and it starts as nnotes_txt.
        assertEquals(Environment.getExternalStorageDirectory() + "/", text(dialog, R.id.backup_folder_path));
        EditText name = dialog.findViewById(R.id.backup_folder_name);
        assertEquals("nnotes_txt", name.getText().toString());
        name.setText("My Notes/Año 2024?");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The saved name is normalised. In this example, spaces become underscores, letters are
        // lower-cased, ñ becomes ny and the question mark is dropped, while the slash is kept as a
        // subfolder separator.
        assertEquals("my_notes/anyo_2024", SettingsFragment.getPrefExportTxtFolder(app));

        click(settings, R.string.carpeta_txt_pointer);                      // empty: the default
        dialog = latest();
        ((EditText) dialog.findViewById(R.id.backup_folder_name)).setText("");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("nnotes_txt", SettingsFragment.getPrefExportTxtFolder(app));
    }

    @Test
    public void plusFingerprintSwitchOnlyWhereTheDeviceCan() {
        setPlus();
        // The shadow of the system BiometricManager decides what the fragment sees; a fresh
        // settings screen is built after each change so the new answer is the one read.
        ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(false);
        assertFalse(settings(null).findPreference(s(R.string.pref_biometric)).isVisible());

        manager.setCanAuthenticate(true);
        Preference fingerprint = settings(null).findPreference(s(R.string.pref_biometric));
        assertTrue(fingerprint.isVisible());
        assertTrue(fingerprint.isEnabled());
    }

    @Test
    public void otherSettingsAreReadWhereTheCodeReadsThem() throws Exception {
        setPlus();
        grantStorage();
        // Only b's id is kept, because the reader and editor below open that note; the default
        // list shows the notes in reverse insertion order, c, A, b, which differs from the
        // alphabetical order.
        long b = db.insertNote("b second", "text", 0, true);
        db.insertNote("A first", "text", 0, true);
        db.insertNote("c third", "text", 0, true);

        // alphabetical order orders the list; font size sizes its rows
        assertEquals("[c third, A first, b second]", titles(main()));
        put(R.string.pref_alpha_order_key, true);
        put(R.string.pref_fontsize_key, "26");
        // main() is called again after put(), so the new activity reads both the alphabetical
        // order and the font size.
        MainActivity main = main();
        assertEquals("[A first, b second, c third]", titles(main));
        // The font size preference holds sp as text; 26 sp converted through the display metrics
        // is the pixel size getTextSize returns, compared with a 0.01 tolerance.
        float px26 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, app.getResources().getDisplayMetrics());
        assertEquals(px26, ((TextView) row(main, "A first").findViewById(R.id.titulo_lista)).getTextSize(), 0.01);

        // ... and the reader's text
        Intent read = new Intent(app, ReadNoteActivity.class).putExtra("_id", (int) b).putExtra("carpeta", 0);
        // The reader built here is kept and used again for the txt export below.
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class, read).setup().get();
        assertEquals(px26, ((TextView) reader.findViewById(R.id.nt_Texto)).getTextSize(), 0.01);

        // voice input shows the voice button (where a recogniser answers)
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "speech";
        recogniser.activityInfo.name = "speech.Recognizer";
        // Registering a ResolveInfo for ACTION_RECOGNIZE_SPEECH makes the package manager report a
        // recogniser, so between the two clicks only the voice input preference changes.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        // The same MainActivity serves both clicks, so the speak button's visibility has to be
        // decided each time the dialog opens, not once when the activity starts.
        main.findViewById(R.id.fab_folder).performClick();
        assertEquals(View.GONE, latest().findViewById(R.id.btn_speak).getVisibility());
        put(R.string.pref_voice_input_key, true);
        main.findViewById(R.id.fab_folder).performClick();
        assertEquals(View.VISIBLE, latest().findViewById(R.id.btn_speak).getVisibility());

        // encoding writes and reads the txt files
        put(R.string.pref_encoding_key, "UTF-8");
        // The text is changed in the database after the reader was created, and the exported file
        // still holds the new text; b second is written as b_second.txt under the default
        // nnotes_txt folder.
        db.actualizoNota(b, "b second", "año ñu", true);
        shadowOf(reader).clickMenuItem(R.id.menu_exportar);
        File txt = new File(Environment.getExternalStorageDirectory(), "nnotes_txt/b_second.txt");
        // Bytes are compared rather than a decoded string, so the check proves UTF-8 encoding, in
        // which ñ takes two bytes.
        assertArrayEquals("año ñu".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(txt.toPath()));
        new Nota(app, true).importarNota(txt, app, 0L);                    // as Importador calls it
        // The imported note is looked up with a capital first letter, B second, and its text is
        // trimmed before the comparison.
        assertEquals("año ñu", textOf("B second").trim());

        // the back question asks before leaving the editor
        Intent edit = new Intent(app, EditNoteActivity.class).putExtra("_id", b).putExtra("carpeta", 0L);
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, edit).setup().get();
        editor.findViewById(R.id.botBack).performClick();
        // With the back question on, back shows the save confirmation and the editor keeps
        // running.
        assertEquals(s(R.string.guardar_conf), message(ShadowDialog.getLatestDialog()));
        assertFalse(editor.isFinishing());
        put(R.string.pref_back_question_key, false);
        // A new editor is built after the question is turned off, and back then finishes it at
        // once.
        editor = Robolectric.buildActivity(EditNoteActivity.class, edit).setup().get();
        editor.findViewById(R.id.botBack).performClick();
        assertTrue(editor.isFinishing());
    }

    // ---- helpers ----

    private SettingsFragment settings(Intent intent) {
        // A null intent starts SettingsActivity with no extras; the fragment is looked up in
        // settings_container only after idle().
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the settings row with this title. */
    private void click(SettingsFragment settings, int title) {
        RecyclerView list = settings.getListView();
        // Under Robolectric the list has no size until it is laid out, so it is measured and laid
        // out at a fixed 1080 by 3000 pixels. Only rows that fit in that height become children,
        // so a setting further down would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            // Rows are matched by their visible title text, not by key, and rows without an
            // android.R.id.title view are skipped.
            if (titleView != null && s(title).equals(titleView.getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // A missing title fails the test, so a renamed or hidden setting cannot pass unnoticed.
        throw new AssertionError("no setting " + s(title));
    }

    /**
     * Every call builds a new MainActivity, which reads the preferences as they are at that
     * moment.
     */
    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The titles the list shows, top to bottom. */
    private static String titles(MainActivity main) {
        row(main, "A first");                                               // lays the list out
        RecyclerView list = main.findViewById(R.id.folder_list);
        StringBuilder titles = new StringBuilder();
        // Only laid-out children are read, so the result lists the visible rows, for example [A
        // first, b second, c third].
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.titulo_lista)).getText());
        }
        return "[" + titles + "]";
    }

    private String textOf(String title) {
        // The cursor is read from its current position without moveToFirst, so this depends on
        // listAll returning it on the first row; finally closes it both on return and on the
        // AssertionError.
        Cursor cursor = db.listAll(true);
        try {
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                if (title.equals(cursor.getString(cursor.getColumnIndexOrThrow("titulo")))) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                }
            }
            throw new AssertionError("no note " + title);
        } finally {
            cursor.close();
        }
    }

    /**
     * commit finishes the write before put returns, so the next activity built reads it. Any value
     * that is not a Boolean is cast to String, which is why the font size is passed as "26".
     */
    private void put(int key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(s(key), (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(s(key), (String) value).commit();
        }
    }

    private String s(int id) {
        return app.getString(id);
    }
}
