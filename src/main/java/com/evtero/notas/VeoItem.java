/*
 * Shows one note from a folder and lets the user page through that folder's notes with arrow
 * buttons or a horizontal fling. From the same screen the user can edit, share, export, move,
 * delete or password-protect the note. mRowId and mCarpetaId say which note and folder are shown,
 * and libreta is the folder's cursor, whose position is the note on screen. abierto and protegida
 * track whether the note has a password and whether it has been unlocked here. rellenoCampos
 * redraws everything: with muevo false it reopens the cursor and seeks to mRowId, and with muevo
 * true it redraws from the position that navigation already set. Locked actions first go through a
 * password prompt, either Kancerbero's or the local pidoContrasena/dimeMaestraActual dialogs,
 * which set abierto on success.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import com.evtero.notas.utils.ArchivosInOut;

public class VeoItem extends Activity {
    /**
     * Id of the note shown; it stays null only if neither saved state nor the launching intent
     * supplied one, and rellenoCampos does nothing while it is null.
     */
    private Long mRowId;
    private Long mCarpetaId;
    /**
     * listaCarpetas and idCarpetas are parallel arrays for the move dialog: index 0 is the main
     * folder with id 0, and index i from 1 up holds the (i-1)-th row of the folder cursor read in
     * onCreate.
     */
    private String[] listaCarpetas;
    private long[] idCarpetas;

    private TextView mTituloText;
    private TextView mFechaText;
    private TextView mTextoText;
    private TextView paginacion;
    private Button desbloquear;
    private ImageButton contraBot;

    /**
     * Cursor over the notes of folder mCarpetaId; navigation moves it, and rellenoCampos replaces
     * it whenever muevo is false.
     */
    private Cursor libreta;
    private Button botDer;
    private Button botIzq;
    private Button botHome;
    private Button botShare;
    private Button botEdit;

    private ScrollView miScroll;
    private TableLayout cuerpo;

    private float iniX;
    private float finX;

    /**
     * abierto means the note text may be shown; protegida records whether the note had a password
     * when it was last selected, and the share action branches on it.
     */
    private boolean abierto;
    private boolean protegida;
    /**
     * Set by in-screen navigation so rellenoCampos keeps the current cursor position instead of
     * requerying and seeking back to mRowId.
     */
    private boolean muevo;

    /**
     * Folder id picked in the move dialog; set to 0 before the dialog opens so accepting without
     * touching the list matches the preselected index 0, and set to -1 on cancel.
     */
    private long idCarpetaMuevoA;

    private BaseDatos miPorteroBD;
    private Kancerbero miKan;
    private Nota miNota;
    private Tostadora tostada;
    private Licencia miLicencia;


    private Context miContexto;

    private ImageButton contraHelp;
    /**
     * Holds the password dialog shown last, so its help button can dismiss it before opening the
     * master-password dialog.
     */
    private AlertDialog alertPidoPasoNota = null;
    private AlertDialog.Builder dialogoACarpeta;
    private EditText nombrePasoInput;
    private AlertDialog.Builder dialogoPidoPaso;
    private int laAccion;


    /**
     * Answers the delete confirmation: the positive button removes row mRowId and closes the
     * screen, and the negative button only closes the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    miPorteroBD.borroRow(mRowId);
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        miPorteroBD = new BaseDatos(this);
        // The database must be open before tengoPaso below and before every handler that queries
        // it; onDestroy closes it.
        miPorteroBD.open();
        miKan = new Kancerbero(this);
        miNota = new Nota(this);
        miContexto = this;

        setContentView(R.layout.viendo);
        //Abro la licencia
        miLicencia = Licencia.getInstance(this);

        mTituloText = (TextView) findViewById(R.id.nt_Titulo);
        mFechaText = (TextView) findViewById(R.id.nt_Fecha);
        mTextoText = (TextView) findViewById(R.id.nt_Texto);
        paginacion = (TextView) findViewById(R.id.paginacion);
        desbloquear = (Button)findViewById(R.id.desbloquearNota);
        // Both password buttons start hidden; rellenoCampos shows whichever fits the note's lock
        // state.
        desbloquear.setVisibility(View.GONE);
        contraBot = (ImageButton)findViewById(R.id.btn_contra);
        contraBot.setVisibility(View.GONE);
        tostada = new Tostadora(this, paginacion);

        // Saved state wins over the intent, and extras are only read when no id was saved;
        // Bundle.getLong yields 0 for a missing key, so an intent without "_id" sets mRowId to 0,
        // not null.
        mRowId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        mCarpetaId = (savedInstanceState == null) ? null :
            (Long) savedInstanceState.getSerializable("carpeta");
        if (mRowId == null){
            Bundle extras = getIntent().getExtras();
            if (extras != null){
                mRowId = (extras != null) ? extras.getLong("_id") : null;
                mCarpetaId = (extras != null) ? extras.getLong("carpeta") : null;
            }
         }

        // A note that has a stored password starts locked and marked protected.
        if (miPorteroBD.tengoPaso(mRowId)){
            abierto = false;
            protegida = true;
        }else{
            abierto = true;
            protegida = false;
        }
        muevo = false;

        botDer = (Button)findViewById(R.id.botDer);
        botDer.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Walks forward past rows whose id equals the current note's until a different id
	        	// turns up or the last row is reached, in which case nothing changes. For example,
	        	// with the cursor on row 2 of 5 it moves to row 3 and shows that note.
	        	while (!libreta.isLast()){
	        		libreta.moveToNext();
	        		if (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
	        			mRowId = libreta.getLong(libreta.getColumnIndexOrThrow("_id")) ;
	        			if (miPorteroBD.tengoPaso(mRowId)){
	        				abierto = false;
	        				protegida = true;
	        			}else{
	        				abierto = true;
	        				protegida = false;
	        			}

	        			// Marks the move as in-screen so rellenoCampos draws the new cursor row
	        			// rather than seeking back to the old id.
	        			muevo = true;
	        			rellenoCampos();
	        			break;
	        		}
	        	}
			}
        });

    	botIzq = (Button)findViewById(R.id.botIzq);
    	botIzq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Mirror of the right button: steps backward until a different id or the first
	        	// row.
	        	while (!libreta.isFirst()){
	        		libreta.moveToPrevious();
	        		if (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
	        			mRowId = libreta.getLong(libreta.getColumnIndexOrThrow("_id")) ;
	        			if (miPorteroBD.tengoPaso(mRowId)){
	        				abierto = false;
	        				protegida = true;
	        			}else{
	        				abierto = true;
	        				protegida = false;
	        			}
	        			muevo = true;
	        			rellenoCampos();
	        			break;
	        		}
	        	}
			}
    	});

        botHome = (Button)findViewById(R.id.botHome);
        botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        botShare = (Button)findViewById(R.id.botShare);
    	botShare.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
                // With a license, a locked note needs its password first (action COMPARTIR), an
                // unlocked protected note is shared by compartirNota, and an unprotected one goes
                // through modoCompartir. Without a license, compartirNota runs whatever the lock
                // state.
                if (miLicencia.tengoLicencia() == true) {
                    if (abierto){
                        if (protegida){
                            miNota.compartirNota(mRowId);
                        }else{
                            miNota.modoCompartir( mRowId, VeoItem.this);
                        }
                    }else{
                        miKan.pidoContrasena(VeoItem.this, mRowId, mCarpetaId, Nota.COMPARTIR);
                    }

                }else{
                    miNota.compartirNota(mRowId);
                }
    		}
    	});

    	botEdit = (Button)findViewById(R.id.botEdit);
    	botEdit.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// An unlocked note opens the editor directly; a locked one asks for its password
    			// and passes EDITAR_N as the action to run afterwards.
    			if (abierto){
                    miNota.editarNota(mRowId, mCarpetaId);
                }else{
                	miKan.pidoContrasena(VeoItem.this, mRowId, mCarpetaId,Nota.EDITAR_N);
                }
    		}
    	});

    	desbloquear.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			pidoContrasena();
    		}
    	});

    	Cursor solCarpetas = miPorteroBD.listaCarpetas();
    	startManagingCursor(solCarpetas);
    	// Both arrays are one longer than the folder count because slot 0 is reserved for the main
    	// folder.
    	listaCarpetas = new String[solCarpetas.getCount()+1];
    	idCarpetas = new long[solCarpetas.getCount()+1];
    	listaCarpetas[0] = getString(R.string.principal);
    	idCarpetas[0] = 0;

    	// Each pass reads the current row and then advances, so row i-1 fills slot i; this relies
    	// on the cursor already resting on its first row when listaCarpetas returns it. With two
    	// folders the arrays have length 3, and i=1 and i=2 read the first and second rows.
    	for (int i = 1; i <= solCarpetas.getCount(); i++){
    		listaCarpetas[i] = solCarpetas.getString(solCarpetas.getColumnIndexOrThrow("titulo"));
    		idCarpetas[i] = solCarpetas.getLong(solCarpetas.getColumnIndexOrThrow("_id"));
    		solCarpetas.moveToNext();
    	}

        cuerpo = (TableLayout)findViewById(R.id.cuerpo);

    	miScroll = (ScrollView)findViewById(R.id.elScroll);
    	miScroll.scrollTo(0, 0);

    	// A fling hands the start and end x positions to escuchoSwipe, and a double tap behaves
    	// like the edit button.
    	final GestureDetector gestureDetectorTexto = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

    		@Override
    		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocidadX, float velocidadY) {
   		      escuchoSwipe( e1.getX(), e2.getX() );
   		      return(true);
    		}

    		@Override
    		public boolean onDoubleTap(MotionEvent e) {
    			if (abierto){
                    miNota.editarNota(mRowId, mCarpetaId);
                }else{
                	miKan.pidoContrasena(miContexto, mRowId,mCarpetaId,Nota.EDITAR_N);
                }

    			return(true);
    		}
    	});

    	miScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Whatever the detector does not consume is left to the ScrollView, so ordinary
				// vertical scrolling still works.
				return gestureDetectorTexto.onTouchEvent(event);
			}
		});

        Barra miBarra = new Barra(this, true, miLicencia);
        // estiloBarra is applied only when VersionAndroid.isAndroid30 reports true; resteoLogo
        // runs in every case.
        if (VersionAndroid.isAndroid30() == true){
            miBarra.estiloBarra();
        }
        miBarra.resteoLogo();
    }

    /**
     * Same forward step as the right button, written as a method.
     */
    private void siguiente(){
        while (!libreta.isLast()){
            libreta.moveToNext();
            if (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
                mRowId = libreta.getLong(libreta.getColumnIndexOrThrow("_id")) ;
                if (miPorteroBD.tengoPaso(mRowId)){
                    abierto = false;
                    protegida = true;
                }else{
                    abierto = true;
                    protegida = false;
                }
                muevo = true;
                rellenoCampos();
                break;
            }
        }
    }

    /**
     * Same backward step as the left button.
     */
    private void anterior(){
        while (!libreta.isFirst()){
            libreta.moveToPrevious();
            if (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
                mRowId = libreta.getLong(libreta.getColumnIndexOrThrow("_id")) ;
                if (miPorteroBD.tengoPaso(mRowId)){
                    abierto = false;
                    protegida = true;
                }else{
                    abierto = true;
                    protegida = false;
                }
                muevo = true;
                rellenoCampos();
                break;
            }
        }
    }

    /**
     * Acts only when both x positions are above 0, and the horizontal distance must exceed a third
     * of cuerpo's measured width. With a width of 900 the threshold is 300: a fling from x=700 to
     * x=300 covers 400 and moves to the next note, while one from 300 to 700 moves to the previous
     * note.
     */
    private void escuchoSwipe(float pulso, float levanto){
      float anchoPag = cuerpo.getMeasuredWidth();
      if (pulso > 0 && levanto > 0){
    	  if (pulso > levanto){
        	  if ((pulso - levanto) > (anchoPag / 3)){
        		  boolean haySiguiente = false;
        		  // The loop ends either at the last row, leaving the note unchanged, or at the
        		  // first row whose id differs from the shown note, which it then displays.
        		  while (!haySiguiente){
        			  if (libreta.isLast()){
        				  haySiguiente = true;
        			  }else{
        				  libreta.moveToNext();
        				  if (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
        						mRowId = libreta.getLong(libreta.getColumnIndexOrThrow("_id")) ;
        						if (miPorteroBD.tengoPaso(mRowId)){
        							abierto = false;
        							protegida = true;
        						}else{
        							abierto = true;
        							protegida = false;
        						}
        	        			muevo = true;
        	        			haySiguiente = true;
        	        			rellenoCampos();
        				  }
        			  }
        		  }
        	  }
    	  }else{
    		  // A drag to the right runs this backward branch; equal positions also land here, but
    		  // a distance of 0 never passes the threshold.
    		  if ((levanto - pulso) > (anchoPag / 3)){
            		  boolean hayAnterior = false;
            		  while (!hayAnterior){
            			  if (libreta.isFirst()){
            				  hayAnterior = true;
            			  }else{
            				  libreta.moveToPrevious();
            				  if (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
                    					mRowId = libreta.getLong(libreta.getColumnIndexOrThrow("_id")) ;
                    					if (miPorteroBD.tengoPaso(mRowId)){
                    						abierto = false;
                    						protegida = true;
                    					}else{
                    						abierto = true;
                    						protegida = false;
                    					}
            	        				muevo = true;
            	        				hayAnterior = true;
            	        				rellenoCampos();
            				  }
            			  }
            		  }
              }
    	  }
      }
    }

    /**
     * Shows the 1-based position over the row count, so cursor position 0 of 4 rows reads "1 / 4".
     * The right arrow is hidden on the last row and the left arrow on the first.
     */
    private void actualizarPaginacion(){
    	int numNotas = libreta.getCount();
    	int numEstaNota = libreta.getPosition();
    	paginacion.setText( new StringBuilder(Integer.toString(numEstaNota+1)).append(" / ").append(Integer.toString(numNotas)).toString() );

    	if (libreta.getCount() == 0){
            botDer.setVisibility(Button.INVISIBLE);
            botIzq.setVisibility(Button.INVISIBLE);
    	}

        if (libreta.isLast()){
			botDer.setVisibility(Button.INVISIBLE);
		}else{
			botDer.setVisibility(Button.VISIBLE);
		}

		if (libreta.isFirst()){
			botIzq.setVisibility(Button.INVISIBLE);
		}else{
			botIzq.setVisibility(Button.VISIBLE);
		}
    }


    /**
     * Does nothing while mRowId is null. Otherwise it redraws the title, text, lock views and page
     * counter from libreta's current row.
     */
    private void rellenoCampos() {
        if (mRowId != null) {
        	if (!muevo){
        		if (libreta != null) { stopManagingCursor(libreta); libreta.close(); } // the previous fill's cursor
        		// The folder is requeried on every fresh fill, so edits, moves and deletions made
        		// elsewhere show up.
        		libreta = miPorteroBD.listadoCarpeta(mCarpetaId);
        		startManagingCursor(libreta);
        		// Seeks forward from the cursor's starting row to the row whose id is mRowId; the
        		// loop has no end check, so mRowId must be one of this folder's rows.
        		while (libreta.getLong(libreta.getColumnIndexOrThrow("_id")) != mRowId){
        			libreta.moveToNext();
        		}

        		// On a fresh fill a locked note prompts for its password at once. Paging onto a
        		// locked note skips this and only shows the unlock button.
        		if (!abierto){
            		pidoContrasena();
            	}
        	}

        	actualizarPaginacion();

            mTituloText.setText(libreta.getString(libreta.getColumnIndexOrThrow("titulo")));
            // A locked note keeps its title visible but hides the date and text and shows the
            // unlock button.
            if (!abierto){
            	mTextoText.setText("protected");
                mFechaText.setVisibility(View.GONE);
                mTextoText.setVisibility(View.GONE);

                desbloquear.setVisibility(View.VISIBLE);
            }else{
            	desbloquear.setVisibility(View.GONE);
                mTextoText.setVisibility(View.VISIBLE);
                mTextoText.setText(libreta.getString(libreta.getColumnIndexOrThrow("texto")));
            }

            // The font size is read again on each fill, so a change made in settings applies once
            // the screen resumes.
            mTituloText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ajustes.getPrefFontSize(getBaseContext()));
            mTextoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ajustes.getPrefFontSize(getBaseContext()));

            // tengoPaso is queried again rather than reading protegida, so a password just added
            // or removed is reflected. The change/remove button only appears for a protected note
            // that is unlocked.
            if (miPorteroBD.tengoPaso(mRowId) && abierto){
                contraBot.setVisibility(Button.VISIBLE);
                contraBot.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        miKan.abroDialogoCambioQuitoContra(VeoItem.this, mRowId, mCarpetaId);
                    }
                });
            }else{
            	contraBot.setVisibility(Button.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Licensed users get a different menu resource.
        if (miLicencia.tengoLicencia()){
            inflater.inflate(R.menu.nota_menu, menu);
        }else{
            inflater.inflate(R.menu.nota_menu_nolic, menu);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean resultado=false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                resultado = true;
                break;

            case R.id.menu_exportar:
                if(abierto == true) {
                    // Exports the title and text currently displayed, with the chosen encoding and
                    // folder; a null result means the export did not produce a file, and a sinSD
                    // toast is shown.
                    String resultadoExportacion=ArchivosInOut.Exportar(mTituloText.getText().toString(), mTextoText.getText().toString(), Ajustes.getPrefEncoding(this), Ajustes.getPrefExpFolder(this));
                    if(resultadoExportacion!=null){
                        ArchivosInOut.avisoExportado(getString(R.string.exportado_a)+ "\n" + resultadoExportacion, this);
                    }else{
                        tostada.mostrarMensaje(getString(R.string.sinSD));
                    }
                }else{
                    miKan.pidoContrasena(this, mRowId,mCarpetaId,Nota.EXPORTAR_TXT);
                }
                resultado=true;
                break;

            case R.id.menu_contra:
                // With no password the add-password dialog opens; an unlocked protected note goes
                // straight to change/remove, and a locked one asks for its password with action
                // CONTRASENA.
                if (!miPorteroBD.tengoPaso(mRowId)){
                    miKan.abroDialogoAnadirPaso(this, mRowId, mCarpetaId,Nota.CONTRASENA);
                }else{
                    if (abierto){
                        miKan.abroDialogoCambioQuitoContra(this, mRowId, mCarpetaId);
                    }else{
                        miKan.pidoContrasena(this, mRowId, mCarpetaId, Nota.CONTRASENA);
                    }
                }
                resultado=true;
                break;

            case R.id.menu_editar:
                if (abierto){
                    miNota.editarNota(mRowId, mCarpetaId);
                }else{
                    miKan.pidoContrasena(this, mRowId,mCarpetaId,Nota.EDITAR_N);
                }
                resultado=true;
                break;

            case R.id.menu_compartir:
                if (miLicencia.tengoLicencia() == true) {
                    if (abierto){
                        if (protegida){
                            miNota.compartirNota(mRowId);
                        }else{
                            miNota.modoCompartir( mRowId, this);
                        }
                    }else{
                        miKan.pidoContrasena(this, mRowId, mCarpetaId, Nota.COMPARTIR);
                    }

                }else{
                    miNota.compartirNota(mRowId);
                }
                resultado=true;
                break;

            case R.id.menu_borrar:
                // Reads the note's title only for the confirmation text; the deletion itself
                // happens in dialogClickListener.
                Cursor miArticulo = miPorteroBD.listoRow(mRowId);
                startManagingCursor(miArticulo);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String tituloParaBorrar = miArticulo.getString(miArticulo.getColumnIndexOrThrow("titulo"));
                builder.setMessage(getString(R.string.borrar_confirmacion)+" '"+tituloParaBorrar+"'")
                    .setPositiveButton(R.string.borrar_si, dialogClickListener)
                    .setNegativeButton(R.string.txt_cancel, dialogClickListener).show();
                resultado=true;
                break;

            case R.id.menu_mover:
                // Matches the dialog's preselected index 0 so that accepting straight away targets
                // the main folder.
                idCarpetaMuevoA = 0;
                abroDialogoMoverACarpeta();
                resultado=true;
                break;

            default:resultado=super.onMenuItemSelected(featureId, item);
        }

        return resultado;
    }


		private void pidoContrasena(){
			LayoutInflater factory = LayoutInflater.from(this);
			// Builds and shows the note-password prompt. Empty input only shows a toast, and a
			// match from comparoPaso on the Kancerbero-processed input sets abierto and redraws. A
			// mismatch opens contrasenaDenegada.
			View textEntryView = factory.inflate(R.layout.paso_pedir, null);
			dialogoPidoPaso = new AlertDialog.Builder(this);
            dialogoPidoPaso.setIcon(R.drawable.dialogo_contrasena);
            dialogoPidoPaso.setTitle(R.string.txt_paso_title_protegido);
            dialogoPidoPaso.setView(textEntryView);
            nombrePasoInput = (EditText)textEntryView.findViewById(R.id.miPaso);
            dialogoPidoPaso.setCancelable(true);

            dialogoPidoPaso.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                if (nombrePasoInput.getText().toString().length() > 0){
	                	if (miPorteroBD.comparoPaso(miKan.pasoPorKan(nombrePasoInput.getText().toString()), mRowId)){
	                		abierto = true;
	                		// muevo is not changed here. After a fresh fill the note is requeried,
	                		// and because abierto is now true it does not prompt again.
	                		rellenoCampos();
	                	}else{
	                		contrasenaDenegada();
	                	}
	                }else{
	                    tostada.mostrarMensaje(getString(R.string.paso_campo_vacio));
	                }
	            }
	        });

            dialogoPidoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int whichButton){
	                //Canceled.
	            	dialog.cancel();

	            }
	        });

            alertPidoPasoNota = dialogoPidoPaso.create();
	        alertPidoPasoNota.show();

	        // The help button swaps this prompt for the master-password dialog.
	        contraHelp = (ImageButton)textEntryView.findViewById(R.id.botContra);
	        contraHelp.setOnClickListener( new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    alertPidoPasoNota.dismiss();
    				dimeMaestraActual();
    			}
    		});
		}

		/**
		 * Shows a non-cancelable wrong-password notice; its unlock button leads to the
		 * master-password dialog, and OK just closes it.
		 */
		public void contrasenaDenegada(){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.contrasena_erronea)
	                .setIcon(R.drawable.dialogo_contrasena)
	                .setTitle(R.string.tit_dialogo_paso)
	                .setCancelable(false)
	                .setPositiveButton(R.string.contrasena_desbloquear, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	dimeMaestraActual();
	                    }
	                })
	                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                         dialog.cancel();
	                    }
	                });
	        AlertDialog alert = builder.create();

	        alert.show();
	    }

		//Contrasena maestra
		private void dimeMaestraActual(){
			// Builds a prompt like pidoContrasena's but checks the master password from
			// preferences instead of the note's own password.
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.paso_pedir, null);
			AlertDialog.Builder dialogoPongoPaso = new AlertDialog.Builder(this);
            dialogoPongoPaso.setIcon(R.drawable.dialogo_contrasena);
            dialogoPongoPaso.setTitle(R.string.maestro_act_desbloq);
            dialogoPongoPaso.setView(textEntryView);
            // Points the shared input field at this dialog's EditText, so later positive-button
            // handlers read this layout.
            nombrePasoInput = (EditText)textEntryView.findViewById(R.id.miPaso);


            dialogoPongoPaso.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                if (nombrePasoInput.getText().toString().length() > 0){
	                	// The master password is compared as plain text with the stored
	                	// preference. A match unlocks only this note for this screen; the default
	                	// one unlocks nothing.
	                	if (nombrePasoInput.getText().toString().equals(Ajustes.getPrefMaestro(getBaseContext())) && !"1234".equals(Ajustes.getPrefMaestro(getBaseContext()))){
	                		abierto = true;
	                		rellenoCampos();

	                	}else{
	                		// On a failed match the prompt branches: if the stored master differs
	                		// from the literal, maestraPerdida shows the wrong-password text; if
	                		// it still equals the literal, the user is sent to set a master
	                		// password.
	                		if (!"1234".equals(Ajustes.getPrefMaestro(getBaseContext()))){
	                			miKan.maestraPerdida(getString(R.string.contrasena_erronea)+"\n\n", VeoItem.this);
	                		}else{
	                			miKan.irACambiarMaestra(VeoItem.this);
	                		}
	                	}
	                }else{
	                	tostada.mostrarMensaje(getString(R.string.paso_campo_vacio));
	                }
	            }
	        });

            dialogoPongoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int whichButton){
	                //Canceled.
	            	dialog.cancel();

	            }
	        });

            alertPidoPasoNota = dialogoPongoPaso.create();
	        alertPidoPasoNota.show();

	        contraHelp = (ImageButton)textEntryView.findViewById(R.id.botContra);
	        contraHelp.setOnClickListener( new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    alertPidoPasoNota.dismiss();
    				// Same branch as a failed match, but maestraPerdida gets no error prefix
    				// because nothing was typed.
    				if (!"1234".equals(Ajustes.getPrefMaestro(getBaseContext()))){
            			miKan.maestraPerdida("", VeoItem.this);
            		}else{
            			miKan.irACambiarMaestra(VeoItem.this);
            		}
    			}
    		});
		}

    /**
     * Selecting an item records its folder id. Accept moves the note only when that id differs
     * from the current folder, and mCarpetaId changes only if aCarpeta returns true. For example,
     * picking index 0 from folder 3 calls aCarpeta(mRowId, 0).
     */
    private void abroDialogoMoverACarpeta(){
    	dialogoACarpeta = new AlertDialog.Builder(this);
    	dialogoACarpeta.setTitle(R.string.txt_mover_carpeta);
    	dialogoACarpeta.setSingleChoiceItems(listaCarpetas, 0, new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int whichButton) {
    	    	  idCarpetaMuevoA = idCarpetas[whichButton];
    	      }
    	});

    	dialogoACarpeta.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			if (mCarpetaId != idCarpetaMuevoA){
    				if (miPorteroBD.aCarpeta(mRowId, idCarpetaMuevoA)) mCarpetaId = idCarpetaMuevoA;
    			// This toast appears whenever the chosen folder differs, whether or not aCarpeta
    			// reported success.
    			tostada.mostrarMensaje(getString(R.string.muevo_ok_mens));

    			}
    		}
    	});

    	dialogoACarpeta.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    			idCarpetaMuevoA = -1;
    		}
    	});

    	dialogoACarpeta.create();
    	dialogoACarpeta.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id, the folder and the unlock state so a recreated screen keeps an unlocked
        // note open.
        outState.putSerializable("_id", mRowId);
        outState.putSerializable("carpeta", mCarpetaId);
        outState.putSerializable("abierto", abierto);
        // Clearing muevo makes the next rellenoCampos requery the folder and seek back to mRowId.
        muevo = false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mRowId = (Long) savedInstanceState.getSerializable("_id");
        mCarpetaId = (Long) savedInstanceState.getSerializable("carpeta");
        // The cast assumes "abierto" was saved by onSaveInstanceState above.
        abierto = (Boolean) savedInstanceState.getSerializable("abierto");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground redraws the note; on first start muevo is false, so this
        // is where libreta is first opened.
        rellenoCampos();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A successful return from the editor unlocks the note, since editing needed access. Any
        // other OK result, or a result other than 1, requeries and redraws, while result 1 closes
        // this screen.
        if (resultCode == RESULT_OK){
            if (requestCode == Nota.PANTALLA_EDITAR){
                abierto = true;
            }
            muevo = false;
            rellenoCampos();
        }else if (resultCode == 1){
            finish();
        }else{
            muevo = false;
            rellenoCampos();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the open in onCreate.
        miPorteroBD.close();
    }
}
