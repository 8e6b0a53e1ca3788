/*
 * Robolectric tests of password protection on notes and folders; every test sets Plus first.
 * Passwords are stored through db.anadoPaso in the form Kancerbero.pasoPorKan gives and checked
 * with db.comparoPaso and db.tengoPaso, while the master password lives in shared preferences.
 * Each test builds the screen it needs, then walks the dialogs by taking the latest one each time:
 * answer() types into its miPaso field and presses the positive button, and answerAsked() first
 * checks that it is the protected-item prompt. The fingerprint tests run through Robolectric's
 * biometric shadows, and waitFor() polls because their results arrive after the click returns.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.utils.Kancerbero;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Passwords on notes and folders (Plus): typed (utils.Kancerbero), the master password, and the
 * fingerprint (utils.KancerberoBio through Robolectric's BiometricManager/BiometricPrompt shadows).
 */
public class LockTest extends NotasTestBase {

    // ---- protect ----

    @Test
    public void protectNoteAndFolderFromTheList() {
        setPlus();
        long note = db.insertNote("Note A", "secret text", 0, true);
        long folder = db.insertFolder("Folder B", 0);
        MainActivity main = startMain();

        // Long-press starts action mode; the lock item is then run through its menu as a tap
        // would.
        longPress(row(main, "Note A"));
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        AlertDialog add = latest();
        assertEquals(s(R.string.txt_paso_title_anado), text(add, R.id.title_text));
        press(add, DialogInterface.BUTTON_POSITIVE);                       // empty: refused
        // The same dialog stays on screen with the field's error set, and nothing is stored.
        assertSame(add, latest());
        assertEquals(s(R.string.paso_campo_vacio), ((TextInputLayout) add.findViewById(R.id.textInputLayout)).getError().toString());
        assertFalse(db.tengoPaso(note));
        answer("pw1");
        assertTrue(db.comparoPaso(md5("pw1"), note));
        // The message shows the new password and, while the master password is still unchanged, a
        // warning about it.
        assertEquals(s(R.string.paso_anadido_ok) + "\npw1\n\n" + s(R.string.paso_aviso_maestra), message(latest()));

        setMaster("9876");                                                  // no warning once changed
        longPress(row(main, "Folder B"));
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        assertEquals(s(R.string.txt_paso_title_anado_c), text(latest(), R.id.title_text));
        answer("fpw");
        assertTrue(db.comparoPaso(md5("fpw"), folder));
        assertEquals(s(R.string.paso_anadido_ok_c) + "\nfpw", message(latest()));

        main.onWindowFocusChanged(true);                                    // the dialogs closed
        // The rows switch to the locked icons once focus returns.
        assertEquals(R.drawable.lista_hojas_pass, icon(row(main, "Note A")));
        assertEquals(R.drawable.lista_carpeta_pass, icon(row(main, "Folder B")));
    }

    // ---- ask before acting ----

    @Test
    public void lockedFolderAsksItsPasswordBeforeOpening() {
        setPlus();
        long folder = db.insertFolder("Locked", 0);
        lock(folder, "fpw");
        MainActivity main = startMain();

        row(main, "Locked").performClick();
        // A wrong password shows the error dialog and starts nothing.
        answerAsked("wrong");
        assertEquals(s(R.string.contrasena_erronea), message(latest()));
        assertNull(shadowOf(main).getNextStartedActivity());

        row(main, "Locked").performClick();
        answerAsked("fpw");
        // The right one opens the folder, with its id and title as extras.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ListFolderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(folder, opened.getLongExtra("_id", -1));
        assertEquals("Locked", opened.getStringExtra("titulo"));
    }

    @Test
    public void eachActionOnALockedItemAsksFirst() {
        setPlus();
        grantStorage();
        long folder = db.insertFolder("Locked", 0);
        db.insertNote("Inside", "text", folder, true);
        lock(folder, "fpw");
        long note = db.insertNote("Private", "hidden body", 0, true);
        lock(note, "npw");

        // the folder's own menu: export, send, and (from the root list) change
        ListFolderActivity list = startFolder(folder, "Locked");
        // Export asks for the folder password, then shows its confirmation, which is dismissed so
        // the next prompt becomes the latest dialog.
        shadowOf(list).clickMenuItem(R.id.menu_exportar);
        answerAsked("fpw");
        assertEquals(s(R.string.exporting_notes_confirmation), text(latest(), R.id.title_text));
        latest().dismiss();
        shadowOf(list).clickMenuItem(R.id.menu_send_txt);
        answerAsked("fpw");
        // Polled with startedWithin rather than read once right after the click.
        assertTrue(startedWithin(list, Intent.ACTION_SEND_MULTIPLE));

        MainActivity main = startMain();
        longPress(row(main, "Locked"));
        // From the root list, the lock item on a locked folder asks for the current password
        // before it shows the change dialog.
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        answerAsked("fpw");
        assertEquals(s(R.string.txt_paso_title_cambio), text(latest(), R.id.title_text));
        latest().dismiss();

        // the reader's menu: edit, share, export
        ReadNoteActivity reader = startReader(note, 0);
        // Each reader action asks the note's password first; edit then starts EditNoteActivity for
        // this note.
        shadowOf(reader).clickMenuItem(R.id.menu_editar);
        answerAsked("npw");
        Intent edit = shadowOf(reader).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(note, edit.getLongExtra("_id", -1));
        shadowOf(reader).clickMenuItem(R.id.menu_compartir);
        answerAsked("npw");
        assertEquals(s(R.string.compartir_como), text(latest(), R.id.title_text));
        latest().dismiss();
        shadowOf(reader).clickMenuItem(R.id.menu_exportar);
        answerAsked("npw");
        // Read straight from the shadow, without the idle that latest() adds.
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith(s(R.string.exportado_a)));
    }

    // ---- reader ----

    @Test
    public void readerShowsALockedNoteOnlyAfterItsPassword() {
        setPlus();
        long note = db.insertNote("Private", "hidden body", 0, true);
        lock(note, "npw");
        ReadNoteActivity reader = startReader(note, 0);
        TextView body = reader.findViewById(R.id.nt_Texto);
        View unlock = reader.findViewById(R.id.desbloquearNota);
        View passwordButton = reader.findViewById(R.id.btn_contra);
        assertEquals("Private", ((TextView) reader.findViewById(R.id.nt_Titulo)).getText().toString());
        // While the note is locked the title shows, the body and the password button are hidden,
        // and the unlock view is shown.
        assertEquals(View.GONE, body.getVisibility());
        assertEquals(View.VISIBLE, unlock.getVisibility());
        assertEquals(View.GONE, passwordButton.getVisibility());

        unlock.performClick();
        answerAsked("npw");
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals("hidden body", body.getText().toString());
        assertEquals(View.GONE, unlock.getVisibility());
        assertEquals(View.VISIBLE, passwordButton.getVisibility());

        passwordButton.performClick();                                      // change ...
        answer("new");
        assertTrue(db.comparoPaso(md5("new"), note));
        passwordButton.performClick();                                      // ... or remove
        // The neutral button of the password dialog removes the password.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(db.tengoPaso(note));
        assertEquals(s(R.string.paso_quitado_ok), message(latest()));
    }

    // ---- change and remove ----

    @Test
    public void changeAndRemoveAPasswordOnANoteAndAFolder() {
        setPlus();
        long note = db.insertNote("Private", "body", 0, true);
        long folder = db.insertFolder("Locked", 0);
        lock(note, "npw");
        lock(folder, "fpw");
        MainActivity main = startMain();

        longPress(row(main, "Private"));
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        // From the list, changing asks for the old password, then answer() sets the new one.
        answerAsked("npw");
        answer("npw2");
        assertTrue(db.comparoPaso(md5("npw2"), note));
        assertEquals(s(R.string.paso_anadido_ok) + "\nnpw2", message(latest()));
        longPress(row(main, "Private"));
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        answerAsked("npw2");
        // A second round with the new password removes it through the neutral button.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(db.tengoPaso(note));

        ListFolderActivity list = startFolder(folder, "Locked");         // inside the folder
        shadowOf(list).clickMenuItem(R.id.menu_contra);
        // Inside the opened folder the password dialog comes up directly, without asking for the
        // old one.
        answer("fpw2");
        assertTrue(db.comparoPaso(md5("fpw2"), folder));
        assertEquals(s(R.string.paso_anadido_ok_c) + "\nfpw2", message(latest()));
        shadowOf(list).clickMenuItem(R.id.menu_contra);
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(db.tengoPaso(folder));
        assertEquals(s(R.string.paso_quitado_ok_c), message(latest()));
    }

    // ---- master password ----

    @Test
    public void masterPasswordOpensAnyLockedItemThroughHelp() {
        setPlus();
        long folder = db.insertFolder("Locked", 0);
        lock(folder, "fpw");
        MainActivity main = startMain();

        helpWithMaster(main, "Locked", "1234");                            // the default opens nothing:
        AlertDialog goSettings = latest();                                 // go to settings and set one
        assertNull(shadowOf(main).getNextStartedActivity());
        // While the master password is the default, the master dialog explains this, and its
        // positive button goes to SettingsActivity.
        assertEquals(s(R.string.contrasena_maestra_sin_cambiar), message(goSettings));
        press(goSettings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        setMaster("mine");
        helpWithMaster(main, "Locked", "1234");                            // the old default no longer
        AlertDialog lost = latest();
        // Once a master is set, the old default is wrong: the two texts are joined with a blank
        // line and nothing opens.
        assertEquals(s(R.string.contrasena_erronea) + "\n\n" + s(R.string.contrasena_maestra_perdida), message(lost));
        assertNull(shadowOf(main).getNextStartedActivity());
        press(lost, DialogInterface.BUTTON_NEGATIVE);                       // support mail
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The negative button starts a chooser wrapping an ACTION_SEND mail with the help subject.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(s(R.string.email_ayuda_asunto), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        press(lost, DialogInterface.BUTTON_POSITIVE);                       // try again
        assertEquals(s(R.string.maestro_act_desbloq), text(latest(), R.id.title_text));
        answer("mine");
        // The right master password opens the folder.
        assertEquals(folder, shadowOf(main).getNextStartedActivity().getLongExtra("_id", -1));
    }

    @Test
    public void masterPasswordRunsEveryAskedAction() {
        // gaps.md: the master-password path had no case for 44 (send a folder) or 16 (share a note)
        setPlus();
        grantStorage();
        long folder = db.insertFolder("Locked", 0);
        db.insertNote("Inside", "text", folder, true);
        lock(folder, "fpw");
        long note = db.insertNote("Private", "body", 0, true);
        lock(note, "npw");
        setMaster("mine");

        ListFolderActivity list = startFolder(folder, "Locked");
        shadowOf(list).clickMenuItem(R.id.menu_send_txt);
        // Neutral on the protected prompt switches to the master dialog; the master password then
        // runs the send itself.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        answer("mine");
        assertTrue(startedWithin(list, Intent.ACTION_SEND_MULTIPLE));

        ReadNoteActivity reader = startReader(note, 0);
        shadowOf(reader).clickMenuItem(R.id.menu_compartir);
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        answer("mine");
        // The same path for sharing a note ends in the share-as dialog.
        assertEquals(s(R.string.compartir_como), text(latest(), R.id.title_text));
    }

    // ---- fingerprint (KancerberoBio through Robolectric's BiometricManager/BiometricPrompt shadows) ----

    @Test
    public void fingerprintProtectsOpensAndRemoves() {
        setPlus();
        fingerprintDevice();
        long note = db.insertNote("Note A", "body", 0, true);
        long folder = db.insertFolder("Folder B", 0);
        MainActivity main = startMain();

        longPress(row(main, "Note A"));                                     // protect a note
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        // With the fingerprint setting on, adding protection shows the biometric prompt instead of
        // a password dialog; its negative button carries the master-unlock text.
        BiometricPrompt prompt = prompt();
        assertEquals(s(R.string.bio_authentication_title), prompt.getTitle().toString());
        assertEquals(s(R.string.maestro_act_desbloq), prompt.getNegativeButtonText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Success arrives after the click returns, so both the stored flag and the confirmation
        // message are polled.
        assertTrue(waitFor(() -> db.tengoPaso(note)));
        assertTrue(waitFor(() -> ("\n" + s(R.string.biometric_protection_added_note)).equals(message(latest()))));

        ReadNoteActivity reader = startReader(note, 0);                    // the reader unlocks it
        // The reader unlocks the note through the same prompt and then shows the body.
        reader.findViewById(R.id.desbloquearNota).performClick();
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(waitFor(() -> reader.findViewById(R.id.nt_Texto).getVisibility() == View.VISIBLE));

        longPress(row(main, "Folder B"));                                   // protect a folder
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(waitFor(() -> db.tengoPaso(folder)));
        // The focus change lets the list refresh before the folder row is clicked.
        main.onWindowFocusChanged(true);

        row(main, "Folder B").performClick();                              // open it
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A null action accepts any started intent; it is then taken and checked.
        assertTrue(startedWithin(main, null));
        assertEquals(folder, shadowOf(main).getNextStartedActivity().getLongExtra("_id", -1));

        longPress(row(main, "Note A"));                                     // remove the note's
        main.actionModeStart().getMenu().performIdentifierAction(R.id.action_pass, 0);
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Another successful prompt on the protected note removes its protection.
        assertTrue(waitFor(() -> !db.tengoPaso(note)));
    }

    @Test
    public void fingerprintNegativeButtonFallsBackToTheMasterPassword() {
        setPlus();
        fingerprintDevice();
        long folder = db.insertFolder("Locked", 0);
        lock(folder, "fpw");
        MainActivity main = startMain();

        row(main, "Locked").performClick();
        // The prompt's negative button leads to the master-password dialog.
        tapNegativeButton(prompt());
        assertTrue(waitFor(() -> s(R.string.maestro_act_desbloq).equals(text(latest(), R.id.title_text))));
        AlertDialog master = latest();
        answer("1234");                                                    // the default opens nothing
        assertEquals(s(R.string.contrasena_maestra_sin_cambiar), message(latest()));
        setMaster("mine");
        ((EditText) master.findViewById(R.id.miPaso)).setText("mine");     // the dialog stays open
        // The positive button is pressed again on the same master dialog, now with the set
        // password, and the folder opens.
        press(master, DialogInterface.BUTTON_POSITIVE);
        assertTrue(startedWithin(main, null));
        assertEquals(folder, shadowOf(main).getNextStartedActivity().getLongExtra("_id", -1));
    }

    // ---- helpers ----

    /** A device with an enrolled fingerprint, and the user's setting on. */
    private void fingerprintDevice() {
        // The shadow reports that biometric authentication is available, and the preference turns
        // the fingerprint option on; commit writes it before startMain runs.
        ShadowBiometricManager manager = Shadow.extract(app.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(s(R.string.pref_biometric), true).commit();
    }

    /** The system prompt androidx's BiometricPrompt shows. */
    private static BiometricPrompt prompt() {
        // Idles a second so androidx has time to show the system prompt; the test fails if none is
        // current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertNotNull(prompt);
        return prompt;
    }

    /** As the user tapping the prompt's negative button (the shadow has no call for it). */
    private static void tapNegativeButton(BiometricPrompt prompt) {
        // Reads the prompt's private negative-button holder and its executor and listener by
        // reflection, then runs the listener on that executor with a null dialog.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor executor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        executor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        idle();
    }

    /**
     * Storage as on a device with its card mounted and the permission allowed. FileProvider keeps
     * its roots in a static cache, while Robolectric gives each test another external folder.
     */
    private void helpWithMaster(MainActivity main, String folderTitle, String master) {
        // Clicks the locked folder and takes the neutral button of the protected-item dialog to
        // reach the master dialog, then types the given master password.
        row(main, folderTitle).performClick();
        AlertDialog ask = latest();
        assertEquals(s(R.string.txt_paso_title_protegido), text(ask, R.id.title_text));
        press(ask, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(s(R.string.maestro_act_desbloq), text(latest(), R.id.title_text));
        answer(master);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what start-up posted to the main looper before any row is read.
        idle();
        return main;
    }

    private ListFolderActivity startFolder(long id, String title) {
        Intent intent = new Intent(app, ListFolderActivity.class).putExtra("_id", id).putExtra("titulo", title);
        ListFolderActivity list = Robolectric.buildActivity(ListFolderActivity.class, intent).setup().get();
        idle();
        return list;
    }

    private ReadNoteActivity startReader(long note, int folder) {
        // The note id is narrowed to an int extra, and the folder goes in as an int as well.
        Intent intent = new Intent(app, ReadNoteActivity.class).putExtra("_id", (int) note).putExtra("carpeta", folder);
        ReadNoteActivity reader = Robolectric.buildActivity(ReadNoteActivity.class, intent).setup().get();
        idle();
        return reader;
    }

    static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.folder_list);
        // Measured and laid out at a fixed 1080 by 1920 so the list has bound rows before they are
        // searched; only rows that fit in that area can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matched by exact title text; no match fails the test with the title in the message.
            if (title.equals(((TextView) row.findViewById(R.id.titulo_lista)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void longPress(View row) {
        row.performLongClick();
        idle();
    }

    private static int icon(View row) {
        // The resource id the row's icon drawable was created from, for comparing with the locked
        // icons.
        return shadowOf(((ImageView) row.findViewById(R.id.img_hojas)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog latest() {
        // Idles first so a dialog posted by the last click is shown; the cast requires the latest
        // dialog to be an AlertDialog.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        // Null when there is no dialog or no such view, so polled conditions compare against null
        // instead of throwing.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static String message(Dialog dialog) {
        return text(dialog, android.R.id.message);
    }

    static void press(AlertDialog dialog, int which) {
        // Idles after the click so the dialog's follow-up runs before the next assertion.
        dialog.getButton(which).performClick();
        idle();
    }

    /** Types into the latest password dialog and presses its positive button. */
    static void answer(String password) {
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.miPaso)).setText(password);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The latest dialog asks an item's password: answer it. */
    private void answerAsked(String password) {
        assertEquals(s(R.string.txt_paso_title_protegido), text(latest(), R.id.title_text));
        answer(password);
    }

    /**
     * Peeks without consuming, so the test can still take the intent with getNextStartedActivity
     * afterwards; a null action accepts any intent.
     */
    private boolean startedWithin(Activity activity, String action) {
        return waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && (action == null || action.equals(next.getAction()));
        });
    }

    static boolean waitFor(Callable<Boolean> condition) {
        try {
            // Up to 400 tries 50 ms apart, about 20 seconds; each try first idles the main looper
            // so posted callbacks run, and the sleep gives other threads time.
            for (int i = 0; i < 400; i++) {
                idle();
                if (condition.call()) return true;
                Thread.sleep(50);
            }
            // A timeout returns false, so the caller's assertTrue is what fails.
            return false;
        } catch (Exception e) {
            // Any exception from the condition fails the test.
            throw new AssertionError(e);
        }
    }

    private String md5(String password) {
        // The stored form of a password, as comparoPaso expects it, made by Kancerbero.pasoPorKan.
        return new Kancerbero(app, true).pasoPorKan(password);
    }

    private void lock(long id, String password) {
        // Asserts that anadoPaso reports success, so no test goes on after a lock that did not
        // take.
        assertTrue(db.anadoPaso(id, md5(password)));
    }

    private void setMaster(String password) {
        // The preferences file and the key share one string; commit writes synchronously, so the
        // next dialog sees the value.
        String key = s(R.string.pref_maestro_key);
        app.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, password).commit();
    }

    private String s(int id) {
        return app.getString(id);
    }
}
