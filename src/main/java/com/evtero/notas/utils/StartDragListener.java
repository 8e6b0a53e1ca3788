package com.evtero.notas.utils;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets an adapter ask its activity's ItemTouchHelper to start dragging a row.
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
