/*
 * Binds ExploradorItem rows for the file browser. Each item's data string chooses the row type:
 * "folder" (case-insensitive) shows a folder icon, "Parent Directory" shows an up icon, and
 * anything else is a text file whose data is shown as its size. The item's path is kept in the
 * checkbox tag, and checking the box opens an Importador confirmation that imports into idCarpeta.
 * getNumTxts decides whether a folder row offers a checkbox.
 */
package com.evtero.notas;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class ExploradorAdaptArch extends ArrayAdapter<ExploradorItem> {
	private int id;
	private List<ExploradorItem> items;
	private Context c;
	/**
	 * Overwritten on every getView call, so it only refers to the checkbox of the row bound most
	 * recently.
	 */
	private CheckBox miCheckBox;
	/**
	 * Target folder handed to every Importador created from a checkbox.
	 */
	private long idCarpeta;

	public ExploradorAdaptArch(Context context, int textViewResourceId,
			List<ExploradorItem> objects, long idDeCarpeta) {
		super(context, textViewResourceId, objects);
		idCarpeta = idDeCarpeta;
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	public ExploradorItem getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the check state, visibility, text style and listener are all reset
		// on every bind.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		final ExploradorItem item = items.get(position);
		if (item != null) {
			TextView nombre = (TextView) v.findViewById(R.id.nombreArchivo);
			TextView tamanyo = (TextView) v.findViewById(R.id.tamanyoArchivo);
			miCheckBox = (CheckBox) v.findViewById(R.id.miCheckBox);
			ImageView icono = (ImageView) v.findViewById(R.id.icono_tipo);
			// Unchecked before the new listener is attached, so a recycled box never shows a stale
			// tick. The old listener only sees an uncheck and starts no import.
			miCheckBox.setChecked(false);
			nombre.setTextAppearance(c, R.style.rowCarpeta);
			nombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ajustes.getPrefFontSize(c));
			nombre.setText(item.getName());
			if (item.getData().equalsIgnoreCase("folder")) {
				icono.setImageResource(R.drawable.icono_archivo_carpeta);
				// gestiono el checkbox
				if (getNumTxts(new File(item.getPath())) > 0) {
					miCheckBox.setVisibility(View.VISIBLE);
				} else {
					miCheckBox.setVisibility(View.INVISIBLE);
				}
				tamanyo.setVisibility(View.GONE);
			} else if (item.getData().equalsIgnoreCase("Parent Directory")) {
				icono.setImageResource(R.drawable.icono_parent_folder);
				miCheckBox.setVisibility(View.INVISIBLE);
				tamanyo.setVisibility(View.GONE);
			} else {
				icono.setImageResource(R.drawable.icono_archivo);
				nombre.setTextAppearance(c, R.style.rowNota);
				nombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ajustes.getPrefFontSize(c));
				miCheckBox.setVisibility(View.VISIBLE);
				tamanyo.setVisibility(View.VISIBLE);
				tamanyo.setText(item.getData());
			}

			// The listener reads the path back from the tag, because the view can be rebound to
			// another item.
			miCheckBox.setTag(item.getPath());
			miCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton v,
								boolean isChecked) {
							// Cada vez que pulso, por defecto,
							// confirmo con un mensaje
							if (isChecked) {
								if (v.getTag() != null) {
									// Varios casos posibles de seleccionar el
									// nombre del archivo:
									// El seleccionado es archivo sin más
									// El seleccionado es carpeta con archivos
									// dentro
									Importador imp = new Importador(
											v.getContext(), idCarpeta, v);
									imp.dialogoConfirmoImportacion(
											v.getContext(), v.getTag() + "");
								} else {
									System.out
											.println("No se ha obtenido un path al seleccionar el checkbox");
								}
							} else {
								v.setChecked(false);
							}
						}
					});
		}

		return v;
	}

	/**
	 * Counts names ending in ".txt" (case-sensitive) directly inside a directory, without
	 * descending, so a folder whose files all sit in subfolders gives 0. A plain file gives 0 or
	 * 1, and a directory whose listFiles returns null gives 0.
	 */
	private int getNumTxts(File archivo) {
		int cuenta = 0;
		if (!archivo.isDirectory()) {
			if (archivo.getName().endsWith(".txt")) {
				cuenta++;
			}
		} else {
			// Cuento los archivos txt que contiene directamente ese directorio
			File[] hijos = archivo.listFiles();
			if (hijos != null) {
				for (File hijo : hijos) {
					if (!hijo.isDirectory()) {
						if (hijo.getName().endsWith(".txt")) {
							cuenta++;
						}
					}
				}
			}
		}
		return cuenta;
	}

}
