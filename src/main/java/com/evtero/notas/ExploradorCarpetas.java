/*
 * Lets the user browse the device's directory tree, showing only subdirectories, and create new
 * folders inside the directory being shown. onCreate picks the starting directory: the external
 * storage root when Backup reports a card, or the system root directory otherwise. Every later
 * move goes through fill, which rebuilds the list and the title from a File. Tapping a folder or
 * the parent entry calls fill with that path, and the add-folder dialog calls anadirCarpeta, which
 * refreshes with fill on success. The current path and the starting root path are kept as strings
 * so they survive a rotation.
 */
package com.evtero.notas;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExploradorCarpetas extends ListActivity {

	// Constantes para mantener el estado del directorio actual cuando se cambia la orientación de la pantalla
	private static final String CURRENT_DIR = "estoyEnDir";
	private static final String RAIZ_DIR = "nombreRaiz";

	private TextView tituloDir;
	private TextView tipoArchivos;
	private File currentDir;
	/**
	 * estoyEnDir is the path last passed to fill; nombreRaiz is the path browsing started from,
	 * used to tell when the user is back at that starting point.
	 */
	private String estoyEnDir, nombreRaiz;
	private ListView laLista;
	private AdaptadorSelCarpetas adapter;
	private Button volverButton; // vuelvo atras
	private Button botHome; // cierro aplicacion
	private Boolean estoyEnRaiz;
	private Boolean tengoSD;
	private Button botAnadir; // añadir carpeta
	private AlertDialog.Builder dialogoAnadirCarpeta; // alert dialog añadir carpeta
	private View anadirC; // view vista añadir carpeta
	private EditText nombreCarpetaInput;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selector_carpetas);



		laLista = getListView();
		laLista.setItemsCanFocus(false);

		Licencia miLicencia = Licencia.getInstance(this);

		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		botAnadir = (Button) findViewById(R.id.botAnadir);
		botAnadir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				abroDialogoAnadirDir();
			}
		});

		
		volverButton = (Button) findViewById(R.id.botBack);
		volverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		    setResult(RESULT_CANCELED);
		    finish();
			}
		});
		
		// On a fresh start both values are null, which sends onCreate down the branch that chooses
		// a starting directory; after a rotation they come back from the Bundle written in
		// onSaveInstanceState.
		estoyEnDir = (savedInstanceState == null) ? null
				: (String) savedInstanceState.getSerializable(CURRENT_DIR);
		nombreRaiz = (savedInstanceState != null) ? (String) savedInstanceState
				.getSerializable(RAIZ_DIR) : null;

		if (Backup.tengoTarjetaSD())
			tengoSD = true;
		else
			tengoSD = false;

		if (estoyEnDir != null) { // estoy actualizando orientación de pantalla
			currentDir = new File(estoyEnDir);// creo mi file en el directorio
												// guardado
			fill(currentDir); // relleno la lista de archivo con el directorio
		} else { // compruebo si tengo tarjeta SD
			if (tengoSD)
				currentDir = new File(Environment.getExternalStorageDirectory(), "");
			else
				// si no tengo uso el directorio raiz del dispositivo
				currentDir = new File(Environment.getRootDirectory(), "/");
			
			// The root path is recorded only on a fresh start, so after a rotation the saved root
			// is kept rather than the restored directory becoming the new root.
			nombreRaiz = currentDir.getPath();
			fill(currentDir); 
		}

		tipoArchivos = (TextView) findViewById(R.id.txtSelCarpeta);
		String tipo = getIntent().getStringExtra("tipo");
		
		tipoArchivos.setText(R.string.txt_sel_carpeta_backups);
		


		// **** Barra *****
		Barra miBarra = new Barra(this, true, miLicencia);
		if (VersionAndroid.isAndroid30())
			miBarra.estiloBarra();
		miBarra.resteoLogo(); // bloqueo o no logo en función de licencia
		// ****************


	}

	private void fill(File directorio) {

		estoyEnDir = directorio.getPath();
		// listFiles returns null when the path is not a readable directory; the loop below then
		// throws, the catch swallows it, and the list ends up holding at most the parent entry.
		File[] dirs = directorio.listFiles();
		tituloDir = (TextView) findViewById(R.id.tituloDirectorio);

		// ***** Activo o no botón de volver *****
		if (estoyEnDir.equalsIgnoreCase(nombreRaiz)) {
			// The back button is shown only while the current path equals the starting root,
			// compared ignoring case, and is hidden in any subdirectory.
			volverButton.setVisibility(View.VISIBLE);
			estoyEnRaiz = true;
		} else {
			volverButton.setVisibility(View.INVISIBLE);
			estoyEnRaiz = false;
		}
		// ***************************************

		// *** Título de dir sdcard/... (directorio actual) ***
		if (tengoSD && directorio.getName().equals(""))
			tituloDir.setText(getString(R.string.directorio_actual) + " sdcard");
		else if (!tengoSD && directorio.getName().equals(""))
			tituloDir.setText(getString(R.string.directorio_actual) + " "
					+ getString(R.string.directorio_raiz));
		else
			tituloDir.setText(getString(R.string.directorio_actual) + " "
					+ directorio.getName());
		// *****************************************************

		List<ExploradorItem> dir = new ArrayList<ExploradorItem>(); // mi lista de archivos

		try {
			for (File cadaArchivo : dirs) { // añado cada archivo a mi lista
				if (cadaArchivo.isDirectory()) {
					// Plain files are skipped; each folder is tagged with the data string
					// "Folder", which onListItemClick matches ignoring case.
					dir.add(new ExploradorItem(cadaArchivo.getName(), "Folder",
							cadaArchivo.getAbsolutePath()));
				}
			}
		} catch (Exception e) {
		}

		// Sorting uses ExploradorItem's natural ordering and runs before the parent entry is
		// inserted at index 0, so that entry always stays first; a directory with no parent gets
		// no such entry.
		Collections.sort(dir);
		// ***** Boton de entrada al directorio padre ***
		if (directorio.getParent() != null)
			dir.add(0, new ExploradorItem(getString(R.string.volver_filemanager),
					"Parent Directory", directorio.getParent()));
		// *********************************************

		adapter = new AdaptadorSelCarpetas(this, R.layout.file_view, dir);
		setListAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		ExploradorItem item = adapter.getItem(position);
		// Only entries whose data is "folder" or "parent directory" navigate, and only when they
		// carry a path; for example, tapping the parent entry of /sdcard/Music calls fill with
		// /sdcard.
		if (item.getData().equalsIgnoreCase("folder")
				|| item.getData().equalsIgnoreCase("parent directory")) {
			if (item.getPath() != null) {
				currentDir = new File(item.getPath());
				fill(currentDir);
			}
		}
	}

	private void abroDialogoAnadirDir() {
		anadirC = LayoutInflater.from(this).inflate(R.layout.anadir_dir, null);

		dialogoAnadirCarpeta = new AlertDialog.Builder(this);
		dialogoAnadirCarpeta.setTitle(R.string.txt_anadir_carpeta);
		dialogoAnadirCarpeta.setView(anadirC); // Fijo mi diálogo

		nombreCarpetaInput = (EditText) anadirC.findViewById(R.id.nombre_dir_nuevo);
		TextView path = (TextView) anadirC.findViewById(R.id.path);
		// The label shows the directory the new folder will be created in, with a trailing slash
		// placed before the name field.
		path.setText(currentDir.toString() + "/");
		dialogoAnadirCarpeta.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				anadirCarpeta(nombreCarpetaInput.getText().toString());
			}
		});
		dialogoAnadirCarpeta.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		dialogoAnadirCarpeta.create();
		dialogoAnadirCarpeta.show();
	}

	private void anadirCarpeta(String nombre) {
		// An empty name only shows a warning; whitespace is not trimmed, so a name made of spaces
		// goes on to mkdir.
		if (nombre.length() == 0) {
			Toast.makeText(getBaseContext(), getString(R.string.no_nombre_carpeta),
					Toast.LENGTH_SHORT).show();
		} else {
			File carpetaNueva = new File(currentDir, nombre);
			// mkdir creates one level only and is skipped when the name already exists; if either
			// check fails, nothing is shown and the list is not refreshed.
			if ((!carpetaNueva.exists()) && (carpetaNueva.mkdir())) {
				Toast.makeText(getBaseContext(), getString(R.string.carpeta_creada),
						Toast.LENGTH_SHORT).show();
				fill(currentDir);
			}
		}
	}
	
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.selector_carpetas, menu);
		return true;
	}

	/**
	 * The add-folder item opens the same dialog as botAnadir, and the home icon closes the screen
	 * without setting a result.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retorno = true;
		switch (item.getItemId()) {
		case R.id.anadir_carpeta:
			 abroDialogoAnadirDir();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}
		return retorno;
	}
	
	// Guardo en memoria el estado actual de directorio para que no se pierda al
	// cambiar la orientación
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CURRENT_DIR, estoyEnDir);
		outState.putSerializable(RAIZ_DIR, nombreRaiz);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate and reads the same two keys again, so the fields match what onCreate
		// already used to rebuild the list.
		estoyEnDir = (String) savedInstanceState.getSerializable(CURRENT_DIR);
		nombreRaiz = (String) savedInstanceState.getSerializable(RAIZ_DIR);
	}
}
