/*
 * Shows the notes and folders that match a search query, and lets the user open, share, edit,
 * move, rename, export, protect or delete each result from a context menu. onCreate opens the
 * database, runs the first query when started with a search intent, and loads every folder into
 * parallel name and id arrays for the move dialog. Every change that alters the data ends in
 * rebusco(qBusco), which runs the query again and keeps the scroll position. The fields info,
 * idMuevo, idCarpetaMuevoA and idRenombro carry the chosen row from a menu click to the dialog
 * callback that later acts on it.
 */
package com.evtero.notas;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class NotaSearch extends ListActivity {
   /**
    * Request code for the speech recognizer; onActivityResult uses it to pick out the recognizer's
    * answer.
    */
   private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
   /**
    * Database helper opened in onCreate and closed in onDestroy; every query and update here goes
    * through it.
    */
   private BaseDatos miPorteroBD;
   private Nota miNota;
   private Kancerbero miKan;
   private Licencia miLicencia;
   private String[] listaCarpetas; 
   private long[] idCarpetas;
   private long idMuevo;
   private long idRenombro;
   private long idCarpetaMuevoA;
   /**
    * True while a tap on a folder row should move the row held in idMuevo; any tap in that mode
    * clears it, and onResume also clears it.
    */
   private Boolean modoACarpeta;
   private Tostadora tostada;
   /**
    * Current query text, reused by every refresh so the results stay filtered the same way.
    */
   private String qBusco; 
   /**
    * Pixel offset of the first visible row, saved with indexPosLista so a refresh can restore the
    * scroll position.
    */
   private int top; 
   private int indexPosLista;
   /**
    * Row chosen from the context menu; the delete confirmation listener reads it later, so each
    * menu case stores it before opening a dialog.
    */
   private AdapterView.AdapterContextMenuInfo info;
   private Button botHome;
   private Button botBack;
   private AlertDialog.Builder dialogoAnadirCarpeta;
   private AlertDialog.Builder dialogoACarpeta;
   private View anadirC;
   private EditText nombreCarpetaInput;
   /**
    * Cursor behind the list adapter; rebusco replaces it on each refresh.
    */
   private Cursor rbusCursor;
   
   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rbus);
      // The database must be open before the search below and the folder listing run.
      miPorteroBD=new BaseDatos(this);
      miPorteroBD.open();
      miNota=new Nota(this);  
      miKan=new Kancerbero(this);
      miLicencia=Licencia.getInstance(this);
      // Default state: no move pending and no query until a search intent supplies one.
      modoACarpeta=false;
      qBusco=null;
      idMuevo=-1;
      idCarpetaMuevoA=-1;
      
      // Botones
      botHome = (Button) findViewById(R.id.botHome);
      // Both Home and Back just close the activity.
      botHome.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            finish();  
         }
      });
      
      botBack = (Button ) findViewById(R.id.botBack);
      botBack.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) { 
            finish();  
         }
      }); 
      
      // The toast inflates its layout against the Home button's view, so the button must be found
      // first.
      tostada=new Tostadora(this,botHome);
      
      Intent intent=getIntent();
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         // Recibo los datos
         qBusco=intent.getStringExtra(SearchManager.QUERY);
         // The context menu is registered only when results were loaded from a search intent.
         rebusco(qBusco); 
         registerForContextMenu(getListView()); 
      }   
      /////////////////////////////////////////////////////////////////////////
      // Listado de carpetas para dialogo
      Cursor listaCarpetas_cursor=miPorteroBD.listaCarpetas();
      startManagingCursor(listaCarpetas_cursor);
      // One slot more than the folder count, because slot 0 holds the main folder.
      int numCarpetas=listaCarpetas_cursor.getCount()+1;
      // Preparo el array donde meto las carpetas
      listaCarpetas=new String[numCarpetas];
      idCarpetas=new long[numCarpetas];
      // Principal, clave 0
      listaCarpetas[0]=getString(R.string.principal);
      // The main folder uses id 0, which is also the target passed when the move dialog opens with
      // nothing else chosen.
      idCarpetas[0]=0;
      // Folders fill slots 1 to count in cursor order; for example, 3 folders give arrays of
      // length 4 with the main folder first.
      for (int i=1; i<=listaCarpetas_cursor.getCount(); i++){
         listaCarpetas[i]=listaCarpetas_cursor.getString(listaCarpetas_cursor.getColumnIndexOrThrow("titulo"));
         idCarpetas[i]=listaCarpetas_cursor.getLong(listaCarpetas_cursor.getColumnIndexOrThrow("_id"));
         listaCarpetas_cursor.moveToNext();   
      }    
      //////////// Fin listado de carpetas ///////////////////////////////////
      Barra miBarra=new Barra(this,true,miLicencia);
      // The bar style is applied only on Honeycomb (API 11) or later.
      if (VersionAndroid.isAndroid30()) { miBarra.estiloBarra(); }  
      miBarra.resteoLogo();
      
   }

   // ///////REBUSCO /////////////
   private void rebusco(String qBusco) {
      // The position is saved before the adapter is replaced. For example, with row 5 first and
      // its top 12 px above the list, the refresh calls setSelectionFromTop(5, -12).
      indexPosLista = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      top = (v == null) ? 0 : (v.getTop());
      // The cursor of the results being replaced is released at the end, so refreshes do not
      // pile up cursors.
      Cursor viejo=rbusCursor;
      // The new cursor is handed to the activity so the activity manages its lifecycle.
      rbusCursor=miPorteroBD.busco(qBusco);
      startManagingCursor(rbusCursor);
      int numResultados=rbusCursor.getCount();
      // When nothing matches, the message is set and the count and the list are emptied.
      if (numResultados==0) {
         TextView noHayResultados=(TextView) findViewById(R.id.noHayResultados);
         noHayResultados.setText(getString(R.string.sin_resultados,qBusco));
         ((TextView) findViewById(R.id.resultadoString)).setText("");
         setListAdapter(null);
      }
      else {
         String countString=getResources().getQuantityString(R.plurals.resultados_busqueda, numResultados, numResultados, qBusco);
         TextView resultadoString=(TextView) findViewById(R.id.resultadoString);
         resultadoString.setText(countString);
         // Relleno la lista
         String[] from=new String[] {"titulo"};
         int[] to = new int[] { R.id.titulo_lista };    
         NotasACelda miAdaptador=new NotasACelda(this, R.layout.mi_celda,rbusCursor, from, to);
         setListAdapter(miAdaptador);
         // Restores the saved position on the new adapter. If the list shrank below the saved
         // index, the list view handles the out-of-range position itself.
         getListView().setSelectionFromTop(indexPosLista, top); 
      }
      if (viejo!=null) { stopManagingCursor(viejo); viejo.close(); }
   }
   
   // //////// Pinchan en un resultado de la lista ///////////
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id){
      super.onListItemClick(l, v, position, id);
      // In move mode, a tap moves the pending row only when the tapped row is a folder, meaning
      // tipoRow returns a title. Any other row just cancels the move.
      if (modoACarpeta) {
         // Muevo la nota o carpeta si id es una carpeta
         if (miPorteroBD.tipoRow(id) != null) {  
            // Muevo a la carpeta pulsada
            miPorteroBD.aCarpeta(idMuevo, id); 
            // Reseteo el modoACarpeta
            modoACarpeta=false;
            idMuevo=-1;
            rebusco(qBusco);
         }
         else {
            // No es una carpeta, reseteo
            modoACarpeta=false;
            idMuevo=-1;
         }
      }
      else {
         // Outside move mode, a tap opens the row the same way the context menu's Open item does.
         abrirItem(id);
      }
   }

   //////////// Menu CONTEXTUAL ///////////////////////////////
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // tipoRow returns a title for folders and null for notes; this decides which menu set is
      // built below.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Compruebo si es nota o carpeta
      TextView texto = (TextView) info.targetView.findViewById(R.id.titulo_lista);
      String tituloPulsado= texto.getText().toString();
      String tituloCarpeta=miPorteroBD.tipoRow(info.id);
      menu.setHeaderTitle(getString(R.string.popmenu_titulo) + " " + tituloPulsado);
      super.onCreateContextMenu(menu, v, menuInfo);
      // Licensed users get the full set, which differs for notes and folders. Unlicensed users get
      // four note actions whatever the row type.
      if (miLicencia.tengoLicencia()) {
         // Note menu: open, edit, share, move, export, password, delete. The group ids order the
         // items.
         if (tituloCarpeta==null) {
            menu.add(0,Nota.ABRIR,0,R.string.popmenu_abrir);
            menu.add(1,Nota.EDITAR_N,0,R.string.popmenu_editar);
            menu.add(3,Nota.COMPARTIR,0,R.string.enviar);
            menu.add(4,Nota.A_CARPETA,0,R.string.popmenu_mover_carpeta);
            menu.add(5,Nota.EXPORTAR_TXT,0,R.string.menu_exportar);
            menu.add(6,Nota.CONTRASENA,0,R.string.menu_paso);
            menu.add(7,Nota.BORRAR,0,R.string.popmenu_borrar);
         }
         else {
            // Folder menu: open, rename, export, delete and password, with no share or move.
            menu.add(0,Nota.ABRIR,0,R.string.popmenu_abrir_c);
            menu.add(1,Nota.EDITAR_C,0,R.string.popmenu_renombrar_c);
            menu.add(3,Carpeta.EXPORTAR_TXT_C,0,R.string.menu_exportar);
            menu.add(5,Nota.BORRAR,0,R.string.popmenu_borrar_c);
            menu.add(6,Nota.CONTRASENA,0,R.string.menu_paso); 
         }
      }
      else  {
         // The same four items are added for folders too, so EDITAR_N and COMPARTIR can reach a
         // folder id here.
         menu.add(0,Nota.ABRIR,0,R.string.popmenu_abrir);
         menu.add(1,Nota.EDITAR_N,0,R.string.popmenu_editar);
         menu.add(3,Nota.COMPARTIR,0,R.string.enviar);
         menu.add(7,Nota.BORRAR,0,R.string.popmenu_borrar);
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean result=true;
      // Each case reads the row from the menu info into the shared field info before acting.
      switch (item.getItemId()) {
         case Nota.ABRIR: { 
            // Abrir
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            abrirItem(info.id);
         }
         break;
         case Nota.BORRAR: { 
            // Borrar
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Compruebo si es carpeta o nota
            String laconfirmacion;
            // The confirmation text depends on whether the row is a folder, since deleting a
            // folder also deletes its contents in dialogClickListener.
            if (miPorteroBD.tipoRow(info.id)==null) {
               laconfirmacion=getString(R.string.borrar_confirmacion);
            }
            else {
               laconfirmacion=getString(R.string.borrar_confirmacion_carpeta);
            }
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            // Recupero el titulo
            TextView texto = (TextView) info.targetView.findViewById(R.id.titulo_lista);
            // The message is the confirmation text followed by the quoted row title. The buttons
            // share dialogClickListener, which tells them apart by the which value.
            builder.setMessage(laconfirmacion + " '"+ texto.getText().toString()+"'").setPositiveButton(R.string.borrar_si, dialogClickListener).setNegativeButton(R.string.txt_cancel, dialogClickListener).show();
         }
         break;
         case Nota.COMPARTIR: {
            // Enviar (compartir)
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // For a password-protected row, the request goes to miKan.pidoContrasena with the
            // action code instead of running directly.
            if (miPorteroBD.tengoPaso(info.id)) {
               miKan.pidoContrasena(this, info.id,0, Nota.COMPARTIR);
            }
            else {
               // Licensed users get miNota.modoCompartir; the others get a direct compartirNota.
               if (miLicencia.tengoLicencia()) {
                  miNota.modoCompartir(info.id, this);
               }
               else {
                   miNota.compartirNota(info.id);
               }
            }
         }
         break;
         case Nota.EDITAR_N: {
            // Editar nota
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Editing needs the note's folder id, looked up for both the password path and the
            // direct path.
            if (miPorteroBD.tengoPaso(info.id)) {
                  miKan.pidoContrasena(this, info.id,miPorteroBD.getCarpeta(info.id), Nota.EDITAR_N);
            }
            else {
               miNota.editarNota(info.id,miPorteroBD.getCarpeta(info.id));
            }
         }
         break;
         case Nota.A_CARPETA: {
            // Paso abrir en dialogo mover carpeta
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            idMuevo=info.id;
            // The target starts at the main folder (id 0), matching the dialog's preselected first
            // choice.
            idCarpetaMuevoA=0;
            abroDialogoMoverACarpeta();
         }
         break;
         case Carpeta.EXPORTAR_TXT_C: {
            // Exportar carpeta
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The folder title from tipoRow is passed along with its id for the export.
            Carpeta miCarpeta=new Carpeta(this);
            String suTitulo=miPorteroBD.tipoRow(info.id);
            miCarpeta.exportarCarpeta(info.id, suTitulo, this);
         }
         break;
         case Nota.EDITAR_C: {
            // Renombrar carpeta
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            abroDialogoRenombrarCarpeta(info.id);
         }
         break;
         case Nota.EXPORTAR_TXT: {
            // Exportar nota
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
             if (miPorteroBD.tengoPaso(info.id)) {
                 miKan.pidoContrasena(this, info.id,0, Nota.EXPORTAR_TXT);
             }    
             else { 
                miNota.exportarNota(info.id,this);
             }   
         }
         break;
         case Nota.CONTRASENA: {
            // Añadir/quitar password.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Folders pass -1 as the note id and their own id as the folder id; notes pass their
            // id and folder 0. This is the reverse of the note case below.
            if (miPorteroBD.tipoRow(info.id)!=null) {
               // Es una carpeta
               if (miPorteroBD.tengoPaso(info.id)) {
                  // A folder that already has a password goes through the password prompt; one
                  // without goes to the add-password dialog.
                  miKan.pidoContrasena(this, -1, info.id, Carpeta.CONTRASENA);
               }
               else { 
                  miKan.abroDialogoAnadirPaso(this, -1,info.id, Carpeta.CONTRASENA);
               }   
            }    
            else {
               // Es una nota
               if (miPorteroBD.tengoPaso(info.id)) {
                  miKan.pidoContrasena(this, info.id, 0,Nota.CONTRASENA);
               } 
               else {
                  // A note without a password opens the add-password dialog directly.
                  miKan.abroDialogoAnadirPaso(this, info.id,0,Nota.CONTRASENA);
               }
            }
         }    
         break;
         default: {
            result = super.onContextItemSelected(item);
         }
      }
      return result;
   }

   // Refresco los resultados al recuperar el foco
   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      // Runs the query again on every focus change, both gained and lost, so edits made in other
      // screens show up on return.
      rebusco(qBusco);
   }
   
   // ///////// MENU /////////////////////////////////////////////////////////////////////////
   @Override
   public boolean onCreateOptionsMenu(Menu menu){
      super.onCreateOptionsMenu(menu);
      // Definicion de opciones de menu
      menu.add(0,2,0,R.string.menu_lista).setIcon(R.drawable.ic_menu_list);
      // Returning true makes the menu shown; item id 2 is handled in onMenuItemSelected.
      return true;
   }

   private void abrirItem(long id) {
      // A non-null title marks a folder; that title also becomes the header extra of the folder
      // screen.
      String tituloCarpeta=miPorteroBD.tipoRow(id);
      // Recojo la clave de su carpeta
      long carpeta=miPorteroBD.getCarpeta(id);
      
      // Notes are opened through Nota with their parent folder id.
      if (tituloCarpeta==null) { 
         miNota.abrirNota(id,carpeta);
      }
      else {
         // Si es carpeta abro su listado
         Intent i = new Intent(this, ListadoCarpeta.class);
         // Llamo segundo activity, con extras para pasar titulo
         i.putExtra("_id", id);
         i.putExtra("titulo", tituloCarpeta);
         // The folder list is opened for a result with Carpeta.ABRO_PANTALLA as the request code.
         startActivityForResult(i, Carpeta.ABRO_PANTALLA);
      }
   }

   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
      boolean result=true;
      switch (item.getItemId()) {
         // Both the list item and the action bar home button close the search screen.
         case 2: { 
            finish();
         }
         break;
         case android.R.id.home: {
            finish();
         }
         break;
         default: {
            result=super.onMenuItemSelected(featureId,item);   
         }
      }
      return result;
   }
   
   /**
    * Handles the delete confirmation for the row stored in info by onContextItemSelected.
    */
   DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         switch (which){
            case DialogInterface.BUTTON_POSITIVE:
               // Borro todas si es carpeta
               String tituloCarpeta=miPorteroBD.tipoRow(info.id);
               if (tituloCarpeta!=null) {
                  // For a folder, each row listed by listadoCarpeta is deleted first, then the
                  // folder itself. Only the rows that cursor returns are removed.
                  Cursor cuenta=miPorteroBD.listadoCarpeta(info.id);
                  startManagingCursor(cuenta);
                  // Walks the cursor by count, calling moveToNext after each delete.
                  for (int i=0;i<cuenta.getCount();i++) {
                     miPorteroBD.borroRow(cuenta.getLong(cuenta.getColumnIndexOrThrow("_id")));
                     cuenta.moveToNext();
                  }
                  // Lo borro a el
                  miPorteroBD.borroRow(info.id);
               }
               else {
                  miPorteroBD.borroRow(info.id);
               }
               // Refreshes so the deleted rows leave the results.
               rebusco(qBusco);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
               dialog.cancel();
               break;
         }
      }
   };
   

   private void abroDialogoMoverACarpeta() {
      // Creo el dialogo modal
      dialogoACarpeta=new AlertDialog.Builder(this);
      dialogoACarpeta.setTitle(R.string.txt_mover_carpeta);
      // The list shows listaCarpetas with slot 0 checked. Picking slot i sets the target to
      // idCarpetas[i]; for example, slot 2 gives the id of the second folder read in onCreate.
      dialogoACarpeta.setSingleChoiceItems(listaCarpetas,0,new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            idCarpetaMuevoA=idCarpetas[whichButton]; 
         }});
      // On accept, the row is moved first and its folder read back. A match shows the success
      // toast with no refresh; otherwise the move is tried again, "Error" is shown if it returns
      // false, and the list refreshes.
      dialogoACarpeta.setPositiveButton(R.string.dialogoAceptar,new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
             // Muevo la nota a la carpeta y compruebo despues si ya esta en esa carpeta
             miPorteroBD.aCarpeta(idMuevo,idCarpetaMuevoA);
             // Compares a Long with a long, so the value is unboxed and compared numerically.
             Long suCarpetaActual=miPorteroBD.getCarpeta(idMuevo);
             if (suCarpetaActual==idCarpetaMuevoA) {
                // YA ESTÁ EN ESA CARPETA
                tostada.mostrarMensaje(getString(R.string.muevo_ok_mens));
             }  
             else {
                if (!miPorteroBD.aCarpeta(idMuevo, idCarpetaMuevoA)) {
                   // no pudo moverla
                   tostada.mostrarMensaje("Error");
                }
                rebusco(qBusco);
             }
          }});
      // Cancel clears both pending ids so a later tap cannot act on them.
      dialogoACarpeta.setNegativeButton(R.string.txt_cancel,new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
              idMuevo=-1;
              idCarpetaMuevoA=-1;
          }});
      dialogoACarpeta.create();
      dialogoACarpeta.show();         
   }
   
   
 //***************** RENOMBRAR CARPETA *********************/
   private void renombrarCarpetaEnBD(String nombreCarpeta, long idRenombro){
      // An empty name only shows a toast. A name is saved only when the id is set, and the list
      // refreshes only when renombroCarpeta reports success.
      if (nombreCarpeta.length()==0) {
         // Mensaje de usuario
         tostada.mostrarMensaje(getString(R.string.no_nombre_carpeta));
      }    
      else {
         // Lo guardo en base de datos
         if ((idRenombro!=-1)&&(miPorteroBD.renombroCarpeta(nombreCarpeta, idRenombro))) {
            rebusco(qBusco);
         }
      }   
   }
   
   /**
    * Builds the rename dialog with the current folder title filled in. The speak button works only
    * when some activity handles speech recognition; otherwise it is disabled.
    */
   private void abroDialogoRenombrarCarpeta(long suId) {
      // Both ids are set, but the save button reads idRenombro.
      idMuevo=suId;
      idRenombro=suId;
      anadirC=LayoutInflater.from(this).inflate(R.layout.anadir_carpeta, null);
      ImageButton speakButton = (ImageButton) anadirC.findViewById(R.id.btn_speak);
      PackageManager pm = getPackageManager();
      // Asks the package manager for activities that handle the speech recognition intent; an
      // empty list means nothing can take voice input.
      List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
      if (activities.size() != 0)
      {
         speakButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               startVoiceRecognitionActivity();
            }
         });
      }
      else
      {
         speakButton.setEnabled(false);
      }
      dialogoAnadirCarpeta=new AlertDialog.Builder(this);
      dialogoAnadirCarpeta.setTitle(R.string.txt_renom_carpeta);
      dialogoAnadirCarpeta.setView(anadirC);
      nombreCarpetaInput = (EditText) anadirC.findViewById(R.id.nombre_carpeta_nueva);
      // tipoRow gives the folder's current title, used as the starting text.
      nombreCarpetaInput.setText(miPorteroBD.tipoRow(suId));
      dialogoAnadirCarpeta.setPositiveButton(R.string.txt_guardar,new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            String nombreCarpeta=nombreCarpetaInput.getText().toString();
            // The text is read when Save is pressed, so it includes any voice result placed in the
            // field.
            renombrarCarpetaEnBD(nombreCarpeta,idRenombro);  
         }});
      dialogoAnadirCarpeta.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
          }});
      dialogoAnadirCarpeta.create();
      dialogoAnadirCarpeta.show();  
   }
   
   private void startVoiceRecognitionActivity()
   {
      // Free-form recognition with a folder-name prompt; the answer comes back in
      // onActivityResult.
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voz_carpeta_prompt));
      startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The first recognition match goes into the name field of the rename dialog.
      if (requestCode==VOICE_RECOGNITION_REQUEST_CODE && resultCode==RESULT_OK) {
         List<String> matches=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
         // Writes into the input of the most recently built rename dialog.
         nombreCarpetaInput.setText(matches.get(0));
      }
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      // Coming back to the screen cancels any pending move.
      modoACarpeta=false;
      idMuevo=-1;
   }
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Closes the database helper opened in onCreate.
      miPorteroBD.close();      
   } 
   
}
