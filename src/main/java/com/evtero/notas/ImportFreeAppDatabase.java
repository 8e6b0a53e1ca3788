package com.evtero.notas;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the free app's database from external storage into this app's databases directory in the
 * background, then merges its lists and items into nlistasplus.db in onPostExecute.
 */
public class ImportFreeAppDatabase extends AsyncTask<String, Void, Boolean> {
    private final boolean debug = false;
    private static final String LOG_TAG = "ImpFreeAsync";
    private final Context mContext;
    /**
     * The source file is expected at <external storage>/nlists_backup/nlistas.db.
     */
    public static final String DirEnSD_free = "nlists_backup";
    public static final String NombreBD_free = "nlistas.db";

    private final ProgressDialog miDialogo;
    private HashMap<Integer, Integer> nuevoIdListas = new HashMap<>();
    private View mSnackBarAnchorView;

    public interface MyImportFreeDbCallback {
        void onFreeDbImportSuccess();
    }
    /**
     * onPostExecute calls the Context back only when it implements MyImportFreeDbCallback.
     */
    public ImportFreeAppDatabase(Context context, View snackBarAnchor) {
        mContext = context;
        miDialogo = new ProgressDialog(mContext);
        mSnackBarAnchorView = snackBarAnchor;
    }

    protected void onPreExecute() {
        miDialogo.setMessage(mContext.getResources().getString(R.string.copiandoMens));
        miDialogo.show();
    }

    protected Boolean doInBackground(String... params) {
        // Returns false with no error when the backup file does not exist.
        String archivo = Environment.getExternalStorageDirectory() + "/" + DirEnSD_free + "/" + NombreBD_free;
        File fich_prueba = new File(archivo);
        if (fich_prueba.exists()) {
            try {
                copioFreeDB();
                return true;
            } catch (IOException e)
            {
                // A failed copy is only logged; the caller sees false and the failure dialog.
                Log.v(LOG_TAG,"IOException "+e);
            }
        }
        return false;
    }


    private void copioFreeDB() throws IOException {
        //Copio la bd
        InputStream myInput = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + DirEnSD_free + "/" + NombreBD_free);

        // Camino al directorio de la BD, el mismo que abre openOrCreateDatabase
        String outFileName = mContext.getDatabasePath(NombreBD_free).getPath();

        // Compruebo que no exista el fichero
        File fich_prueba = new File(outFileName);
        // deleteDatabase also removes the database's companion files, so no old journal stays next
        // to the newly copied file.
        if (fich_prueba.exists()) {
            //Borro la antigua nlistas.db
            mContext.deleteDatabase(NombreBD_free);
        }

        // Abro la BD vacia como salida
        OutputStream myOutput = null;
        try {
            myOutput = new FileOutputStream(outFileName);

            // Copio mediante los bytes
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            // Cierro los streams
            if (myOutput != null) {
                myOutput.close();
            }
            myInput.close();
        }

    }

    protected void onPostExecute(Boolean result) {
        // Dismiss the progress dialog
        if (miDialogo.isShowing()) {
            miDialogo.dismiss();
        }

        // result is true only when the file existed and the copy finished without an IOException.
        if (result){


            //Open a database to copy tables
            SQLiteDatabase freeDB = mContext.openOrCreateDatabase(NombreBD_free, Context.MODE_PRIVATE, null);
            // Target database of the merge; imported rows are added to the rows already in it, and
            // existing rows are left as they are.
            SQLiteDatabase mDB = mContext.openOrCreateDatabase("nlistasplus.db", Context.MODE_PRIVATE, null);


            //Si el query da algun resultado es que han sido copiadas las tablas
            String tableQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='mislistas'";
            // A match means the copied file has the "mislistas" table; without it the failure
            // dialog is shown.
            Cursor cc = freeDB.rawQuery(tableQuery, null);

            if (cc.getCount()>0) {
                cc.close();
                // query para abrir LISTAS de la app gratis
                Cursor c1 = freeDB.query("mislistas",
                        new String[]{"_id", "nombre", "orden", "fecha", "pmode"},
                        null, // campo para condicion
                        null, // valores para la condicion
                        null, // agrupar por
                        null, // filtro por grupo
                        "orden ASC"); // orden de las columnas

                // query para abrir LISTAS plus
                Cursor c1plus = mDB.query("mislistas",
                        new String[]{"nombre", "orden", "fecha", "pmode"},
                        null, // campo para condicion
                        null, // valores para la condicion
                        null, // agrupar por
                        null, // filtro por grupo
                        null); // orden de las columnas

                //Obtengo cuantas listas hay ya
                int contador = 0;
                // Counts only, to get the number of lists already in the target database.
                if (c1plus != null) {
                    contador = c1plus.getCount();
                    c1plus.close();
                }

                // Free lists are read in "orden" order, so their relative order is kept after
                // import.
                if ((c1 != null) && (c1.getCount() > 0)) {
                    c1.moveToFirst();
                    //Este mapa almacena la relacion entre la ID antigua de la tabla y la nueva para luego
                    //saber que articulos siguen siendo vàlidos
                    nuevoIdListas = new HashMap<>();

                    do {
                        //copio la tabla lista
                        Integer miID = c1.getInt(c1.getColumnIndexOrThrow("_id"));
                        String miTitulo = c1.getString(c1.getColumnIndexOrThrow("nombre"));
                        String miFecha = c1.getString(c1.getColumnIndexOrThrow("fecha"));
                        String miPasoMode = c1.getString(c1.getColumnIndexOrThrow("pmode"));

                        ContentValues valores = new ContentValues();
                        valores.put("nombre", miTitulo);
                        // Numbering continues after existing lists: with 3 lists already there,
                        // imported lists get orden 3, 4, 5 and so on.
                        valores.put("orden", contador);
                        valores.put("fecha", miFecha);
                        valores.put("pmode", miPasoMode);

                        contador++;
                        // insert returns -1 on failure, and that -1 would be stored in the map as
                        // the new id.
                        int nuevoID = (int) mDB.insert("mislistas", null, valores);

                        //Meto en el mapa el id antiguo y el id nuevo
                        nuevoIdListas.put(miID, nuevoID);

                    } while (c1.moveToNext());
                }
                if (c1 != null) {
                    c1.close();
                }

                //Leo los articulos de todas las antiguas listas
                // query para abrir articulos de la app gratis
                Cursor c2 = freeDB.query(
                        "articulo",
                        new String[]{"listid", "nombre", "seccion", "orden"},
                        null, // campo para condicion
                        null, // valores para la condicion
                        null, // agrupar por
                        null, // filtro por grupo
                        "orden ASC"); // orden de las columnas

                // query para abrir articulos en la lista plus
                Cursor c2plus = mDB.query(
                    "articulo",
                    new String[]{"listid", "nombre", "seccion", "orden"},
                    null, // campo para condicion
                    null, // valores para la condicion
                    null, // agrupar por
                    null, // filtro por grupo
                    null); // orden de las columnas

                //obtengo el numero de articulos insertados
                int conta_art = 0;
                if (c2plus != null) {
                    conta_art = c2plus.getCount();
                    c2plus.close();
                }

                if ((c2 != null) && (c2.getCount() > 0)){
                    c2.moveToFirst();
                    do {
                        //copio los articulos de las listas
                        String miNombre = c2.getString(c2.getColumnIndexOrThrow("nombre"));
                        String miSeccion = c2.getString(c2.getColumnIndexOrThrow("seccion"));
                        Integer miListaId = c2.getInt(c2.getColumnIndexOrThrow("listid"));

                        // Items whose old list id is not in the map get listid 0.
                        int nuevoListId = 0;
                        Integer miClave, miValor;
                        // Scans every entry; if more than one matched, the last one would win.
                        for (Map.Entry<Integer, Integer> entry : nuevoIdListas.entrySet()) {
                            miClave = entry.getKey();
                            miValor = entry.getValue();
                            if (miClave.equals(miListaId)) {
                                nuevoListId = miValor;
                            }
                        }

                        // Quotes are doubled because these values are placed inside single-quoted
                        // SQL literals in the execSQL below.
                        miNombre = addSlashes(miNombre);
                        miSeccion = addSlashes(miSeccion);

                        // Incremented before the insert: with 10 items already in the target, the
                        // first imported item gets orden 11.
                        conta_art++;
                        // Insert de Articulos a BD Plus
                        mDB.execSQL("INSERT INTO articulo (listid, nombre,seccion,prioridad,orden) VALUES ('"
                                +nuevoListId+"','"+miNombre+"','"+miSeccion+"','1','"+conta_art+"');");
                    } while(c2.moveToNext());
                }
                if (c2 != null) {
                    c2.close();
                }

                freeDB.close();
                mDB.close();

                // Show message import was successful
                if (mSnackBarAnchorView!=null) {
                    // Shown only when an anchor view was supplied, after both databases are
                    // closed.
                    Snackbar.make(mSnackBarAnchorView, R.string.restaurada_OK_Gratis
                            , Snackbar.LENGTH_SHORT)
                            .show();
                }

                //Small Callback
                if (mContext instanceof MyImportFreeDbCallback) {
                    ((MyImportFreeDbCallback) mContext).onFreeDbImportSuccess();
                }

            }
            else
            {
                cc.close();
                freeDB.close();
                mDB.close();
                // The copy worked but the file has no "mislistas" table; the user sees the same
                // failure message as for a failed copy.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
                builder.setTitle(R.string.importar_gratis);
                String alertMessage = mContext.getResources().getString(R.string.restaurada_NO_Gratis);
                builder.setMessage(alertMessage);
                builder.setPositiveButton(R.string.dialogoAceptar, dialogClickListener);
                builder.setCancelable(true);
                builder.create();
                builder.show();
            }
        }
        else
        {
            //alert the user of the failed process
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                    }
                }
            };

            // Reached when the backup file is missing or the copy threw an IOException.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
            builder.setTitle(R.string.importar_gratis);
            String alertMessage = mContext.getResources().getString(R.string.restaurada_NO_Gratis);
            builder.setMessage(alertMessage);
            builder.setPositiveButton(R.string.dialogoAceptar, dialogClickListener);
            builder.setCancelable(true);
            builder.create();
            builder.show();
        }
    }


    // SQL Helper to avoid strings that destroy the queries
    public static String addSlashes(String s) {
        // Null becomes an empty string, and every single quote is doubled, e.g. "it's" becomes
        // "it''s".
        if (s == null) return "";
        StringBuffer buffer = new StringBuffer(s);
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\'') {
                // Inserting at i puts the new quote before the current one, so both end up in the
                // string.
                buffer.insert(i, '\'');
                // Skips the quote just inserted; without this the loop would find the same quote
                // again and never finish.
                i++;
            }
        }
        return buffer.toString();
    }


}
