/*
 * Lets rows of a folder list be dragged only up or down and passes each step and each start and
 * end of a drag to the adapter contract. Long-press and swipe are switched off, so a drag begins
 * only when other code calls startDrag on the ItemTouchHelper. onSelectedChanged reports that a
 * drag has started, every onMove reports one swap of positions, and clearView reports that the
 * drag has ended.
 */
package com.evtero.notas.utils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.adapters.FolderListAdapter;

/**
 * Drag-to-reorder callback for a folder's list, as ListItemMoveCallback is for the main list.
 */
public class FolderListItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * The adapter receives every move, selection and clear event, so it has to keep its data order
     * in step with the positions it is given.
     */
    private final ItemTouchHelperContract mAdapter;

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(FolderListAdapter.FolderListAdapterViewHolder myViewHolder);
        void onRowClear(FolderListAdapter.FolderListAdapterViewHolder myViewHolder);
    }

    public FolderListItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down are the only drag directions, and the swipe flags are 0, so rows cannot be
        // swiped away.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder,
                          RecyclerView.ViewHolder toViewHolder) {
        // Each call carries one step, for example 2 to 3. A long drag sends a series of these
        // steps, and returning true tells ItemTouchHelper that the swap took effect.
        mAdapter.onRowMoved(fromViewHolder.getAdapterPosition(), toViewHolder.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // The view holder is null when the state goes back to idle, so the start of a drag is the
        // only case reported here.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // The instanceof check also filters out null and view holders of other types.
            if (viewHolder instanceof FolderListAdapter.FolderListAdapterViewHolder) {
                mAdapter.onRowSelected((FolderListAdapter.FolderListAdapterViewHolder) viewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass resets the view first, and only then does the adapter get to restyle the
        // row.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof FolderListAdapter.FolderListAdapterViewHolder) {
            mAdapter.onRowClear((FolderListAdapter.FolderListAdapterViewHolder) viewHolder);
        }
    }
}
