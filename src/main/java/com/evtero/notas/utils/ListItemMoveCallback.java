/*
 * Lets a RecyclerView be reordered by vertical dragging only, passing each move and each row
 * pickup and drop to the adapter through ItemTouchHelperContract.
 */
package com.evtero.notas.utils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.adapters.MainListAdapter;

public class ListItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    /**
     * Row callbacks the adapter implements to reorder its data and to style a row while it is
     * picked up and after it is dropped.
     */
    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(MainListAdapter.MainListAdapterViewHolder myViewHolder);
        void onRowClear(MainListAdapter.MainListAdapterViewHolder myViewHolder);
    }

    public ListItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press does not start a drag, so a drag begins only when code calls startDrag on the
        // ItemTouchHelper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Up and down dragging only, with no swipe directions, so onSwiped is never reached.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder,
                          RecyclerView.ViewHolder toViewHolder) {
        // Forwards adapter positions; returning true tells ItemTouchHelper the move was applied.
        mAdapter.onRowMoved(fromViewHolder.getAdapterPosition(), toViewHolder.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // No need to implement it
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state the view holder is null, so only an actual pickup is forwarded.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof MainListAdapter.MainListAdapterViewHolder) {
                mAdapter.onRowSelected((MainListAdapter.MainListAdapterViewHolder) viewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs when the drag ends, after the framework resets the view, so the adapter can restore
        // the row's look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof MainListAdapter.MainListAdapterViewHolder) {
            mAdapter.onRowClear((MainListAdapter.MainListAdapterViewHolder) viewHolder);
        }
    }
}
