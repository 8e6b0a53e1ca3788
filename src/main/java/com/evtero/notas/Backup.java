/*
 * Copies the app's notes database file to a folder on external storage and copies it back. Export
 * and import buttons each open a confirm dialog, and Aceptar checks for writable external storage,
 * closes the activity's BaseDatos connection, records the direction in Direccion and starts
 * MuevoBaseDatosSD. That task copies the file on a background thread and then shows a toast
 * through Tostadora. The folder comes from Ajustes.getPrefExpFolder and is read again at each
 * step, so it follows the current setting.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class Backup extends Activity{
	
private ImageButton exportarBot;
private ImageButton importarBot;
private Button volverButton;
private Button botHome;
private Context miContexto;
private BaseDatos miPorteroBD;
private Tostadora tostada;
/**
 * Holds "telSD" for an export to the backup folder or "SDtel" for a restore from it; it is set
 * just before MuevoBaseDatosSD starts and is read by both its background and result steps.
 */
private String Direccion="";

private AlertDialog.Builder dialogoExp;
private AlertDialog.Builder dialogoImp;

/**
 * Appended to Environment.getDataDirectory(). For example, "/data" + this + "notas.db" gives
 * "/data/data/com.evtero.notas/databases/notas.db".
 */
public static final String RutaBD = "/data/com.evtero.notas/databases/";	
public static final String NombreBD_free = "notas.db";
public static final String DirEnSD_free = "mis_notas_backup";
public static final String NombreBD = "notas.db";

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.backup);
	// The connection opened here is closed before any copy starts and again in onDestroy.
	miPorteroBD = new BaseDatos(this);
	miPorteroBD.open();
	miContexto = this;
	Licencia miLicencia = Licencia.getInstance(this);
	TextView bcktxt = (TextView) findViewById(R.id.bcktxt);
	// Shows the current backup folder after the fixed text, so the user sees where the file will
	// go.
	bcktxt.setText(getString(R.string.bk_txt)+Ajustes.getPrefExpFolder(miContexto));
	
	//  botones de barra de titulo
	botHome = (Button)findViewById(R.id.botHome);
	botHome.setOnClickListener (new View.OnClickListener() {
		@Override public void onClick(View v) {	finish(); }});
	tostada = new Tostadora (this, botHome); 

	//  boton exportar
	exportarBot = (ImageButton) findViewById(R.id.exportar);
	
	DialogInterface.OnClickListener escuchoDialogoExp = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only the two buttons set below reach these cases; any other value returns early and
            // skips dialog.cancel().
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	if (tengoTarjetaSD()) {
            		// Closes the activity's own connection before the file is copied or replaced,
            		// so the copy runs while this screen holds no open handle on it.
            		miPorteroBD.close();
            		Direccion = "telSD";
            		new MuevoBaseDatosSD().execute();
            	}
            	else tostada.mostrarMensaje(getString(R.string.sinSD));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                return;
            }
            dialog.cancel();
        }
    };

    dialogoExp = new AlertDialog.Builder(this);

    dialogoExp.setTitle(R.string.dialogoExpTitulo);
    dialogoExp.setMessage(getString(R.string.dialogoExpMens));
    dialogoExp.setPositiveButton(R.string.dialogoAceptar,  escuchoDialogoExp);
    dialogoExp.setNegativeButton(R.string.dialogoCancelar, escuchoDialogoExp);
    dialogoExp.setCancelable(true);

    exportarBot.setOnClickListener (new View.OnClickListener() {
		@Override public void onClick(View view) { dialogoExp.create().show();  }});
	
	// boton importar
	importarBot = (ImageButton) findViewById(R.id.importar);
	
	DialogInterface.OnClickListener escuchoDialogoImp = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	if (tengoTarjetaSD()) {
            		miPorteroBD.close();
            		Direccion = "SDtel";
            		new MuevoBaseDatosSD().execute();
            	}
            	else tostada.mostrarMensaje(getString(R.string.sinBackup));
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                return;
            }
            dialog.cancel();
        }
    };

    dialogoImp = new AlertDialog.Builder(this);

    dialogoImp.setTitle(R.string.dialogoImpTitulo);
    dialogoImp.setMessage(R.string.dialogoImpMens);
    dialogoImp.setPositiveButton(R.string.dialogoAceptar,  escuchoDialogoImp);
    dialogoImp.setNegativeButton(R.string.dialogoCancelar, escuchoDialogoImp);
    dialogoImp.setCancelable(true);

    importarBot.setOnClickListener (new View.OnClickListener() {
		@Override public void onClick(View view) {  dialogoImp.create().show(); }});
    
    
	//	boton volver      	
    volverButton = (Button) findViewById(R.id.botBack);
	volverButton.setOnClickListener (new View.OnClickListener() {
		@Override public void onClick(View view) {  setResult(RESULT_OK); finish(); }});
	
	//  manejo de la barra
	Barra miBarra = new Barra(this,true, miLicencia);
	// estiloBarra is only called when VersionAndroid.isAndroid30() is true; resteoLogo is called
	// either way and picks its own branch.
	if (VersionAndroid.isAndroid30()) miBarra.estiloBarra();	
	miBarra.resteoLogo();
}

public class MuevoBaseDatosSD extends AsyncTask<String, Void, Boolean> {
	
	/**
	 * Built when the task object is created, which happens on the UI thread inside the dialog
	 * listener.
	 */
	private ProgressDialog miDialogo = new ProgressDialog (Backup.this);

	@Override
	protected void onPreExecute(){
		miDialogo.setMessage(getString(R.string.copiandoMens));
		miDialogo.show();
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean wEstado = true;
		File bdActual = getDatabasePath(NombreBD_free);
		File exportDir = new File (Ajustes.getPrefExpFolder(miContexto));
		// mkdirs also creates any missing parent folders, and its result is not checked, so a
		// failure shows up later as an IOException from the copy.
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		
		// The backup keeps the database's file name; for a folder "/sdcard/notas" the target is
		// "/sdcard/notas/notas.db".
		File file = new File (exportDir, bdActual.getName());
		
		if (Direccion=="telSD"){
			try {
				// createNewFile returns false when the file already exists, and copyFile then
				// overwrites it.
				file.createNewFile();
				copyFile(bdActual, file);
			} catch (IOException ex) {
				wEstado = false;
			}
		}
		else 
			if (Direccion=="SDtel"){
				File novaSD = new File (Ajustes.getPrefExpFolder(miContexto)+"/"+NombreBD_free);
				// A restore needs an existing backup at the folder plus "/notas.db"; without it
				// the result is false and the app database is not touched.
				if (novaSD.exists()){          
					try { 
						restauroDataBase();
		    		} catch (IOException ex) {
		    			wEstado = false;
		    		}
				}
				else wEstado = false;
			}			
		return wEstado;
	}
	
	@Override
	protected void onPostExecute ( Boolean success ){
		// The dialog is dismissed only if it is still on screen, so this works when it is already
		// gone.
		if (miDialogo.isShowing()) miDialogo.dismiss();
		if (success) {
			if (Direccion=="telSD") 
				tostada.mostrarMensaje(getString(R.string.copiada_OK, Ajustes.getPrefExpFolder(miContexto)));
			else 
				if (Direccion=="SDtel")
				tostada.mostrarMensaje(getString(R.string.restaurada_OK));
		}
		else {
			if (Direccion=="telSD")
				tostada.mostrarMensaje(getString(R.string.copiada_NO));
			else
				if (Direccion=="SDtel")
				tostada.mostrarMensaje(getString(R.string.restaurada_NO));
		}
	}
	
	/**
	 * Copies the whole file in one channel transfer. The input channel is opened before the try,
	 * so if opening the output fails, the finally block still closes the input.
	 */
	void copyFile(File src, File dst) throws IOException {
	    FileChannel inChannel = new FileInputStream(src).getChannel();
	    FileChannel outChannel = null;
	    try {
	        outChannel = new FileOutputStream(dst).getChannel();
	        // Transfers from position 0 for the source's full size, replacing whatever the
	        // destination held.
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	    	if (inChannel != null) {
	    		inChannel.close();
	    	}
	        if (outChannel != null)
	        outChannel.close();
	    	}
	}
	
	/**
	 * Overwrites the app's database file with the backup's bytes; the caller must have closed its
	 * connection first.
	 */
	private void restauroDataBase() throws IOException{
			//Open the backup db as the input stream
			String inFileName = Ajustes.getPrefExpFolder(miContexto)+"/"+NombreBD_free;
			InputStream myInput;
			myInput = new FileInputStream(inFileName);
		// Path to the app database
		String outFileName = getDatabasePath(NombreBD).getPath();
		//Open the app db as the output stream
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(outFileName);

			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, which ends the loop; a 2500-byte backup is written
			// as chunks of 1024, 1024 and 452.
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			//Close the streams
			if (myOutput != null) myOutput.close();
			myInput.close();
		}
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
                super.onCreateOptionsMenu(menu);
                getMenuInflater().inflate(R.menu.backup_menu, menu);
                return true;
}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item) {
                // True means the item was handled here; items not listed below take their result
                // from the superclass.
                boolean resultado=true;
                switch (item.getItemId()) {
                case android.R.id.home:
                	finish();
                	break;
                case R.id.menu_ayuda:
                	Intent i = new Intent(this, Ayuda.class);					
					this.startActivity(i);
					break;
                case R.id.menu_ajustes:
            		Intent intentAjustes = new Intent(this, Ajustes.class);
					// Started for a result under Nota.PANTALLA_AJUSTES, which may change the
					// backup folder.
					startActivityForResult(intentAjustes, Nota.PANTALLA_AJUSTES);
                	break;   
                default:
                                resultado=super.onMenuItemSelected(featureId, item);
                                break;
                }
                return resultado;
}

 // duplica las comillas simples
 public static String addSlashes (String cadena) {
	 // A null input gives an empty string instead of throwing.
	 if (cadena!=null) {
           StringBuffer buffer=new StringBuffer(cadena);
           for(int i=0; i<buffer.length(); i++){
           		if (buffer.charAt(i)=='\'') {
           			buffer.insert(i, "'");
           			// Skips over the quote just inserted so it is not doubled again; "it's"
           			// becomes "it''s".
           			i++;
           		}
           }
           return buffer.toString();
	 }
	 else return "";
 }

/**
 * True only when the state is MEDIA_MOUNTED; read-only media and every other state give false.
 */
public static boolean tengoTarjetaSD(){
	String state = Environment.getExternalStorageState();
	boolean mExternalStorageWriteable;
	if (Environment.MEDIA_MOUNTED.equals(state)) {
		mExternalStorageWriteable = true;
	}
	else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		mExternalStorageWriteable = false;
	}
	else {
		mExternalStorageWriteable = false;
	}
	return mExternalStorageWriteable;
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Closes the connection again even if a copy already closed it.
	miPorteroBD.close();
}

}
