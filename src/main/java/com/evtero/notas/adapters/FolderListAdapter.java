/*
 * Backs a RecyclerView that lists the notes (type "n") and folders (type "c") of one folder, with
 * drag-to-reorder, tap-to-open and long-press multi-selection. Rows arrive through setData. A drag
 * first reorders the in-memory list in onRowMoved; when the row is released, onRowClear writes the
 * move through the database object and reloads the list from the hosting ListFolderActivity.
 * Selection is tracked in three places that must agree: the selected flag on each NNote,
 * mSelectedFiles matched by id, and mSelectedItems keyed by adapter position. The first long press
 * starts action mode through the click handler, each toggle updates the handler's single-item and
 * single-note actions, and an empty selection ends action mode.
 */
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

import androidx.annotation.NonNull;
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
import com.evtero.notas.utils.FolderListItemMoveCallback;
import com.evtero.notas.utils.Kan;
import com.evtero.notas.utils.Kancerbero;
import com.evtero.notas.utils.KancerberoBio;
import com.evtero.notas.utils.StartDragListener;
import com.evtero.notas.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderListAdapterViewHolder>  implements FolderListItemMoveCallback.ItemTouchHelperContract{

    private boolean debug = false;
    private final String LOG_TAG = FolderListAdapter.class.getSimpleName();
    private Context mContext;
    private List<NNote> mData;

    private final int neutralBackground;
    private final int selectedBackground;

    private final FolderListAdapterOnClickHandler mClickHandler;

    private final int mFolderId;
    private View mContextView;
    private BaseDatos mDb;
    private Kan miKan;
    private final boolean mPlus;
    private ArrayList<NNote> mSelectedFiles;
    private final SparseBooleanArray mSelectedItems;
    private boolean mActionModeActive;

    /*Drag*/
    private final StartDragListener mStartDragListener;
    /**
     * Bookkeeping for a drag in progress: id of the dragged row, its stored order, and its 1-based
     * target order. An id of 0 means there is no move waiting to be saved.
     */
    private int mIdMoving;
    private int mOldOrder;
    private int mNewOrder;
    private String[] listaCarpetas;
    private Long[] idCarpetas;
    private Long mFolderToMoveIntoId;
    private Long idMovingIntoFolder;

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        // Called once per step of a drag, always with the dragged row at fromPosition. Its stored
        // order has not changed yet, so mOldOrder keeps the original value. mNewOrder is 1-based,
        // so dropping at position 2 gives order 3.
        mIdMoving = mData.get(fromPosition).getId();
        mOldOrder = mData.get(fromPosition).getOrder();
        mNewOrder = toPosition+1;

        // Adjacent swaps shift the rows in between by one. Moving from 1 to 4 swaps (1,2), (2,3)
        // and (3,4), which lands the item at 4 and moves the former rows 2 to 4 up by one.
        if (fromPosition < toPosition) {
            for ( int i = fromPosition ; i < toPosition; i++) {
                Collections.swap(mData, i, i + 1);
            }
        } else {
            for ( int i = fromPosition ; i > toPosition; i--) {
                Collections.swap(mData, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(FolderListAdapterViewHolder myViewHolder) {

        // Uses mContext, which is only set once onCreateViewHolder has run.
        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.drag_active));

    }

    @Override
    public void onRowClear(FolderListAdapterViewHolder myViewHolder) {

        myViewHolder.mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.transparente));

        // Only a real move is written. A row dropped back at its starting order, or a clear with
        // no drag, leaves the database untouched.
        if (mIdMoving > 0) {
            if (mOldOrder != mNewOrder) {
                //Drag completed - persist the new order
                if (debug) Log.v(LOG_TAG, "BD Change order of item id " + mIdMoving + " from " + mOldOrder + " to "+ mNewOrder);

                // ordeno receives the folder, the old and new order and the item id. Reloading
                // from the activity afterwards replaces the locally swapped list with the order
                // now stored, and resetting the fields keeps the next clear from writing again.
                mDb.ordeno(mFolderId, mOldOrder, mNewOrder, mIdMoving);
                mIdMoving = 0;
                mOldOrder = 0;
                mNewOrder = 0;
                mData = ((ListFolderActivity) mContext).getFolderListData();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does not set mContext; it is taken from the parent in onCreateViewHolder. Both row
     * background colours are resolved once here.
     */
    public FolderListAdapter(int folderId, StartDragListener startDragListener, BaseDatos newDb, Context context, boolean isPlus, View contextView, FolderListAdapterOnClickHandler clickHandler) {

        mFolderId = folderId;
        mStartDragListener = startDragListener;
        mDb = newDb;
        mPlus = isPlus;
        new Nota(context, mPlus);
        idMovingIntoFolder = null;
        mContextView = contextView;
        mClickHandler = clickHandler;
        mSelectedFiles = new ArrayList<NNote>();
        mSelectedItems = new SparseBooleanArray();
        neutralBackground = context.getResources().getColor(R.color.window_background);
        selectedBackground = context.getResources().getColor(R.color.selected_background);
        mActionModeActive = false;

    }

    /* This method is necessary at the beginning or for refreshes */
    public void setData(List<NNote> data) {

        // Replaces the whole list and rebinds every row. A null list counts as empty in
        // getItemCount.
        mData = data;
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public FolderListAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Later click handlers and casts to ListFolderActivity depend on this context.
        mContext = parent.getContext();
        View item = LayoutInflater.from(mContext).inflate(R.layout.row_note_in_list, parent, false);
        return new FolderListAdapterViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull final FolderListAdapterViewHolder viewHolder, final int position) {

        final NNote note = mData.get(position);
        final Long noteId = (long) note.getId();
        boolean secretActive;

        // Restores the flag from mSelectedFiles by id, because a reloaded list can hold new NNote
        // objects. A flag that is already true is left as it is.
        if (!note.isSelected()) {
            if (isOnSelectedList(note) >  -1) {
                note.setSelected(true);
            }
        }

        // A non-empty kan value marks the row as password-protected; null or "" counts as open.
        String textPass = note.getKan();
        if (textPass != null && textPass.length() > 0) secretActive = true;
        else secretActive = false;

        // Hides drag handles while action mode is active, so rows cannot be reordered during a
        // selection.
        if (mActionModeActive) {
            viewHolder.mDragHandle.setVisibility(View.GONE);
        } else {
            viewHolder.mDragHandle.setVisibility(View.VISIBLE);
        }

        viewHolder.mTitleView.setText(note.getTitle());

        // Only "c" counts as a folder; any other type is drawn as a note and has no item count.
        if (note.getType().equals("c")){
            if (secretActive) {
                viewHolder.mIconView.setImageResource(R.drawable.lista_carpeta_pass);
                // The tag keeps the row's normal icon so it can be restored after the selected
                // icon is shown. This applies to each of the four icon branches.
                viewHolder.mIconView.setTag(R.drawable.lista_carpeta_pass);
            } else {
                viewHolder.mIconView.setImageResource(R.drawable.lista_carpeta);
                viewHolder.mIconView.setTag(R.drawable.lista_carpeta);
            }

            // The child count is read from the database each time the row is bound.
            int itemCount = mDb.getItemCount(noteId);
            viewHolder.mItemCount.setText("" + itemCount);
            viewHolder.mItemCount.setVisibility(View.VISIBLE);
            viewHolder.mTitleView.setTextAppearance(mContext, R.style.rowCarpeta);
            viewHolder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));

        } else {
            if (secretActive) {
                viewHolder.mIconView.setImageResource(R.drawable.lista_hojas_pass);
                viewHolder.mIconView.setTag(R.drawable.lista_hojas_pass);
            } else {
                viewHolder.mIconView.setImageResource(R.drawable.lista_hojas);
                viewHolder.mIconView.setTag(R.drawable.lista_hojas);
            }

            viewHolder.mTitleView.setTextAppearance(mContext, R.style.rowNota);
            viewHolder.mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));
            viewHolder.mItemCount.setVisibility(View.GONE);
        }

        // Handle touches are wired only when mPlus is true. Otherwise no listener is set here, and
        // a drag never starts from the handle.
        if (mPlus) {
            // Start a drag whenever the handle view is touched
            viewHolder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!mActionModeActive) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mStartDragListener.requestDrag(viewHolder);
                        }
                    }
                    // Returning false does not consume the touch, so it still reaches other
                    // handlers.
                    return false;
                }
            });
        }

        /* Launch the read activity for a given note or launch listfolder for a folder*/
        final boolean finalSecretActive = secretActive;
        viewHolder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the row through the position captured when it was bound, not through the
                // holder's current position.
                final NNote thisNote = mData.get(position);

                // Notes open ReadNoteActivity with their id and folder. Folders open either a
                // password prompt or a nested ListFolderActivity; every launch uses request code
                // 1.
                if (thisNote.getType().equals("n")) {
                    if (debug) Log.v(LOG_TAG, "Read note " + thisNote.getTitle());
                    Intent readIntent = new Intent(mContext, ReadNoteActivity.class);

                    readIntent.putExtra("_id", thisNote.getId());
                    readIntent.putExtra("carpeta", thisNote.getFolder());

                    ((ListFolderActivity) mContext).startActivityForResult(readIntent, 1);
                } else {

                    if (debug) Log.v(LOG_TAG, "List folder: " + thisNote.getTitle() + " id: " + thisNote.getId());

                    // Protected folders go through a password dialog, using the biometric variant
                    // when the device supports it. The call passes -1L, the folder id,
                    // Carpeta.ABRIR and the list-folder activity constant.
                    if (finalSecretActive) {
                        if (Utils.checkUserBiometricSupport(mContext)) {
                            miKan = new KancerberoBio(mContext, mPlus);
                            ((KancerberoBio) miKan).setupBiometricAuthentication((ListFolderActivity) mContext);
                        } else {
                            miKan = new Kancerbero(mContext, mPlus);
                        }
                        miKan.dialogAskForPassword(mContext, -1L, noteId, Carpeta.ABRIR, Constants.LIST_FOLDER_ACTIVITY);

                    } else {
                        final Intent intent = new Intent(mContext, ListFolderActivity.class);
                        intent.putExtra("_id", (long) thisNote.getId());
                        intent.putExtra("titulo", thisNote.getTitle());
                        ((ListFolderActivity) mContext).startActivityForResult(intent, 1);
                    }
                }
            }
        });

        viewHolder.mRowView.setBackgroundColor(note.isSelected() ? selectedBackground : neutralBackground);
        // The tag was set earlier in this bind, so deselected rows fall back to the icon that
        // matches their type and lock state.
        viewHolder.mIconView.setImageResource(note.isSelected() ? R.drawable.ic_selected : (int) viewHolder.mIconView.getTag());

        viewHolder.mRowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press with nothing selected starts action mode before the first item is
                // added.
                if (mSelectedFiles.size() == 0) {
                    actionModeStart();
                }

                note.setSelected(!note.isSelected());
                viewHolder.mRowView.setBackgroundColor(note.isSelected() ? selectedBackground : neutralBackground);
                viewHolder.mIconView.setImageResource(note.isSelected() ? R.drawable.ic_selected : (int) viewHolder.mIconView.getTag());

                // Uses the holder's current layout position as the key in mSelectedItems.
                toggleSelection(viewHolder.getLayoutPosition(), note, true);
                return true;
            }
        });
    }

    /**
     * Tells the handler, sets the flag, then rebinds every row so the drag handles disappear.
     */
    private void actionModeStart() {
        mClickHandler.actionModeStart();
        mActionModeActive = true;
        removeDragFunction();

        if (debug) Log.v(LOG_TAG, "actionModeStart() in adapter");
    }

    /**
     * Drag is disabled only by rebinding. During a rebind in action mode, onBindViewHolder hides
     * each handle, and the touch listener ignores ACTION_DOWN.
     */
    private void removeDragFunction() {

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public class FolderListAdapterViewHolder extends RecyclerView.ViewHolder{

        private final View mRowView;
        private TextView mTitleView;
        private final ImageView mIconView;
        private final ImageView mDragHandle;
        private TextView mItemCount;

        FolderListAdapterViewHolder(View itemView) {

            super(itemView);

            mRowView = itemView;
            mTitleView = itemView.findViewById(R.id.titulo_lista);
            mIconView = itemView.findViewById(R.id.img_hojas);
            mDragHandle = itemView.findViewById(R.id.drag_handle);
            mItemCount = itemView.findViewById(R.id.item_count);
        }
    }

    /**
     * Keeps the caller's list object as the selection. A non-empty list sets the action-mode flag
     * without calling the handler.
     */
    public void setSelectedFiles(ArrayList<NNote> selectedFiles) {
        mSelectedFiles = selectedFiles;

        if (mSelectedFiles.size() > 0) mActionModeActive = true;
    }

    public void markSelectedFiles(ArrayList<NNote> selectedFiles) {

        if (debug) Log.v(LOG_TAG, "markSelectedFiles received " + selectedFiles.size() + " files to mark on screen");

        // Compares every row with every given file by id. toggleSelection is called with false, so
        // it only refreshes the handler's actions and does not change either selection collection.
        for (int i = 0; i<mData.size(); i++) {
            for (int j=0; j<selectedFiles.size(); j++) {
                if (selectedFiles.get(j).getId() == mData.get(i).getId()) {

                    final NNote note = selectedFiles.get(j);

                    if (debug) Log.v(LOG_TAG, "selecting file " +note.getTitle());
                    note.setSelected(true);
                    mData.get(i).setSelected(true);
                    toggleSelection(i, note, false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Returns the positions recorded by long presses, in the ascending key order of the sparse
     * array.
     */
    public List<Integer> getSelectedItems() {

        List<Integer> items =
                new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }

    public ArrayList<NNote> getSelectedFiles() {
        return mSelectedFiles;
    }

    /**
     * Clears the flag both on the selected copies and on the matching rows. The handler toggles
     * run inside the loop, while the collections are only emptied afterwards; action mode itself
     * is not ended here.
     */
    public void clearSelection() {

        for (int i = 0; i<mData.size(); i++) {
            for (int j=0; j<mSelectedFiles.size(); j++) {
                if (mSelectedFiles.get(j).getId() == mData.get(i).getId()) {

                    final NNote note = mSelectedFiles.get(j);
                    if (debug) Log.v(LOG_TAG, "deselecting file " +note.getTitle());
                    note.setSelected(false);
                    mData.get(i).setSelected(false);
                    toggleSelection(i, note, false);
                }
            }
        }

        notifyDataSetChanged();
        mSelectedItems.clear();
        mSelectedFiles = new ArrayList<NNote>();

        if (debug) Log.v(LOG_TAG, "clearSelection() Selection cleared");
    }

    /**
     * Ends action mode and drops both selection collections. It neither rebinds rows nor clears
     * the NNote flags.
     */
    public void clearActionMode() {
        mClickHandler.actionModeCancelled();
        mActionModeActive = false;
        mSelectedItems.clear();
        mSelectedFiles = new ArrayList<NNote>();
        if (debug) Log.v(LOG_TAG, "clearActionMode() in adapter");
    }

    /**
     * Finds the note by id and returns its index in mSelectedFiles, or -1 if it is not there.
     */
    private int isOnSelectedList(NNote note) {
        for (int i = 0; i<mSelectedFiles.size(); i++) {
            if (mSelectedFiles.get(i).getId() == note.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With updateSelectionList true, flips pos in mSelectedItems and removes the note from, or
     * adds it to, mSelectedFiles by id. With false, only the action-mode and handler updates below
     * run. For example, selecting a second note gives a size of 2, so both single-item toggles are
     * turned off.
     */
    public void toggleSelection(int pos, NNote note, boolean updateSelectionList) {
        if (updateSelectionList) {
            if (mSelectedItems.get(pos, false)) {
                mSelectedItems.delete(pos);
            } else {
                mSelectedItems.put(pos, true);
            }
        }
        int position = isOnSelectedList(note);

        if (position >= 0) {
            if (updateSelectionList) {
                NNote removedNote = mSelectedFiles.remove(position);
                if (debug) {
                    if (removedNote != null) {
                        Log.v(LOG_TAG, "Removed " + removedNote.getTitle() + " from selected files");
                    } else {
                        Log.v(LOG_TAG, "INTENDED removal of " + note.getTitle() + " from selected files --  NOT DONE!!!!");
                    }
                }
            }
        } else {
            if (updateSelectionList) {
                mSelectedFiles.add(note);
                if (debug) Log.v(LOG_TAG, "Added " + note.getTitle() + " to selected files");
            }
        }

        // Removing the last selected item ends action mode.
        if (mSelectedFiles.size() == 0) {
            clearActionMode();
        }

        // Exactly one selected item enables the single-item actions; the single-note actions also
        // need that item to be of type "n".
        if (mSelectedFiles.size() == 1) {
            mClickHandler.toogleSingleItemActions(true);
            if (mSelectedFiles.get(0).getType().equals("n")) {
                mClickHandler.toggleSingleNoteActions(true);
            } else mClickHandler.toggleSingleNoteActions(false);
        } else {
            mClickHandler.toggleSingleNoteActions(false);
            mClickHandler.toogleSingleItemActions(false);
        }
    }

    /**
     * Receives action mode and selection callbacks.
     */
    public interface FolderListAdapterOnClickHandler {
        /**
         * The adapter ignores the ActionMode that this method returns.
         */
        ActionMode actionModeStart();

        void actionModeCancelled();

        void toggleSingleNoteActions(boolean activate);

        void toogleSingleItemActions(boolean activate);
    }

}
