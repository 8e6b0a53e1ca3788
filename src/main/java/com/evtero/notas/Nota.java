/*
 * Turns single notes, looked up by id, into outgoing actions: a note screen opened for a result, a
 * plain-text share chooser, a .txt file written to the export folder or its att subfolder and sent
 * as a stream, or a .txt file read back into a new note. modoCompartir is the entry point for
 * sharing. It keeps the id and the caller's context in fields and shows a two-choice dialog, and
 * its accept handler routes either to compartirNota or to exportarNotaAtt followed by
 * enviarNotaAtt. Each method that reads a note opens its own BaseDatos, reads the row through
 * listoRow and closes the cursor and the connection. The encoding and the export folder come from
 * Ajustes preferences.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import com.evtero.notas.utils.ArchivosInOut;

import java.io.File;
import java.util.Date;

/**
 * Launches the note screens and handles share, export and import for single notes; miContexto must
 * be an Activity for the methods that start screens or choosers; abrirNota and editarNota cast it and
 * throw ClassCastException otherwise.
 */
public class Nota {

	
	/**
	 * Action codes numbered 0 to 17 in sequence. They are plain ints, so a new code must take an
	 * unused value to stay distinct.
	 */
	public static final int ABRO_PANTALLA = 0;
	public static final int ANADIR_NUEVO = 1;
	public static final int CERRAR = 2;
	public static final int EDITAR_N = 3;
	public static final int ABRIR = 4;
	public static final int BORRAR = 5;
	public static final int AYUDA = 6;
	public static final int BACKUPS = 7;
	public static final int COMPARTIR = 8;
	public static final int MOVER = 9;
	public static final int A_CARPETA = 10;
	public static final int AJUSTES = 11;
	public static final int EDITAR_C = 12;
	public static final int IMPORTAR_TXT = 13;
	public static final int EXPORTAR_TXT = 14;
	public static final int CONTRASENA = 15;
	public static final int LEER = 16;
	public static final int ENVIAR_ATT = 17;

	
	
	
	/**
	 * Request codes given to startActivityForResult by editarNota and abrirNota, so the caller's
	 * onActivityResult can tell which screen returned.
	 */
	public static final int PANTALLA_EDITAR = 1;
	public static final int PANTALLA_VER = 2;
	public static final int PANTALLA_AJUSTES = 3;
		
	
	/**
	 * Set once in the constructor and used for string lookups, database access and starting
	 * activities.
	 */
	private final Context miContexto;
	/**
	 * These fields carry state from modoCompartir and importarNota into the dialog listeners.
	 * Calling modoCompartir again before the first dialog is accepted overwrites idCompartir, and
	 * the earlier dialog then shares the newer id.
	 */
	private long idCompartir;
	private String[] modoComp;
	private String tipoComp; 	// TXT o CONTENIDO
	private Context contextoQuienLlama;	//cuando se activa el dialogo necesitamos el context de quien llama
	private Long idCarpeta;   

	
	
	public Nota (Context ctx){
		
		this.miContexto = ctx;
	}//Nota


	
	
	public Context getMiContexto(){return miContexto;}



	/**
	 * The extra keys "_id" and "carpeta" are how the id and folder reach the opened screen.
	 */
	public void abrirNota(long id, long carpeta){
	
		Intent i = new Intent(miContexto, VeoItem.class);
        i.putExtra("_id", id);
        i.putExtra("carpeta", carpeta);
        ((Activity) miContexto).startActivityForResult(i,PANTALLA_VER);

	}//abrirNota
	
	
	/**
	 * Uses the same extras as abrirNota but targets the edit screen and returns PANTALLA_EDITAR as
	 * the request code.
	 */
	public void editarNota(long id, long carpeta){
		 Intent i = new Intent(miContexto, EditNoteActivity.class);
	    	i.putExtra("_id", id);
	    	i.putExtra("carpeta", carpeta);
	    	((Activity) miContexto).startActivityForResult(i,PANTALLA_EDITAR);
		
	}//editarNota

	
	public void modoCompartir(long id, Context context){
		idCompartir = id;
		contextoQuienLlama = context;
		AlertDialog.Builder dialogoModoCompartir = new AlertDialog.Builder(contextoQuienLlama);
        	
        dialogoModoCompartir.setTitle(contextoQuienLlama.getString(R.string.compartir_como));
                
        // Index order matters: setSingleChoiceItems preselects index 0 (text). tipoComp starts at
        // that label, so pressing accept without touching the list shares as text.
        modoComp = new String[2];
        modoComp[0] = miContexto.getString(R.string.compartir_texto);
        modoComp[1] = miContexto.getString(R.string.compartir_archivo_txt);
       
        tipoComp = modoComp[0];
                
        dialogoModoCompartir.setSingleChoiceItems(modoComp, 0, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		
        		// whichButton is the list index, 0 for text and 1 for file, so tipoComp holds the
        		// chosen label.
        		tipoComp = modoComp[whichButton];
        	}//onClick
		});
        
		dialogoModoCompartir.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The choice is matched by label string rather than by index. Both branches reset
				// tipoComp to the text option, so the next dialog starts from text.
				if (tipoComp.equals(contextoQuienLlama.getString(R.string.compartir_texto))){
					dialog.cancel();
					tipoComp = modoComp[0];
					compartirNota(idCompartir);
				}else if (tipoComp.equals(contextoQuienLlama.getString(R.string.compartir_archivo_txt))){
					tipoComp = modoComp[0];
					// The file path is taken only when storage is present. Otherwise the user sees
					// the sinSD notice.
					if (Backup.tengoTarjetaSD()){
						// exportarNotaAtt runs first as an argument, and its File or null is
						// passed on. enviarNotaAtt handles the null case.
						enviarNotaAtt(idCompartir, exportarNotaAtt(idCompartir, contextoQuienLlama), contextoQuienLlama);
					} else {
						ArchivosInOut.avisoExportado(contextoQuienLlama.getString(R.string.sinSD), contextoQuienLlama);
					}//SD
				}// elif
			}//onclick
    	});
		
		dialogoModoCompartir.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				// Cancelling also resets tipoComp to text.
				tipoComp = modoComp[0];
    		}//onClick
    	});

		dialogoModoCompartir.create();
		dialogoModoCompartir.show();
	
	}//modoCompartir
	
//*************************************************************************//	
//   compartir > elegir txt o elegir nota.
//*************************************************************************//
	
	public void compartirNota(long id){
		// Only the titulo and texto columns are read. The connection is closed before the chooser
		// starts, since the intent carries only the two strings.
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
		miPorteroBD.open();
		Cursor miArticulo = miPorteroBD.listoRow(id);
		String AsuntoTxt = miArticulo.getString(miArticulo.getColumnIndexOrThrow("titulo"));
		String TextoTxt = miArticulo.getString(miArticulo.getColumnIndexOrThrow("texto"));
		miArticulo.close();
		
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("text/plain");
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AsuntoTxt);
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, TextoTxt);
    	miPorteroBD.close();
    	miContexto.startActivity(Intent.createChooser(emailIntent, miContexto.getString(R.string.compartiendo)));  
		
	}//compartirNota

		
//*************************************************************************//	
//   export > exportar
//*************************************************************************//
	
	public void borrarNota(long id, String titulo, Context context){}
	
	
	
	public void exportarNota(long id, Context context){
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
		miPorteroBD.open();
		Cursor miNota = miPorteroBD.listoRow(id);
		String textoNota = miNota.getString(miNota.getColumnIndexOrThrow("texto"));
		String tituloNota = miNota.getString(miNota.getColumnIndexOrThrow("titulo"));
		miNota.close();
		
		// Exportar returns the written path, or null when nothing was written. The notice shows
		// the exportado_a text, a line break and the path, or sinSD on null.
		String resultadoExportacion =  ArchivosInOut.Exportar(tituloNota, textoNota, 
				Ajustes.getPrefEncoding(context), Ajustes.getPrefExpFolder(context));
		
		if (resultadoExportacion !=null){
			ArchivosInOut.avisoExportado(miContexto.getString(R.string.exportado_a)+"\n"+resultadoExportacion,
					context);
		} else {
			ArchivosInOut.avisoExportado(miContexto.getString(R.string.sinSD), context);
		}
		miPorteroBD.close();
		
	}//exportarNota
	
	//******************
	
	public File exportarNotaAtt(long id, Context context){
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
		miPorteroBD.open();
		Cursor miNota = miPorteroBD.listoRow(id);
		String textoNota = miNota.getString(miNota.getColumnIndexOrThrow("texto"));
		String tituloNota = miNota.getString(miNota.getColumnIndexOrThrow("titulo"));
		miNota.close();
		
		// Stale attachment files are pruned before the new one is written into the same att
		// subfolder.
		cleanAttachFiles(context);
		
		// Unlike exportarNota, this writes into the "/att" subfolder and returns the path as a
		// File, or null on failure.
		String resultadoExportacion =  ArchivosInOut.Exportar(tituloNota, textoNota, 
				Ajustes.getPrefEncoding(context), Ajustes.getPrefExpFolder(context)+"/att");

		miPorteroBD.close();
		return (resultadoExportacion !=null)?new File(resultadoExportacion):null;
				
		
	}//exportarNota attachments

	//****
	private void cleanAttachFiles(Context context) {
		File attachDir = new File(Ajustes.getPrefExpFolder(context),"/att");
        // listFiles gives null when the folder does not exist. The loop then throws
        // NullPointerException, which the empty catch absorbs, so nothing is deleted and the
        // export goes on.
        File[] archivos = attachDir.listFiles();
        try {
	        for(File unArchivo : archivos) {
	        	if (unArchivo.getName().endsWith(".txt")){
	        		//borro los adjuntos de hace mas de un dia
	        		Date suFecha = new Date(unArchivo.lastModified());
	        		Date hoy = new Date();
	        		// A cutoff of now minus one day: a .txt modified 30 hours ago compares below
	        		// it and is deleted, while one from 2 hours ago is kept.
	        		Date ayer = new Date(hoy.getTime()-DateUtils.DAY_IN_MILLIS);
	        		
	        		if (suFecha.compareTo(ayer)<0) { unArchivo.delete();}
	        		
        		}
	    	}
        } catch (Exception e) {
        	
        }//try
		
	}//clean att
	//***************************************************
//******************************************************	

	//*************************************************************************//	
	//   import > importar
	//*************************************************************************//
	public void importarNota(File archivo, Context context, Long idDeCarpeta){
		idCarpeta = idDeCarpeta;
		contextoQuienLlama = context;
		
		//leemos el archivo  y obtenemos el texto
		String textoImportado = ArchivosInOut.Importar(archivo, Ajustes.getPrefEncoding(contextoQuienLlama));//obtenemos el texto del Archivo
		// The title is derived from the file name. "mi_nota:1's.txt" loses ".txt", then ":", then
		// "'", and its "_" becomes a space, giving "mi nota1s".
		String tituloNota = archivo.getName().replace(".txt", "").replace(":", "").replace("'", "").replace("_", " ");
						
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
        miPorteroBD.open();
        // The imported note goes into the folder given by idDeCarpeta, which is also kept in the
        // idCarpeta field.
        miPorteroBD.insertoNota(tituloNota, textoImportado, idCarpeta);
        miPorteroBD.close();
        
		System.out.println("importado: "+archivo.getPath());
	}//importarNota
	
	
	public void enviarNotaAtt(long id, File attach, Context context) {
		
		// exportarNotaAtt gives null when the file could not be written.
		if (attach == null) {
			ArchivosInOut.avisoExportado(context.getString(R.string.undefined_error), context);
			return;
		}
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("text/plain");
    	//attach path
    	Uri urlAttach = Uri.fromFile(attach);
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, attach.getName());
    	emailIntent.putExtra(Intent.EXTRA_STREAM, urlAttach);
    	
    	// The chooser is started from miContexto. The context argument is used only for the error
    	// notice.
    	miContexto.startActivity(Intent.createChooser(emailIntent, miContexto.getString(R.string.enviar_attach))); 
		
	}//enviarAtt

	
	
		
}//class Nota
