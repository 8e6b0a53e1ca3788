/*
 * Lets the user browse device storage for .txt files to import into a notes folder. onCreate works
 * out the folder id, a root path and the starting directory, and attaches an ImportFileAdapter to
 * the RecyclerView. It then calls checkPermission. Once read access to external storage is
 * granted, either there or in onRequestPermissionsResult, fill lists currentDir. fill shows only
 * .txt files and the subdirectories where tengoTxt finds a .txt somewhere below, plus a parent
 * entry when away from the root, and hands that list to the adapter. The current path, root path
 * and folder id are kept across recreation in the saved-state bundle.
 */
package com.evtero.notas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.evtero.notas.adapters.ImportFileAdapter;
import com.evtero.notas.utils.FileUtils;
import com.evtero.notas.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportTxtActivity extends AppCompatActivity {

    private boolean debug = false;
    private final String LOG_TAG = "ImportTxtActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores, and onRestoreInstanceState reads back,
     * the current directory, the root path and the notes folder id.
     */
    private static final String RAIZ_DIR = "nombreRaiz";
    private static final String CURRENT_DIR = "mCurrentDirectoryPath";
    private static final String CURRENT_NOTES_FOLDER_ID = "mFolderId";

    /**
     * Id of the notes folder that imported files go into. It is handed to ImportFileAdapter when
     * the adapter is built in onCreate, so a later change to this field does not reach that
     * adapter.
     */
    private Long mFolderId;
    /**
     * Directory that fill lists first once permission is in place; onCreate sets it from the saved
     * path or, failing that, the root.
     */
    private File currentDir;
    private Context mContext;

    private LinearLayout mEmptyView;
    private RecyclerView mListView;
    private TextView mDirectoryNameTextView;
    private TextView mFileTypeTextView;
    private ImportFileAdapter adapter;
    /**
     * Top of browsing: when fill lists exactly this path it adds no parent entry.
     */
    private String mRootDirectoryPath;
    /**
     * Path of the directory fill last listed, or the one restored from saved state; it is saved so
     * that recreation reopens the same place.
     */
    private String mCurrentDirectoryPath;

    /**
     * Anchor view for the permission snackbars; it is also passed to the adapter.
     */
    private View mContextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_txt);
        mContext = this;

        // The saved state is checked first for a folder id, under "carpeta"; the intent extras are
        // only read when that gives null.
        mFolderId = savedInstanceState == null ? null :
                (Long) savedInstanceState.getSerializable("carpeta");

        // Hay que capturar el valor del directorio desde el intent que nos lanzó.
        if( mFolderId == null) {
            Bundle extras = getIntent().getExtras();
            // Bundle.getLong returns 0 when the key is absent, so without a "carpeta" entry (or
            // without extras) the import goes to the root folder 0.
            mFolderId = extras != null ? extras.getLong("carpeta") : 0L;
        }
        if ( debug ) {
            Log.v(LOG_TAG, "OnCreate mFolderId is " + mFolderId);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.anillas_actionbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mContextView = findViewById(R.id.main_layout);
        // Browsing starts at external storage when FileUtils.tengoTarjetaSD() is true, otherwise
        // at the system root directory. fill compares against this path to decide whether to offer
        // a parent entry.
        if (FileUtils.tengoTarjetaSD()) {
            File ruta_sd = new File(Environment.getExternalStorageDirectory(), "");
            mRootDirectoryPath = ruta_sd.getPath();
        } else {
            File ruta_sys = new File(Environment.getRootDirectory(), "/");
            mRootDirectoryPath = ruta_sys.getPath();
        }

        // A directory that was being browsed before recreation, if any, replaces the root as the
        // starting point below.
        mCurrentDirectoryPath = savedInstanceState == null ? null : ((String) savedInstanceState.getSerializable(CURRENT_DIR));
        if ( debug ){
            Log.v(LOG_TAG, "onCreate mCurrentDirectoryPath " + mCurrentDirectoryPath + " mRootDirectoryPath " + mRootDirectoryPath);
        }
        mDirectoryNameTextView = findViewById(R.id.tituloDirectorio);
        mFileTypeTextView = findViewById(R.id.tipoArchivos);
        mEmptyView = findViewById(R.id.empty_view);
        mListView = findViewById(R.id.file_list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(mLayoutManager);
        mListView.setHasFixedSize(true);

        // Creamos el adapter y asociamos la lista con el adapter.
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(mListView.getContext(),
                mLayoutManager.getOrientation());
        // The default divider is replaced only when this drawable resolves.
        Drawable dividerDrawable = getDrawable(R.drawable.list_divider);
        if (dividerDrawable != null) {
            mDividerItemDecoration.setDrawable(dividerDrawable);
        }
        mListView.addItemDecoration(mDividerItemDecoration);
        // The adapter takes the folder id here, so the id must be settled before this line.
        adapter = new ImportFileAdapter(mContext, mFolderId, mContextView);
        mListView.setAdapter(adapter);

        if ( mCurrentDirectoryPath != null ) {
            currentDir = new File(mCurrentDirectoryPath);
        } else {
            currentDir = new File(mRootDirectoryPath);
        }

        // Listing waits on checkPermission. It calls fill at once when read access is already
        // granted; otherwise the list stays empty until the user allows access.
        checkPermission(Constants.PERMISSIONS_REQUEST_ACCESS_TXT); // Elemento 21...jejeje.
    }

    /**
     * Lists directory f. It records f as the current directory, sets the heading, builds the
     * entries, switches between list and empty view, and gives the entries to the adapter.
     */
    public void fill(File f) {

        if ( debug) {
            Log.v(LOG_TAG, "fill()" + f.getPath());
        }
        mCurrentDirectoryPath = f.getPath();
        // listFiles returns null when f is not a readable directory. The loop below then throws,
        // the catch swallows the exception, and the listing holds at most the parent entry.
        File[] dirs = f.listFiles();

        mFileTypeTextView.setText(R.string.tipo_archivo);

        // A path with no name component, such as the filesystem root, gets a fixed title instead
        // of its path.
        if (f.getName().equals("")) {
            mDirectoryNameTextView.setText(getString(R.string.directorio_raiz));
        } else {
            mDirectoryNameTextView.setText(f.getPath());
        }

        List<ExploradorItem> dir = new ArrayList<>();
        List<ExploradorItem> fls = new ArrayList<>();

        List<ExploradorItem> lista = new ArrayList<>();

        try {
            for (File ff : dirs) {
                if (ff.isDirectory()) {

                    // A subdirectory is listed only if one of its direct children is a .txt file,
                    // or a directory that tengoTxt finds holding one at any depth; the search
                    // stops at the first hit. Example: with a/b/note.txt, folder a is shown, while
                    // a folder holding only photo.jpg is hidden.
                    Boolean directorioBueno = false;
                    File[] carpetas= ff.listFiles();

                    if ( carpetas != null ) {
                        for ( File i : carpetas ) {
                            directorioBueno = tengoTxt( i );
                            if ( directorioBueno ) {
                                break;
                            }
                        }
                    }

                    if ( directorioBueno ) {
                        dir.add(new ExploradorItem( ff.getName(), "Folder", ff.getAbsolutePath()));
                    }

                } else {
                    // The suffix match is case-sensitive, so NOTE.TXT is not listed. The subtitle
                    // gives the size in bytes from File.length().
                    if (ff.getName().endsWith(".txt")) {
                        fls.add(new ExploradorItem( ff.getName(), getString(R.string.tamanyo_archivo) + " " + ff.length() + " bytes", ff.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception ignored) {

        }

        Collections.sort(dir);
        Collections.sort(fls);
        lista.addAll(fls);
        lista.addAll(dir);
        // The final order of files and folders together comes from ExploradorItem's own ordering.
        Collections.sort(lista);

        // Si no estamos en el directorio raiz...
        if (!f.getPath().equals(mRootDirectoryPath)) {

            String volverAtras = getString(R.string.volver_filemanager).toUpperCase();

            if ( f.getParent() != null ) {
                lista.add(0, new ExploradorItem( volverAtras, "Parent Directory", f.getParent()));
            }
        }

        // When there is nothing to show, including an unreadable directory at the root, the empty
        // view takes the list's place.
        if (lista.size() > 0){
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        adapter.setData(lista);
    }

    /**
     * Reports whether i is a .txt file, or a directory with a .txt file anywhere beneath it. It
     * recurses depth-first and stops at the first match. Unreadable directories, where listFiles
     * gives null, count as having none. A deep tree with no .txt files is walked in full, and fill
     * pays this cost for each subdirectory it checks.
     */
    private boolean tengoTxt( File i ) {
        boolean dipongolouespero = false;
        if( !( i.isDirectory() ) ) {
            if ( i.getName().endsWith(".txt") ) {
                dipongolouespero = true;
            }
        } else {
            File [] subDirs = i.listFiles();
            if ( subDirs != null ) {
                for ( File ii: subDirs ) {
                    if ( ii.isDirectory() ) {

                        if ( tengoTxt( ii ) ) {
                            dipongolouespero = true;
                            break;
                        }

                    } else {
                        if (ii.getName().endsWith(".txt")) {
                            dipongolouespero = true;
                            break;
                        }
                    }
                }
            }
        } // Fin otro else

        return dipongolouespero;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Recordamos los valores de estas variables y su estado.
        savedInstanceState.putSerializable( CURRENT_DIR, mCurrentDirectoryPath );
        savedInstanceState.putSerializable(RAIZ_DIR, mRootDirectoryPath );
        // The folder id is stored as a Serializable Long, so a null id comes back as null.
        savedInstanceState.putSerializable(CURRENT_NOTES_FOLDER_ID, mFolderId );
        if ( debug ){
            Log.v(LOG_TAG, "onSaveInstanceState mCurrentDirectoryPath: " +mCurrentDirectoryPath );
            Log.v(LOG_TAG, "onSaveInstanceState mRootDirectoryPath: " +mRootDirectoryPath );
            Log.v(LOG_TAG, "onSaveInstanceState mFolderId: " +mFolderId );
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restauramos los valores de las variables
        mCurrentDirectoryPath = (String) savedInstanceState.getSerializable(CURRENT_DIR);
        // Android calls this after onCreate, so currentDir and the adapter's folder id already
        // came from onCreate's own lookups. The values restored here only affect later fill calls
        // and the next save.
        mRootDirectoryPath = (String) savedInstanceState.getSerializable(RAIZ_DIR);
        mFolderId = (Long) savedInstanceState.getSerializable(CURRENT_NOTES_FOLDER_ID);
        if ( debug ){
            Log.v(LOG_TAG, "onRestoreInstanceState mCurrentDirectoryPath: " +mCurrentDirectoryPath );
            Log.v(LOG_TAG, "onRestoreInstanceState mRootDirectoryPath: " +mRootDirectoryPath );
            Log.v(LOG_TAG, "onRestoreInstanceState mFolderId: " +mFolderId );
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key instead of navigating to a parent
        // activity.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Without read access to external storage, shows an explanation dialog. Its accept button asks
     * the system for access using PERMISSION as the request code, and the answer arrives in
     * onRequestPermissionsResult. Its cancel button leaves an indefinite snackbar whose retry runs
     * this check again. When access is already granted, currentDir is listed, but only for the
     * txt-import request code.
     */
    private void checkPermission(final int PERMISSION) {
        // Check if the Read external storage permission has been granted.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder miAlerta = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The custom title view is used only when the inflater service is available; setTitle
            // below gives the same text otherwise.
            if ( inflater != null ) {
                // Crear la vista para el título.
                @SuppressLint("InflateParams") View customTitleContainer = inflater.inflate(R.layout.dialog_custom_permissions_title, null);
                TextView customTitle = (TextView) customTitleContainer.findViewById(R.id.title_text);
                customTitle.setText( mContext.getResources().getString(R.string.dialogoPermisoEscribirTitulo) );
                miAlerta.setCustomTitle(customTitleContainer);
            }
            miAlerta.setTitle(R.string.dialogoPermisoEscribirTitulo);
            miAlerta.setMessage(getString(R.string.permisoImportarNota));
            miAlerta.setPositiveButton(R.string.dialogoAceptar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(ImportTxtActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    PERMISSION);
                        }
                    });
            miAlerta.setNegativeButton(R.string.dialogoCancelar, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    Snackbar.make(mContextView, R.string.import_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkPermission(Constants.PERMISSIONS_REQUEST_ACCESS_TXT);
                                }
                            })
                            .show();

                    dialog.cancel();
                }
            });

            // Closing the dialog with back or an outside touch only dismisses it; no request is
            // made and no snackbar appears.
            miAlerta.setCancelable(true);
            AlertDialog mensaje = miAlerta.create();

            mensaje.show();
        } else { // Ya tengo permisos.
            if ( PERMISSION == Constants.PERMISSIONS_REQUEST_ACCESS_TXT ) {
                fill(currentDir);
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the txt-import request code is handled. An empty grantResults, as when the request
        // is interrupted, counts as a denial.
        if (requestCode == Constants.PERMISSIONS_REQUEST_ACCESS_TXT) {
            // Received permission result for external read permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // External storage permission has been granted.
                fill(currentDir);

            } else {
                // Permission request was denied.
                Snackbar.make(mContextView, R.string.import_permission_not_granted,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            // The action does nothing itself; it only gives the bar a button that
                            // closes it.
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .show();
            }

        }
    }
}
