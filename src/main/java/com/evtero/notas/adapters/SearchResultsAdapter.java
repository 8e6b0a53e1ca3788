package com.evtero.notas.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.ListFolderActivity;
import com.evtero.notas.R;
import com.evtero.notas.ReadNoteActivity;
import com.evtero.notas.SettingsFragment;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.model.Carpeta;
import com.evtero.notas.model.NNote;
import com.evtero.notas.model.Nota;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.Kancerbero;

import java.util.List;

/**
 * Adapter for the search result rows. No drag, selection or item counts, and icons are not tagged
 * for later swapping.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchResultsAdapterViewHolder> {


    private   boolean debug = false;

    /**
     * Set only in onCreateViewHolder. Click handlers start activities with it.
     */
    private Context mContext;
    private BaseDatos mDb;
    private final boolean mPlus;
    private final Kancerbero miKan;


    /// Nuestra lista de notas y carpetas
    private List<NNote> mData;



    private final String LOG_TAG = SearchResultsAdapter.class.getSimpleName();

    private final Nota notaHelper;


    /**
     * Constructor for the SearchResultsAdapter.
     * @param context The current Context
     */
    public SearchResultsAdapter(BaseDatos db, Context context, boolean plus) {


        mDb = db;
        mPlus = plus;
        notaHelper = new Nota(context, mPlus);

        // One password helper is built with the constructor's context and reused for every locked
        // folder. This list has no biometric path.
        miKan = new Kancerbero(context, mPlus);
    }

    /**
     * This gets called when each new ViewHolder is created. This happens when the RecyclerView
     * is laid out. Enough ViewHolders will be created to fill the screen and allow for scrolling.
     *
     * @param viewGroup The ViewGroup that these ViewHolders are contained within.
     * @param viewType  If your RecyclerView has more than one type of item (which ours doesn't) you
     *                  can use this viewType integer to provide a different layout. See
     *                  {@link RecyclerView.Adapter#getItemViewType(int)}
     *                  for more details.
     * @return A new SearchResultsAdapterViewHolder that holds the View for each list item
     */
    @Override
    public SearchResultsAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        /// Obtenemos el contexto del contenedor
        mContext = viewGroup.getContext();

        /// Inflamos la vista de la fila de resultados
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View   view = inflater.inflate(R.layout.search_result_row, viewGroup, false);

        return new SearchResultsAdapterViewHolder(view);
    }

    /**
     * OnBindViewHolder is called by the RecyclerView to display the data at the specified
     * position. In this method, we update the contents of the ViewHolder to display the noteData at
     * the specified position.
     *
     * @param noteHolder     The ViewHolder which should be updated to represent the
     *                       contents of the item at the given position in the noteData set.
     * @param position       The position of the item for which we are binding the noteData.
     */
    @Override
    public void onBindViewHolder(final SearchResultsAdapterViewHolder noteHolder, final int position) {

        // Update the noteData in the ViewHolder
        final NNote note = mData.get(position);

        final Long id = (long) note.getId();
        final String tipo = note.getType();
        String kan = note.getKan();
        final boolean pass;

        // A non-empty kan marks the item as locked; null or "" means unlocked.
        if (kan == null || kan.length() == 0) {
            pass = false;
        }else {
            pass = true;
        }

        noteHolder.mTitleView.setText(note.getTitle());

        /// según el tipo y pass mostramos las imágenes y datos correspondientes
        if(tipo.equals("c")){

            /// vemos el icono correspondiente (carpeta con o sin candado)
            if(pass){
                noteHolder.mIconView.setImageResource(R.drawable.lista_carpeta_pass);
            }else{
                noteHolder.mIconView.setImageResource(R.drawable.lista_carpeta);
            }

            /// UI cambiamos estilos y tamaños de letra
            noteHolder.mTitleView.setTextAppearance(mContext, R.style.rowCarpeta);
            // The size is set after the style so the preference wins over the style's size.
            noteHolder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));


        }else{

            /// ponemos el icono correspondiente (hoja con o sin candado)
            if(pass){
                noteHolder.mIconView.setImageResource(R.drawable.lista_hojas_pass);
            }else{
                noteHolder.mIconView.setImageResource(R.drawable.lista_hojas);
            }

            /// UI cambiamos estilos y tamaños de letra
            noteHolder.mTitleView.setTextAppearance(mContext, R.style.rowNota);
            noteHolder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));
        }

            /// si lo queremos poder hacer clic
        noteHolder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /// estudiamos si es nota o carpeta
                if (note.getType().equals("n")) {

                    /// si es una nota tenemos que leerla, nada más
                    if(debug){
                        Log.v(LOG_TAG, "Read note " + note.getTitle());
                    }

                    Intent intent = new Intent(mContext, ReadNoteActivity.class);
                    intent.putExtra("_id", note.getId());
                    intent.putExtra("carpeta", note.getFolder());
                    mContext.startActivity(intent);

                } else {

                    /// si es una carpeta tenemos que abrirla
                    if(debug) {
                        Log.v(LOG_TAG, "List folder: " + note.getTitle() + " id: " + note.getId());
                    }

                    if(pass){
                        /// Pedimos la contraseña de la carpeta
                        miKan.dialogAskForPassword(mContext, -1L, id, Carpeta.ABRIR, Constants.SEARCH_RESULTS_ACTIVITY);
                    }else {

                        Intent intent = new Intent(mContext, ListFolderActivity.class);
                        intent.putExtra("_id", (long) note.getId());
                        intent.putExtra("titulo", note.getTitle());
                        mContext.startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * Allows the RecyclerView to determine how many items to draw.
     *
     * @return The number of items avaliable
     */
    @Override
    public int getItemCount() {
        // The list is null until setData is called.
        if (null == mData) return 0;
        return mData.size();
    }

    /**
     * Cache of the children views for a list item.
     */
    public class SearchResultsAdapterViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleView;
        private final View mRowView;
        private final ImageView mIconView;


        /**
         * Constructor for our ViewHolder. Within this constructor, we get a reference to our
         * TextViews
         */
        public SearchResultsAdapterViewHolder(View view) {
            super(view);

            mRowView = view;

            mTitleView = (TextView) view.findViewById(R.id.titulo_lista);
            mIconView = (ImageView) view.findViewById(R.id.img_hojas);

        }

    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setData(List<NNote> data) {

        mData = data;
        notifyDataSetChanged();

    }


}
