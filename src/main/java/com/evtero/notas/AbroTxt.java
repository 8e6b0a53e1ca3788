/*
 * Shows a text file received through the launching intent's data URI and lets the user import it
 * as a note. onCreate derives a title from the file name when it ends in ".txt", reads the whole
 * stream into the body using the preferred encoding, and wires the save, home and back buttons.
 * guardarNota fills in a missing title from the start of the body, inserts the note with BaseDatos
 * and opens the main notes screen only when the insert returns a positive id. The title dialog and
 * the options menu also end in guardarNota, so titNota and cuerpoNota, set in onCreate, are state
 * shared by all these paths.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AbroTxt extends Activity {

	private TextView mTituloText;
	private TextView mTextoText;
	
	private View separador;
	
	private AlertDialog.Builder dialogoAnadirTitulo;

	
	private Uri uri;
	
	private String cuerpoNota;
	private String titNota;
	private View anadirTit;
	private EditText nombreTitInput;
	
	private Button botGuardar;
	private Button botHome;
	private Button botBack;
	
	private Licencia miLicencia;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.abrirtxt);
	    
		mTituloText = (TextView) findViewById(R.id.nt_Titulo);
		mTextoText = (TextView) findViewById(R.id.nt_Texto);
		separador = findViewById(R.id.separador);
		Intent intent = getIntent();
		uri = intent.getData();

		miLicencia = Licencia.getInstance(this);
		
		File miAttach = new File(uri.toString());
		if (miAttach.getName().endsWith(".txt")) {
			String tituloNota = miAttach.getName().replace("_", " ");
			// Underscores become spaces and the last four characters (".txt") are dropped, so
			// "Lista_compra.txt" gives the title "Lista compra".
			titNota = tituloNota.substring(0, tituloNota.length() - 4);
			 //Titulo
			mTituloText.setText(titNota);
		}
		else {
			// A null title tells guardarNota to derive one from the body.
			titNota = null;
			mTituloText.setVisibility(View.GONE);
			separador.setVisibility(View.GONE);
		}
		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			// If the URI cannot be opened, is stays null and the body is read as empty.
			e.printStackTrace();
		}
		// readAttach reads the whole stream and closes it through its reader. A file that could not
		// be opened gives an empty body, which is not saved.
		cuerpoNota = (is == null) ? "" : readAttach(is).toString();
		//Cuerpo
		mTextoText.setText(cuerpoNota);
		
		botGuardar = (Button) findViewById(R.id.guardar);
		botGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				//Guardo la nota y salgo
				guardarNota();
			}
		});
	
		
        botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
		        abroApp();
			}
		});
		
        botBack = (Button) findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
		        finish();
			}
		});

	    //Barra superior
	    Barra miBarra = new Barra(this, true, miLicencia);
	    if (VersionAndroid.isAndroid30()) miBarra.estiloBarra();
	    miBarra.resteoLogo();
		
	}
	
	private CharSequence readAttach(InputStream is) {

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is, Ajustes.getPrefEncoding(AbroTxt.this)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			// An error partway through discards the lines already read and gives an empty body.
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Close errors are swallowed so they cannot replace the text already returned by readAttach.
	 */
	private void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}
	
	private void abroApp(){	
		
		// NaturalNotas is started on top of this screen, which is not finished here.
		Intent i = new Intent(this, NaturalNotas.class);
		startActivity(i);
	}
	
	private void guardarNota(){
		
	       //Guardo la nota y salgo
        
        //Compruebo si tiene título, sino lo generamos a partir del cuerpo
        if (titNota==null){
        	// Takes at most ten characters: "Comprar pan y leche" gives "Comprar pa", and "Hola\n"
        	// is kept whole with its newline.
        	titNota = cuerpoNota.substring(0, Math.min(10, cuerpoNota.length()));
        }

        
        // id stays 0 when nothing is inserted, which skips opening the app below.
        long id=0;
        
        // An empty body also yields an empty derived title, so both checks fail together in that
        // case.
        if (titNota.length()!=0 && cuerpoNota.length()!=0) {
        	//Abro BD
        	long enCarpeta=0;
        	BaseDatos miPorteroBD = new BaseDatos(this);
        	miPorteroBD.open();
        	id = miPorteroBD.insertoNota(titNota, cuerpoNota, enCarpeta);
        	miPorteroBD.close();
        }
        
        //Si inserto correctamente abro la app
        if (id>0){
	        abroApp();
        }
        
	}
	
	private void abroDialogoPidoTitulo() {
		// Reuses the folder-name layout and hides its speak button.
		anadirTit = LayoutInflater.from(AbroTxt.this).inflate(R.layout.anadir_carpeta, null);

	    final ImageButton speakButton = (ImageButton) anadirTit.findViewById (R.id.btn_speak);
	    speakButton.setVisibility(View.GONE);
		dialogoAnadirTitulo = new AlertDialog.Builder(this);
					    
	    dialogoAnadirTitulo.setTitle(R.string.tit_neo);
	    dialogoAnadirTitulo.setView(anadirTit);

	    nombreTitInput = (EditText) anadirTit.findViewById(R.id.nombre_carpeta_nueva);
	    nombreTitInput.setHint(R.string.hint_titulo);
	    dialogoAnadirTitulo.setPositiveButton(R.string.txt_guardar,
	        new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int whichButton) {
				
				// The typed title replaces titNota; an empty entry shows a message and resets
				// titNota to null, so a later save derives the title from the body.
				titNota = nombreTitInput.getText().toString();
		        if (titNota.length()>0){
	 				guardarNota(); 
		        }else{
		           Toast.makeText(AbroTxt.this, R.string.no_titulo, Toast.LENGTH_SHORT).show();
		           titNota=null;
		        }
		         
			}
		});

	    dialogoAnadirTitulo.setNegativeButton(R.string.txt_cancel,
	        new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				
				// Cancel.
				dialog.cancel();
			}
		});

	    // Create an alert box
	    dialogoAnadirTitulo.create();
	    dialogoAnadirTitulo.show();
		
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from its xml file.
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.abrir_txt_menu, menu);
		return true;
	}
	
    /**
     * "Import" saves just like the save button, "close" finishes, and any other item goes to the
     * default handling.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
    	switch (item.getItemId()) {
			case R.id.menu_importar:
				guardarNota(); 
			    break;
			case R.id.menu_cerrar:
				finish();
				break;
		    default:
		    	result = super.onMenuItemSelected(featureId, item);
		        break;
		}
		return result;
	}
	
}
