package com.evtero.notas.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.ListFolderActivity;
import com.evtero.notas.MainActivity;
import com.evtero.notas.R;
import com.evtero.notas.ReadNoteActivity;
import com.evtero.notas.SettingsFragment;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.model.Carpeta;
import com.evtero.notas.model.NNote;
import com.evtero.notas.model.Nota;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.Kan;
import com.evtero.notas.utils.Kancerbero;
import com.evtero.notas.utils.KancerberoBio;
import com.evtero.notas.utils.ListItemMoveCallback;
import com.evtero.notas.utils.StartDragListener;
import com.evtero.notas.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for the main list of notes (type "n") and folders (type "c"). It also implements the
 * drag-reorder contract and keeps a multi-selection in two parallel structures: positions in
 * mSelectedItems and note objects in mSelectedFiles.
 */
public class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.MainListAdapterViewHolder>
        implements ListItemMoveCallback.ItemTouchHelperContract {


    private   boolean debug = false;

    private final MainListAdapterOnClickHandler mClickHandler;
    /**
     * Set only in onCreateViewHolder, not from the constructor's context. Drag callbacks and click
     * handlers use it, so they rely on at least one row having been created. The listeners cast it
     * to MainActivity.
     */
    private Context mContext;
    private BaseDatos mDb;
    private final boolean mPlus;
    private Kan miKan;
    private List<NNote> mData;

    private Long[] idCarpetas;
    private String[] listaCarpetas;

    private final StartDragListener mStartDragListener;

    /**
     * Track a drag between onRowMoved and onRowClear. mNewOrder is 1-based; mIdMoving stays 0 when
     * no move happened.
     */
    private int mOldOrder, mNewOrder;
    private int mIdMoving;

    private final String LOG_TAG = MainListAdapter.class.getSimpleName();

    private final Nota notaHelper;

    private Long idMovingIntoFolder;
    private boolean movingIntoMode;

    private Long mFolderToMoveIntoId;

    private View mContextView;
    private ArrayList<NNote> mSelectedFiles;

    private final SparseBooleanArray mSelectedItems;
    private final int neutralBackground, selectedBackground;

    private boolean mActionModeActive;


    /**
     * Constructor for the MainListAdapter.
     * @param context The current Context
     */
    public MainListAdapter(StartDragListener dragListener, BaseDatos db, Context context, boolean plus, View contextView, MainListAdapterOnClickHandler clickHandler) {


        mStartDragListener = dragListener;

        mDb = db;
        mPlus = plus;
        notaHelper = new Nota(context, mPlus);

        idMovingIntoFolder = null;
        movingIntoMode = false;

        mContextView = contextView;

        mClickHandler = clickHandler;

        mSelectedFiles = new ArrayList<>();
        mSelectedItems = new SparseBooleanArray();
        neutralBackground = context.getResources().getColor(R.color.window_background);
        selectedBackground = context.getResources().getColor(R.color.selected_background);

        mActionModeActive = false;
    }

    public interface MainListAdapterOnClickHandler {
        ActionMode actionModeStart();
        void actionModeCancelled();

        void toggleSingleNoteActions(boolean enable);
        void toogleSingleItemActions(boolean enable);

    }


    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        /// Esto mueve cada elemento en la lista del RecyclerView
        /// para que visualmente se vaya arrastrando; la base de datos
        /// se actualiza al soltar el elemento en onRowClear

        mIdMoving = mData.get(fromPosition).getId();
        // onRowMoved fires once per step of a drag. getOrder() is not changed by the swaps, so
        // this keeps the dragged item's original order on every step.
        mOldOrder = mData.get(fromPosition).getOrder();
        // Converts the 0-based position to a 1-based order. Dropping at position 0 gives order 1,
        // and at position 3 gives order 4.
        mNewOrder = toPosition + 1;



        // Adjacent swaps shift every item in between by one place instead of exchanging the two
        // ends. Moving 1 to 4 in [A,B,C,D,E] gives [A,C,D,E,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(MainListAdapterViewHolder myViewHolder) {
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.drag_active));
    }

    @Override
    public void onRowClear(MainListAdapterViewHolder myViewHolder) {
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.transparente));

        // Skips the database when nothing moved or the item ended at its original order, so a
        // plain press on the handle writes nothing.
        if(mIdMoving > 0 && mOldOrder != mNewOrder){

            if(debug){
                Log.v(LOG_TAG, "BD Change order of item id " + mIdMoving + " from " + mOldOrder + " to " + mNewOrder);
            }

            /// Si hemos cambiado el orden hacemos el cambio en la base de datos
            /// y limpiamos los datos del movimiento
            mDb.ordeno(0, mOldOrder, mNewOrder, mIdMoving);
            // Resetting here stops a later drag that never moves from writing this move again.
            mIdMoving = 0;
            mOldOrder = 0;
            mNewOrder = 0;

            /// Actualizamos los datos desde MainActivity después de haber modificado la base de datos
            mData = ((MainActivity)mContext).getListData();

            notifyDataSetChanged();
        }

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
     * @return A new MainListAdapterViewHolder that holds the View for each list item
     */
    @Override
    public MainListAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        /// Obtenemos el contexto del contenedor
        mContext = viewGroup.getContext();

        /// Inflamos la vista de la fila
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View   view = inflater.inflate(R.layout.row_note_main, viewGroup, false);

        return new MainListAdapterViewHolder(view);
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
    public void onBindViewHolder(final MainListAdapterViewHolder noteHolder, final int position) {

        // Update the noteData in the ViewHolder
        final NNote note = mData.get(position);

        final Long id = (long) note.getId();
        final String tipo = note.getType();
        String kan = note.getKan();
        boolean selected = note.isSelected();
        // Selection is matched by id, not by object. After the list is reloaded, a new instance of
        // a selected note is still drawn as selected.
        if(!selected && isOnSelectedList(note) > -1){
            selected = true;
            note.setSelected(true);
        }

        final boolean pass;

        // A non-empty kan marks the item as locked; null or "" means unlocked.
        if (kan == null || kan.length() == 0) {
            pass = false;
        }else {
            pass = true;
        }

        /// El tirador de arrastre solo se muestra en la versión plus fuera del modo de selección
        if((mPlus && mActionModeActive) || !mPlus){
            noteHolder.mDragHandle.setVisibility(View.GONE);
        }else{
            noteHolder.mDragHandle.setVisibility(View.VISIBLE);
        }

        noteHolder.mTitleView.setText(note.getTitle());

        /// según el tipo y pass mostramos las imágenes y datos correspondientes
        if(tipo.equals("c")){

            /// vemos el icono correspondiente (carpeta con o sin candado)
            if(pass){
                noteHolder.mIconView.setImageResource(R.drawable.lista_carpeta_pass);
                // The base icon is stored in the tag so the selection checkmark can later be
                // swapped back. Every branch must set it before the (int) cast below reads it.
                noteHolder.mIconView.setTag(R.drawable.lista_carpeta_pass);
            }else{
                noteHolder.mIconView.setImageResource(R.drawable.lista_carpeta);
                noteHolder.mIconView.setTag(R.drawable.lista_carpeta);
            }

            /// mostramos cuantos items hay
            int length = mDb.getItemCount(id);

            // Concatenation makes a String. Passing the int to setText would be read as a resource
            // id.
            noteHolder.mItemCount.setText("" + length);
            noteHolder.mItemCount.setVisibility(View.VISIBLE);

            /// UI cambiamos estilos y tamaños de letra
            noteHolder.mTitleView.setTextAppearance(mContext, R.style.rowCarpeta);
            // The size is applied after the style so the user's preferred size overrides any size
            // the style sets.
            noteHolder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));


        }else{

            /// ponemos el icono correspondiente (hoja con o sin candado)
            if(pass){
                noteHolder.mIconView.setImageResource(R.drawable.lista_hojas_pass);
                noteHolder.mIconView.setTag(R.drawable.lista_hojas_pass);
            }else{
                noteHolder.mIconView.setImageResource(R.drawable.lista_hojas);
                noteHolder.mIconView.setTag(R.drawable.lista_hojas);
            }

            /// UI cambiamos estilos y tamaños de letra
            noteHolder.mTitleView.setTextAppearance(mContext, R.style.rowNota);
            noteHolder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));

            noteHolder.mItemCount.setVisibility(View.GONE);
        }

        final boolean secretActive = pass;

        /// The layout that acts as a handle
        if (mPlus) {
            // The touch listener is attached on every bind, but the action-mode check runs at
            // touch time. Returning false lets the event continue to the row's own handlers.
            noteHolder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(!mActionModeActive){
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mStartDragListener.requestDrag(noteHolder);
                        }
                    }
                    return false;
                }
            });
        }
            /// si lo queremos poder hacer clic
        noteHolder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /// obtenemos la nota o carpeta que hemos selecionado
                NNote myNote = mData.get(position);

                /// estudiamos si es nota o carpeta
                if (myNote.getType().equals("n")) {

                    /// si es una nota tenemos que leerla, nada más
                    if(debug){
                        Log.v(LOG_TAG, "Read note " + myNote.getTitle());
                    }

                    Intent intent = new Intent(mContext, ReadNoteActivity.class);
                    intent.putExtra("_id", myNote.getId());
                    intent.putExtra("carpeta", myNote.getFolder());
                    ((MainActivity) mContext).startActivityForResult(intent, 1);

                } else {

                    /// si es una carpeta tenemos que abrirla
                    if(debug) {
                        Log.v(LOG_TAG, "List folder: " + myNote.getTitle() + " id: " + myNote.getId());
                    }

                    if(secretActive){

                        /// Estudiamos si el usuario tiene soporte biométrico habilitado
                        if(Utils.checkUserBiometricSupport(mContext)){

                            // The biometric variant needs the activity to set up authentication,
                            // so this path also requires a MainActivity context.
                            miKan = new KancerberoBio(mContext, mPlus);

                            /// Init the biometric authentication
                            ((KancerberoBio)miKan).setupBiometricAuthentication((MainActivity)mContext);
                        }else{

                            miKan = new Kancerbero(mContext, mPlus);
                        }


                        /// Pedimos la contraseña de la carpeta
                        miKan.dialogAskForPassword(mContext, -1L, id, Carpeta.ABRIR, Constants.MAIN_ACTIVITY);
                    }else {

                        Intent intent = new Intent(mContext, ListFolderActivity.class);
                        intent.putExtra("_id", (long) myNote.getId());
                        intent.putExtra("titulo", myNote.getTitle());
                        ((MainActivity) mContext).startActivityForResult(intent, 1);
                    }
                }
            }
        });

        // Recycled holders keep their old colours and icons, so both must be reset on every bind.
        noteHolder.mRowView.setBackgroundColor(selected ? selectedBackground : neutralBackground);
        noteHolder.mIconView.setImageResource(selected ? R.drawable.ic_selected : (int) noteHolder.mIconView.getTag());
        noteHolder.mRowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //inicia el modo ActionMode
                if(mSelectedFiles.size() == 0) {

                    actionModeStart();
                }

                // The note's flag is flipped before toggleSelection adds it to or removes it from
                // mSelectedFiles.
                note.setSelected(!note.isSelected());

                /* if the item is selected
                 * displays a check icon on the icon * also applies a grey background to the row    */
                        noteHolder.mRowView.setBackgroundColor(note.isSelected() ? selectedBackground : neutralBackground);
                        noteHolder.mIconView.setImageResource(note.isSelected() ? R.drawable.ic_selected : (int) noteHolder.mIconView.getTag());
                // Uses the holder's current layout position rather than the bind-time position.
                toggleSelection(noteHolder.getLayoutPosition(), note, true);
                return true;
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
    public class MainListAdapterViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleView, mItemCount;
        private final View mRowView;
        private final ImageView mIconView, mDragHandle;

        /**
         * Constructor for our ViewHolder. Within this constructor, we get a reference to our
         * TextViews
         */
        public MainListAdapterViewHolder(View view) {
            super(view);

            mRowView = view;

            mTitleView = view.findViewById(R.id.titulo_lista);
            mIconView = view.findViewById(R.id.img_hojas);
            mDragHandle = view.findViewById(R.id.drag_handle);
            mItemCount = view.findViewById(R.id.item_count);
        }



    }

    /**
     * The flag must be set before the redraw so onBindViewHolder hides the handles.
     */
    private void actionModeStart(){

        mClickHandler.actionModeStart();



        mActionModeActive = true;


        /// Hide the drag handles
        removeDragFunction();


        if(debug){
            Log.v(LOG_TAG, "actionModeStart() in adapter");
        }

    }

    private void  removeDragFunction(){

        /// Redibujamos la lista para que se oculten los tiradores
        notifyDataSetChanged();
    }

    public void setData(List<NNote> data) {

        mData = data;
        notifyDataSetChanged();

    }

    /**
     * Keeps the caller's list itself, so later toggles change that list. An empty list leaves
     * action mode as it was.
     */
    public void setSelectedFiles(ArrayList<NNote> files){
        mSelectedFiles = files;
        if(mSelectedFiles.size() > 0){
            mActionModeActive = true;
        }
    }

    /**
     * Call this after setSelectedFiles. toggleSelection with toggle false still cancels action
     * mode when mSelectedFiles is empty. Matching is by id across both lists.
     */
    public void markSelectedFiles(ArrayList<NNote> files){

        if(debug){
            Log.v(LOG_TAG, "markSelectedFiles received " + files.size() + " files to mark on screen");
        }
        for(int pos = 0; pos < mData.size(); pos++){

            for(int j = 0; j < files.size(); j++){
                if(files.get(j).getId() == mData.get(pos).getId()){
                    NNote note = files.get(j);
                    if(debug){
                        Log.v(LOG_TAG, "selecting file " + note.getTitle());
                    }
                    note.setSelected(true);
                    mData.get(pos).setSelected(true);
                    toggleSelection(pos, note, false);
                    notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * Positions are stored when an item is toggled and do not follow later reordering.
     * SparseBooleanArray returns its keys in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> selectedPos = new ArrayList<>(mSelectedItems.size());
        for(int i = 0; i < mSelectedItems.size(); i++){
            selectedPos.add(mSelectedItems.keyAt(i));
        }
        return selectedPos;
    }

    public ArrayList<NNote> getSelectedFiles() {

        return mSelectedFiles;
    }

    /**
     * Clears the selected flag on both the selected copies and the list items before dropping the
     * collections. The redraw then shows neutral rows. mActionModeActive is left unchanged.
     */
    public void clearSelection(){

        for(int pos = 0; pos < mData.size(); pos++){

            for(int j = 0; j < mSelectedFiles.size(); j++){

                if(mSelectedFiles.get(j).getId() == mData.get(pos).getId()){
                    NNote note = mSelectedFiles.get(j);

                    if(debug) {
                        Log.v(LOG_TAG, "deselecting file " + note.getTitle());
                    }
                    note.setSelected(false);
                    mData.get(pos).setSelected(false);
                    toggleSelection(pos, note, false);

                }

            }

        }

        notifyDataSetChanged();
        mSelectedItems.clear();
        mSelectedFiles = new ArrayList<>();

        if(debug) {
            Log.v(LOG_TAG, "clearSelection() Selection cleared");
        }
    }

    /**
     * Resets only the collections and the flag. Rows are not redrawn and the notes' selected flags
     * are not cleared.
     */
    public void clearActionMode(){

        mClickHandler.actionModeCancelled();
        mActionModeActive = false;

        mSelectedItems.clear();
        mSelectedFiles = new ArrayList<>();

        if(debug){
            Log.v(LOG_TAG, "clearActionMode() in adapter");
        }
    }


    /**
     * Matches by id. Returns the index in mSelectedFiles, or -1 when absent.
     */
    private  int isOnSelectedList(NNote note){
        for(int i = 0; i < mSelectedFiles.size(); i++){
            if(mSelectedFiles.get(i).getId() == note.getId()){
                return i;
            }
        }
        return -1;
    }

    /**
     * With toggle true, flips the position and adds or removes the note. With toggle false, only
     * re-evaluates the action state. An empty selection ends action mode. Exactly one item enables
     * single-item actions, and single-note actions only when that item is a note.
     */
    public  void toggleSelection(int position, NNote note, boolean toggle) {
        if(toggle){
            if(mSelectedItems.get(position, false)){
                mSelectedItems.delete(position);
            }else{
                mSelectedItems.put(position, true);
            }
        }


        int onSelectedList = isOnSelectedList(note);

        if(onSelectedList >= 0) {
            if(toggle){

                // remove(int) removes by index and returns the removed element.
                NNote removedNote = mSelectedFiles.remove(onSelectedList);
                if(debug) {
                    if (removedNote != null) {
                        Log.v(LOG_TAG, "Removed " + removedNote.getTitle() + " from selected files");
                    } else {
                        Log.v(LOG_TAG, "INTENDED removal of " + note.getTitle() + " from selected files --  NOT DONE!!!!");
                    }
                }

            }


        } else {
            if(toggle) {
                mSelectedFiles.add(note);
                if (debug) {
                    Log.v(LOG_TAG, "Added " + note.getTitle() + " to selected files");
                }
            }
        }
        if(mSelectedFiles.size() == 0){
            clearActionMode();
        }

        if(mSelectedFiles.size() == 1){

            mClickHandler.toogleSingleItemActions(true);
            if(mSelectedFiles.get(0).getType().equals("n")){
                mClickHandler.toggleSingleNoteActions(true);
            }else{
                mClickHandler.toggleSingleNoteActions(false);
            }

        }else{
            mClickHandler.toggleSingleNoteActions(false);
            mClickHandler.toogleSingleItemActions(false);
        }

    }


}
