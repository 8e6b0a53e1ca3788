/*
 * Toast with a custom layout, inflated once and reused: each mostrarMensaje call sets new text and
 * shows it centered for a short time.
 */
package com.evtero.notas;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Tostadora extends Toast {
   
   private View toast_layout;
   private TextView toast_text;
   
   /**
    * Inflates the toast layout, using the view found under v as the root, and keeps its text view
    * for later messages.
    */
   public Tostadora(Context context,View v) {
       super(context);
       // Gestiono mi Toast personalizado
       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       toast_layout = inflater.inflate(R.layout.toast,
         (ViewGroup) v.findViewById(R.id.toast_layout_root));
       toast_text = (TextView) toast_layout.findViewById(R.id.text);
       
   }
   
   /**
    * Because one instance is reused, each call replaces the text of the previous message.
    */
   public void mostrarMensaje(String miTexto) {
      toast_text.setText(miTexto);
      // Centered, then moved 22 pixels up by the negative y offset.
      setGravity(Gravity.CENTER, 0, -22);
      setDuration(Toast.LENGTH_SHORT);
      setView(toast_layout);
      show();
   
   }

   
   
 }
