/*
 * Plain text file helpers: reading a whole file in a given charset, and writing a note's text as
 * "<cleaned title>.txt" inside a folder. Import failures end in an empty string, and export
 * failures end in null. safeString turns titles into file names, safeFolder applies it to each
 * segment of a path, and nombreArchivo builds the same "/name.txt" tail that Exportar adds to the
 * folder. avisoExportado shows a message in a dialog that closes only through its OK button.
 */
package com.evtero.notas.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import com.evtero.notas.Backup;
import com.evtero.notas.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ArchivosInOut {
	
	/* Import text file */
	
	public static String Importar(File nombre_archivo, String encoding){

		// Stays "" if the file is missing, unreadable or the charset name is unknown
		// (UnsupportedEncodingException is an IOException), so an empty file and a failure look
		// the same to callers.
		String textoLeido = "";
		
		// The stream is closed however the reading ends.
		try (FileInputStream fis = new FileInputStream(nombre_archivo)) {
			//leo archivo
	    	StringBuilder constructorTexto = new StringBuilder();
	    	InputStreamReader isr = new InputStreamReader(fis, encoding);
	        BufferedReader lector = new BufferedReader(isr);
	        String linea = null;
	        // readLine strips "\n", "\r\n" or "\r", and each line gets a '\n' back, so "a\r\nb"
	        // becomes "a\nb\n".
	        while ((linea = lector.readLine()) != null) {
	        	constructorTexto.append(linea);
	            constructorTexto.append('\n');
	        }
	        
	        textoLeido = new String(constructorTexto);
	        //cierro lector
	        lector.close();
	        
		} catch (FileNotFoundException f) {
			Log.e("FileNotFoundException catch error al importar txt: ",f.toString());
		} catch (IOException e) {
			Log.e("IOException catch error al importar txt: ",e.toString());
		}
		
		return textoLeido;
		
	} //cierro importar

	
	/* export txt */
	
	public static String Exportar(String tituloNota, String textoNota, String encoding, String carpetaExportar){
		
		// Stays null when there is no SD card, mkdirs fails or the write throws; otherwise it
		// becomes the full path written.
		String nombre=null;
		
		if (Backup.tengoTarjetaSD()) {
		    File exportDir = new File(carpetaExportar);
		    // The current callers give a folder relative to external storage ("nnotes_txt/...").
		    if (!exportDir.isAbsolute()) exportDir = new File(Environment.getExternalStorageDirectory(), carpetaExportar);
		    if (!exportDir.exists()) {
		        if (!exportDir.mkdirs()) {
		            Log.e("Error al crear dir ", "No he creado dir: " + exportDir.getPath());
		            return nombre;
		        } else {
		        	Log.e("OK creado dir ", "He creado dir: " + exportDir.getPath());
		        }
		    }
		    
		    // For example, the title "Dr. Who?" becomes "dr_ who", then "dr__who", giving
		    // "/dr__who.txt".
		    String nombreArchivo = safeString(tituloNota);
		    nombreArchivo = "/" + nombreArchivo + ".txt";
			
			// The stream is closed however the writing ends.
			try (FileOutputStream fos = new FileOutputStream(exportDir + nombreArchivo)) {
				OutputStreamWriter osr = new OutputStreamWriter(fos, encoding);
				BufferedWriter f = new BufferedWriter(osr);
				f.write(textoNota);
				f.flush();
				f.close();
				//cambio nombre para ayudar a mostrar aviso
				nombre = exportDir + nombreArchivo;
			} catch (IOException e) {
				nombre = null;
				Log.e("IOException catch error al exportar txt: ",e.toString());
				return nombre;
			}
			
	 } //cierro existe tarjeta
		
		return nombre;
		
	} //cierro export txt
	
	
	/* dialogo exportar */
	
	public static void avisoExportado(String mensaje, Context miContext){
		
		// Same dialog, with a null title.
		avisoExportado(null, mensaje, miContext);
		
	}
	
	public static void avisoExportado(String titulo, String mensaje, Context miContext){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(miContext);
		builder.setTitle(titulo)
		       .setMessage(mensaje)
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.create().show();
		
	}
	
	public static String safeString(String nombre){
		
		// Lowercases first, then swaps or drops punctuation, maps ñ to "ny" and spaces to "_": for
		// example, "Año 1" becomes "anyo_1".
		return nombre.toLowerCase().replace(".","_") //restos de "Dr."
		  .replace("á","a")
		  .replace("é","e")
		  .replace("í","i")
		  .replace("ó","o")
		  .replace("ú","u")
		  .replace("Á","A")
		  .replace("É","E")
		  .replace("Í","I")
		  .replace("Ó","O")
		  .replace("Ú","U")
		  .replace("ñ","ny")
		  .replace("Ñ","NY")
		  .replace("[", "")
		  .replace(",", "")
		  .replace("]", "")
		  .replace("(", "")
		  .replace("´", "")
		  .replace("/", "")
		  .replace(")", "")
		  .replace("'","")
		  .replace("\"","")
		  .replace("?","")
		  .replace("º","")
		  .replace("¿","")
		  .replace("!","")
		  .replace("¡","")
		  .replace("+", "")
		  .replace("%","")
		  .replace("$","")
		  .replace("¿", "")
		  .replace("?", "")
		  .replace("/", " ")
		  .replace("  ", " ")
		  .replace(" ", "_")
		  .replace("&", "y")
		  .replace(":", "")
		  .replace("/", "-")
		  .replace("*", "")
		  .toLowerCase();
		
	}
	
	/**
	 * Cleans each part of a folder path as safeString does, keeping the "/" between them.
	 */
	public static String safeFolder(String carpeta){
		
		// A limit of -1 keeps empty segments, so leading and trailing slashes survive: "/Mis
		// Notas/" becomes "/mis_notas/".
		String[] partes = carpeta.split("/", -1);
		StringBuilder print = new StringBuilder();
		for (int i = 0; i < partes.length; i++) {
			if (i > 0) print.append("/");
			print.append(safeString(partes[i]));
		}
		
		return print.toString();
		
	}
	
	public static String nombreArchivo(String titulo_nota){
		
		// safe file name
		String nombreArchivo = safeString(titulo_nota);
		//muevo barra
		nombreArchivo = "/" + nombreArchivo + ".txt";
		
		// The same "/" + name + ".txt" shape that Exportar appends to the export folder.
		return nombreArchivo;
		
	}
	
	

}
