package com.evtero.notas.adapters;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.ExportTxtActivity;
import com.evtero.notas.R;
import com.evtero.notas.SettingsFragment;
import com.evtero.notas.model.NNote;
import com.evtero.notas.utils.Constants;

import java.util.List;

/**
 * Rows with type "c" are folders, "upone" goes to the parent, "checkall" selects all, and any
 * other type is a note. The listeners cast the context to ExportTxtActivity.
 */
public class ExportFileAdapter extends RecyclerView.Adapter<ExportFileAdapter.ExportFileViewHolder> {

    private boolean debug = false;
    private final String LOG_TAG = "ExportFileAdapter";

    private Context mContext;
    private List<NNote> mData;
    private Long mFolderId;
    private boolean mCheckAll; // a flag to change between "Mark all" or "Unmark all" when the user clicks the checkall item
    /**
     * True between a check-all and the following uncheck-all or new listing. While it is set,
     * clicks on single checkboxes leave the data unchanged.
     */
    private boolean mExportAllOverride;

    public ExportFileAdapter(Context c, Long folderId) {

        mContext = c;
        mFolderId = folderId;

        mCheckAll = false;
    }

    // Set and notify the change from the adapter
    public void setData(List<NNote> data, Long folderId) {
        mData = data;

        mFolderId = folderId;
        // A new listing starts with nothing ticked, "export all" included.
        mCheckAll = false;
        mExportAllOverride = false;

        notifyDataSetChanged();
    }

    @Override
    public ExportFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Replaced with the parent's context, which the ExportTxtActivity casts below also depend
        // on.
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View view = inflater.inflate(R.layout.row_export_file, parent, false);

        return new ExportFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExportFileViewHolder holder, final int position) {

        // mData is non-null here because the item count is 0 until setData runs.
        final NNote item = mData.get(position);

        // Get the info from the current row
        final int itemId = item.getId();
        final String itemTitle = item.getTitle();
        final String itemType = item.getType();

        // Holders are recycled, so the style and size are set again on every bind. The size comes
        // after the appearance because setTextAppearance can replace it.
        holder.fileNameTextView.setTextAppearance(mContext, R.style.listTitle);

        holder.fileNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));
        holder.fileNameTextView.setText(itemTitle);

        // Reset because the "upone" branch hides the checkbox and a recycled holder would keep it
        // hidden.
        holder.fileIconImageView.setVisibility(View.VISIBLE);
        holder.mCheckBox.setVisibility(View.VISIBLE);

        // It can be a folder, a file, the "select all" option, or the "up one folder" option
        if (itemType.equals("c")) {
            // It's a folder
            holder.fileIconImageView.setImageResource(R.drawable.lista_carpeta);
        } else if (itemType.equals("upone")) {

            holder.fileIconImageView.setImageResource(R.drawable.icono_parent_folder);
            holder.fileNameTextView.setTextAppearance(mContext, R.style.up_one_style);

            // Do not show the checkbox for the "up one directory" row
            holder.mCheckBox.setVisibility(View.INVISIBLE);
        } else if (itemType.equals("checkall")) {
            // The "select all" image
            holder.fileIconImageView.setImageResource(R.drawable.ic_select_all);
        } else {
            //A document
            holder.fileIconImageView.setImageResource(R.drawable.lista_hojas);
            // Documents get their own style, so the preferred size has to be applied again after
            // it.
            holder.fileNameTextView.setTextAppearance(mContext, R.style.listItem);
            holder.fileNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));
        }

        // Tag each checkbox with its respective id so we can deterime which was clicked
        holder.mCheckBox.setTag(item.getId());

        // Calling setChecked does not fire the click listener, so binding never triggers a
        // permission check.
        holder.mCheckBox.setChecked(item.getChecked());
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check-all switches on mCheckAll, not on the row's own checked flag. Checking all
                // also asks for permission once with code 14 and the current folder id.
                if (item.getType().equals("checkall")) {
                    // Determine whether to mark or unmark all the items
                    // Also call the method to check the permissions at once
                    if (!mCheckAll) {
                        mCheckAll = true;
                        checkAll();

                        // Check permission to export all notes
                        ((ExportTxtActivity) mContext).checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER, mFolderId);
                    } else {
                        mCheckAll = false;
                        unCheckAll();
                    }
                } else {
                    // It's a regular folder or file

                    // Only if we are not in the middle of checking (or unchecking all)
                    if (!mExportAllOverride) {
                        // Change the checkbox status in the data the user clicked
                        if (!item.getChecked()) {
                            // The user selected a file to export

                            item.setChecked(true);

                            // The tag is set from item.getId() on every bind. Folders use code 14
                            // and notes use code 12, each with the row's own id.
                            if (view.getTag() != null) {
                                if (item.getType().equals("c")) {
                                    ((ExportTxtActivity) mContext).checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER, (long) itemId);
                                } else {
                                    ((ExportTxtActivity) mContext).checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_NOTE, (long) itemId);
                                }
                            }
                        } else {
                            // The user unchecked the item
                            item.setChecked(false);
                        }
                    }
                }
            }
        });

        holder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Folder rows open the folder and "upone" rows go to the parent of
                // item.getFolder(). Only note and check-all rows toggle the checkbox.
                if (item.getType().equals("c")) {

                    // Open the folder
                    ((ExportTxtActivity)mContext).populateList((long) itemId);

                } else if (item.getType().equals("upone")) {
                    //go up one directory
                    Log.v(LOG_TAG, "Clicked on up one");
                    ((ExportTxtActivity)mContext).upOneDirectory(item.getFolder());
                } else {
                    // Click anywhere on the row and check the checkbox
                    holder.mCheckBox.performClick();
                }

            }
        });
    }

    // Method for unmarking all the items
    private void unCheckAll() {

        // end the export-all override
        mExportAllOverride = false;

        // iterates and unchecks all items
        for (int i = 0; i < mData.size(); i++) {
            // Covers every row, including the "checkall" and "upone" entries.
            mData.get(i).setChecked(false);
        }

        // Refresh the list
        notifyDataSetChanged();
    }

    // Method for marking all the items
    private void checkAll() {
        mExportAllOverride = true;
        // iterates and checks all items
        for (int i = 0; i < mData.size(); i++) {
            // Covers every row, including the "checkall" and "upone" entries.
            mData.get(i).setChecked(true);
        }

        // Refresh the list
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null until setData is called, which shows as an empty list.
        if (mData == null) return 0;

        return mData.size();
    }

    // Holds the row views
    public class ExportFileViewHolder extends RecyclerView.ViewHolder {

        private final View mRowView;

        private final TextView fileNameTextView;
        private final CheckBox mCheckBox;
        private final ImageView fileIconImageView;

        public ExportFileViewHolder(View itemView) {
            super(itemView);

            mRowView = itemView;

            fileNameTextView = (TextView) itemView.findViewById(R.id.nombreArchivo);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.miCheckBox);
            fileIconImageView = (ImageView) itemView.findViewById(R.id.icono_tipo);
        }
    }
}
