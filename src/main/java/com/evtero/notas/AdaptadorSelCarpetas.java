/*
 * Fills a folder-choosing list from ExploradorItem entries, giving folders an icon and a checkbox
 * and the parent directory its own icon with the checkbox hidden. Checking a folder's box opens a
 * confirmation dialog; accepting puts that folder's path in the "path" result extra and finishes
 * the hosting activity. When that activity's "tipo" extra is "backups", the row whose path matches
 * the stored export folder starts checked.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ListView de carpetas
 */

public class AdaptadorSelCarpetas extends ArrayAdapter<ExploradorItem> {
	/**
	 * Layout resource for each row, inflated in getView when no recycled row is given.
	 */
	private int					id;
	private List<ExploradorItem>	items;
	private Activity			contexto;
	protected static final int	RESULT_OK	= 0;

	public AdaptadorSelCarpetas(Activity context, int textViewResourceId, List<ExploradorItem> objects) {
		super(context, textViewResourceId, objects);
		contexto = context;
		id = textViewResourceId;
		items = objects;
	}

	public ExploradorItem getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Rows are recycled, so the checkbox, icon and visibility are set again for every item
		// below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}

		final ExploradorItem item = items.get(position);
		if (item != null) {
			TextView nombre = (TextView) v.findViewById(R.id.nombreArchivo);
			TextView tamanyo = (TextView) v.findViewById(R.id.tamanyoArchivo);
			CheckBox	miCheckBox = (CheckBox) v.findViewById(R.id.miCheckBox);
			// Unchecking here can reach a listener left from the previous item only with isChecked
			// false, which opens no dialog.
			miCheckBox.setChecked(false);
			ImageView icono = (ImageView) v.findViewById(R.id.icono_tipo);

			nombre.setTextAppearance(contexto, R.style.rowCarpeta);

			nombre.setText(item.getName());
			// The item's data string selects the row kind, compared ignoring case.
			if (item.getData().equalsIgnoreCase("folder")) {
				icono.setImageResource(R.drawable.icono_archivo_carpeta);
				miCheckBox.setVisibility(View.VISIBLE);
				tamanyo.setVisibility(View.GONE);
			}
			else if (item.getData().equalsIgnoreCase("Parent Directory")) {
				icono.setImageResource(R.drawable.icono_parent_folder);
				miCheckBox.setVisibility(View.INVISIBLE);
				tamanyo.setVisibility(View.GONE);
			}
			
			//Ponemos el seleccionado actualmente como checado
			miCheckBox.setOnCheckedChangeListener(null);
			
			if (contexto.getIntent().getStringExtra("tipo").equals("backups")) {
				// The item path is lower-cased before comparing, so only a lower-case stored
				// export folder can match.
				if (item.getPath().toLowerCase().equals(Ajustes.getPrefExpFolder(contexto))) {
					miCheckBox.setChecked(true);
				}
			}
							
			// The tag carries the row's path to the listener, which is shared code for every row.
			miCheckBox.setTag(item.getPath()); 
			miCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                    	if (buttonView.getTag()!=null) {
	                    	String path = buttonView.getTag().toString();
	                    	// Only a check with a path tag asks for confirmation; unchecking just
	                    	// keeps the box unchecked.
	                    	dialogoConfirmoSeleccion(contexto, path) ;
                    	}
                    }
                    else buttonView.setChecked(false);
                }
            });

		}
		return v;
	}


	/**
	 * Dialogo de confirmación
	 * 
	 */
	public void dialogoConfirmoSeleccion(Activity context, final String path) {
		
		AlertDialog.Builder	dialogConfImp		= new AlertDialog.Builder(context);
		dialogConfImp.setTitle(R.string.carpeta);
		// The message is the "folder selected" text followed by the full path.
		dialogConfImp.setMessage(context.getString(R.string.carpeta_sel)+ " "+ path);
		dialogConfImp.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
	            Intent resultIntent = new Intent();
	            //Añado el path como parámetro
	            resultIntent.putExtra("path", path);
				// The result uses this class's RESULT_OK, value 0, and the caller reads the chosen
				// folder from the "path" extra.
				contexto.setResult(RESULT_OK, resultIntent);
		        // Finish
				contexto.finish();
			}
			
		});
		dialogConfImp.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelado
				dialog.cancel();
			}
		});
		dialogConfImp.create();
		dialogConfImp.show();
	}

	
}
