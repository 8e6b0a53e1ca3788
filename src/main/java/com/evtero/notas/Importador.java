/*
 * Asks the user to confirm a txt import, then runs the import off the main thread.
 * dialogoConfirmoImportacion records the calling context and path, queues files into archImp and
 * shows a dialog. It queues either that single file or the .txt files directly inside that folder.
 * The accept button starts an importarArchivos task. The task reads the same fields, passes each
 * queued file to Nota.importarNota with mFolderId, and reports back through a result on the
 * calling Activity and a snackbar. The dialog call must come first, because the task builds its
 * progress dialog from contextoQuienLlama when the task is created.
 */
package com.evtero.notas;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.evtero.notas.model.Nota;

import java.io.File;
import java.util.ArrayList;

public class Importador {

    /**
     * Context, path and file queue of the latest confirmation dialog, shared with the
     * importarArchivos task.
     */
    private Context contextoQuienLlama;
    private String quienImportar;
    private File raizImp;
    /**
     * Context given to the constructor. Dialogs and the import use contextoQuienLlama instead, so
     * the two may differ.
     */
    private final Context miContexto;
    private ArrayList<File> archImp;
    private final Long mFolderId;
    private View mSnackBarAnchorView;

    public Importador(Context contexto, Long folderId, View snackBarAnchorView) {
        this.miContexto = contexto;
        this.archImp = new ArrayList<>();
        this.mFolderId = folderId;
        this.mSnackBarAnchorView = snackBarAnchorView;
    }

    public Context getMiContexto() {
        return this.miContexto;
    }

    public void dialogoConfirmoImportacion( Context ctx, String file ) {

        contextoQuienLlama = ctx;
        quienImportar = file;
        // Each dialog queues its own files, whatever an earlier one left.
        archImp.clear();

        String mensaje = null;

        AlertDialog.Builder miAlerta = new AlertDialog.Builder( contextoQuienLlama);
        LayoutInflater inflater = (LayoutInflater) contextoQuienLlama.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ( inflater != null ) {
            // Vista personalizada para el título del diálogo.
            @SuppressLint("InflateParams") View customTitleContainer = inflater.inflate(R.layout.dialog_custom_title, null);
            ImageView imagen = customTitleContainer.findViewById(R.id.dialog_title_icon);
            imagen.setImageResource(R.drawable.ic_menu_importar_txt);
            TextView customTitle = customTitleContainer.findViewById(R.id.title_text);
            customTitle.setText( contextoQuienLlama.getResources().getString(R.string.imp_tit));
            miAlerta.setCustomTitle(customTitleContainer);
        }

        raizImp = new File(quienImportar);
        String datoMuestro = raizImp.getName();
        // A path that names a file is queued whatever its extension.
        if (  raizImp.isFile() ) {
            // Añadimos un fichero.
            archImp.add(raizImp);
            mensaje = contextoQuienLlama.getString(R.string.imp_untxt) + ": " + datoMuestro;
        } else if ( raizImp.isDirectory() ) {
            // Recorrer el directorio y añadir todo lo que lleve extensión txt.
            File[] listaArchivos = raizImp.listFiles();
            String listaArch = "\n";

            // Only the folder's own children are queued, not subfolders, and only names ending in
            // .txt (case-sensitive). Example: with a.txt, b.md and sub/ inside, only a.txt is
            // queued and listed.
            if ( listaArchivos != null ) {
                for (File listaArchivo : listaArchivos) {
                    if (listaArchivo.isFile() && listaArchivo.getName().endsWith(".txt")) {
                        archImp.add(listaArchivo);
                        listaArch += listaArchivo.getName() + "\n";
                    }
                }
            }

            if (archImp.size() > 0 ) {
                mensaje = contextoQuienLlama.getString(R.string.imp_carpeta) + " " + datoMuestro + "\n" + listaArch
                     ;
            } else {
                 mensaje = contextoQuienLlama.getString(R.string.no_hay_para_importar);
             }
        }

        // A path that is neither a file nor a directory leaves the message null and the queue
        // empty, so the dialog has only an accept button.
        miAlerta.setMessage(mensaje);
        if ( archImp.size() > 0 ) {
            miAlerta.setPositiveButton(R.string.dialogoAceptar,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // A new task is created on each click, since an AsyncTask can be
                            // executed only once.
                            new importarArchivos().execute();
                        }
                    });
            miAlerta.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling empties the queue, so no files are left pending.
                    archImp.clear();
                    dialog.cancel();
                }
            });
        } else {
            miAlerta.setPositiveButton(R.string.dialogoAceptar,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            archImp.clear();
                            dialog.cancel();
                        }
                    });

        }

        AlertDialog mostrarMensaje = miAlerta.create();
        mostrarMensaje.show();

    }

    /**
     * As an inner class, the task reads the enclosing Importador's fields at the moment it runs,
     * not a copy taken at click time.
     */
    public class importarArchivos extends AsyncTask<String, Void, Boolean>{

        /**
         * Built when the task is created, which is why contextoQuienLlama must already be set.
         */
        private ProgressDialog miDialogo = new ProgressDialog(contextoQuienLlama);

        @Override
        protected void onPreExecute() {

            miDialogo.setMessage(contextoQuienLlama.getString(R.string.importando));
            miDialogo.setCancelable(false);
            miDialogo.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // A single Nota instance handles every file in the queue.
            Nota importador = new Nota( contextoQuienLlama, true);

            for ( File fichero: archImp ) {
                importador.importarNota(fichero, contextoQuienLlama, mFolderId);

            }
            return true;
        }



        @Override
        protected void onPostExecute(Boolean result) {
            if ( miDialogo.isShowing() ) {
                miDialogo.dismiss();
            }
            if ( result ) {
                // The screen that started the import refreshes on RESULT_OK.
                if ( contextoQuienLlama instanceof Activity ) {
                    ((Activity) contextoQuienLlama).setResult(Activity.RESULT_OK, new Intent().putExtra("rutaArchivo", quienImportar));
                }
                // The snackbar attaches to the anchor view given to the constructor, not to the
                // dialog's context.
                Snackbar.make(mSnackBarAnchorView, R.string.imp_ok, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(mSnackBarAnchorView, R.string.imp_no_ok, Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
