/*
 * Opens a folder screen and exports a folder's notes as text files. exportarCarpeta reads the
 * rows, keeps the title and text of each note without a password in listaNotas, and shows a dialog
 * summing up what will and won't be exported. Pressing Aceptar runs OyenteDialexpTXT, which writes
 * each kept note through ArchivosInOut.Exportar into a subfolder of the export folder. The fields
 * set by exportarCarpeta carry this state to the listener, so a second call before the button is
 * pressed replaces them.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import com.evtero.notas.utils.ArchivosInOut;

import java.io.File;

public class Carpeta {
	
	protected static final int ABRIR = 33;
	public static final int ABRO_PANTALLA = 0;
	public static final int CONTRASENA = 22;
	public static final int EXPORTAR_TXT_C = 11;
	private String carpetaExportar;
	private int numExportar;
	private Context contextoQuienLlama;
	private long idCarpeta;
	private String[][] listaNotas;
	private String titCarpeta;
	private final Context miContexto;
	
	public Context getMiContexto(){
		return miContexto;
	}

	public Carpeta(Context ctx) {
		miContexto = ctx;
	}

	public void abrirCarpeta(long carpetaId, String tituloCarpeta) {
		Intent i = new Intent(miContexto, ListadoCarpeta.class);
		// ListadoCarpeta receives the folder id and title under the extras "_id" and "titulo", and
		// is started for a result with ABRO_PANTALLA.
		i.putExtra("_id", carpetaId);
		i.putExtra("titulo", tituloCarpeta);
		((Activity) miContexto).startActivityForResult(i, ABRO_PANTALLA);
	}
	
	public void exportarCarpeta( long carpetaId, String tituloCarpeta, Context miContextoQuienLLama) {


		titCarpeta = tituloCarpeta;
		idCarpeta = carpetaId;
		contextoQuienLlama = miContextoQuienLLama;
		// oyente del boton aceptar: exporta las notas de la lista
		class OyenteDialexpTXT implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface dialog, int whichButton) {

				// With nothing collected the button does nothing beyond closing the dialog.
				if(numExportar>0){
					// The target is the export folder plus the cleaned folder title, e.g.
					// "/sdcard/notas/Trabajo".
					File exportDir = new File (Ajustes.getPrefExpFolder(contextoQuienLlama),carpetaExportar);

					String exportado =  "\n" + contextoQuienLlama.getString(R.string.notas_exportadas_a) + " " + exportDir.getAbsolutePath() + "\n";

					for (int i=0; i<numExportar; i++){
						// Only the first numExportar rows of listaNotas were filled; the null
						// check skips any row without a title.
						if (listaNotas[i][0]!=null){

							String rutaArchivo = ArchivosInOut.Exportar(listaNotas[i][0], listaNotas[i][1], Ajustes.getPrefEncoding(contextoQuienLlama),exportDir.getPath());
							// Stops at the first note that fails and shows the no-storage message;
							// files already written stay in place.
							if  (rutaArchivo == null){ 
								ArchivosInOut.avisoExportado(contextoQuienLlama.getString(R.string.sinSD), contextoQuienLlama);
								return;
							}
							exportado += "\n" + ArchivosInOut.nombreArchivo(listaNotas[i][0]);	
						}
					}
					ArchivosInOut.avisoExportado(contextoQuienLlama.getString(R.string.menu_exportar)+ "\n" + exportado, contextoQuienLlama);
				}
			}
		}
		BaseDatos miPorteroBD = new BaseDatos(miContexto);
		miPorteroBD.open();

		// The folder title is passed through ArchivosInOut.safeString before it is used as a
		// folder name.
		carpetaExportar =  ArchivosInOut.safeString(titCarpeta);

		// The cursor arrives already on its first row.
		Cursor cursorCarpeta = miPorteroBD.listadoCarpeta(idCarpeta);
		String exportado = "\n" + contextoQuienLlama.getString(R.string.notas);
		String noExportado = "\n" + contextoQuienLlama.getString(R.string.noexportado);

		int numNotas = cursorCarpeta.getCount();
		// Sized for every row, although only the notes without a password are copied into it.
		listaNotas = new String[numNotas][2];

		numExportar = 0;
		int noExportadas = 0;

		// The do-while reads the current row before moveToNext, so an empty cursor must be ruled
		// out first.
		if (numNotas > 0){
			do {
				// A note with a password goes to the not-exported list by title, and its text is
				// not read.
				if (!miPorteroBD.tengoPaso(cursorCarpeta.getLong(cursorCarpeta.getColumnIndexOrThrow(BaseDatos.KEY_ROWID)))) {
					String textoNota = cursorCarpeta.getString(cursorCarpeta.getColumnIndexOrThrow(BaseDatos.KEY_TEXTO));
					String tituloNota = cursorCarpeta.getString(cursorCarpeta.getColumnIndexOrThrow(BaseDatos.KEY_TITULO));
					listaNotas[numExportar][0] = tituloNota;
					listaNotas[numExportar][1] = textoNota;
					numExportar++;
					exportado += "\n" + ArchivosInOut.nombreArchivo(tituloNota);
				}
				else {
					noExportado += "\n" + ArchivosInOut.nombreArchivo(cursorCarpeta.getString(cursorCarpeta.getColumnIndexOrThrow(BaseDatos.KEY_TITULO)));
					noExportadas++;
				}
			} while (cursorCarpeta.moveToNext());
		}
		cursorCarpeta.close();
		miPorteroBD.close();
		// With nothing to export, the list of names is replaced by a single "nothing to export"
		// message.
		if (numExportar == 0) exportado = contextoQuienLlama.getString(R.string.no_hay_para_exportar);
		// The not-exported section is dropped when no note was skipped; otherwise a hint on how to
		// export such notes is added.
		if (noExportadas==0) noExportado = ""; else noExportado += "\n" + contextoQuienLlama.getString(R.string.como_exportar);

		AlertDialog.Builder dialogoExportar = new AlertDialog.Builder(contextoQuienLlama);
		dialogoExportar.setTitle(contextoQuienLlama.getString(R.string.menu_exportar));
		dialogoExportar.setMessage(contextoQuienLlama.getString(R.string.exportar_al_dir) + " " + Ajustes.getPrefExpFolder(contextoQuienLlama) + "/" + carpetaExportar + "\n" + exportado + "\n" + noExportado);
		dialogoExportar.setPositiveButton(R.string.dialogoAceptar,new OyenteDialexpTXT());
		dialogoExportar.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		dialogoExportar.create();		
		dialogoExportar.show();

	}
}
