/*
 * Shows the notes of one folder, identified by carpetaId, and offers actions on them: open, edit,
 * reorder, share, move to another folder, export, password and delete. rellenoLista rebuilds the
 * list from a BaseDatos connection opened in onCreate and closed in onDestroy. The list is rebuilt
 * again on every window focus change and on every result from a started activity. Reordering is a
 * two-step state: the context menu stores idMuevo and sets modoMuevo, and the next tap on a row
 * passes both ids to ordeno. Several actions first ask tengoPaso whether the note is protected
 * and, if so, hand the action code to Kancerbero instead of running it.
 */
package com.evtero.notas;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class ListadoCarpeta extends ListActivity {

	private BaseDatos miPorteroBD;
	private Button botHome, botBack;
	private Long carpetaId;
	private AlertDialog.Builder dialogoACarpeta;
	private long idCarpetaMuevoA;
	private String[] listaCarpetas;
	private long[] idCarpetas;
	/**
	 * Scroll position of the list: the index of the first visible row and the pixel offset of its
	 * top, restored after each rebuild.
	 */
	private int indexPosLista, top;
	/**
	 * Context-menu info of the row last long-pressed; borroDialog reads its id when delete is
	 * confirmed, so it must be set before that dialog opens.
	 */
	private AdapterView.AdapterContextMenuInfo info;
	private Kancerbero miKan;
	private Nota miNota;
	/**
	 * Note id waiting for a reorder or a folder move; -1 means none is pending.
	 */
	private long idMuevo;
	private String tituloCarpeta;
	private Boolean modoMuevo; // booleano mientras reordeno una nota
	private Tostadora tostada;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_carpeta);

		miPorteroBD = new BaseDatos(this);
		miPorteroBD.open();
		miKan = new Kancerbero(this);
		miNota = new Nota(this);
		
		Licencia miLicencia = Licencia.getInstance(this);

		// A saved _id takes precedence over the intent extras, which are read only when nothing
		// was saved.
		carpetaId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");

		if (carpetaId == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				carpetaId = extras != null ? extras.getLong("_id") : null;
				tituloCarpeta = extras != null ? extras.getString("titulo") : null;
			}
		}

		// titulo de la actividad
		TextView titulo = (TextView) findViewById(R.id.tituloCarpeta);
		titulo.setText(this.getString(R.string.carpeta_nom)
				+ " : " + tituloCarpeta);

		
		// Boton para añadir nota (top)
		Button topAnadirNota = (Button) findViewById(R.id.botAnadirNota);
		topAnadirNota.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				anadirNotaEnBD();
			}
		});

		
		// HOME
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		//botBack
		botBack = (Button) findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		
		
		tostada = new Tostadora(this, botHome);

		// No reorder or folder move is pending when the screen opens.
		modoMuevo = false;
		idMuevo = -1;
		idCarpetaMuevoA = -1;

		rellenoLista();
		registerForContextMenu(getListView());

		// Añadir nota en inicial si no encuentra datos
		Button anadirPrimeraVez = (Button) findViewById(R.id.primeraVez);
		anadirPrimeraVez.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				anadirNotaEnBD();
			}
		});

		// Preparo mi lista de carpetas para Mover a una carpeta
		Cursor listaCarpetasCursor = miPorteroBD.listaCarpetas();
		startManagingCursor(listaCarpetasCursor);

		// The move dialog lists the main folder first, with id 0, followed by each folder from the
		// cursor. With two folders A and B, the arrays are [principal, A, B] and [0, idA, idB], so
		// a dialog index maps directly to an id.
		listaCarpetas = new String[listaCarpetasCursor.getCount() + 1];
		idCarpetas = new long[listaCarpetasCursor.getCount() + 1];

		listaCarpetas[0] = getString(R.string.principal);
		idCarpetas[0] = 0;
		for (int i = 1; i <= listaCarpetasCursor.getCount(); i++) {

			listaCarpetas[i] = listaCarpetasCursor.getString(listaCarpetasCursor
					.getColumnIndexOrThrow("titulo"));
			idCarpetas[i] = listaCarpetasCursor.getLong(listaCarpetasCursor
					.getColumnIndexOrThrow("_id"));
			listaCarpetasCursor.moveToNext();
		}

		indexPosLista = 0;
		top = 0;

		// **** Barra *****
		Barra miBarra = new Barra(this, true, miLicencia);
		if (VersionAndroid.isAndroid30())
			miBarra.estiloBarra();
		miBarra.resteoLogo(); // bloqueo o no logo en función de licencia
		// ****************

	}

	private void rellenoLista() {

		// Icono de carpeta con o sin contraseña
		ImageView icono = (ImageView) findViewById(R.id.carpeta);
		// The header icon shows whether this folder itself has a password.
		if (miPorteroBD.tengoPaso(carpetaId))
			icono.setImageResource(R.drawable.carpeta_abierta_pass);
		else
			icono.setImageResource(R.drawable.carpeta_abierta);
		// ****************

		indexPosLista = getListView().getFirstVisiblePosition();
		// The scroll position is taken from the current list before the adapter is swapped, so the
		// new list opens at the same row; an empty list has no child and gives an offset of 0.
		View miView = getListView().getChildAt(0);
		top = (miView == null) ? 0 : miView.getTop();

		Cursor notesCursor = miPorteroBD.listadoCarpeta(carpetaId);
		startManagingCursor(notesCursor);

		String[] from = new String[] { "titulo" };
		int[] to = new int[] { R.id.titulo_lista };

		NotasACelda miAdaptador = new NotasACelda(this, R.layout.mi_celda,
				notesCursor, from, to);
		// The cursor of the list being replaced is released, so refreshes do not pile up cursors.
		Cursor viejo = (getListAdapter() == null) ? null : ((NotasACelda) getListAdapter()).getCursor();
		setListAdapter(miAdaptador);
		if (viejo != null) { stopManagingCursor(viejo); viejo.close(); }
		getListView().setSelectionFromTop(indexPosLista, top);

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (modoMuevo) { // Si hemos hecho click en un elemento de la lista habiendo
							// pulsado "reordenar"
			miPorteroBD.ordeno(idMuevo, id);
			modoMuevo = false;
			idMuevo = -1;
			indexPosLista = getListView().getFirstVisiblePosition();
			View miView = getListView().getChildAt(0);
			top = (miView != null) ? miView.getTop() : 0;
			rellenoLista();
			getListView().setSelectionFromTop(indexPosLista, top);
		} else {
			// Mi versión propia de abrir
			miNota.abrirNota(id, carpetaId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) menuInfo;
		String tituloPulsado = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
		
		menu.setHeaderTitle(this.getString(R.string.popmenu_titulo) + " " + tituloPulsado);
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, Nota.ABRIR, 0, R.string.popmenu_abrir);
		menu.add(1, Nota.EDITAR_N, 0, R.string.popmenu_editar);
		menu.add(2, Nota.MOVER, 0, R.string.popmenu_reordenar);
		menu.add(3, Nota.COMPARTIR, 0, R.string.enviar);
		menu.add(4, Nota.A_CARPETA, 0, R.string.popmenu_mover_carpeta);
		menu.add(5, Nota.EXPORTAR_TXT, 0, R.string.menu_exportar);
		menu.add(6, Nota.CONTRASENA, 0, R.string.menu_paso);
		menu.add(7, Nota.BORRAR, 0, R.string.popmenu_borrar);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retorno = true;
		 // info is stored in the field here, before the switch, so borroDialog can still use it
		 // after this method returns.
		 info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case Nota.EDITAR_N: // Edito una nota
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// For a protected note, Kancerbero gets the note, the folder and the action code, and
			// the action is not run here; open, share, export and password follow the same
			// pattern.
			if (miPorteroBD.tengoPaso(info.id))
				miKan.pidoContrasena(this, info.id, carpetaId, Nota.EDITAR_N);
			else
				miNota.editarNota(info.id, carpetaId);
			retorno =  true;
			break;

		case Nota.ABRIR:// Abro la nota
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (miPorteroBD.tengoPaso(info.id))
				miKan.pidoContrasena(this, info.id, carpetaId, Nota.ABRIR);
			else
				miNota.abrirNota(info.id, carpetaId);

			retorno = true;
			break;

		case Nota.BORRAR: // Borro una nota
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The title is read from the long-pressed row's view to build the confirmation text;
			// both buttons share borroDialog.
			String tituloPulsado = ((TextView)info.targetView.findViewById(R.id.titulo_lista)).getText().toString();
			
			builder.setMessage(getString(R.string.borrar_confirmacion) + " '" + tituloPulsado + "'")
			       .setPositiveButton(R.string.borrar_si, borroDialog)
				   .setNegativeButton(R.string.txt_cancel, borroDialog).show();
			retorno = true;
			break;
			
			
		case Nota.COMPARTIR:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (miPorteroBD.tengoPaso(info.id))
				miKan.pidoContrasena(this, info.id, carpetaId, Nota.COMPARTIR);
			else
				miNota.modoCompartir(info.id, this);
			retorno = true;
			break;


		case Nota.MOVER: // Dejo hecho para modo mover/reordenar
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Only the state is stored here; the reorder happens on the next tap in
			// onListItemClick, unless onResume clears it first.
			idMuevo = info.id;
			modoMuevo = true;
			tostada.mostrarMensaje(getString(R.string.ordeno_mens));
			retorno = true;
			break;

		case Nota.A_CARPETA:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			idMuevo = info.id;
			// Index 0 of the dialog is preselected, so the target starts as the main folder, id 0,
			// until the user picks another row.
			idCarpetaMuevoA = 0;
			abroDialogoMoverACarpeta();
			retorno = true;
			break;

		case Nota.EXPORTAR_TXT:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (miPorteroBD.tengoPaso(info.id))
				miKan.pidoContrasena(this, info.id, carpetaId, Nota.EXPORTAR_TXT);
			else
				miNota.exportarNota(info.id, this);
			retorno = true;
			break;

		case Nota.CONTRASENA:
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (miPorteroBD.tengoPaso(info.id))
				miKan.pidoContrasena(this, info.id, carpetaId, Nota.CONTRASENA);
			else
				miKan.abroDialogoAnadirPaso(this, info.id, carpetaId, Nota.CONTRASENA);

			retorno = true;
			break;

		default:
			retorno = super.onContextItemSelected(item);
			break;
		}
		return retorno;
	}

	/**
	 * Refreshing on every focus change also picks up changes made in dialogs and in other
	 * activities once this window regains focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		rellenoLista();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.listado_carpeta, menu);
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retorno = true;
		switch (item.getItemId()) {
		case R.id.menu_importar:
			 Intent importIntent = new Intent(this, ImportTxtActivity.class);
			 importIntent.putExtra("carpeta", carpetaId);
			 startActivityForResult(importIntent, Nota.IMPORTAR_TXT);
			break;

		case R.id.menu_anadir:
			anadirNotaEnBD();
			break;
			
		case R.id.menu_exportar:
			Carpeta carpeta =new Carpeta(this);
			carpeta.exportarCarpeta(carpetaId, tituloCarpeta, this);
			break;
		case R.id.menu_contra:
			// Folder-level password: -1 is passed where a note id would go, and carpetaId
			// identifies the folder.
			if(miPorteroBD.tengoPaso(carpetaId)){
				miKan.abroDialogoCambioQuitoContra(this, -1, carpetaId);
			}else{
				miKan.abroDialogoAnadirPaso(this, -1, carpetaId, Carpeta.CONTRASENA);
			}
			break;
		
		case android.R.id.home:
			finish();
			break;
		default:
			retorno = super.onMenuItemSelected(featureId, item);
			break;
		}
		return retorno;
	}
	
	
	DialogInterface.OnClickListener borroDialog = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE: // Borro registro
	        	// Deletes the row whose id is in the info saved when the context menu item was
	        	// chosen, then rebuilds the list.
	        	miPorteroBD.borroRow(info.id);
				rellenoLista();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	        	dialog.cancel();
	            break;
	        }
	    }
	};

	
	private void abroDialogoMoverACarpeta() {
		dialogoACarpeta = new AlertDialog.Builder(this);

		dialogoACarpeta.setTitle(R.string.txt_mover_carpeta);

		// Each choice only records the target id; nothing is moved until Accept is pressed.
		dialogoACarpeta.setSingleChoiceItems(listaCarpetas, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						idCarpetaMuevoA = idCarpetas[whichButton];
					}
				});

		dialogoACarpeta.setPositiveButton(R.string.dialogoAceptar,
				new DialogInterface.OnClickListener() {
					// The move is skipped when the target equals the current folder; for example,
					// in folder 0, pressing Accept without choosing keeps idCarpetaMuevoA at 0,
					// and nothing changes.
					public void onClick(DialogInterface dialog, int whichButton) {

						// Utilizo el id seleccionado para mover la nota
						if (carpetaId.longValue() != idCarpetaMuevoA) {
							miPorteroBD.aCarpeta(idMuevo, idCarpetaMuevoA);
							tostada.mostrarMensaje(getString(R.string.muevo_ok_mens));
							indexPosLista = getListView().getFirstVisiblePosition();
							View miView = getListView().getChildAt(0);
							top = (miView != null) ? miView.getTop() : 0;
							rellenoLista();
							getListView().setSelectionFromTop(indexPosLista, top);
						}
					}
				});

		dialogoACarpeta.setNegativeButton(R.string.txt_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						idMuevo = -1;
						idCarpetaMuevoA = -1;
					}
				});

		dialogoACarpeta.create();
		dialogoACarpeta.show();

	}

	private void anadirNotaEnBD() {
		Intent intent = new Intent(this, EditNoteActivity.class);
		intent.putExtra("carpeta", carpetaId);
		// The result arrives in onActivityResult, which rebuilds the list whatever the outcome.
		startActivityForResult(intent, Nota.ABRO_PANTALLA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 13 is the import request sent from menu_importar: ImportTxtActivity has already imported
		// "rutaArchivo" into this folder. Any other result, including the editor's request 0 or a
		// cancel, only refreshes the list.
		if (requestCode == Nota.IMPORTAR_TXT && resultCode == RESULT_OK) {

			// Obtengo el archivo a importar y sus caracteristicas
			String archivoTxtImportarPath = data.getExtras().getString("rutaArchivo");

			File rutaArchivo = new File(archivoTxtImportarPath);

			// Actualizo Ventana y aviso con tostado
			tostada.mostrarMensaje(getString(R.string.imp_ok) + "\n " + rutaArchivo.getName());
			rellenoLista();

		} else {
			rellenoLista();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen drops any pending reorder, so a tap after resuming opens a note
		// instead of reordering.
		modoMuevo = false;
		idMuevo = -1;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the BaseDatos connection opened in onCreate.
		miPorteroBD.close();
	}

}
