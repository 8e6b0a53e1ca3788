package com.evtero.notas;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.evtero.notas.adapters.ExportFileAdapter;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.model.Carpeta;
import com.evtero.notas.model.NNote;
import com.evtero.notas.model.Nota;
import com.evtero.notas.utils.ArchivosInOut;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.FileUtils;
import com.evtero.notas.utils.Kancerbero;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity to export notes to TXT files
 */
public class ExportTxtActivity extends AppCompatActivity {
    /**
     * Tag used by every Log call in this class that goes through LOG_TAG.
     */
    private final String LOG_TAG = "ExportTxtActivity";
    /**
     * Gates only the verbose log in onCreate; other Log calls here run whatever its value.
     */
    private boolean debug = false;

	private BaseDatos mDataBase;
    private Long mFolderId, mItemToExportId;
    private Context mContext;
    private View mContextView;
    private ExportFileAdapter mAdapter;
    private String mRootDirectoryPath;
    private long mParentFolderId;

    private Kancerbero miKan;
    private Nota miNota;

	//Private Views that we need to access
	private RecyclerView mListView;
	private LinearLayout mEmptyView;
	private TextView mDirectoryNameTextView;

    //Static strings
	public final static String UPONE = "upone";
    public final static String CHECKALL = "checkall";

	/**
	 * Called when the activity is first created.
	 * */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_txt);

        //Save the context for later use
        mContext = this;

        miKan = new Kancerbero(this, true);
        miNota = new Nota(this, true);

        // A folder id saved under "carpeta" takes priority over the one in the launching intent.
        if (savedInstanceState == null) {
            mFolderId = null;
        } else {
            // Stored as a Serializable, so the value comes back as a boxed Long and may be null.
            mFolderId = (Long) savedInstanceState.getSerializable("carpeta");
        }
        // Falls back to the intent when there was no saved state or the saved value was null.
        if (mFolderId == null) {
            //Get the folder id from where we are at coming from the intent
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                // Bundle.getLong returns 0 when the "carpeta" extra is absent, and 0 is the root
                // folder in populateList.
                mFolderId = extras.getLong("carpeta");
            } else {
                // Without extras the list starts at the root folder, as with an absent extra.
                mFolderId = 0L;
            }
        }
        if (debug) Log.v(LOG_TAG, "OnCreate mFolderId is " + mFolderId);

        //Setup the toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.anillas_actionbar));
        }

        //Setup the toolbar and enable the back button
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        //Get the main view for the export txt activity
        mContextView = findViewById(R.id.main_layout);

        //Open the reference to the database
        mDataBase = new BaseDatos(this);
        mDataBase.open();

        //Setting the variables to the views
        mDirectoryNameTextView = findViewById(R.id.tituloDirectorio);
		mEmptyView =  findViewById(R.id.empty_view);
		mListView = findViewById(R.id.notes_list);

		// Setup the recycler view linearlayout
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		mListView.setLayoutManager(layoutManager);
		mListView.setHasFixedSize(true);

		//Setup the dividers for the Recycler View items
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mListView.getContext(), layoutManager.getOrientation());

        Drawable myCustomDivider = getDrawable(R.drawable.list_divider);
        if (myCustomDivider != null) {
                dividerItemDecoration.setDrawable(myCustomDivider);
        }

		//Set the divider to the recyclerview
		mListView.addItemDecoration(dividerItemDecoration);
		// The adapter gets the starting folder; populateList passes the current folder again with
		// every setData.
		mAdapter = new ExportFileAdapter(mContext, mFolderId);
		mListView.setAdapter(mAdapter);

		//Get the root directory path
		if (FileUtils.tengoTarjetaSD()) {
			// mRootDirectoryPath is only used to build the path shown in mDirectoryNameTextView.
			mRootDirectoryPath = new File(Environment.getExternalStorageDirectory(), "").getPath();
		} else {
			// Without an SD card the shown path starts from the system root directory instead.
			mRootDirectoryPath = new File(Environment.getRootDirectory(), "/").getPath();
		}

		//Init the parent folder id
		mParentFolderId = -1;

        //Populate the list of files
        populateList(mFolderId);
    }

    /**
     * helper methods
     */
    //Get an ArrayList of Note opbjects from the Cursor that has the directory listing
    private ArrayList<NNote> createItemListFromCursor(Cursor cursor) {
        // Converts one folder listing into NNote rows and closes the cursor before returning.
        ArrayList<NNote> mResultList = new ArrayList<>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()){
            // Only rows whose "paso" column is null or empty are listed; rows with a non-empty
            // paso are left out of the export list.
            if (cursor.getString(cursor.getColumnIndexOrThrow("paso")) == null ||
                cursor.getString(cursor.getColumnIndexOrThrow("paso")).length() == 0) {
                NNote row = new NNote();
                
                //Set the id
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                row.setId(id);

                //Set the title
                String titul = cursor.getString(cursor.getColumnIndex("titulo"));
                row.setTitle(titul);

                //Set the text
                String texto = cursor.getString(cursor.getColumnIndex("texto"));
                row.setText(texto);

                //Set the type
                String typeNote  = "n";
                row.setType(typeNote);

                //Set the order
                int orden = cursor.getInt(cursor.getColumnIndex("orden"));
                row.setOrder(orden);

                //Set the last date
                String laFecha = cursor.getString(cursor.getColumnIndex("fecha"));
                row.setDate(laFecha);

                //Set the folder
                int carpetita = cursor.getInt(cursor.getColumnIndex("carpeta"));
                row.setFolder(carpetita);

                //Set the paso
                String elPaso = cursor.getString(cursor.getColumnIndex("paso"));
                row.setKan(elPaso);

                //Set the type
                String tipo = cursor.getString(cursor.getColumnIndex("tipo"));
                // This replaces the "n" set a few lines above, so the row's type ends up as the
                // "tipo" column value.
                row.setType(tipo);

                // Every row starts unchecked; the check-all row added in populateList is a
                // separate entry.
                row.setChecked(false);

                //Add the row to the return list
                mResultList.add(row);
            }
            cursor.moveToNext();
        }
        Log.v("ExportTxtActivity","finished translating cursor to notes");
        // The cursor is closed here, so callers must not read from it after this returns.
        cursor.close();

        return mResultList;
    }

    // do the work to get the files and folder lists
    public ArrayList<NNote> getListData(Long mIdFolder) {
        //Get the cursor with the folder contents
        Cursor cc = mDataBase.listFolder(mIdFolder);

        //Get the list to return
        ArrayList<NNote> mResultList = createItemListFromCursor(cc);
        cc.close();

        return mResultList;
    }

    //Populate the list with the data
    public void populateList(Long mIdFolder)
    {
        // The folder shown now, which a change of the export folder reloads.
        mFolderId = mIdFolder;
        ArrayList<NNote> mData = getListData(mIdFolder);

        //Add the item to check all the notes
        NNote allItem = new NNote();
        // Synthetic rows (check-all and up-one) use id -1 so they cannot be confused with database
        // rows.
        allItem.setId(-1);
        allItem.setTitle(getString(R.string.export_all_notes));
        allItem.setType(CHECKALL);
        // Inserted at index 0 before the up-one row, which is later also inserted at index 0 and
        // so ends up ahead of it.
        mData.add(0, allItem );

        //Update RecyclerView
        mListView.setAdapter(mAdapter);
        // The adapter also receives the folder id, so its notion of the current folder follows
        // every reload.
        mAdapter.setData(mData, mIdFolder);

		//If we're not on root, show up one directory path
        if (mIdFolder != 0) {
            //Show the UPONE screen option in the list
            //Get my parent folder ID
            mParentFolderId = mDataBase.getCarpetaPadre(mIdFolder);

            //Show the title in the bar
            String folderPath = mDataBase.getFolderPath(mIdFolder,"").trim();
            //Add the / at the end of the path if it's not there
            String ultimoCaracter = folderPath.substring(folderPath.length() - 1);
            // Makes sure the path ends in "/" before it is sanitized, e.g. "Work/Ideas" becomes
            // "Work/Ideas/".
            if(!ultimoCaracter.equals("/")) {
                folderPath = folderPath.concat("/");
            }
            // The same safeFolder step is used on names typed in the export folder dialog.
            folderPath = ArchivosInOut.safeFolder(folderPath);
            // Shown path is root path, "/", export folder preference, "/", then the folder path,
            // e.g. ".../nnotes_txt/Work/".
            mDirectoryNameTextView.setText(mRootDirectoryPath + "/" + SettingsFragment.getPrefExportTxtFolder(mContext) +  "/" + folderPath);

            //Add the up one to the list
            NNote upItem = new NNote();
            upItem.setId(-1);
            String upMessage = getString(R.string.volver_filemanager).toUpperCase();
            upItem.setTitle(upMessage);
            // Marked with UPONE so the adapter can tell it apart from note rows and the check-all
            // row.
            upItem.setType(UPONE);
            // The parent id is narrowed to int because NNote stores the folder as int.
            upItem.setFolder((int)mParentFolderId);

            // After this insert mData begins with the up-one row, then check-all, then the notes.
            mData.add(0, upItem );
        } else {
            // At root there is no parent; -1 is kept so upOneDirectory has no folder above root to
            // go to.
            mParentFolderId = -1;
            // At root only the root path and the export folder preference are shown.
            mDirectoryNameTextView.setText(mRootDirectoryPath + "/" + SettingsFragment.getPrefExportTxtFolder(mContext)  +  "/");
        }

        //Toggle the empty view if the list is empty
        if (mData.size() > 0){
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Called to populate the actionbar or toolbar
     * Get the available menu options from the export_txt_menu.xml 
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.export_txt_menu, menu);
        return true;
    }

    /**
     * Called to implement the actionbar or toolbar actions
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Get the id of the action that we clicked
        int id = item.getItemId();

        switch(id){
        	// Lets the user rename the export folder; the list is reloaded afterwards so the shown
        	// path updates.
        	case R.id.menu_editar:
        		//To change the target export folder
        		dialogChangeExportTxtFolder();
                return true;
        	// The toolbar up arrow behaves like the system back button.
        	case android.R.id.home:
				onBackPressed();
				return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }
	}	

    /**
     * Method to show a dialog to change the export txt directory
     */
    private void dialogChangeExportTxtFolder() {
        // Inflate the layout
        View layoutCambiaCarpeta = LayoutInflater.from(mContext).inflate(R.layout.dialog_backup_folder, null);

        //Set up a custom title for the dialog
        LayoutInflater dialogInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitle = dialogInflater.inflate(R.layout.dialog_custom_title,null);
        ImageView myIcon = customTitle.findViewById(R.id.dialog_title_icon);
        myIcon.setVisibility(View.GONE);
        TextView myText = customTitle.findViewById(R.id.title_text);
        myText.setText(mContext.getResources().getString(R.string.carpeta_txt_pointer));

        AlertDialog.Builder dialogo = new AlertDialog.Builder(mContext)
                .setCustomTitle(customTitle);
        dialogo.setView(layoutCambiaCarpeta);
        //Set the basic data path to the sdcard
        TextView dataPath = layoutCambiaCarpeta.findViewById(R.id.backup_folder_path);
        // Only the base path is shown; the user edits the folder name below it.
        String miPath = String.valueOf(Environment.getExternalStorageDirectory())+"/";
        dataPath.setText(miPath);

        //Put the current export folder name in the EditText
        final EditText etFolderName = layoutCambiaCarpeta.findViewById(R.id.backup_folder_name);
        // The hint matches the default used when the field is left empty.
        etFolderName.setHint("nnotes_txt");
        etFolderName.setText(SettingsFragment.getPrefExportTxtFolder(mContext));

        //Hide the folder content view
        TextView tv = layoutCambiaCarpeta.findViewById(R.id.backup_folder_content);
        tv.setVisibility(View.GONE);

        dialogo.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String folderName = etFolderName.getText().toString();
                String defaultName = "nnotes_txt";

                // Any non-empty text, including text of only spaces, goes through safeFolder; only
                // an empty field falls back to the default.
                if (folderName.length()>0){
                    folderName = ArchivosInOut.safeFolder(folderName);
                } else {
                    folderName = defaultName;
                }

                //Use this folder to export the notes
                SettingsFragment.setPrefExportTxtFolder(mContext, folderName);

                //Reload the list
                populateList(mFolderId);

                // Closed after the preference is saved and the list reloaded, so the new path is
                // already shown.
                dialog.cancel();
            }
        });

        dialogo.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Cancel the dialog
                dialog.cancel();
            }
        });

        //Show the dialog
        dialogo.create();
        dialogo.show();
    }


    /**
     * Checks the storage permission and exports the note (12) or folder (14)
     * @see ActivityCompat#requestPermissions
     */
    public void checkPermission(final int permissionConstant, Long itemToExport) {
        //Get the item id if passed to us
        if (itemToExport != null) {
            // Kept in a field so the retry snackbar and onRequestPermissionsResult can reuse it; a
            // null argument keeps the previous id.
            mItemToExportId = itemToExport;
            Log.v("ExportTxtActivity","checkPermission on item id "+itemToExport);
        }

        //Check to see if we already have the permission
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //If not, ask the user
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            //Set a custom title for the dialog
            LayoutInflater dialogInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The custom title is only set if the inflater service is available; otherwise the
            // default title is used.
            View customTitle = null;
            if (dialogInflater != null) {
                customTitle = dialogInflater.inflate(R.layout.dialog_custom_permissions_title,null);
                TextView myText = customTitle.findViewById(R.id.title_text);
                myText.setText(mContext.getResources().getString(R.string.dialogoPermisoEscribirTitulo));

                //Add the custom title
                builder.setCustomTitle(customTitle);
            }

            //Set the appropiate message
            switch (permissionConstant) {
                // 12 means export a note and 14 means export a folder; any other constant shows
                // the dialog without a message.
                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                    builder.setMessage(getString(R.string.permisoExportarNota));
                    break;
                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER:
                    builder.setMessage(getString(R.string.permisoExportarCarpeta));
                    break;
            }

            //Set the positive button, to launch the activity with user confirmation
            builder.setPositiveButton(R.string.dialogoAceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // The request code equals permissionConstant, which lets
                    // onRequestPermissionsResult tell a note export from a folder export.
                    ActivityCompat.requestPermissions(ExportTxtActivity.this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionConstant);
                }
            });

            //Set the negative button
            builder.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // Show a snackbar offering to retry
                    switch (permissionConstant) {
                        case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                            // An indefinite snackbar stays until the user acts, and Retry calls
                            // checkPermission again with the stored item id.
                            Snackbar.make(mContextView, R.string.export_permission_not_granted,Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick( View view) {
                                            //Try again to show exports dialog
                                            checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_NOTE, mItemToExportId);
                                        }
                                    })
                                    .show();
                            // The dialog is closed after the snackbar is queued, for both 12 and
                            // 14.
                            dialog.cancel();
                            break;
                        case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER:
                            Snackbar.make(mContextView, R.string.export_permission_not_granted,Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick( View view) {
                                            //Try again to show exports dialog
                                            checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER, mItemToExportId);
                                        }
                                    })
                                    .show();
                            dialog.cancel();
                            break;
                    }
                }
            });

            //Ready to show the dialog
            builder.setCancelable(true);
            AlertDialog ad = builder.create();
            ad.show();
        } else {
            // Permission is already available
            switch (permissionConstant) {
                // With the permission already granted, export runs at once, unless the item has a
                // "paso" and the password dialog takes over.
                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                    //Do we need the password?
                    if (mDataBase.tengoPaso(mItemToExportId)) {
                        //ask for password and then export
                        miKan.dialogAskForPassword(this,
                            mItemToExportId,
                            0L,
                            Constants.EXPORTAR_TXT,
                            Constants.EXPORT_TXT_ACTIVITY);
                    } else {
                        // Note exports without a paso go straight to Nota.
                        miNota.exportarNota(mItemToExportId, this);
                    }
                    break;
                // Folder path: the password dialog gets -1 as the first id and the folder id as
                // the second, the reverse of the note case.
                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER:
                    //Do we need the password?
                    if (mDataBase.tengoPaso(mItemToExportId)) {
                        //ask for password and then export
                        miKan.dialogAskForPassword(this,
                            -1L,
                            mItemToExportId,
                            Carpeta.EXPORTAR_TXT_C,
                            Constants.EXPORT_TXT_ACTIVITY);
                    } else {
                        //Export the folder
                        Carpeta miCarpeta = new Carpeta(this);
                        String tituloCarpeta = "";
                        // Folder 0 is the root and is exported with an empty title instead of one
                        // looked up with tipoRow.
                        if (mItemToExportId!=0) {
                            tituloCarpeta = mDataBase.tipoRow(mItemToExportId, true);
                        }
                        // Exports the chosen folder using the title looked up above.
                        miCarpeta.exportarCarpeta(mItemToExportId, tituloCarpeta, this);
                    }
                    break;
            }
        }
    }

    /**
     * Handles the result of the storage permission request
     * @see ActivityCompat#requestPermissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Routes on the request code set in checkPermission; an empty grantResults array means the
        // request was cancelled and is treated as a denial.
        if (requestCode == Constants.PERMISSIONS_REQUEST_EXPORT_NOTE) {
            // Request for storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //The permission has been granted, and we can export now.
                //Do we need the password?
                if (mDataBase.tengoPaso(mItemToExportId)) {
                    //ask for password and then export
                    miKan.dialogAskForPassword(this,
                            mItemToExportId,
                            0L,
                            Constants.EXPORTAR_TXT,
                            Constants.EXPORT_TXT_ACTIVITY);
                } else {
                    // Same export as the already-granted path in checkPermission for code 12.
                    miNota.exportarNota(mItemToExportId, this);
                }

            } else {
                //Permission not granted, show snackbar
                Snackbar.make(mContextView, R.string.export_permission_not_granted,Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick( View view) {
                                //Ok clicked, nothing to do here
                            }
                        })
                        .show();
            }
        } else if (requestCode == Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER) {
            // Request for storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //The permission has been granted, and we can export now.
                //Do we need the password?
                if (mDataBase.tengoPaso(mItemToExportId)) {
                    //ask for password and then export
                    miKan.dialogAskForPassword(this,
                            -1L,
                            mItemToExportId,
                            Carpeta.EXPORTAR_TXT_C,
                            Constants.EXPORT_TXT_ACTIVITY);
                } else {
                    //Export the folder
                    Carpeta miCarpeta = new Carpeta(this);
                    // As in checkPermission, the root folder (0) has no row for tipoRow.
                    String tituloCarpeta = "";
                    if (mItemToExportId!=0) {
                        tituloCarpeta = mDataBase.tipoRow(mItemToExportId, true);
                    }
                    miCarpeta.exportarCarpeta(mItemToExportId, tituloCarpeta, this);
                }

            } else {
                //Permission not granted, show snackbar
                Snackbar.make(mContextView, R.string.export_permission_not_granted,Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick( View view) {
                                //Ok clicked, nothing to do here
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Go one directory or note up from the current one
     * */
    public void upOneDirectory(int parentFolderId) {
        // Reloads the parent recorded by the last populateList; at root this is -1.
        populateList(mParentFolderId);
    }   
}
