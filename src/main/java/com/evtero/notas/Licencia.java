/*
 * Holds one lazily created instance shared through getInstance; the Context is not kept, and
 * tengoLicencia always answers false.
 */
package com.evtero.notas;

import android.content.Context;

public class Licencia {
	private static Licencia miLicencia = null;

	public static Licencia getInstance (Context context) {
		if(miLicencia == null){
			miLicencia = new Licencia (context);
		}
		return miLicencia;			
	} 
	
	private Licencia(Context context) {		
	}

	public boolean tengoLicencia() {
		return false;
	}

}
