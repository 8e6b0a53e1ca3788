/*
 * List adapter that binds each result row's title into the cell and sets its icon, text style and
 * font size. The type and protection flags are local values set in bindView, so every row takes
 * the unprotected note branch. The font size comes from Ajustes.getPrefFontSize in scaled pixels.
 */
package com.evtero.notas;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class NotasACelda extends SimpleCursorAdapter {
   
   /**
    * Passes the layout, cursor and column-to-view mapping straight to SimpleCursorAdapter.
    */
   public NotasACelda(Context context, int layout, Cursor c, String[] from, int[] to){
      super(context, layout, c, from, to);
   }
   
   /**
    * Replaces the default binding; the title is set here by hand rather than through the from/to
    * mapping.
    */
   @Override
   public void bindView(View v, Context context, Cursor c) {
      
      String tituloRow;
      // Reads the "titulo" column of the cursor's current row.
      tituloRow=c.getString(c.getColumnIndex("titulo"));
      // protegido becomes true only when paso is non-empty; with paso null it stays false.
      Boolean protegido=false;
      String paso=null;
      if (paso!=null) {
         if (paso.length()>0) { 
         protegido=true; }
      }
      
      TextView tituloNota=(TextView) v.findViewById(R.id.titulo_lista);
      if (tituloNota!=null) { tituloNota.setText(tituloRow); }
      
      // "c" would select the folder look; here it is "n".
      String tipoTexto="n";
      ImageView iconoLista=(ImageView) v.findViewById(R.id.img_hojas);
      
      if (tipoTexto.equals("c")) {
         // TITULO DE CARPETA
         if (protegido) {
           iconoLista.setImageResource(R.drawable.lista_carpeta_pass);
         }
         else { 
           iconoLista.setImageResource(R.drawable.lista_carpeta); 
         }
         tituloNota.setTextAppearance(context,R.style.rowCarpeta);
         // The preferred size is set after the style, so it overrides any size the style sets.
         tituloNota.setTextSize(TypedValue.COMPLEX_UNIT_SP, Ajustes.getPrefFontSize(context));
      }
      else {
         // TITULO DE NOTA
         if (protegido) {
           iconoLista.setImageResource(R.drawable.lista_hojas_pass);  
         }
         else {
           iconoLista.setImageResource(R.drawable.lista_hojas);
         }  
         tituloNota.setTextAppearance(context,R.style.rowNota);
         tituloNota.setTextSize(TypedValue.COMPLEX_UNIT_SP,Ajustes.getPrefFontSize(context));
      }   
    
   }
   
}
