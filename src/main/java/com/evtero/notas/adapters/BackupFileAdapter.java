/*
 * Lists backup files as rows showing a path, a date and a radio button, and lets the user pick one
 * of them. The chosen index is kept in mCheckedPosition, while each BackupFile also carries its
 * own selected flag. A row click sets both and calls notifyDataSetChanged. The redraw then clears
 * the flag on every drawn row except the chosen one, so the radio mark moves. getSelected returns
 * the chosen index.
 */
package com.evtero.notas.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evtero.notas.R;
import com.evtero.notas.utils.BackupFile;

public class BackupFileAdapter extends ArrayAdapter<BackupFile> {

    private final int mLayout;
    private final BackupFile[] mData;
    private final Context mContext;

    private int mCheckedPosition;


    public BackupFileAdapter(Context context, int layout, BackupFile[] data) {

        super(context, layout, data);

        mLayout = layout;
        mContext = context;
        mData = data;

        // -1 means nothing chosen yet, so getSelected returns -1 until the first click.
        mCheckedPosition = -1;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder holder;

        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(mLayout, parent, false);

            holder = new ViewHolder();

            holder.rowView = (View) row.findViewById(R.id.row);
            holder.backupPathTextView = (TextView) row.findViewById(R.id.backup_file_path);
            holder.backupDateTextView = (TextView) row.findViewById(R.id.backup_file_date);
            holder.backupRadioBtn = (RadioButton) row.findViewById(R.id.backupRadioBtn);

            row.setTag(holder);
        }
        else {
            //Get the holder with the view
            holder = (ViewHolder) row.getTag();
        }

        // Mark the previous checked position unchecked since
        // we will only allow one to be checked at a given time
        if (position != mCheckedPosition) {
            // Flags are cleared only as rows are drawn, so for which file is chosen, getSelected
            // is the reliable source.
            mData[position].setSelected(false);
        }

        holder.backupPathTextView.setText(mData[position].getPath());
        holder.backupDateTextView.setText(mData[position].getPrettyDate());
        holder.backupRadioBtn.setChecked(mData[position].getSelected());

        // Wrap the whole thing in a click listener
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Specify the new file to be checked and update
                mCheckedPosition = position;
                mData[position].setSelected(true);
                // Redraws the visible rows, where the check above unchecks the previously chosen
                // one.
                notifyDataSetChanged();
            }
        });

        return row;
    }

    @Override
    public BackupFile getItem(int position) {
        return mData[position];
    }

    public int getSelected() {
        return mCheckedPosition;
    }

    static class ViewHolder {
        View rowView;
        TextView backupPathTextView;
        TextView backupDateTextView;
        RadioButton backupRadioBtn;
    }
}
