package com.evtero.notas;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the tests: each test starts on a fresh database and without the licence
 * (the app keeps both in static singletons, which outlive one test under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NotasTestBase {

    protected Application app;
    protected BaseDatos db;

    @Before
    public void setUpNotas() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatic(BaseDatos.DatabaseHelper.class, "mInstance");
        resetStatic(License.class, "mLicense");
        License.setLicense(app, false);
        db = new BaseDatos(app).open();
        // The app's AsyncTasks run in place; idle() then runs their onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device with its storage mounted (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider caches its roots statically, which would keep an earlier test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDownNotas() throws Exception {
        db.closeForReal();
        ShadowPausedAsyncTask.reset();
        resetStatic(BaseDatos.DatabaseHelper.class, "mInstance");
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The licence is set from test code only. */
    protected void setPlus() {
        License.setLicense(app, true);
    }

    /** As a user tapping Allow. */
    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
