/*
 * Lists file-explorer entries so .txt files can be imported into a folder. Each row's kind comes
 * from ExploradorItem.getData(): "folder", "Parent Directory", or anything else, which is treated
 * as a file. Tapping a folder or parent row asks the hosting ImportTxtActivity to refill the list
 * from that path. Ticking a checkbox opens an Importador confirmation dialog for that row's path,
 * while unticking only clears the flag. Folders show a checkbox only when getNumTxts finds at
 * least one .txt file anywhere beneath them.
 */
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.ExploradorItem;
import com.evtero.notas.ImportTxtActivity;
import com.evtero.notas.Importador;
import com.evtero.notas.R;
import com.evtero.notas.SettingsFragment;

import java.io.File;
import java.util.List;

public class ImportFileAdapter extends RecyclerView.Adapter<ImportFileAdapter.ImportFileViewHolder> {

    private List<ExploradorItem> mData;
    private Context mContext;
    /**
     * The anchor view and folder id are passed to every Importador this adapter creates.
     */
    private final View mSnackBarAnchorView;
    private final Long mFolderId;
    private boolean debug = false;
    private final String LOG_TAG = ImportFileAdapter.class.getSimpleName();
    public class ImportFileViewHolder extends RecyclerView.ViewHolder {

        private final View mRowView;
        private final TextView fileNameTextView;
        private final ImageView fileIconImageView;
        private final CheckBox mCheckBox;

        public ImportFileViewHolder(View itemView) {
            super(itemView);
            mRowView = itemView;
            fileNameTextView = itemView.findViewById(R.id.nombreArchivo);
            mCheckBox = itemView.findViewById(R.id.miCheckBox);
            fileIconImageView = itemView.findViewById(R.id.icono_tipo);
        }

    }

    public ImportFileAdapter(Context context, Long id, View snackbarContainer) {
        mContext = context;
        mFolderId = id;
        mSnackBarAnchorView = snackbarContainer;
    }

    /* This method is necessary at the beginning or for refreshes */
    public void setData(List<ExploradorItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImportFileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // Replaces the constructor context with the parent's. The cast to ImportTxtActivity in the
        // row click relies on this context.
        mContext = viewGroup.getContext();
        View item = LayoutInflater.from(mContext).inflate(R.layout.row_import_file, viewGroup, false);
        return new ImportFileViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImportFileViewHolder holder, int position) {

        final ExploradorItem item = mData.get(position);

        // The checkbox state is taken from the item, so recycled rows do not keep another row's
        // tick.
        holder.mCheckBox.setChecked(item.getChecked());

        holder.fileNameTextView.setTextAppearance(mContext, R.style.listTitle);
        holder.fileNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));
        holder.fileNameTextView.setText(item.getName());

        if (item.getData().equalsIgnoreCase("folder")) {

            holder.fileIconImageView.setImageResource(R.drawable.icono_archivo_carpeta);

            File file = new File(item.getPath());
            // Walks the whole subtree each time this row is bound.
            int numFiles = getNumTxts(file);

            if (numFiles > 0)
                holder.mCheckBox.setVisibility(View.VISIBLE);
            else
                holder.mCheckBox.setVisibility(View.INVISIBLE);

        } else if (item.getData().equalsIgnoreCase("Parent Directory")) {

            holder.fileIconImageView.setImageResource(R.drawable.icono_parent_folder);

            // The parent row gets its own style, with no font-size override.
            holder.fileNameTextView.setTextAppearance(mContext, R.style.up_one_style);
            holder.mCheckBox.setVisibility(View.INVISIBLE);
        } else {

            holder.fileIconImageView.setImageResource(R.drawable.icono_archivo);

            holder.fileNameTextView.setTextAppearance(mContext, R.style.listItem);
            holder.fileNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SettingsFragment.getPrefFontSize(mContext));

            holder.mCheckBox.setVisibility(View.VISIBLE);
        }

        // The tag carries the path to the click listener below.
        holder.mCheckBox.setTag(item.getPath());

        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unticking only clears the flag and undoes no import. Ticking opens the
                // confirmation dialog, and the item is marked checked at once, before the user
                // answers.
                if (item.getChecked()) {
                    item.setChecked(false);
                } else {
                    if (v.getTag() != null) {
                        final Importador miImportador = new Importador(mContext, mFolderId, mSnackBarAnchorView);
                        miImportador.dialogoConfirmoImportacion(mContext, "" + v.getTag());
                    } else {
                        if (debug) Log.v(LOG_TAG, "No se ha obtenido un path al seleccionar el checkbox");
                    }
                    item.setChecked(true);
                }
            }
        });

        holder.mRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The case-insensitive match lets "parent directory" match the "Parent Directory"
                // label used in binding.
                if ((item.getData().equalsIgnoreCase("folder") ||
                        (item.getData().equalsIgnoreCase("parent directory")))) {
                    if (item.getPath() != null) {
                        ((ImportTxtActivity) mContext).fill(new File(item.getPath()));
                    }
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Counts .txt files recursively, and the suffix check is case-sensitive. A plain file counts
     * as 1 or 0, and an unreadable directory whose listFiles returns null counts as 0. For
     * example, a folder holding a.txt, b.md and sub/c.txt gives 2.
     */
    private int getNumTxts(File directory) {
        int numFiles = 0;

        //Check if the given file is a directory
        if (directory.isDirectory()) {
            //Get the list of all files in the directory
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        numFiles += getNumTxts(file);
                    } else {
                        if (file.getName().endsWith(".txt")) {
                            numFiles++;
                        }
                    }
                }
            } else {
                numFiles = 0;
            }
        } else {
            if (directory.getName().endsWith(".txt")) {
                numFiles = 1;
            } else {
                numFiles = 0;
            }
        }

        return numFiles;
    }
}
