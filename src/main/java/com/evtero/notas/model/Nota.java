package com.evtero.notas.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.evtero.notas.EditNoteActivity;
import com.evtero.notas.ListFolderActivity;
import com.evtero.notas.R;
import com.evtero.notas.ReadNoteActivity;
import com.evtero.notas.ReadNoteFragment;
import com.evtero.notas.SettingsFragment;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.utils.ArchivosInOut;
import com.evtero.notas.utils.Constants;

import java.io.File;
import java.util.Date;

/**
 * Works on one note at a time. Every read and insert passes mPlus to BaseDatos. The methods that
 * start activities expect miContexto to be an Activity, so build a Nota with one before calling
 * them.
 */
public class Nota {

    //Variables
    private final Context miContexto;
    /**
     * Set only by importarNota. It is the folder the imported note is inserted into.
     */
    private Long idCarpeta;//Util cuando se importan notas
    private String[] mShareMode; //Array de nombres de los modos de compartir notas individuales
    private String mSelectedShareMode; //Modo de compartir nota individual seleccionado
    /**
     * Set by modoCompartir and importarNota. The dialog listeners read it after modoCompartir has
     * returned.
     */
    private Context mCallingContext = null; //Activity llamando a la función
    private Long mIdToShare;
    private boolean mPlus = false; //Modo plus

    //Constructor
    public Nota(Context pContext, boolean pPlus) {
        miContexto = pContext;
        mPlus = pPlus;
    }
    //Fin Constructor

    public Context getMiContexto() {
        return miContexto;
    }

    /**
     * Abre la nota con el id noteId en la carpeta carpeta. Para la vista de lectura.
     */
    public void abrirNota(long noteId, long carpeta) {
        // The read screen gets the note id under "_id" and the folder under "carpeta". Its result
        // comes back with request code PANTALLA_VER.
        Intent i = new Intent(miContexto, ReadNoteActivity.class);
        i.putExtra("_id", (int) noteId);
        i.putExtra("carpeta", (int) carpeta);
        ((Activity) miContexto).startActivityForResult(i, Constants.PANTALLA_VER);
    }
    // Fin Abrir una nota en modo lectura

    /**
     * Edita la nota con el id noteId en la carpeta carpeta. Para la vista de edición.
     */
    public void editarNota(long noteId, long carpeta) {
        // Uses the same extra keys as abrirNota. PANTALLA_EDITAR lets the caller tell edit results
        // from read results.
        Intent i = new Intent(miContexto, EditNoteActivity.class);
        i.putExtra("_id", noteId);
        i.putExtra("carpeta", carpeta);
        ((Activity) miContexto).startActivityForResult(i, Constants.PANTALLA_EDITAR);
    }
    // Fin Editar una nota

    // Modo de compartir la nota
    public void modoCompartir(long noteId, Context pContext, int pActivityCalling) {
        // The dialog callbacks run after this method returns, so the id and context live in
        // fields. A second call before the dialog closes overwrites them.
        mIdToShare = noteId;
        mCallingContext = pContext;

        View v = LayoutInflater.from(mCallingContext).inflate(R.layout.dialog_custom_title, null);
        ImageView image = (ImageView) v.findViewById(R.id.dialog_title_icon);
        image.setImageResource(R.drawable.ic_menu_compartir);

        TextView textTitle = (TextView) v.findViewById(R.id.title_text);
        textTitle.setText(pContext.getResources().getString(R.string.compartir_como));

        AlertDialog.Builder builder = new AlertDialog.Builder(mCallingContext)
                .setCustomTitle(v);

        // Lista de modos para compartir nota
        mShareMode = new String[2];
        // Index 0 is plain text and index 1 is a txt file. The dialog preselects index 0, so
        // mSelectedShareMode starts at index 0 to match it.
        mShareMode[0] = miContexto.getString(R.string.compartir_texto);
        mShareMode[1] = miContexto.getString(R.string.compartir_archivo_txt);
        mSelectedShareMode = mShareMode[0]; //Prefijo texto

        // Para opción de compartir texto con otra app y archivo txt.
        builder.setSingleChoiceItems(mShareMode, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mSelectedShareMode = mShareMode[item];
                    }
                });

        builder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Texto
                if (mSelectedShareMode.equals(mCallingContext.getString(R.string.compartir_texto))) {
                    dialog.cancel();
                    mSelectedShareMode = mShareMode[0];
                    // Llamamos a compartir texto.
                    compartirNota(mIdToShare);
                }

                // Archivo txt
                else if (mSelectedShareMode.equals(mCallingContext.getString(R.string.compartir_archivo_txt))) {
                    // Sharing as a txt file goes through the caller's permission check with
                    // COMPARTIR_PLUS. A pActivityCalling other than READ_NOTE_FRAGMENT or
                    // LIST_FOLDER_ACTIVITY does nothing.
                    switch (pActivityCalling) {
                        case Constants.READ_NOTE_FRAGMENT:
                            // The fragment is found through its static instance, and its activity
                            // must be a ReadNoteActivity or this cast throws.
                            ReadNoteActivity activity = (ReadNoteActivity) ReadNoteFragment.getInstance().getActivity();
                            ReadNoteFragment currentReadNoteFragment = activity.getCurrentReadNoteFragment();
                            currentReadNoteFragment.checkPermission(Constants.COMPARTIR_PLUS);
                            break;
                        case Constants.LIST_FOLDER_ACTIVITY:
                            // This casts miContexto, not pContext, so the Nota must have been
                            // built with the ListFolderActivity.
                            ListFolderActivity folderActivity = (ListFolderActivity) miContexto;
                            folderActivity.checkPermission(Constants.COMPARTIR_PLUS, mIdToShare);
                            break;
                    }
                }
            }
        });

        // Cancelar
        builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mSelectedShareMode = mShareMode[0];
            }
        });

        builder.create();
        builder.show();
    }
    // FIN Modo de compartir la nota

    /* Compartir nota seleccionada en txt. No se exporta a un archivo, sino que se comparte con otras apps. */
    public void compartirNota(long rowId) {
        // Obtener el contenido de la nota a compartir
        String shareBody = "";
        String titulo = "";
        Cursor notesCursor = null;
        BaseDatos mDbHelper = new BaseDatos(miContexto);
        // Open db
        mDbHelper.open();
        // The cursor is read without being moved, so listoRow must return it already on the row.
        notesCursor = mDbHelper.listoRow(rowId, mPlus);
        titulo = notesCursor.getString(notesCursor.getColumnIndexOrThrow("titulo"));//titulo
        // Text note
        shareBody = notesCursor.getString(notesCursor
                .getColumnIndexOrThrow("texto"));//texto

        // Compartir
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // The title goes in as the subject and the body as EXTRA_TEXT. The receiving app picks
        // which to use.
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, titulo);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        // close cursor and db
        notesCursor.close();
        mDbHelper.close();

        miContexto.startActivity(Intent.createChooser(sharingIntent,
                miContexto.getString(R.string.compartiendo)));
    } // FIN Compartir nota seleccionada en txt

    /* Exportar nota seleccionada. Se exporta a la carpeta de exportación de txt configurada en ajustes,
     * dentro de la ruta de subcarpetas de la nota */
    public void exportarNota(long rowId, Context ctx) {
        String texto = "";
        String titulo = "";
        String file = "";
        Cursor notasCursor = null;
        int folderId = 0;
        StringBuilder dirPath;
        BaseDatos mDbHelper = new BaseDatos(miContexto);
        // Open db
        mDbHelper.open();

        notasCursor = mDbHelper.listoRow(rowId, mPlus);
        texto = notasCursor.getString(notasCursor
                .getColumnIndexOrThrow("texto"));//texto

        titulo = notasCursor.getString(notasCursor
                .getColumnIndexOrThrow("titulo"));//titulo

        // String path for folder where saving notes
        if (mPlus) folderId = notasCursor.getInt(notasCursor.getColumnIndex("carpeta"));

        // Obtain values for directories
        String subFolders = mDbHelper.getFolderPath(folderId, "");
        // The path is the export folder plus "/" plus the note's subfolder path, passed through
        // safeFolder before writing.
        dirPath = new StringBuilder(SettingsFragment.getPrefExportTxtFolder(ctx));
        dirPath.append("/").append(subFolders);
        dirPath = new StringBuilder(ArchivosInOut.safeFolder(dirPath.toString()));

        file = ArchivosInOut.Exportar(titulo, texto, SettingsFragment.getPrefEncoding(ctx), dirPath.toString());

        // Exportar returning null selects the error dialog. Otherwise the dialog shows the written
        // path.
        if (file != null) {
            ArchivosInOut.avisoExportado(miContexto.getString(R.string.dialog_title_success),
                    miContexto.getString(R.string.exportado_a) + "\n" + file,
                    ctx);
        } else {
            ArchivosInOut.avisoExportado(miContexto.getString(R.string.dialog_title_error),
                    miContexto.getString(R.string.try_again),
                    ctx);
        }

        notasCursor.close();
        mDbHelper.close();
    } // FIN Exportar nota seleccionada

    /* Exportar nota seleccionada con método para compartir como attachment. Se exporta al directorio
     * /att de la carpeta de exportación de txt */
    public File exportarNotaAtt(long rowId, Context ctx) {
        String note = "";
        String titulo = "";
        String file = "";
        Cursor notesCursor = null;
        BaseDatos mDbHelper = new BaseDatos(miContexto);
        // Open db
        mDbHelper.open();

        // We got the current row
        notesCursor = mDbHelper.listoRow(rowId, mPlus);
        note = notesCursor.getString(notesCursor
                .getColumnIndexOrThrow("texto"));//texto

        titulo = notesCursor.getString(notesCursor
                .getColumnIndexOrThrow("titulo"));//titulo
        // Clean old att files
        cleanAttachFiles(ctx);
        // Export note from db to .txt
        file = ArchivosInOut.Exportar(titulo, note, SettingsFragment.getPrefEncoding(ctx), SettingsFragment.getPrefExportTxtFolder(ctx) + "/att");

        notesCursor.close();
        mDbHelper.close();

        // Create File object and return it
        if (file != null) {
            return new File(file);
        } else {
            // null means the export failed, so callers must check before sharing.
            return null;
        }
    } // FIN Exportar nota seleccionada como attached

    /**
     * Deletes files in /att folder that are older than one day.
     * This way we save resources to the device memory.
     */
    private void cleanAttachFiles(Context context) {
        // This is the same att folder exportarNotaAtt writes to. If the folder is missing,
        // listFiles gives null. The resulting exception is swallowed below, so nothing is deleted.
        File dir = new File(SettingsFragment.getPrefExportTxtFolder(context), "/att");
        File[] files = dir.listFiles();
        try {
            for (File file : files) {
                // Only .txt files are considered. Any other file in the folder stays.
                if (file.getName().endsWith(".txt")) {
                    Long timestamp = file.lastModified();
                    Date modified = new Date(timestamp);
                    Date now = new Date();
                    // The cutoff is now minus 24*60*60*1000 = 86,400,000 ms, which fits in an int.
                    // Files modified strictly before the cutoff are deleted.
                    Date cutoff = new Date(now.getTime() - 24*60*60*1000);

                    if (modified.compareTo(cutoff) < 0) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Importa una nota desde un archivo .txt a la carpeta indicada.
     * @param noteFilePath Ruta del archivo .txt a importar.
     */
    public void importarNota(File noteFilePath, Context ctx, Long pIdFolder) {
        String texto = "";
        String titulo = "";
        idCarpeta = pIdFolder;
        mCallingContext = ctx;

        // Import note from .txt
        texto = ArchivosInOut.Importar(noteFilePath, SettingsFragment.getPrefEncoding(ctx));
        // _nombreDelArchivo
        titulo = noteFilePath.getName();
        // replace removes every ".txt", not only the extension. Example: "my_list:2.txt" becomes
        // "my list2", then "My list2".
        titulo = titulo.replace(".txt", "");
        // Quitar ":", "'" y "_".
        titulo = titulo.replace(":", "");
        titulo = titulo.replace("'", "");
        titulo = titulo.replace("_", " ");
        //Reemplazar saltos de linea y retornos de carro por espacios vacios.
        titulo = titulo.replaceAll("[\n\r]", " ");
        //Poner la primera letra del título en mayúscula y el resto en minúscula.
        String tituloTemp = titulo.substring(0, 1).toUpperCase() + titulo.substring(1).toLowerCase();

        // Open db
        BaseDatos mDbHelper = new BaseDatos(miContexto);
        mDbHelper.open();
        //Insertar nota
        mDbHelper.insertNote(tituloTemp, texto, idCarpeta, mPlus);
        // Close db
        mDbHelper.close();
    }

    /**
     * Create an Intent to share a txt file.
     * @param txtFile Path to file to share.
     * @param ctx Context.
     */
    public void shareNoteAsTxt(File txtFile, Context ctx) {
        // The file must lie under a path exposed by the FILE_PROVIDER authority, or getUriForFile
        // throws IllegalArgumentException.
        if (txtFile == null) { // exportarNotaAtt failed
            ArchivosInOut.avisoExportado(ctx.getString(R.string.dialog_title_error), ctx.getString(R.string.try_again), ctx);
            return;
        }
        Uri uri = FileProvider.getUriForFile(ctx, Constants.FILE_PROVIDER, txtFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/plain");
        ctx.startActivity(shareIntent);
    }

}
