/*
 * Exports the notes of a folder tree as text files. It can write them to a configured directory
 * after a confirmation dialog, or write them to an "att" directory and share them through a send
 * intent. Both paths begin with getNotesToExport, which walks the tree recursively. The walk puts
 * plain notes into listNotesToExport, and puts notes with a "paso" value or password-protected
 * subfolders into listNotesNotToExport, building summary text as it goes. Instance fields carry
 * the lists, the open BaseDatos, the root ID and the export path from the walk into the dialog and
 * the AsyncTasks. The database is closed by a dialog button or at the end of a task.
 */
package com.evtero.notas.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.evtero.notas.ListFolderActivity;
import com.evtero.notas.R;
import com.evtero.notas.SettingsFragment;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.utils.ArchivosInOut;

import java.io.File;
import java.util.ArrayList;

public class Carpeta {

    /**
     * Cast to Activity in abrirCarpeta. It is replaced by the context passed to exportarCarpeta or
     * shareFolderAsTxtFiles.
     */
    private Context mContext;
    /**
     * ID of the folder being exported. Notes whose folder differs from it are written into a
     * subdirectory named after their own folder.
     */
    private long mIdCarpetaRaizExportoNotas;
    private String mCarpetaRaizExportar;
    private ArrayList<NNote> listNotesToExport;
    private ArrayList<NNote> listNotesNotToExport;
    /**
     * Content URIs of the files written by the send task. The list is rebuilt in that task's
     * onPreExecute.
     */
    private ArrayList<Uri> mExportedNotesList;
    /**
     * Summary text that the walk appends to. The dialog later replaces it with a count line.
     */
    private String exportedString;
    private String notExportedString;
    public static final int EXPORTAR_TXT_C = 11;
    public static final int EXPORTAR_TXT_C_SEND = 44;
    public static final int CONTRASENA = 22;
    public static final int ABRIR = 33;
    /**
     * Request code passed to startActivityForResult when a folder is opened.
     */
    public static final int ABRO_PANTALLA = 0;
    private String mFolderTitle;
    /**
     * Path relative to external storage, built by the confirmation dialog and read by
     * ExportNotesAsTxtTask.
     */
    private String mFolderExportPath;
    private BaseDatos mBaseDatos;
    private boolean debug = false;
    private final String LOG_TAG = "Carpeta";

    public Carpeta(Context context){
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Throws ClassCastException if mContext is not an Activity. The title is passed along with the
     * ID so the next screen has it without a lookup.
     */
    public void abrirCarpeta(long id, String titulo){
            Intent i = new Intent(mContext, ListFolderActivity.class);
            i.putExtra("_id", id);                     // id de la carpeta seleccionada
            i.putExtra("titulo", titulo);             // titulo tambien por si no hay next item o previous item
            ((Activity)mContext).startActivityForResult(i,ABRO_PANTALLA);
    }

    /**
     * Reads every row of the cursor into an NNote. The "n" type set first is overwritten by the
     * "tipo" column, and the "paso" column becomes kan. The cursor is closed here once the last
     * row has been read.
     */
    private ArrayList<NNote> createItemListFromCursor(Cursor c){
        ArrayList<NNote> listaItems = new ArrayList<>();
        c.moveToFirst();                // pongo el cursor al principio
        while (!c.isAfterLast()){       // mientras que no estemos al final (para leer todos los registros)
            NNote item = new NNote();      // creo un nuevo item que poner en la lista
            item.setId(c.getInt(c.getColumnIndex("_id")));
            item.setTitle(c.getString(c.getColumnIndex("titulo")));
            item.setText(c.getString(c.getColumnIndex("texto")));
            item.setType("n");
            item.setOrder(c.getInt(c.getColumnIndex("orden")));
            item.setDate(c.getString(c.getColumnIndex("fecha")));

            item.setFolder(c.getInt(c.getColumnIndex("carpeta")));
            item.setKan(c.getString(c.getColumnIndex("paso")));
            item.setType(c.getString(c.getColumnIndex("tipo")));
            listaItems.add(item);       // añado el item a la lista
            c.moveToNext();             // continuo con siguiente registro
        }
        c.close();
        return listaItems;
    }

    /**
     * Returns the shared list that builds up across the recursive calls, not a list for this call
     * alone. When mBaseDatos is null it opens the database and creates both lists first. For the
     * root folder the title and password lookups are skipped, so the root never counts as
     * protected and its notes get no folder prefix.
     */
    public ArrayList<NNote> getNotesToExport(long id){
        if (mBaseDatos == null) {
            mBaseDatos = new BaseDatos(mContext);
            mBaseDatos.open();
            listNotesToExport = new ArrayList<>();
            listNotesNotToExport = new ArrayList<>();
        }
        if (debug) Log.v(LOG_TAG,"getNotesToExport("+id+") listNotesToExport size "+listNotesToExport.size());
        boolean contrasena = false;
        String subFolderName = "";
        if (id != mIdCarpetaRaizExportoNotas) {
            subFolderName = mBaseDatos.getTituloCarpeta(id);
            contrasena = mBaseDatos.tengoPaso(id);
        }
        // A protected folder is not opened at all. The folder itself is recorded once as "/title/"
        // in the not-exported text, and only when its title is non-null.
        if (!contrasena) {
            Cursor c = mBaseDatos.listFolder(id);
            int n = c.getCount();
            ArrayList<NNote> listaItems = createItemListFromCursor(c);
            c.close();
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    NNote item = listaItems.get(i);           // cojo un itemDeLista segun índice
                    // Items of type "n" are notes. Any other type is treated as a folder and
                    // walked recursively, so folders at any depth are collected. Each note is
                    // prefixed only with its immediate folder's title.
                    if (item.getType().equals("n")) {
                        // A note with a non-null kan value is listed as not exported instead of
                        // being exported.
                        if (item.getKan() == null)  {
                            listNotesToExport.add(item);
                            if (!subFolderName.equals("")) exportedString = exportedString + "\n" + ArchivosInOut.safeString(subFolderName) + ArchivosInOut.nombreArchivo(item.getTitle());
                            else exportedString = exportedString + "\n" + ArchivosInOut.nombreArchivo(item.getTitle());
                        } else {
                            listNotesNotToExport.add(item);
                            if (!subFolderName.equals("")) notExportedString = notExportedString + "\n" + ArchivosInOut.safeString(subFolderName) + ArchivosInOut.nombreArchivo(item.getTitle());
                            else notExportedString = notExportedString + "\n" + ArchivosInOut.nombreArchivo(item.getTitle());
                        }
                    } else {
                        getNotesToExport(item.getId());   // si es una carpeta hago recursividad
                    }
                }
            }
        } else {
            NNote item = mBaseDatos.getItem(id,true);
            if (item.getTitle() != null){
                listNotesNotToExport.add(item);
                notExportedString = notExportedString + "\n/" + ArchivosInOut.safeString(item.getTitle()+"/");
            }
        }
        return listNotesToExport;
    }

    /**
     * Resets the lists, opens a new database connection and seeds both summary strings with their
     * headings. It then walks the tree and asks for confirmation. The database stays open until a
     * dialog button or the export task closes it.
     */
    public void exportarCarpeta(long idCarpeta, String tituloCarpeta, Context context){
        mIdCarpetaRaizExportoNotas = idCarpeta;                      // guardo ID padre
        mContext = context;
        mBaseDatos = new BaseDatos(mContext);
        mBaseDatos.open();
        mCarpetaRaizExportar = ArchivosInOut.safeString(tituloCarpeta);
        listNotesToExport = new ArrayList<>();
        listNotesNotToExport = new ArrayList<>();
        exportedString = "\n"+mContext.getString(R.string.notas);
        notExportedString = "\n"+mContext.getString(R.string.noexportado);
        getNotesToExport(mIdCarpetaRaizExportoNotas);              // recorro la carpeta seleccionada y sus subcarpetas
        if (debug) {
            Log.v(LOG_TAG,"listNotesToExport result");
            for (int i=0;i<listNotesToExport.size();i++){
                Log.v(LOG_TAG,"export "+listNotesToExport.get(i).getTitle());
            }
        }
        showExportNotesConfirmationDialog();
    }


    private void showExportNotesConfirmationDialog(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View titleLayout = inflater.inflate(R.layout.dialog_custom_title, null);
        ImageView icon = titleLayout.findViewById(R.id.dialog_title_icon);
        icon.setVisibility(View.GONE);
        TextView textView = titleLayout.findViewById(R.id.title_text);
        Resources res = mContext.getResources();
        String alert_title = res.getString(R.string.exporting_notes_confirmation);
        textView.setText(alert_title);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setCustomTitle(titleLayout);

        // For example, 3 exportable notes and 1 skipped note give the line "3 " plus the
        // exporting_notes_number text, followed by the skipped list and the como_exportar advice.
        int exportNotesCount = listNotesToExport.size();
        int notExportNotesCount = listNotesNotToExport.size();
        if (exportNotesCount == 0) exportedString = "\n"+mContext.getString(R.string.no_hay_para_exportar);
        else exportedString = "\n"+exportNotesCount + " "+mContext.getString(R.string.exporting_notes_number);
        if (notExportNotesCount == 0) notExportedString = "";
        else {
            notExportedString += "\n\n"+mContext.getString(R.string.como_exportar);
        }
        // The target path is the preference folder, then "/", then the stored path of the root
        // folder. It is passed through safeFolder before it is shown and used.
        mFolderExportPath = mBaseDatos.getFolderPath(mIdCarpetaRaizExportoNotas,"");
        mFolderExportPath = SettingsFragment.getPrefExportTxtFolder(mContext) + "/" + mFolderExportPath;
        mFolderExportPath = ArchivosInOut.safeFolder(mFolderExportPath);
        builder.setMessage(mContext.getString(R.string.exportar_al_dir) + " "+mFolderExportPath+"\n"+exportedString+"\n"+notExportedString);
        builder.setPositiveButton(R.string.dialogoAceptar,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When there is nothing to export, OK only closes the database, because no task
                // would close it.
                if (exportNotesCount>0) new ExportNotesAsTxtTask().execute();
                else {
                    mBaseDatos.close();
                }
            }
        });
        builder.setNegativeButton(R.string.txt_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBaseDatos.close();
                dialog.cancel();
            }
        });
        builder.create();
        builder.show();
    }




    /**
     * Shares without a confirmation dialog. The lists and database are reset, the tree is walked
     * and the send task starts at once. The folder title becomes the subject of the share intent.
     */
    public void shareFolderAsTxtFiles(long idCarpeta, String tituloCarpeta, Context context) {
        mContext = context;
        mIdCarpetaRaizExportoNotas = idCarpeta;          // guardo ID padre
        mCarpetaRaizExportar = ArchivosInOut.safeString(tituloCarpeta);
        mFolderTitle = tituloCarpeta;                    // asunto del envío
        listNotesToExport = new ArrayList<>();
        listNotesNotToExport = new ArrayList<>();

        mBaseDatos = new BaseDatos(mContext);
        mBaseDatos.open();

        getNotesToExport(idCarpeta);              // recorro la carpeta seleccionada y sus subcarpetas

        new ExportNotesAsTxtAndSendTask().execute();

    }




    /**
     * Writes each collected note to the directory under external storage named by
     * mFolderExportPath. It builds exportado, the list of written files that the success dialog
     * shows.
     */
    public class ExportNotesAsTxtTask extends AsyncTask<Void, Void, Boolean> {
        private final ProgressDialog mProgressDialog;
        String exportado;

        public ExportNotesAsTxtTask() {
            super();
            mProgressDialog = new ProgressDialog(mContext,getProgressDialogStyle());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(mContext.getString(R.string.exporting_notes));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String titulo;
            String texto;
            NNote item;
            exportado = "\n"+mContext.getString(R.string.notas_exportadas_a)+" ";
            String exportedNoteTxtPath;
            // The root directory is resolved against external storage. Its absolute path heads the
            // success message.
            File file = new File(Environment.getExternalStorageDirectory(), mFolderExportPath);
            exportado=exportado+ file.getAbsolutePath() + "\n";
            String rootPath = file.getPath();
            String rutaCarpeta="";
            for (int i=0;i<listNotesToExport.size();i++){
                item = listNotesToExport.get(i);
                if (item != null) {
                    file = new File(rootPath,"");
                    // Notes from subfolders go one level down, into a directory named after the
                    // sanitized title of their own folder. For example, with root ID 5, a note in
                    // folder 9 titled "Ideas" goes to rootPath plus "/" plus safeString("Ideas"),
                    // while root notes stay in rootPath.
                    if (item.getFolder() != mIdCarpetaRaizExportoNotas){
                        rutaCarpeta = mBaseDatos.getTituloCarpeta(item.getFolder());
                        file = new File(file.getPath()+"/"+ ArchivosInOut.safeString(rutaCarpeta),"");
                    }
                    titulo = item.getTitle();
                    texto = item.getText();
                    exportedNoteTxtPath = ArchivosInOut.Exportar(titulo,texto,SettingsFragment.getPrefEncoding(mContext), file.getPath());
                    // Stops at the first note that fails to export and returns false, so
                    // onPostExecute shows the generic error. Files written before it stay on disk.
                    if (exportedNoteTxtPath == null) {
                        return false;
                    }
                    if (item.getFolder() != mIdCarpetaRaizExportoNotas){
                        exportado = exportado+"\n"+ "/"+ArchivosInOut.safeString(rutaCarpeta)+ArchivosInOut.nombreArchivo(titulo);
                    } else {
                        exportado=exportado+"\n"+ArchivosInOut.nombreArchivo(titulo);
                    }
                }
            }
            // Closed only after the loop, because the loop still looks up folder titles.
            mBaseDatos.close();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Checked because the dialog may already be gone.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if(success){
                ArchivosInOut.avisoExportado(mContext.getString(R.string.dialog_title_success),exportado,mContext);
            } else {
                ArchivosInOut.avisoExportado(mContext.getString(R.string.dialog_title_warning),mContext.getString(R.string.undefined_error),mContext);
            }
        }

        public int getProgressDialogStyle() {
            return R.style.AlertDialogCustom;
        }

    }

    /**
     * Uses the same folder layout as the export task, but under the preference folder plus "/att".
     * It wraps each file in a content URI and then offers them all through a send intent.
     */
    public class ExportNotesAsTxtAndSendTask extends AsyncTask<Void, Void, Boolean> {
        private final ProgressDialog mProgressDialog;
        String exportado;

        public ExportNotesAsTxtAndSendTask() {
            super();
            mProgressDialog = new ProgressDialog(mContext,getProgressDialogStyle());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(mContext.getString(R.string.exporting_notes));
            mProgressDialog.show();
            // Created on the UI thread before doInBackground adds to it.
            mExportedNotesList = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String titulo;
            String texto;
            NNote item;
            File file = new File(SettingsFragment.getPrefExportTxtFolder(mContext)+"/att", "");
            String rootPath = file.getPath();
            for (int i=0;i<listNotesToExport.size();i++){
                item = listNotesToExport.get(i);
                if (item != null) {
                    String folderName;
                    file = new File(rootPath,"");
                    if (item.getFolder() != mIdCarpetaRaizExportoNotas){
                        folderName = mBaseDatos.getTituloCarpeta(item.getFolder());
                        file = new File(file.getPath()+"/"+ ArchivosInOut.safeString(folderName),"");
                    }
                    titulo = item.getTitle();
                    texto = item.getText();
                    String exportedNoteTxtPath = ArchivosInOut.Exportar(titulo,texto,SettingsFragment.getPrefEncoding(mContext), file.getPath());
                    if (exportedNoteTxtPath == null) {
                        return false;
                    }
                    File exportedNote = new File(exportedNoteTxtPath);
                    // Turns the file into a content URI under this provider authority.
                    // getUriForFile throws if the file lies outside the paths the provider is
                    // configured to serve.
                    Uri exportedNoteUri = FileProvider.getUriForFile(mContext,"com.evtero.notas.fileprovider",exportedNote);
                    mExportedNotesList.add(exportedNoteUri);
                }
            }
            mBaseDatos.close();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if(success){
                // ACTION_SEND_MULTIPLE carries every URI in EXTRA_STREAM as plain text, with the
                // folder title as the subject. It is started directly, without a chooser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT,mFolderTitle);
                intent.setType("text/plain");
                intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM,mExportedNotesList );
                mContext.startActivity(intent);
            } else {
                ArchivosInOut.avisoExportado(mContext.getString(R.string.dialog_title_warning),mContext.getString(R.string.undefined_error),mContext);
            }
        }

        public int getProgressDialogStyle() {
            return R.style.AlertDialogCustom;
        }

    }


}
