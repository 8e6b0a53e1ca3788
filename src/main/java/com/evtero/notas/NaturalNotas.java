package com.evtero.notas;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen listing notes and folders. It supports open, edit, share, export, password, reorder
 * and move-to-folder through the context menu.
 */
public class NaturalNotas extends ListActivity implements Eula.OnEulaAgreedTo
{
	/** Actividad principal de la aplicacion. Muestra todo el listado de notas y carpetas. */

	private BaseDatos miPorteroBD; //acceso a la base de datos
	private Carpeta miCarpeta; //acceso a las carpetas
	private Nota miNota; //acceso a las notas
	private Kancerbero miKan; //kancerbero, para pedir la clave de acceso a los pasos
	private Licencia miLicencia; //para ver si puedo o no hacer ciertas acciones por limitaciones

    /**
     * Shared across context-menu actions and the delete dialog listener; each case reassigns it
     * from the selected item before use.
     */
    private AdapterView.AdapterContextMenuInfo info;
    
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
	        	case DialogInterface.BUTTON_POSITIVE:
		            // Yes button clicked
	        		//borro nota o carpeta
	        		Long laId = info.id;
	        		
	    		    String tituloCarpeta =miPorteroBD.tipoRow(laId);
	    		    if(tituloCarpeta != null){
	    		    	//es carpeta, borro nota a nota
		    			Cursor libreta = miPorteroBD.listadoCarpeta(laId);
		    			startManagingCursor(libreta);
	
		    		    // A folder's notes are deleted one by one before the folder row itself, so
		    		    // no note is left pointing at a removed folder.
		    		    for(int i=0; i< libreta.getCount(); i++){
		    		    	miPorteroBD.borroRow(libreta.getLong(libreta.getColumnIndexOrThrow("_id")));
		    		    	libreta.moveToNext();
		    		    }
		    		    //y luego borro la carpeta
		    		    miPorteroBD.borroRow(laId);
	    		    }
	    		    else{
	    		    	//nota simple
	    		    	miPorteroBD.borroRow(laId);
	    		    }
	    		    
	    		    //y refresco la vista
	    		    rellenoLista();
		            
		            break;

	        	case DialogInterface.BUTTON_NEGATIVE:
		            // No button clicked
		            dialog.cancel();
		            break;
            }
        }
    };
    
    
    
    	private ActionBar actionBar;
		private Barra miBarra;
		private Tostadora tostada;
		private Boolean modoMuevo, modoACarpeta;
		private long idMuevo;
		private Button topAnadirNota, topBuscar;

	//para el dialogo de decidir que voy a anadir
	private AlertDialog.Builder dialogoNotaOCarpeta;
		private String DecidoNotaOCarpeta;
		private String[] notaCarpeta;
	
	//para el dialogo de anadir una carpeta
	private AlertDialog.Builder dialogoAnadirCarpeta;
		/**
		 * Must differ from the other request codes used here, which are 0, 3 and 13.
		 */
		private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	    private String Direccion;
	    private View anadirC;
	    private EditText nombreCarpetaInput;
	    private long idRenombro;
	
	//para el boton anadir nota de la vista vacia
	private Button anadirPrimeraVez;
		private static boolean iniciadoKan = false;
	
	private int indexPosLista, top;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When Eula.show returns true, setup runs at once. Otherwise it is left to the
		// onEulaAgreedTo callback.
		if (Eula.show(this)) {
			onEulaAgreedTo();
		}
	}
	
	/**
	 * All views, the database and helpers are created here rather than in onCreate, so they exist
	 * only once this has run.
	 */
	public void onEulaAgreedTo(){
		Eula.show(this);
        setContentView(R.layout.listado);

        //para acceder a mis carpetas
  		miPorteroBD = new BaseDatos(this);
  		// The database stays open for the activity's lifetime and is closed in onDestroy.
  		miPorteroBD.open();

  		//para acceder al kancerbero
  		miKan = new Kancerbero(this);

  		//instancia que administra las notas por defecto
		miNota = new Nota(this);

		miCarpeta = new Carpeta(this);

		miLicencia = Licencia.getInstance(this);

		topAnadirNota = (Button) findViewById(R.id.botAnadirNota);
		topAnadirNota.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// Licensed users choose between note and folder; others go straight to a new note.
				if( miLicencia.tengoLicencia() )
					abroDialogoNuevaNotaOCarpeta();
				else
					anadirNotaEnBD();
				
			}
		});
		tostada = new Tostadora(this,topAnadirNota);
		
		topBuscar = (Button) findViewById(R.id.botBuscar);
		topBuscar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				onSearchRequested();
			}
		});
		
		
		
        modoMuevo = false;
        modoACarpeta = false;
        idMuevo = -1;
        
        notaCarpeta = new String[2];
        
        notaCarpeta[0] = getString(R.string.nota_nom);
        notaCarpeta[1] = getString(R.string.carpeta_nom); 
        
        DecidoNotaOCarpeta = notaCarpeta[0];
        
        rellenoLista();
        
        // Register the "ListView" for a context menu
        registerForContextMenu(getListView());

        anadirPrimeraVez = (Button) findViewById(R.id.primeraVez);
        
        // The empty-list button text changes with the licence, matching what the click does.
        if( miLicencia.tengoLicencia() )
        	anadirPrimeraVez.setText(getString(R.string.bot_listado_vacio));
        else
        	anadirPrimeraVez.setText(getString(R.string.bot_listado_vacio_no_lic));
        	
        
        anadirPrimeraVez.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		if( miLicencia.tengoLicencia() )
        			abroDialogoNuevaNotaOCarpeta();
        		else
        			anadirNotaEnBD();
        	}
		});
        
        
        indexPosLista = 0;
        top = 0;
        
        miBarra = new Barra(this, false, miLicencia);
		if( VersionAndroid.isAndroid30() )
			miBarra.estiloBarra();
        miBarra.resteoLogo();
	}
	
	
    /**
     * Saves the first visible row and its pixel offset before swapping the adapter, then restores
     * them, so reloading does not jump to the top. For example, row 12 first with top -30 comes
     * back as row 12 shifted 30 px up.
     */
    private void rellenoLista(){
		indexPosLista = this.getListView().getFirstVisiblePosition();
		View miView = this.getListView().getChildAt(0);
		// getChildAt(0) is null when the list has no laid-out rows, as when it is empty, so the
		// offset falls back to 0.
		top = (miView == null) ? 0 : miView.getTop();

    	// Get all of the notes and items from the database
        Cursor notesCursor = miPorteroBD.listadoTodo();
        // The activity takes over this cursor's lifecycle, deactivating it on stop and requerying
        // it on restart.
        startManagingCursor(notesCursor);

        // Create an array to specify the fields we want to display in the list (only TITLE)
        String[] from = new String[]{"titulo"};

        // and an array of the fields we want to bind those fields to (in this case just titulo_lista)
        int[] to = new int[]{R.id.titulo_lista};
        
        // Now create the cursor adapter and set it to display
        NotasACelda miAdaptador = new NotasACelda(this, R.layout.mi_celda, notesCursor, from, to);
        
        // The cursor of the list being replaced is released, so refreshes do not pile up cursors.
        Cursor viejo = (getListAdapter() == null) ? null : ((NotasACelda) getListAdapter()).getCursor();
        setListAdapter(miAdaptador);
        if (viejo != null) { stopManagingCursor(viejo); viejo.close(); }

        this.getListView().setSelectionFromTop(indexPosLista, top);
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);

	    	// A reorder started from the context menu waits for this tap: the tapped row's id is
	    	// the target for idMuevo. Either mode lasts for one tap only and is cleared
	    	// afterwards.
	    	if(modoMuevo){
	    		miPorteroBD.ordeno(idMuevo,id);
	    		modoMuevo = false;
	    		modoACarpeta = false;
	    		idMuevo=-1;
	    		
				indexPosLista = this.getListView().getFirstVisiblePosition();
				View miView = this.getListView().getChildAt(0);
				top = (miView != null) ? miView.getTop(): 0;

				rellenoLista();
				this.getListView().setSelectionFromTop(indexPosLista, top);
	    	}
	   		else if(modoACarpeta){
	   			
	   			String tituloCarpeta = miPorteroBD.tipoRow(id);
	   			// Only a folder, meaning tipoRow is not null, is a valid destination. Tapping a
	   			// note just cancels the move without changing anything.
	   			if( tituloCarpeta != null ){
		    		miPorteroBD.aCarpeta(idMuevo,id);
		    		modoMuevo = false;
		    		modoACarpeta = false;
		    		idMuevo=-1;
		    		
					indexPosLista = this.getListView().getFirstVisiblePosition();
					View miView = this.getListView().getChildAt(0);
					top = (miView != null) ? miView.getTop(): 0;
	
					rellenoLista();
					this.getListView().setSelectionFromTop(indexPosLista, top);
	   			}
	   			else{
	   				modoMuevo = false;
		    		modoACarpeta = false;
		    		idMuevo=-1;
	   			}
	    	}
	    	else{
	    		abrirItem(id);
	    	}
    	
    }
    
  
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TextView miText=(TextView)info.targetView.findViewById(R.id.titulo_lista);
        String tituloPulsado = miText.getText().toString();
        //tengo que ver si es nota, carpeta, o primera plana de carpeta
        String tituloCarpeta =miPorteroBD.tipoRow(info.id);

        //string con el titulo
		menu.setHeaderTitle(getString(R.string.popmenu_titulo) + " " + tituloPulsado);
		    
        super.onCreateContextMenu(menu, v, menuInfo);

		// Item ids here must match the cases in onContextItemSelected. A non-null tipoRow marks a
		// folder. Without a licence only open, edit, send and delete are offered.
		if( miLicencia.tengoLicencia() ){
	        if(tituloCarpeta == null){

		        menu.add(0, Nota.ABRIR, 0, R.string.popmenu_abrir);
		        menu.add(1, Nota.EDITAR_N, 0, R.string.popmenu_editar);
		        menu.add(2, Nota.MOVER, 0, R.string.popmenu_reordenar);
		        menu.add(3, Nota.COMPARTIR, 0, R.string.enviar);
		        menu.add(4, Nota.A_CARPETA, 0, R.string.popmenu_mover_carpeta);
		        menu.add(5, Nota.EXPORTAR_TXT, 0, R.string.menu_exportar);
		        menu.add(6, Nota.CONTRASENA, 0, R.string.menu_paso);
		        menu.add(7, Nota.BORRAR, 0, R.string.popmenu_borrar);
	        }
	        else{
		        menu.add(0, Nota.ABRIR, 0, R.string.popmenu_abrir_c);
		        menu.add(1, Nota.EDITAR_C, 0, R.string.popmenu_renombrar_c);
		        menu.add(2, Nota.MOVER, 0, R.string.popmenu_reordenar);
		        menu.add(3, Carpeta.EXPORTAR_TXT_C, 0, R.string.menu_exportar);
		        menu.add(5, Nota.BORRAR, 0, R.string.popmenu_borrar_c);
		        menu.add(6, Nota.CONTRASENA, 0, R.string.menu_paso);
		    }
		}
		else{
	        menu.add(0, Nota.ABRIR, 0, R.string.popmenu_abrir);
	        menu.add(1, Nota.EDITAR_N, 0, R.string.popmenu_editar);
	        menu.add(3, Nota.COMPARTIR, 0, R.string.enviar);
	        menu.add(7, Nota.BORRAR, 0, R.string.popmenu_borrar);
		}
    }

    
    public boolean onContextItemSelected(MenuItem item) {
        String laconfirmacion;
    	switch (item.getItemId()) {
        
            case Nota.ABRIR:
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		
	    		abrirItem(info.id);
                return true;
                
            case Nota.BORRAR:
                AlertDialog.Builder builder;
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		// The wording differs for folders, since deleting one also deletes its notes.
	    		if( miPorteroBD.tipoRow(info.id) == null )
	    			laconfirmacion = getString(R.string.borrar_confirmacion);
	    		else
	    			laconfirmacion = getString(R.string.borrar_confirmacion_carpeta);
	    			    

                builder = new AlertDialog.Builder(this);
		        TextView miText=(TextView)info.targetView.findViewById(R.id.titulo_lista);
		        String tituloPulsado = miText.getText().toString();
	    		
				builder.setMessage(laconfirmacion + " '" + tituloPulsado + "'")
					   .setPositiveButton(R.string.borrar_si, dialogClickListener)
					   .setNegativeButton(R.string.txt_cancel, dialogClickListener)
					   .show();

					return true;
	                
            case Nota.EDITAR_N: //el boton 3: editar
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		if( miPorteroBD.tengoPaso(info.id) )
	    			miKan.pidoContrasena(NaturalNotas.this,info.id,0,Nota.EDITAR_N);
	    		else
	    			miNota.editarNota(info.id,0);
	    		
                return true;

            case Nota.COMPARTIR: //el boton 8: compartir
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		if( miPorteroBD.tengoPaso(info.id) )
	    			miKan.pidoContrasena(NaturalNotas.this,info.id,0,Nota.COMPARTIR);
	    		else if( miLicencia.tengoLicencia() ){
	    			miNota.modoCompartir(info.id,this);
	    		}
	    		else
	    			miNota.compartirNota(info.id);
	    		
                return true;

            // Only arms reorder mode; the next list tap picks the target.
            case Nota.MOVER: //el boton 9: reordenar
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		idMuevo = info.id;
	    		modoMuevo = true;
	    		tostada.mostrarMensaje(getString(R.string.ordeno_mens));
	    		
                return true;

            // Only arms move-to-folder mode; the next tap on a folder completes it.
            case Nota.A_CARPETA: //el boton 10: cambiar a carpeta
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		idMuevo = info.id;
	    		modoACarpeta = true;
	    		tostada.mostrarMensaje(getString(R.string.muevo_mens));
	    		
                return true;


            // Item 11 is only added for folders and item 14 only for notes, though both use the
            // menu_exportar label.
            case Carpeta.EXPORTAR_TXT_C: //el boton 11: exportar carpeta
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		//para que salte antes el teclado del kancerbero si tiene paso
	    		if( miPorteroBD.tengoPaso(info.id) )
	    			miKan.pidoContrasena(NaturalNotas.this,-1,info.id,Carpeta.EXPORTAR_TXT_C);
	    		else{
	    			//exporto la carpeta:
	    			Carpeta miCarpeta = new Carpeta(NaturalNotas.this);
	    			String suTitulo =miPorteroBD.tipoRow(info.id);
	    			miCarpeta.exportarCarpeta(info.id,suTitulo,this);
	    		}
	    		
                return true;
                
                
            case Nota.EDITAR_C: //el boton 12: renombrar carpeta
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		
	    		abroDialogoRenombrarCarpeta(info.id);
	    		
                return true;
                
            case Nota.EXPORTAR_TXT: //el boton 14: exportar una nota
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		if( miPorteroBD.tengoPaso(info.id) )
	    			miKan.pidoContrasena(NaturalNotas.this,info.id,0,Nota.EXPORTAR_TXT);
	    		else
	    			miNota.exportarNota(info.id,this);
	    		
                return true;

            // Folder actions call Kancerbero with -1 as the note id and the folder id as third
            // argument. Note actions pass the note id and 0. If a password already exists it is
            // asked for first, otherwise the add-password dialog opens.
            case Nota.CONTRASENA: //el boton 15 en nota: anadir paso, y en carpeta: anadir clave a todas las notas de la carpeta
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		//mostrar dialogo para meter pregunta y respuesta
	    		String tituloCarpeta = miPorteroBD.tipoRow(info.id);
	    		if(tituloCarpeta != null){
	    			if( miPorteroBD.tengoPaso(info.id) )
	    				miKan.pidoContrasena(NaturalNotas.this,-1,info.id,Carpeta.CONTRASENA);
	    			else
		    			miKan.abroDialogoAnadirPaso(NaturalNotas.this,-1,info.id,Carpeta.CONTRASENA);
	    		}
	    		else{
	    			if( miPorteroBD.tengoPaso(info.id) )
	    				miKan.pidoContrasena(NaturalNotas.this,info.id,0,Nota.CONTRASENA);
	    			else
	    				miKan.abroDialogoAnadirPaso(NaturalNotas.this,info.id,0,Nota.CONTRASENA);
	    		}
	    		
                return true;
    	}

    	return super.onContextItemSelected(item);
    }
    
 
    
    /**
     * Runs on every focus change, gaining or losing, so the list reloads often; rellenoLista keeps
     * the scroll position. Until the agreement is accepted there is no list yet.
     */
    public void onWindowFocusChanged(boolean hasFocus){
    	if (miPorteroBD != null) rellenoLista(); //recargo el listado al activar la pantalla
    	
    }
    
    /* Fills the menu items */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		// Cleared and re-inflated each time the menu opens, so a licence change between openings
		// shows the matching menu.
		menu.clear(); //para actualizar el menu
		
    	super.onPrepareOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		if( miLicencia.tengoLicencia() )
			inflater.inflate(R.menu.listado_principal, menu);
		else
			inflater.inflate(R.menu.listado_principal_nolic, menu);


        return true;
    }
	
    /* The menu items are filled in onPrepareOptionsMenu */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        return true;
    }
   
    
    /* Handles item selections */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.menu_mas:
            	abrirReclamo();
        		break;

            case R.id.menu_backup:
            	abrirBackups();
            	break;
            	
            //abrir ajustes
            case R.id.menu_ajustes:
            	Intent i = new Intent(this, Ajustes.class);

            	// Request code 3 identifies the settings screen in onActivityResult.
            	startActivityForResult(i,Nota.PANTALLA_AJUSTES);
            	
            	break;

            case R.id.menu_ayuda:
            	abrirAyuda();
            	break;

            case R.id.menu_importar:
                Intent importIntent = new Intent(this,ImportTxtActivity.class);
		        // 0 sends imported notes to the root list rather than into a folder.
		        int carpetaAImportar = 0; //lo importado desde aqui siempre va a raiz, directamente
		        importIntent.putExtra("carpeta", carpetaAImportar);

		    	startActivityForResult(importIntent,Nota.IMPORTAR_TXT);
            	break;

            case R.id.menu_buscar:
            	onSearchRequested();
            	break;

            case R.id.menu_anadir:
    			if( miLicencia.tengoLicencia() )
    				abroDialogoNuevaNotaOCarpeta();
    			else
    				anadirNotaEnBD();
	    		
            	break;

            case R.id.menu_cerrar:
            	finish();
            	break;
            	    
            	    
        	default:
        		return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }
    
    
    private void abrirItem(long id){
    	//tengo que ver si es carpeta
		String tituloCarpeta =miPorteroBD.tipoRow(id);
		if(tituloCarpeta == null){

			//es una nota, asi que abro la nota en su lugar
			miNota.abrirNota(id,0);

		}
		else{
			if( miPorteroBD.tengoPaso(id) ){
				//la pinchada es una carpeta con paso
	    		miKan.pidoContrasena(NaturalNotas.this,-1,id,Carpeta.ABRIR);
			}
			else{
				miCarpeta.abrirCarpeta(id,tituloCarpeta);
			}
		}
    }
    
    private void abroDialogoNuevaNotaOCarpeta(){

        dialogoNotaOCarpeta = new AlertDialog.Builder(this);
        dialogoNotaOCarpeta.setTitle(R.string.txt_que_anado);
        dialogoNotaOCarpeta.setSingleChoiceItems(notaCarpeta, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	DecidoNotaOCarpeta = notaCarpeta[whichButton];
            }
        });

        dialogoNotaOCarpeta.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               	// The chosen label is compared with the localized strings. The choice is reset to
               	// note after each answer because the single-choice list always opens with index 0
               	// checked.
               	if( DecidoNotaOCarpeta.equals(getString(R.string.nota_nom) ) ){
               		dialog.cancel();

            		DecidoNotaOCarpeta = notaCarpeta[0]; //vuelvo a poner por defecto nota

            		anadirNotaEnBD();
               	}
            	else if( DecidoNotaOCarpeta.equals(getString(R.string.carpeta_nom) ) ){
            		// The folder-name dialog opens next; this dialog closes on its own after the
            		// positive button.
            		DecidoNotaOCarpeta = notaCarpeta[0]; //vuelvo a poner por defecto nota
            		
            		abroDialogoCarpetaNueva();
            	}
            	else{
            		tostada.mostrarMensaje("Error");
            	}
            }
          });


        dialogoNotaOCarpeta.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Cancel */
            	dialog.cancel();

            	DecidoNotaOCarpeta = notaCarpeta[0]; //vuelvo a poner por defecto nota
            }
        });

         //hay que llamar al show posteriormente para que muestre el dialogo
         dialogoNotaOCarpeta.create();
         // The builder creates a new dialog each time; the note/folder choice starts at note.
         dialogoNotaOCarpeta.show(); //lo muestro

    }
    
    private void anadirNotaEnBD(){
    	//nota nueva, se crea en el editor
    	Intent i = new Intent(this, EditNoteActivity.class);
        startActivityForResult(i,Nota.ABRO_PANTALLA); //start by requesting code;
        
    }

    private void anadirCarpetaEnBD(String nombreCarpeta){
    	//carpeta nueva, a la base de datos
    	if( nombreCarpeta.length() == 0 )
    		tostada.mostrarMensaje(getString(R.string.no_nombre_carpeta));
    	else{
	    	Long nuevaLista = miPorteroBD.insertoCarpeta(nombreCarpeta);
	        // insertoCarpeta returns -1 on failure, and the list is reloaded only on success.
	        if (nuevaLista != -1) {
	            rellenoLista();
	        }
    	}
    }
    
    private void renombrarCarpetaEnBD(String nombreCarpeta, long idRenombro){
    	//renombro la carpeta en la base de datos
    	if( nombreCarpeta.length() == 0 )
    		tostada.mostrarMensaje(getString(R.string.no_nombre_carpeta));
    	else{
    		// -1 marks no folder chosen, and the list is reloaded only when renombroCarpeta
    		// reports success.
    		if( idRenombro != -1 )
    			if( miPorteroBD.renombroCarpeta(nombreCarpeta,idRenombro)  ){
    				rellenoLista();
    			}
    	}
    }

    private void abroDialogoCarpetaNueva(){
    	//mostrar un dialog que pida que nombre queres darle a la carpeta nueva
        //inflate the dialog
    	anadirC = LayoutInflater.from(this).inflate(R.layout.anadir_carpeta,null);

        ImageButton speakButton = (ImageButton) anadirC.findViewById(R.id.btn_speak);

        // Disable button if no recognition service is present
        if(Ajustes.getPrefVoz(this)){
	        PackageManager pm = getPackageManager();
	        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
			RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        if (activities.size() != 0) { 
				speakButton.setOnClickListener(new View.OnClickListener() { 
					@Override 
					public void onClick(View v) {
						startVoiceRecognitionActivity(); 
						} 
					}); 
	        } else { 
	        	speakButton.setVisibility(View.GONE); 
	        	}
        }
        else{ 
        	speakButton.setVisibility(View.GONE); 
        	}

        dialogoAnadirCarpeta = new AlertDialog.Builder(this);
        dialogoAnadirCarpeta.setTitle(R.string.txt_anadir_carpeta);
        //asigno vista
        dialogoAnadirCarpeta.setView(anadirC);
        
        nombreCarpetaInput = (EditText) anadirC.findViewById(R.id.nombre_carpeta_nueva);
    	
    	dialogoAnadirCarpeta.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	anadirCarpetaEnBD( nombreCarpetaInput.getText().toString() );
            }
          });
    	
    	dialogoAnadirCarpeta.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Cancel */
            	dialog.cancel();
            }
        });
    	

    	 //hay que llamar al show para que salte el dialogo
         dialogoAnadirCarpeta.create();
         dialogoAnadirCarpeta.show();
    }
    
    /**
     * Both ids keep the folder being renamed for the later Save click, since the dialog listener
     * runs after this method returns.
     */
    private void abroDialogoRenombrarCarpeta(long suId){
    	idMuevo=suId;
    	idRenombro=suId;
    	
    	//mostrar un dialog que pida el nuevo nombre de la carpeta
        //inflate the dialog
    	anadirC = LayoutInflater.from(this).inflate(R.layout.anadir_carpeta,null);

        ImageButton speakButton = (ImageButton) anadirC.findViewById(R.id.btn_speak);

        if(Ajustes.getPrefVoz(this)){
	        PackageManager pm = getPackageManager();
	        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        if (activities.size() != 0) { speakButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {startVoiceRecognitionActivity(); } }); 
	        } else { speakButton.setVisibility(View.GONE); }
        }
        else{ speakButton.setVisibility(View.GONE); }

        dialogoAnadirCarpeta = new AlertDialog.Builder(this);
        dialogoAnadirCarpeta.setTitle(R.string.txt_renom_carpeta);
        //asigno vista
        dialogoAnadirCarpeta.setView(anadirC);
        
        nombreCarpetaInput = (EditText) anadirC.findViewById(R.id.nombre_carpeta_nueva);
    	
        // Prefilled with the current folder title, which tipoRow returns for folders.
        nombreCarpetaInput.setText(miPorteroBD.tipoRow(suId));

    	dialogoAnadirCarpeta.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	renombrarCarpetaEnBD( nombreCarpetaInput.getText().toString(),idRenombro );
            }
          });
    	
    	dialogoAnadirCarpeta.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Cancel */
            	dialog.cancel();
            }
        });
    	

    	 //hay que llamar al show para que salte el dialogo
         dialogoAnadirCarpeta.create();
         dialogoAnadirCarpeta.show();
    }
    
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voz_carpeta_prompt));
        
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }
    
    /**
     * Every result except a voice recognition reloads the list, whatever its request code or
     * result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The first recognition match goes into the name field of the folder dialog opened last,
        // which is the view held in anadirC.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK){
            // Put the first string the recognizer thought it could have heard in the folder name
            nombreCarpetaInput = (EditText) anadirC.findViewById(R.id.nombre_carpeta_nueva);
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            nombreCarpetaInput.setText(matches.get(0));
        }
        else if(requestCode == Nota.PANTALLA_AJUSTES && resultCode == RESULT_OK){
        	rellenoLista();
        }
        else if (requestCode == Nota.ABRO_PANTALLA && resultCode == RESULT_OK){
        	
        	rellenoLista();
        }
        else{
        	
        	rellenoLista();
        }
        
    }
    
	private void abrirAyuda(){
    	Intent i = new Intent(this, Ayuda.class);
        startActivityForResult(i,Nota.ABRO_PANTALLA); //start by requesting code;
        
	}

	private void abrirBackups(){
    	Intent i = new Intent(this, Backup.class);
        startActivityForResult(i,Nota.ABRO_PANTALLA); //start by requesting code;
        
	}    
    
	private void abrirReclamo(){
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
       	builder.setMessage(R.string.reclamo_txt)
        	   .setTitle(R.string.reclamo_tit)
               .setCancelable(false)
               .setPositiveButton(R.string.comprar, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	Intent marketIntent = new Intent(Intent.ACTION_VIEW,
	                  			  Uri.parse("http://play.google.com/store/apps/details?id=com.evtero.notasplus"));
	                  	startActivity(marketIntent); 
	                }
	            })
               .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
        
	}    
    
    
	@Override
	protected void onResume(){
		super.onResume();

		// A pending reorder is dropped when the activity comes back. The licence is read again so
		// the logo and menus follow any change.
		modoMuevo = false;
        idMuevo = -1;
		
		miLicencia = Licencia.getInstance(this);
		
		//actualizo el logo por si ha cambiado de licencia
		if(miBarra != null){
			miBarra.resteoLogo();
		}
	}

	//cierro la BD cuando mato la aplicacion, por ciclo de vida de la app
    protected void onDestroy() {
        // Closes the database opened in onEulaAgreedTo.
        super.onDestroy();
        if (miPorteroBD != null) miPorteroBD.close();
    }
	
}
