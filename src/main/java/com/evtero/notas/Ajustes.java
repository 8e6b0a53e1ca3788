/*
 * Settings screen: it loads the preferences XML, then shows or hides four preferences depending on
 * whether Licencia reports a license, both in onCreate and on every resume. It sets the master
 * password through a chain of dialogs. That password is kept in its own private preferences file,
 * apart from the default shared preferences that hold the other settings. The backup folder is
 * picked in ExploradorCarpetas and saved in onActivityResult. The static getters let any Context
 * read the stored settings with their defaults.
 */
package com.evtero.notas;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class Ajustes extends PreferenceActivity {
	
	/**
	 * Request code for the folder picker started from the backup folder preference;
	 * onActivityResult matches on it to know the reply carries a "path" extra.
	 */
	public static final int ACTIVITY_GET_C_BACKUPS = 1;
	
	/**
	 * These preference fields are kept so actualizoDisplayLicencia can remove the same objects and
	 * add them back later; once removed from the screen, findPreference would no longer find them.
	 */
	private Preference maestro;
	private Preference mostrar_voz;
	private Preference  preferencia_carpeta;
	private Preference  preferencia_fontsize;
	private Preference  preferencia_encoding;
	private Preference info_licencia;
	
	private PreferenceScreen pantallaAjustes;
	
	private Button hechoBot;
	private Button botBack;
	private Button botHome;
	private Tostadora tostada;
	/**
	 * dialogoPongoPaso, anadirPaso and nombrePasoInput are reassigned by both password dialogs,
	 * and the click handlers read nombrePasoInput when clicked, so they see whichever input was
	 * inflated last.
	 */
	private AlertDialog.Builder dialogoPongoPaso;
	private AlertDialog.Builder dialogoDatosLicencia;
	private View anadirPaso;
	private View datosLicencia;
	private TextView datosLicenciaTextView;
	private EditText nombrePasoInput;
	private AlertDialog alertPidoPaso; 
	private ImageButton contraHelp;
	private Barra miBarra;
	private ActionBar actionBar;
	
	private Licencia miLicencia;
		
	//Called when the activity is starting. Is where most initialization should go: calling 
	//setContentView(int) to inflate the activity's UI, using findViewById(int) to 
	//programmatically interact with widgets in the UI
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		//recupero preferencias de xml
		addPreferencesFromResource(R.xml.preferences);setContentView(R.layout.ajustes);
		
		//recupero pantalla de ajustes
	    pantallaAjustes = getPreferenceScreen();
	    
		//recupero maestro password
	    maestro = findPreference("preferencia_maestro");
	    
	    //recupero info de licencia
	    info_licencia = (Preference) findPreference("info_licencia");
	    
	    //recupero voz
	    mostrar_voz = findPreference("mostrar_voz");
	    
	    //recupero fonts
	    preferencia_fontsize = findPreference("preferencia_fontsize");
	    
	    //recupero carpeta de export backups
	    preferencia_carpeta = findPreference("preferencia_carpeta");
	    
	    //recupero encoding
	    preferencia_encoding = findPreference("preferencia_encoding");
	    
	    //permisos
	    miLicencia = Licencia.getInstance(this);
		
        // Runs after every findPreference above, so the fields already hold the preferences before
        // any of them is removed from the screen.
        actualizoDisplayLicencia();
	    
        botBack = (Button) findViewById(R.id.botBack);
        botBack.setOnClickListener(new Button.OnClickListener() {  public void onClick(View v) {finish();}});
        
        botHome = (Button) findViewById(R.id.botHome);
        botHome.setOnClickListener(new Button.OnClickListener() {  public void onClick(View v) {finish();}});
        
        tostada = new Tostadora(this,botHome);
        
        // Only this button sets RESULT_OK; back and home just finish, so the caller gets the
        // default canceled result.
        hechoBot = (Button) findViewById(R.id.hechoBot);
		hechoBot.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
           	 	Intent resultIntent = new Intent();
          		Ajustes.this.setResult(RESULT_OK, resultIntent);
				finish();
			} //cierro on click
		}); //cierro botHecho
        
		
		maestro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference){
		
			//recupero contraseña almacenada y verifico
			SharedPreferences maestraPassPrefs = getSharedPreferences("preferencia_maestro", Context.MODE_PRIVATE);
			// The password has its own private file named "preferencia_maestro", under a key of
			// the same name; "1234" comes back when nothing was saved.
			String la_contra = maestraPassPrefs.getString("preferencia_maestro", "1234");
					
				// While the stored value equals the default, no current password is asked and the
				// user goes straight to choosing one; saving exactly 1234 leads down the same path
				// next time.
				if (la_contra.equals("1234")){
						dialogoNuevaMaestra();
					} else {
						dimeMaestraActual();
					}
					return true;
				} // on preference click
			});
		
		maestro.getOnPreferenceChangeListener();
		
		info_licencia.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference){
					// comprobar licencia
					if (miLicencia.tengoLicencia()){
						dialogoDatosLicencia();
					} else {
						abrirReclamo();
					}
					return true;
				} 
			});
		  
		info_licencia.getOnPreferenceChangeListener();
	    
	    /* recupero carpeta exportados */
		Preference carpetaBackups = findPreference("preferencia_carpeta");
		//muestro cuál es la carpeta de exportar
		carpetaBackups.setSummary(getString(R.string.carpeta_summary) + " " +getPrefExpFolder(Ajustes.this));
		
		carpetaBackups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference){
			// The picker gets "tipo" set to "backups", and the chosen path comes back in
			// onActivityResult under ACTIVITY_GET_C_BACKUPS.
			Intent selCarpetaBackups = new Intent(getBaseContext(), ExploradorCarpetas.class);
			selCarpetaBackups.putExtra("tipo", "backups");
			startActivityForResult(selCarpetaBackups, ACTIVITY_GET_C_BACKUPS);
			return true; } });
	    
		miBarra = new Barra(this,true,miLicencia);
		
		// estiloBarra is called only when VersionAndroid.isAndroid30() holds; resteoLogo runs in
		// every case and again in onResume.
		if (VersionAndroid.isAndroid30()){
			miBarra.estiloBarra(); 
		}
		
		miBarra.resteoLogo();
		
	}
	
	//gestiono menu
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home icon closes the screen, the same as the back button.
        case android.R.id.home:
            // app icon in action bar clicked; go home
           finish();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);        
            }
    }
	
	/* actualizo display de licencia */
	private void actualizoDisplayLicencia(){
		// Adds the four gated preferences to the root screen when licensed and removes them
		// otherwise; the null checks cover keys missing from the XML. Called from onCreate and
		// from each onResume.
		if (miLicencia.tengoLicencia()){
			String licencia_summary_si_comprado = getString(R.string.licencia_summary_si_comprado);
			//muestro si puedo
		    if (maestro != null){pantallaAjustes.addPreference(maestro);}
		    if (mostrar_voz != null){pantallaAjustes.addPreference(mostrar_voz);}
		    if (preferencia_fontsize != null){pantallaAjustes.addPreference(preferencia_fontsize);}
		    if (preferencia_encoding != null){pantallaAjustes.addPreference(preferencia_encoding);}
		} else {
			String licencia_summary_no_comprado = getString(R.string.licencia_summary_no_comprado);
			if (maestro != null){pantallaAjustes.removePreference(maestro);}
		    if (mostrar_voz != null){pantallaAjustes.removePreference(mostrar_voz);}
		    if (preferencia_fontsize != null){pantallaAjustes.removePreference(preferencia_fontsize);}
		    if (preferencia_encoding != null){pantallaAjustes.removePreference(preferencia_encoding);}
		}
	}

	/* Muestro diálogo con datos de licencia */
	private void dialogoDatosLicencia(){ 
    	
    	//contruyo el diálogo
   	 	datosLicencia = LayoutInflater.from(this).inflate(R.layout.dialogo_datos_licencia, null);
   	 	// A new builder and a newly inflated view are made on every call, so no dialog state
   	 	// carries over between openings.
   	 	dialogoDatosLicencia = new AlertDialog.Builder(this);
   	 	dialogoDatosLicencia.setTitle(getString(R.string.licencia_titulo));
   	 	dialogoDatosLicencia.setView(datosLicencia); 	 	
   	 	
   	 	//recupero los datos
   	 	datosLicenciaTextView = (TextView) datosLicencia.findViewById(R.id.miLicencia);
   	 	
   	 	String licenciaTXT = "";
   	 	
   	 	miLicencia.tengoLicencia();
   	 	
   	 	datosLicenciaTextView.setText(licenciaTXT);
   	 	
   	 	//acción
   	 	dialogoDatosLicencia.setPositiveButton(R.string.cerrar, new DialogInterface.OnClickListener() {
   	 		public void onClick(DialogInterface dialog, int whichButton) {
   	 			//no edito y vuelvo
   	 			dialog.cancel();
   	 		}
   	 	});

   	 	dialogoDatosLicencia.create();
   	 	dialogoDatosLicencia.show();
    }
	
	
	//dialogo para nueva clave maestra password
    private void dialogoNuevaMaestra(){ 
    	
    	//contruyo el diálogo
   	 	anadirPaso = LayoutInflater.from(this).inflate(R.layout.paso_anadir, null);
   	 	dialogoPongoPaso = new AlertDialog.Builder(this);
   	 	dialogoPongoPaso.setTitle(R.string.maestro_neo_title);
   	 	dialogoPongoPaso.setView(anadirPaso); 	 	
   	 	
   	 	//recupero los datos
   	 	nombrePasoInput = (EditText) anadirPaso.findViewById(R.id.miPaso);
   	 	
   	 	//acción
   	 	dialogoPongoPaso.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
   	 		public void onClick(DialogInterface dialog, int whichButton) {
   	 			
   	 			//verifico campo no vacío
   	 			if (nombrePasoInput.getText().toString().length() >0 ) {
   	 				//guardo la contraseña maestra
   	 				SharedPreferences maestraPassPrefs = getSharedPreferences("preferencia_maestro", Context.MODE_PRIVATE);
   	 				//activo editor
   	 				SharedPreferences.Editor maestraPassPrefsEditor = maestraPassPrefs.edit();
   	 				//guardo
   	 				maestraPassPrefsEditor.putString("preferencia_maestro", nombrePasoInput.getText().toString());
   	 				//intento hacer efectivo el cambio
   	 				if (maestraPassPrefsEditor.commit()){
   	 					//muestro diálogo OK
   	 					contrasenaCambiada(nombrePasoInput.getText().toString());	
   	 				} 
   	 			} else {
   	 				//aviso?
   	 				tostada.mostrarMensaje(getString(R.string.paso_campo_vacio));
		        }
   	 		}
   	 		
   	 	});
   	 	
   	 	dialogoPongoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
   	 		public void onClick(DialogInterface dialog, int whichButton){
   	 			//no edito y vuelvo
   	 			dialog.cancel();
   	 		}
   	 	});

   	 	dialogoPongoPaso.create();
   	 	dialogoPongoPaso.show();
    }
    
    //contraseña cambiada OK
    private void contrasenaCambiada(String neoCon){
    	Kancerbero miKan = new Kancerbero(getBaseContext());
    	// The confirmation message shows the new password between blank lines, followed by the
    	// reminder text.
    	miKan.avisoContrasena(getString(R.string.tit_dialogo_paso),getString(R.string.maestro_cambiado_ok) + "\n\n" + neoCon + "\n\n" + getString(R.string.maestro_no_olvides),this);
    }
    
    //contraseña cambiada error
    private void contrasenaErronea(){
    	Kancerbero miKan = new Kancerbero(getBaseContext());
    	miKan.avisoContrasena(getString(R.string.tit_dialogo_paso),getString(R.string.contrasena_erronea) ,this);
    }
    
    //dialog para cambiar maestra
    private void dimeMaestraActual(){
    	
    	//contruyo el diálogo
   	 	anadirPaso = LayoutInflater.from(this).inflate(R.layout.paso_pedir, null);
   	 	// Asks for the current password before a new one may be set.
   	 	dialogoPongoPaso = new AlertDialog.Builder(this);
   	 	dialogoPongoPaso.setTitle(R.string.maestro_act_title);
   	 	dialogoPongoPaso.setView(anadirPaso); 	 	
   	 	
   	 	//recupero los datos
   	 	nombrePasoInput = (EditText) anadirPaso.findViewById(R.id.miPaso);
   	 	
   	 	//acción
   	 	dialogoPongoPaso.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
   	 		public void onClick(DialogInterface dialog, int whichButton) {
   	 			
   	 			//verifico campo no vacío
   	 			if (nombrePasoInput.getText().toString().length() >0 ) {
   	 				//recupero contraseña almacenada y verifico
   	 				SharedPreferences maestraPassPrefs = getSharedPreferences("preferencia_maestro", Context.MODE_PRIVATE);
   	 				// Same file, key and default as the click handler in onCreate and
   	 				// getPrefMaestro.
   	 				String la_contra = maestraPassPrefs.getString("preferencia_maestro", "1234");
   	 				//coper con lo que he puesto o sigue siendo la original
   	 				if (nombrePasoInput.getText().toString().equals(la_contra)){
   	 					dialogoNuevaMaestra();
   	 				} else {
   	 					contrasenaErronea();
   	 				}
   	 			} else {
   	 				//aviso?
   	 				tostada.mostrarMensaje(getString(R.string.paso_campo_vacio));
   	 			}
   	 		} 
   	 		
   	 	});
   	 	
   	 	dialogoPongoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
   	 		public void onClick(DialogInterface dialog, int whichButton){
   	 			//no edito y vuelvo
   	 			dialog.cancel();
   	 		}
   	 	});

   	 	// The created dialog is kept in alertPidoPaso so the help button below can dismiss it.
   	 	alertPidoPaso = dialogoPongoPaso.create();
   	 	alertPidoPaso.show();
   	 	
   	 	//recupero primera ayuda
   		contraHelp = (ImageButton) anadirPaso.findViewById(R.id.botContra);
   		contraHelp.setOnClickListener(new ImageButton.OnClickListener() {
   		public void onClick(View v){
   			alertPidoPaso.dismiss();
   			Kancerbero miKan = new Kancerbero(Ajustes.this);
   			if (!getPrefMaestro(Ajustes.this).equals("1234")){
   				miKan.maestraPerdida("",Ajustes.this);
   			} else {
   				miKan.irACambiarMaestra(Ajustes.this);
   			}
   		}});
   	 	
    }
	
    public static String getPrefEncoding(Context miContext){
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(miContext);
    	// Charset name read from the default preferences, ISO-8859-1 when unset.
    	return myPrefs.getString("preferencia_encoding", "ISO-8859-1");
    }

    
    public static String getPrefMaestro(Context miContext){
    	// Reads the separate password file, not the default preferences, and returns "1234" when
    	// the key is absent.
    	SharedPreferences maestraPassPrefs = miContext.getSharedPreferences("preferencia_maestro", Context.MODE_PRIVATE);
    	return maestraPassPrefs.getString("preferencia_maestro", "1234");
    }
    
    public static float getPrefFontSize(Context miContext){
    	
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(miContext);
    	String miFuente = myPrefs.getString("preferencia_fontsize", "18");
    	// The size is stored as text: the default "18" gives 18.0f, and a non-numeric value makes
    	// Float.valueOf throw NumberFormatException.
    	return Float.valueOf(miFuente);
    	
    }
    
    public static boolean getPrefVoz(Context miContext){
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(miContext);
    	return myPrefs.getBoolean("mostrar_voz", false);
    }
    
    public static String getPrefExpFolder(Context miContext){
		
		String miCarpeta;
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(miContext);
		// When unset, the folder is the external storage directory plus "/mis_notas_backup".
		miCarpeta = myPrefs.getString("preferencia_carpeta",android.os.Environment.getExternalStorageDirectory().toString().concat("/mis_notas_backup"));
		// Applies to the whole path, the default included: "/sdcard/Mis Notas" becomes
		// "/sdcard/mis_notas".
		miCarpeta = miCarpeta.replace(" ", "_").toLowerCase();
		return miCarpeta;
		
	}
    
    public static boolean getPrefQuestion(Context miContext){
        	
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(miContext);
    	// Defaults to true when never set, while the alphabetical order flag below defaults to
    	// false.
    	return myPrefs.getBoolean("mostrar_pregunta", true);

        	
    }
    
    public static boolean getOrdenAlpha(Context miContext){
    	
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(miContext);
    	return myPrefs.getBoolean("ordenar_alfabetico", false);
    	
    }
    
    /* comprar app */
    private void abrirReclamo(){
    	
    			 //construyo diálogo
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		 		// setCancelable(false) lets only the buttons close it; the positive button
    		 		// opens the store listing with ACTION_VIEW and the negative one just cancels.
    		 		builder.setMessage(R.string.reclamo_txt)
    		 		   .setTitle(R.string.reclamo_tit)
    		 	       .setCancelable(false)
    		 	       .setPositiveButton(R.string.comprar, new DialogInterface.OnClickListener() {
    		 	           public void onClick(DialogInterface dialog, int id) {
    		 	        	 
    		 	        	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.evtero.notasplus"));
                		    startActivity(marketIntent);
    		 	           }
    		 	       })
    		 	       .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
    		 	           public void onClick(DialogInterface dialog, int id) {
    		 	                dialog.cancel(); //cierro y salgo
    		 	           }
    		 	       });
    		 		
    		 		 
    		 		//construyo
    		 		AlertDialog alert = builder.create();
    		 		//muestro
    		 		alert.show();
    		 		
    	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// resultCode is not checked; any reply with data stores its "path" extra.
		if (requestCode == ACTIVITY_GET_C_BACKUPS){
			//recibo ruta carpeta backups
			if (data != null){
				//traigo carpeta
				String traigoCarpetaBackups = data.getStringExtra("path");
				//guardo carpeta
			    SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			    SharedPreferences.Editor preferencia_carpeta = myPrefs.edit();
			    // Stored exactly as returned, so the summary shows the raw path while
			    // getPrefExpFolder later returns the lowercased, underscored form.
			    preferencia_carpeta.putString("preferencia_carpeta", traigoCarpetaBackups);
			    preferencia_carpeta.commit();
				//recupero carpeta       
			    Preference carpetaBcks = findPreference("preferencia_carpeta");
			    //muestro cuál es la carpeta de exportar
			    carpetaBcks.setSummary(getString(R.string.carpeta_summary) + " " +traigoCarpetaBackups);

			} 
		} 
		
	}
	
	@Override
	public void onResume(){
		
		super.onResume();
		//recupero permisos
		miLicencia = Licencia.getInstance(this);
		//pongo el logo correcto
        miBarra.resteoLogo();
		
		actualizoDisplayLicencia();
		
	}
	
    
}
