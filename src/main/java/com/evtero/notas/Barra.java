/*
 * Sets up the title bar of an activity. estiloBarra configures the platform ActionBar, and
 * resteoLogo picks the home logo according to whether Licencia reports a license. The Context
 * passed in must be an Activity, because both methods cast it to reach getActionBar and
 * findViewById.
 */
package com.evtero.notas;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Button;
import android.widget.ImageView;

public class Barra{
	private Context miContexto;
	private boolean atrasActivo;
	private Licencia miLicencia;

	public Barra(Context ctx, boolean atras, Licencia myLicencia){
		miContexto = ctx;
		atrasActivo = atras;
		miLicencia = myLicencia;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void estiloBarra() {
		ActionBar actionBar =  ((Activity) miContexto).getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The up arrow is shown only for screens built with atras set to true.
        if (atrasActivo) actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(miContexto.getResources().getDrawable(R.drawable.anillas_actionbar));
	}
	
	public void resteoLogo(){
		// On that branch the logo is the action bar's home image; otherwise it is the layout's own
		// botHome button, which the activity's layout must contain.
		if (VersionAndroid.isAndroid30()) {
			ImageView logo = (ImageView) ((Activity) miContexto).findViewById(android.R.id.home);
			if (miLicencia.tengoLicencia()) {
				logo.setImageDrawable(miContexto.getResources().getDrawable(R.drawable.top_home));
			}
			else {
				logo.setImageDrawable(miContexto.getResources().getDrawable(R.drawable.top_home_no_plus));
			}
		}
		else {
			Button logoNoActionBar = (Button) ((Activity) miContexto).findViewById(R.id.botHome);
			if (miLicencia.tengoLicencia()) {
				logoNoActionBar.setBackgroundDrawable(miContexto.getResources().getDrawable(R.drawable.top_home));
			}
			else {
				logoNoActionBar.setBackgroundDrawable(miContexto.getResources().getDrawable(R.drawable.top_home_no_plus));
			}
		}
	}
}
