/*
 * Help screen: back and home both finish, and one button opens a web page in a browser. The
 * license is checked once during onCreate, and it chooses the logo drawable and whether six tip
 * rows and their six separators are shown or left out of the layout. The bar setup matches the
 * settings screen: estiloBarra is called only on versions where VersionAndroid.isAndroid30()
 * holds, and resteoLogo is always called.
 */
package com.evtero.notas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;

public class Ayuda extends Activity {
	
	private Button botBack;
	private Button botNatWeb;
	private Button botHome;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ayuda);
		
        // Read only here; there is no onResume, so visibility does not change until the activity
        // is created again.
        Licencia miLicencia= Licencia.getInstance(this);
		
		//botón back
        botBack = (Button) findViewById(R.id.botBack);
        botBack.setOnClickListener(new Button.OnClickListener() {  public void onClick(View v) {finish();}});
      //bot hogar
        botHome = (Button) findViewById(R.id.botHome);
        botHome.setOnClickListener(new Button.OnClickListener() {  public void onClick(View v) {finish();}});

		//web del autor
        botNatWeb = (Button) findViewById(R.id.evteRo);
        // ACTION_VIEW hands the address to whatever app handles web links.
        botNatWeb.setOnClickListener(new Button.OnClickListener() {  public void onClick(View v) {
        		Uri natWeb = Uri.parse("http://www.maker.example/");
		   			Intent launchBrowser = new Intent(Intent.ACTION_VIEW,natWeb);
		   			startActivity(launchBrowser);
        	}
        });
        
        //recuerto Barra
        Barra miBarra = new Barra(this,true, miLicencia);
        
        if (VersionAndroid.isAndroid30()){
        	miBarra.estiloBarra();
        }
        
        miBarra.resteoLogo();
        
        //permisos
        
        ImageView logoHome = (ImageView) findViewById(R.id.ayuda_logo);
        TableRow tip_muevo = (TableRow) findViewById(R.id.ay_tip_muevo);
        TableRow tip_exp = (TableRow) findViewById(R.id.ay_exp);
        TableRow tip_imp = (TableRow) findViewById(R.id.ay_imp);
        TableRow tip_contra = (TableRow) findViewById(R.id.ay_contra);
        TableRow tip_ajustes = (TableRow) findViewById(R.id.ay_ajustes);
        TableRow tip_maestra = (TableRow) findViewById(R.id.ay_maestra); 
        
        View sep_muevo = (View) findViewById(R.id.ay_sep_muevo);
        View sep_exp = (View) findViewById(R.id.ay_sep_exp);
        View sep_imp = (View) findViewById(R.id.ay_sep_imp);
        View sep_contra = (View) findViewById(R.id.ay_sep_contra);
        View sep_ajustes = (View) findViewById(R.id.ay_sep_ajustes);
        View sep_maestra = (View) findViewById(R.id.ay_sep_maestra);
        
        // Licensed: the plus logo, and all six rows plus all six separators VISIBLE. Otherwise:
        // the other logo, and all twelve views GONE, which takes them out of the layout so no
        // blank gap remains.
        if (miLicencia.tengoLicencia()){
        	//pongo los textos
        	logoHome.setImageDrawable(getResources().getDrawable(R.drawable.top_home));
        	//muestro
        	tip_muevo.setVisibility(View.VISIBLE);
        	tip_exp.setVisibility(View.VISIBLE);
        	tip_imp.setVisibility(View.VISIBLE);
        	tip_contra.setVisibility(View.VISIBLE);
        	tip_ajustes.setVisibility(View.VISIBLE);
        	tip_maestra.setVisibility(View.VISIBLE);
        	sep_muevo.setVisibility(View.VISIBLE);
        	sep_exp.setVisibility(View.VISIBLE);
        	sep_imp.setVisibility(View.VISIBLE);
        	sep_contra.setVisibility(View.VISIBLE);
        	sep_ajustes.setVisibility(View.VISIBLE);
        	sep_maestra.setVisibility(View.VISIBLE);
        	
        } else {
        	//pongo los textos
        	logoHome.setImageDrawable(getResources().getDrawable(R.drawable.top_home_no_plus));
        	//oculto
        	tip_muevo.setVisibility(View.GONE);
        	tip_exp.setVisibility(View.GONE);
        	tip_imp.setVisibility(View.GONE);
        	tip_contra.setVisibility(View.GONE);
        	tip_ajustes.setVisibility(View.GONE);
        	tip_maestra.setVisibility(View.GONE);
        	sep_muevo.setVisibility(View.GONE);
        	sep_exp.setVisibility(View.GONE);
        	sep_imp.setVisibility(View.GONE);
        	sep_contra.setVisibility(View.GONE);
        	sep_ajustes.setVisibility(View.GONE);
        	sep_maestra.setVisibility(View.GONE);
        }
        
        
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home icon finishes the screen, like back.
        case android.R.id.home:
            // app icon in action bar clicked; go home
           finish();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);        
            }
    }
}
