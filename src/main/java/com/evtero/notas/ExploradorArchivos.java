/*
 * Browses the file system to pick .txt files to import into a notes folder. onCreate reads the
 * target folder id, then starts either at the saved directory or one level above the external
 * storage (or system) directory, and records that start as nombreRaiz. fill lists a directory and
 * installs a new ExploradorAdaptArch. onListItemClick navigates by calling fill again with a
 * folder or parent path. estoyEnDir and nombreRaiz are saved so a recreated activity reopens the
 * same place.
 */
package com.evtero.notas;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExploradorArchivos extends ListActivity {
	private ExploradorAdaptArch adapter;
	private ListView laLista;

	private File currentDir;
	private TextView tituloDir;
	private TextView tipoArchivos;
	private Button volverButton;
	private Button botHome;
	/**
	 * Path currently listed; every fill call rewrites it.
	 */
	private String estoyEnDir;
	/**
	 * Top of navigation: when fill lists this path, no parent entry is added and the back button
	 * is shown.
	 */
	private String nombreRaiz;
	private Boolean estoyEnRaiz;
	private Long idCarpeta;
	private Boolean tengoSD;

	private static final int VOLVER_LISTADO = Menu.FIRST;

	// variables para conservar valores en onSaveInstance
	private static final String CURRENT_DIR = "estoyEnDir";
	private static final String RAIZ_DIR = "nombreRaiz";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selector_archivos);
		laLista = getListView();
		laLista.setItemsCanFocus(false);

		// Compruebo licencia
		final Licencia miLicencia = Licencia.getInstance(this);

		// Configuro botones de vuelta y main
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		volverButton = (Button) findViewById(R.id.botBack);
		volverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Recibo el id de la carpeta donde en la que se cargarán los archivos
		// importándos
		idCarpeta = (savedInstanceState == null) ? null
				: (Long) savedInstanceState
						.getSerializable("_id");

		// getLong returns 0 when "carpeta" is missing from the extras.
		if (idCarpeta == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				idCarpeta = extras != null ? extras
						.getLong("carpeta") : null;
			}
		}

		// Cargo los datos recordados por si salimos y volvemos
		estoyEnDir = (savedInstanceState == null) ? null
				: (String) savedInstanceState
						.getSerializable(ExploradorArchivos.CURRENT_DIR);
		nombreRaiz = (savedInstanceState == null) ? null
				: (String) savedInstanceState
						.getSerializable(ExploradorArchivos.RAIZ_DIR);
		
		if (Backup.tengoTarjetaSD()) { // Si tengo tarjeta SD
			tengoSD = true;
		} else {
			tengoSD = false;
		}

		// A saved path returns to the last directory listed; nombreRaiz comes from the saved state
		// too.
		if (estoyEnDir != null) {
			// return to previous position
			currentDir = new File(estoyEnDir);
			fill(currentDir);
		} else {
			// Chequeo estado de la tarjeta SD
			if (tengoSD) { // Si tengo tarjeta SD
				// The start directory is moved up one level when it has a parent, and that level
				// becomes nombreRaiz.
				currentDir = new File(Environment.getExternalStorageDirectory(),
						"/");
			} else {
				currentDir = new File(Environment.getRootDirectory(), "/");
			}

			if (currentDir.getParent() != null) {
				currentDir = currentDir.getParentFile();
			}

			nombreRaiz = currentDir.getPath();

			fill(currentDir);
		}

		final Barra miBarra = new Barra(this, true, miLicencia);
		if (VersionAndroid.isAndroid30()) {
			miBarra.estiloBarra();
		}
		miBarra.resteoLogo();
	}

	/**
	 * Sets estoyEnDir, updates the header and back button, builds folder and .txt items, adds a
	 * parent entry below the root, and replaces the list adapter.
	 */
	private void fill(File f) {
		estoyEnDir = f.getPath();
		File[] dirs = f.listFiles();

		tituloDir = (TextView) findViewById(R.id.tituloDirectorio);
		tipoArchivos = (TextView) findViewById(R.id.tipoArchivos);

		tipoArchivos.setText(R.string.tipo_archivo);
		// The root check ignores letter case.
		if (estoyEnDir.equalsIgnoreCase(nombreRaiz)) {
			volverButton.setVisibility(View.VISIBLE);
			estoyEnRaiz = true;
		} else {
			volverButton.setVisibility(View.INVISIBLE);
			estoyEnRaiz = false;
		}

		// An empty name means the file system root, so a fixed label replaces the name.
		if (tengoSD && f.getName().equals("")) {
			tituloDir.setText(getString(R.string.directorio_actual) + " sdcard");
		} else if (!tengoSD && f.getName().equals("")) {
			tituloDir.setText(getString(R.string.directorio_actual) + " "
					+ getString(R.string.directorio_raiz));
		} else {
			tituloDir.setText(getString(R.string.directorio_actual) + " " + f.getName());
		}

		List<ExploradorItem> dir = new ArrayList<ExploradorItem>();
		List<ExploradorItem> fls = new ArrayList<ExploradorItem>();
		List<ExploradorItem> ambos = new ArrayList<ExploradorItem>();

		// If listFiles returns null, for example for an unreadable directory, the loop throws and
		// the catch leaves both lists empty. Only the parent entry, if any, is then shown.
		try {
			for (File cadaArchivo : dirs) {
				if (cadaArchivo.isDirectory()) {
					// The data strings "Folder" and "Parent Directory" are matched
					// case-insensitively by the adapter and by onListItemClick to decide row
					// behaviour.
					dir.add(new ExploradorItem(cadaArchivo.getName(), "Folder",
							cadaArchivo.getAbsolutePath()));
				} else {
					// Compruebo si es txt
					if (cadaArchivo.getName().endsWith(".txt")) {
						// Only names ending in ".txt" are listed. Their data string is the size
						// label, such as the label followed by " 2048 bytes", which the adapter
						// shows as-is.
						fls.add(new ExploradorItem(cadaArchivo.getName(),
								getString(R.string.tamanyo_archivo) + " "
										+ cadaArchivo.length() + " bytes",
								cadaArchivo.getAbsolutePath()));
					}
				}
			}
		} catch (Exception e) {
		}

		Collections.sort(dir);
		Collections.sort(fls);

		ambos.addAll(fls);
		ambos.addAll(dir);

		// The final order comes from ExploradorItem's own ordering applied to the merged list.
		Collections.sort(ambos);

		if (!estoyEnRaiz) { // puedo subir
			if (f.getParent() != null) {
				// Inserted after sorting at index 0, so the up entry always stays first.
				ambos.add(0, new ExploradorItem(
						getString(R.string.volver_filemanager), "Parent Directory",
						f.getParent()));
			}
		}

		// A new adapter is built on every fill, carrying the import folder id.
		adapter = new ExploradorAdaptArch(this, R.layout.file_view, ambos,
				idCarpeta);
		setListAdapter(adapter);

	}

	/**
	 * A .txt file gives true. For a directory, children are checked in listFiles order: the first
	 * .txt file met returns true, and the first subdirectory met returns that subdirectory's own
	 * result, ending the scan. The trailing print only runs when neither early return fires.
	 */
	private boolean tengoTxt(File archivo) {
		boolean tengo = false;
		if (!archivo.isDirectory()) {
			if (archivo.getName().endsWith(".txt")) {
				tengo = true;
			}
		} else {
			// Busco si ese directorio ejecutando el buscador recursivamente
			// tiene archivos txt
			File[] hijos = archivo.listFiles();
			if (hijos != null) {
				for (File hijo : hijos) {
					if (hijo.isDirectory()) {
						return tengoTxt(hijo);
					} else {
						if (hijo.getName().endsWith(".txt")) {
							return true;
						}

					}
				}
			}
		}
		System.out.println(archivo.getPath() + " tiene txt es " + tengo);
		return tengo;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ExploradorItem item = adapter.getItem(position);
		// Si hago click en el directorio padre o si es un directorio,
		// navegaré por
		// el listado
		if (item.getData().equalsIgnoreCase("folder")
				|| (item.getData().equalsIgnoreCase("parent directory"))) {
			if (item.getPath() != null) {
				currentDir = new File(item.getPath());
				fill(currentDir);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, VOLVER_LISTADO, 0, R.string.menu_lista).setIcon(
				R.drawable.ic_menu_list);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The menu item and the Up button both close the activity.
		case VOLVER_LISTADO:
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * RECUPERAR VARIABLES GUARDADAS
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current directory, the root and the folder id for recreation.
		outState.putSerializable(ExploradorArchivos.CURRENT_DIR, estoyEnDir);
		outState.putSerializable(ExploradorArchivos.RAIZ_DIR, nombreRaiz);
		outState.putSerializable("carpeta", idCarpeta);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the directory and root in case the activity is recreated after onCreate has
		// run.
		estoyEnDir = (String) savedInstanceState
				.getSerializable(ExploradorArchivos.CURRENT_DIR);
		nombreRaiz = (String) savedInstanceState
				.getSerializable(ExploradorArchivos.RAIZ_DIR);
		idCarpeta = savedInstanceState.getLong("carpeta");
	}

}
