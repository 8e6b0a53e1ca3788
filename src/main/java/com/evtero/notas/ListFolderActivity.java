/*
 * Shows one folder of the notes database as a draggable RecyclerView list, and runs the actions on
 * the folder and its items: add, rename, delete, move, duplicate, password, export, import and
 * share. onCreate resolves the folder id, opens BaseDatos and builds the adapter and drag helper.
 * It then chooses the floating buttons and scroll listener from the license and the folder depth,
 * and loads the rows through populateList. The adapter reports selection changes through the
 * handler callbacks (actionModeStart, actionModeCancelled, the toggles), and the selection lives
 * in mSelectedFiles, which is swapped with the adapter's list at fixed points. Export and share go
 * through checkPermission and onRequestPermissionsResult. Moves go through CreateFolderList, then
 * getFolderListToMoveInto, then dialogMoveIntoFolder, and child activities report back through
 * onActivityResult, which refreshes the list.
 */
package com.evtero.notas;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evtero.notas.adapters.FolderListAdapter;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;
import com.evtero.notas.model.Carpeta;
import com.evtero.notas.model.NNote;
import com.evtero.notas.model.Nota;
import com.evtero.notas.utils.ArchivosInOut;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.FolderListItemMoveCallback;
import com.evtero.notas.utils.Kan;
import com.evtero.notas.utils.Kancerbero;
import com.evtero.notas.utils.KancerberoBio;
import com.evtero.notas.utils.StartDragListener;
import com.evtero.notas.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListFolderActivity extends AppCompatActivity implements StartDragListener,
        FolderListAdapter.FolderListAdapterOnClickHandler{

    /**
     * Set to this activity at the start of onCreate; License, the Kan helpers and the dialogs all
     * take it, so it must be assigned before any of them is built.
     */
    protected Context mContext;

    /**
     * Opened once in onCreate and handed to the adapter as well, so this activity and the adapter
     * read and write through the same instance.
     */
    private BaseDatos mDatabase;
    private AlertDialog mDialogAddFolder;
    /**
     * Filled in onCreate with the localized words for note (index 0) and folder (index 1);
     * DecidoNotaOCarpeta starts as the note word.
     */
    private String[] notaCarpeta; // contiene nota y carpeta en string
    private String DecidoNotaOCarpeta; // para decidir entre carpeta o nota
    private Carpeta miCarpeta;
    private Nota miNota;
    private Kan miKan;
    private AlertDialog.Builder dialogoNotaOCarpeta;
    private Runnable mFabRunnable;
    private Handler mFabHandler;
    /**
     * Shared by the add-folder and rename-folder dialogs: whichever of them was built last owns
     * this field, so a voice result or a double-tap date lands in the field of the most recent
     * folder dialog.
     */
    private EditText mFolderNameEditText;        // para nombre carpeta
    /**
     * Title field of the duplicate-note dialog; the DUPLICATE_NOTE voice result is written here in
     * onActivityResult.
     */
    private EditText mDuplicateNoteTitleEditText;       // para nombre de nota
    private String mFolderPath;
    private License mLicense;
    /**
     * Id of the folder on screen, taken from saved state or from the launching intent's "_id"
     * extra; list queries, inserts, the title path, the password menu and moves all use it.
     */
    private Long mFolderId;
    /**
     * Target id for export and share; checkPermission only overwrites it when given a non-null id,
     * so the retry snackbars and the permission-result callback reuse the id stored by the first
     * call.
     */
    private Long mItemToExportId;
    /**
     * Destination picked in the move dialog; reset to the first entry each time the dialog opens
     * and set to null when it is cancelled.
     */
    private Long mFolderToMoveIntoId;
    private static final String ACTION_MODE_TAG = "FolderListActMode";
    private static final String SELECTED_FILES = "selected_items";
    /**
     * Request code for the share chooser; when that activity returns, onActivityResult ends the
     * action mode.
     */
    private static final int SHARING_ACTION_MODE = 1010;
    private String mFolderName;           // el nombre de esta carpeta
    private long idExportar, idRenombro;
    private int mNumberOfItems;
    /**
     * folderIds and folderList are parallel arrays built by getFolderListToMoveInto: the label at
     * index i in folderList names the folder whose id is folderIds[i].
     */
    private Long[] folderIds;
    private String[] folderList;
    private boolean debug = false;
    private final String LOG_TAG = "FolderList";
    /**
     * Result of getNivel for this folder; compared with FOLDER_MAX_DEPTH_LEVEL to decide whether
     * the folder button is offered and which move targets fit.
     */
    private int thisFolderDepth; // how deep in folders structure we are
    /**
     * License state read once in onCreate; several other checks call gotLicense again instead of
     * reading this flag.
     */
    private boolean mPlus; // is the app '+' version or not?
    private boolean modoACarpeta;
    /**
     * True when the whole folder on screen is being moved (options menu), false when the selected
     * items are moved (action mode); it decides which ids are excluded as targets and what
     * aCarpeta moves.
     */
    private boolean mThisFolderMovingMode;
    private TextView mTitleTextView;
    private TextView mNumberOfItemsTextView;
    private RecyclerView mListView;
    private ItemTouchHelper touchHelper;
    private FolderListAdapter mFolderListAdapter; // RecyclerView's adapter
    /**
     * The current selection. actionModeStart and onSaveInstanceState replace it with the adapter's
     * list, and actionModeCancelled replaces it with a fresh empty list.
     */
    private ArrayList<NNote> mSelectedFiles;
    private ActionMode mActionMode;
    /**
     * Read by both scroll listeners so the buttons are not shown again after a scroll while items
     * are being selected.
     */
    private boolean mActionModeActive;
    private final boolean action_debug = false;
    private FloatingActionButton mFabAddFolder, mFabAddNote;
    private long mAttachId;
    private View mContextView;
    private MenuItem mDuplicateActionItem;
    private MenuItem mPasswordActionItem;
    /**
     * Reusable buffer for getLocationOnScreen: index 0 receives x, index 1 receives y.
     */
    private int[] mFabFolderPosition = new int[2];
    /**
     * Two alternative scroll listeners; onCreate attaches exactly one, the Plus one when the
     * folder button is available, because that one also hides and shows the folder button.
     */
    private RecyclerView.OnScrollListener mPlusOnScrollListener;
    private RecyclerView.OnScrollListener mFreeOnScrollListener;


    /**
     * Called by the adapter when a row's drag handle is touched; touchHelper is attached to the
     * list in onCreate, so this must not run before onCreate has finished.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Double tap on a folder-name field appends the local date and time, padded with spaces, to
     * the current text. It reads mFolderNameEditText, so it only works after a folder dialog has
     * set that field; returning true consumes the double tap.
     */
    private final GestureDetector gestureDetectorTitulo = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        public boolean onDoubleTap(MotionEvent e) {
            Date fecha = new Date();
            String fechaString = fecha.toLocaleString();
            mFolderNameEditText.setText(mFolderNameEditText.getText().toString() + " " + fechaString + " ");
            return true;
        }
    });

    /**
     * Order matters: the database and license come first, the folder id is resolved next, then the
     * depth, views, adapter and buttons are set up, and populateList runs last because it needs
     * the adapter and the selection list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_folder);

        mContext = ListFolderActivity.this;
        mLicense = License.getInstance(mContext);
        // The license decides which Kan helper flavour, which note fields and which folder
        // features are used for the rest of the activity's life.
        mPlus = mLicense.gotLicense();

        mDatabase = new BaseDatos(this);
        mDatabase.open();

        // Devices that support biometric checks get the biometric helper, which is bound to this
        // activity right away; otherwise the plain password helper is used.
        if (Utils.checkUserBiometricSupport(mContext)){
            miKan = new KancerberoBio(mContext, mPlus);
            ((KancerberoBio)miKan).setupBiometricAuthentication(ListFolderActivity.this);
        } else {
            miKan = new Kancerbero(mContext, mPlus);
        }

        miNota = new Nota(this, mPlus);
        miCarpeta = new Carpeta(this);

        // A fresh start begins with no selection. A restart reads the folder id and the selection
        // back from saved state, and if "_id" is absent there the intent extras below supply it.
        if (savedInstanceState == null) {
            mFolderId = null;
            mSelectedFiles = new ArrayList<>();
        } else {
            mFolderId = (Long) savedInstanceState.getSerializable("_id");
            mSelectedFiles = (ArrayList<NNote>) savedInstanceState.getSerializable(SELECTED_FILES);
        }

        if (mFolderId == null) {
        // the ID of current folder, null if no data available
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // Bundle.getLong yields 0 when the "_id" key is missing, so an intent without that
                // key still gives a non-null id of 0.
                mFolderId = extras.getLong("_id");
                mFolderName = extras.getString("titulo");
            } else {
                mFolderId = null;
                mFolderName = null;
            }
        }

        if (debug) {
            Log.v(LOG_TAG, "OnCreate mFolderId is " + mFolderId);
            Log.v(LOG_TAG, "OnCreate mFolderName is " + mFolderName);
        }

        if (mLicense.gotLicense()) {
            setTitle(R.string.info_title_notes_plus);
        }

        // Depth is computed once here; moves that change the folder's place do not recompute it in
        // this activity.
        thisFolderDepth = mDatabase.getNivel(mFolderId, 1);

        if (debug) {
            Log.v(LOG_TAG, "Nivel de esta carpeta: " + thisFolderDepth);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.anillas_actionbar));
        }

    // define action bar features
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

// UI items
        mNumberOfItemsTextView = findViewById(R.id.item_count);
        mListView = findViewById(R.id.folder_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mListView.setLayoutManager(linearLayoutManager);
        // Fixed size tells RecyclerView that content changes do not resize the list itself, which
        // saves layout passes.
        mListView.setHasFixedSize(true); // our items are same height

// for the list lines
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mListView.getContext(), linearLayoutManager.getOrientation());
        Drawable lineDraw = getDrawable(R.drawable.list_divider);
        if (lineDraw != null) {
            dividerItemDecoration.setDrawable(lineDraw);
        }
        mListView.addItemDecoration(dividerItemDecoration);


        // Root layout used as the anchor for every Snackbar and, in folderFabAnimation, to measure
        // how much of the screen lies outside the content.
        mContextView = (View) findViewById(R.id.main_layout);

        mFabAddNote = findViewById(R.id.fab_note);
        mFabAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddNoteActivity();
            }
        });

// SETUP FAB folder
        mFabAddFolder = findViewById(R.id.fab_folder);

        new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        // Item animations are switched off for this list.
        mListView.setItemAnimator(null);

// create the RecyclerView data
        mFolderListAdapter = new FolderListAdapter(mFolderId.intValue(), this, mDatabase, this, mLicense.gotLicense(), mContextView, this);

        // The move callback wraps the adapter so drag gestures reach it; the same helper is used
        // by requestDrag.
        FolderListItemMoveCallback callback = new FolderListItemMoveCallback(mFolderListAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mListView);

        mListView.setAdapter(mFolderListAdapter);

        // The path shown in the title comes from the database, so it reflects the folder's current
        // place in the tree.
        setFolderTitle();
        notaCarpeta = new String[2];
        notaCarpeta[0] = getString(R.string.nota_nom);
        notaCarpeta[1] = getString(R.string.carpeta_nom);
// declaro que es una nota inicialmente
        DecidoNotaOCarpeta = notaCarpeta[0];
        mThisFolderMovingMode = false;

        // Free listener: when scrolling stops, the note button is shown again after 1800 ms unless
        // action mode is on, and a finger drag hides it. Each idle state posts a new runnable;
        // pending posts are only cleared in actionModeStart.
        mFreeOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    if (mFabHandler == null) {mFabHandler = new Handler();}
                    mFabRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mFabAddNote.show();
                        }
                    };
                    if (!mActionModeActive) { // avoid showing it if in Action Mode
                        mFabHandler.postDelayed(mFabRunnable, 1800);
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mFabAddNote.hide();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        // Same behaviour as the free listener, but both the note and the folder buttons are hidden
        // and shown together.
        mPlusOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    if (mFabHandler == null) {mFabHandler = new Handler();}
                    mFabRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mFabAddNote.show();
                            mFabAddFolder.show();
                        }
                    };
                    if (!mActionModeActive) { // avoid showing it if in Action Mode
                        mFabHandler.postDelayed(mFabRunnable, 1800);
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mFabAddNote.hide();
                    mFabAddFolder.hide();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

// SETUP FAB to add folder
        if (mLicense.gotLicense()) {
            if (thisFolderDepth >= Constants.FOLDER_MAX_DEPTH_LEVEL) { // no more folder levels
                mFabAddFolder.setVisibility(View.GONE);
                mListView.removeOnScrollListener(mPlusOnScrollListener);
                mListView.addOnScrollListener(mFreeOnScrollListener);
            } else {
                mFabAddFolder.setVisibility(View.VISIBLE);
                mFabAddFolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        folderFabAnimation();
                    }
                });
                mListView.removeOnScrollListener(mFreeOnScrollListener);
                mListView.addOnScrollListener(mPlusOnScrollListener);
            }
        } else {
            mFabAddFolder.setVisibility(View.GONE);
            mListView.removeOnScrollListener(mPlusOnScrollListener);
            mListView.addOnScrollListener(mFreeOnScrollListener);
        }

        // The icon shows the locked folder when the folder has a password.
        refreshFolderIcon();
// Collect all the folder data
        populateList();
    }

    /**
     * Slides the folder button to the screen centre, then opens the add dialog. Example: width
     * 1080, button 168 wide gives finalX 540 - 84 = 456. Screen height 2340 and root layout 2250
     * give an offset of 90, so finalY is 1170 - 84 - 90 = 996. From a button at (870, 2000) the
     * slide is (-414, -1004).
     */
    private void folderFabAnimation() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The screen height minus the root layout height is the space taken above the content,
        // subtracted so the target is centred within the visible content.
        int statusBarOffset = displayMetrics.heightPixels - mContextView.getMeasuredHeight();

        mFabAddFolder.getLocationOnScreen(mFabFolderPosition);
        int finalX = displayMetrics.widthPixels /2 - mFabAddFolder.getMeasuredWidth() /2;
        int finalY = displayMetrics.heightPixels /2
                - mFabAddFolder.getMeasuredHeight() /2
                - statusBarOffset;
        int translateX = finalX - mFabFolderPosition[0];
        int translateY = finalY - mFabFolderPosition[1];

// move the FAB to the screen center
        TranslateAnimation anim = new TranslateAnimation(0, translateX, 0, translateY);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateInterpolator());
        // The view is not left at the end position; instead it is hidden in onAnimationEnd, and
        // dialogNewFolder's save or cancel shows it again.
        anim.setFillAfter(false);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
// add scale animation
                mFabAddFolder.animate().alpha(0).scaleX(0.5f).scaleY(0.5f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFabAddFolder.hide();
                dialogNewFolder();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mFabAddFolder.startAnimation(anim);
    }

    /**
     * Called at start, after renaming this folder and after moving it, since in each case the
     * stored path may change.
     */
    private void setFolderTitle() {
        mTitleTextView = findViewById(R.id.tituloCarpeta);
        mFolderPath = mDatabase.getFolderPath(mFolderId, "");
        mTitleTextView.setText(mFolderPath);
    }

    /* Add a new folder on FAB click */
    private void dialogNewFolder() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View folderDialogLayout = layoutInflater.inflate(R.layout.dialog_add_folder, null);
        Button btn_voice = folderDialogLayout.findViewById(R.id.btn_speak);
// if voice input is on, then set button listener
        if (SettingsFragment.getPrefVoiceInput(this)) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                btn_voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startVoiceRecognitionActivity(Constants.RENAME_FOLDER);
                    }
                });
            } else {
                btn_voice.setVisibility(View.GONE);
            }
        } else {
            btn_voice.setVisibility(View.GONE);
        }

// custom title for the Alert Dialog
        View customView = layoutInflater.inflate(R.layout.dialog_custom_title, null);
        ImageView imageViewRenom = customView.findViewById(R.id.dialog_title_icon);
        imageViewRenom.setVisibility(View.GONE);
        TextView titleTextView = customView.findViewById(R.id.title_text);
        titleTextView.setText(mContext.getResources().getString(R.string.txt_anadir_carpeta));

        AlertDialog.Builder dialogAddFolder = new AlertDialog.Builder(this)
                .setCustomTitle(customView);

        dialogAddFolder.setView(folderDialogLayout);
        mFolderNameEditText = folderDialogLayout.findViewById(R.id.nombre_carpeta_nueva);

// Get ready for Double Tap listener
        mFolderNameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorTitulo.onTouchEvent(event);
            }
        });

        // A placeholder listener is needed so the dialog creates a positive button that onShow can
        // fetch and rewire.
        dialogAddFolder.setPositiveButton(R.string.txt_guardar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reemplazado listener por listener de OnShowListener
                    }
                });
        dialogAddFolder
                .setNegativeButton(R.string.txt_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        mDialogAddFolder = dialogAddFolder.create();

        // getButton only returns the button once the dialog is showing, which is why the real
        // listener is set here.
        mDialogAddFolder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = mDialogAddFolder.getButton(AlertDialog.BUTTON_POSITIVE);
// override the Save Button click listener (to avoid closing dialog if error)
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String mTituloInput = mFolderNameEditText.getText().toString();
                        // Only a zero-length name is refused; a name made only of spaces passes.
                        if (mTituloInput.length() == 0) {
                            TextInputLayout mTilTitulo = folderDialogLayout.findViewById(R.id.folder_name_input_layout);
                            mTilTitulo.setError(mContext.getResources().getString(R.string.no_nombre_carpeta));
                        } else {
                            // The folder is stored before dismissing, and the folder button hidden
                            // by the animation is shown again.
                            anadirCarpetaEnBD(mTituloInput);
                            mFabAddFolder.show();
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        // Cancel, Back or touching outside also brings the folder button back, since the animation
        // left it hidden.
        mDialogAddFolder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mFabAddFolder.show();
            }
        });

        mDialogAddFolder.show();
    }

    /**
     * Inserts the folder as a child of the folder on screen. An id of -1 from insertFolder is
     * taken as failure, and then the list is not refreshed.
     */
    private void anadirCarpetaEnBD(String nombreCarpeta) {
        if (nombreCarpeta.length() == 0) {
            Snackbar.make(mContextView, getString(R.string.no_nombre_carpeta), Snackbar.LENGTH_SHORT).show();
        } else {
            Long thisNewFolderId = mDatabase.insertFolder(nombreCarpeta, mFolderId);
            if (thisNewFolderId != -1) {
                populateList();
            }
        }
    }

    /**
     * Turns list rows into NNote items. Free mode reads only id, title and text and marks every
     * item as a note "n". Plus mode also reads order, date, parent folder, password and the stored
     * type. An empty cursor yields an empty list, and the cursor is closed before returning.
     */
    private ArrayList<NNote> createItemListFromCursor(Cursor cursor) {
        ArrayList<NNote> arrayList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NNote item = new NNote();
            item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("titulo")));
            item.setText(cursor.getString(cursor.getColumnIndex("texto")));
            item.setType("n");
            if (mLicense.gotLicense()) {
                item.setOrder(cursor.getInt(cursor.getColumnIndex("orden")));
                item.setDate(cursor.getString(cursor.getColumnIndex("fecha")));
                item.setFolder(cursor.getInt(cursor.getColumnIndex("carpeta")));
                item.setKan(cursor.getString(cursor.getColumnIndex("paso")));
                item.setType(cursor.getString(cursor.getColumnIndex("tipo")));
            }
            arrayList.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Besides returning the rows of the current folder, this stores their count in mNumberOfItems,
     * which the item counter shows.
     */
    public ArrayList<NNote> getFolderListData(){
        Cursor cursor = mDatabase.listFolder(mFolderId);
        ArrayList<NNote> arrayList = createItemListFromCursor(cursor);

        mNumberOfItems = arrayList.size();
        cursor.close();
        return arrayList;
    }

    /**
     * Chooses the open-folder icon with or without a lock, depending on whether the folder has a
     * password.
     */
    private void refreshFolderIcon() {
    // change image depending of the passwords
        ImageView imageViewFolder = findViewById(R.id.carpeta);
        if (mDatabase.tengoPaso(mFolderId)) {
            imageViewFolder.setImageResource(R.drawable.carpeta_abierta_pass);
        } else {
            imageViewFolder.setImageResource(R.drawable.carpeta_abierta);
        }
    }

    /**
     * Reloads the rows, repairs the manual order if needed, switches between the list and the
     * empty view, and brings the action mode in line with the selection.
     */
    public void populateList() {
        ArrayList<NNote> itemList = getFolderListData();
        mFolderListAdapter.setData(itemList);
        mFolderListAdapter.notifyDataSetChanged();

// if alphabetical order is off: fix order if it is broken...
if (mLicense.gotLicense()) {
    if (!SettingsFragment.getOrdenAlpha(mContext)) {
// unless it is empty
        if (itemList.size() > 0) {
            NNote firstItem = itemList.get(0);
            int numeroItems = itemList.size();
            NNote lastItem = itemList.get(itemList.size() - 1);
            if (firstItem.getOrder() != 1) {
                fixOrder();
            } else {
                if (lastItem.getOrder() != numeroItems) {
                    fixOrder();
                }
            }
        }
    }
}

        // check if it is empty, to remove list (and show image / message)
        LinearLayout emptyLayout = findViewById(R.id.empty_view);
        if (itemList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        // refresh selected items, and tell adapter to check them
        // This section checks if they are still there, as they might have been changed
        mFolderListAdapter.setSelectedFiles(mSelectedFiles);

        // if none selected, we are not in ActionMode
        if (mSelectedFiles.size()==0) {
            mActionModeActive = false;
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }
        } else {
            // actionModeStart opens a new action bar and takes the adapter's selection list into
            // mSelectedFiles before the rows are marked.
            actionModeStart();
            mFolderListAdapter.markSelectedFiles(mSelectedFiles);
        }

        mNumberOfItemsTextView.setText(""+mNumberOfItems);
    }

    // after DataBase Folder has been updated, just firm up order in all folder items.
    private boolean fixOrder() {
        mDatabase.fixFolderOrder(mFolderId);
        return true;
    }

    /**
     * Modificar el nombre de una carpeta
     */
    private void dialogRenameFolder(final long idActual, String nombreActual) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View renomFolderDialogLayout = layoutInflater.inflate(R.layout.dialog_add_folder, null);
        Button btn_voice = renomFolderDialogLayout.findViewById(R.id.btn_speak);
// if voice input is on, then set button listener
        if (SettingsFragment.getPrefVoiceInput(this)) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                btn_voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startVoiceRecognitionActivity(Constants.RENAME_FOLDER);
                    }
                });
            } else {
                btn_voice.setVisibility(View.GONE);
            }
        } else {
            btn_voice.setVisibility(View.GONE);
        }

        // custom title for the Alert Dialog
        LayoutInflater mInflater = LayoutInflater.from(this);
        View customView = mInflater.inflate(R.layout.dialog_custom_title, null);
        ImageView imageViewRenom = customView.findViewById(R.id.dialog_title_icon);
        imageViewRenom.setImageResource(R.drawable.ic_menu_editar);
        TextView titleTextView = customView.findViewById(R.id.title_text);
        titleTextView.setText(getResources().getString(R.string.txt_renom_carpeta));

        AlertDialog.Builder dialogRenomCarpeta = new AlertDialog.Builder(this)
                .setCustomTitle(customView);

        dialogRenomCarpeta.setView(renomFolderDialogLayout);
        mFolderNameEditText = renomFolderDialogLayout.findViewById(R.id.nombre_carpeta_nueva);
        mFolderNameEditText.setText(nombreActual);

        dialogRenomCarpeta.setPositiveButton(R.string.txt_guardar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // reemplazado listener por listener de OnShowListener
                    }
                });
        dialogRenomCarpeta
                .setNegativeButton(R.string.txt_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        final Dialog mDialogRenom = dialogRenomCarpeta.create();
        mDialogRenom.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) mDialogRenom).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
            // override the Save Button click listener (to avoid closing dialog if error)
                        String mTituloInput = mFolderNameEditText.getText().toString();
                        if (mTituloInput.length() == 0) {
                            TextInputLayout mTilTitulo = renomFolderDialogLayout.findViewById(R.id.folder_name_input_layout);
                            mTilTitulo.setError(mContext.getResources().getString(R.string.no_nombre_carpeta));
                        } else {
                            // When the rename succeeds, renaming the folder on screen updates its
                            // stored name and title path; renaming any other folder only reloads
                            // the list so the new name shows. The dialog closes whether or not the
                            // rename succeeded.
                            if (mDatabase.renombroCarpeta(mTituloInput, idActual)) {
                                if (idActual == mFolderId) {
                                    mFolderName = mTituloInput;
                                    setFolderTitle();
                                } else {
                                    populateList();
                                }
                            }
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        mDialogRenom.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { // to make sure the list is refreshed
        refreshFolderIcon();
        mFolderListAdapter.setData(getFolderListData());
        mFolderListAdapter.notifyDataSetChanged();
        getFolderListData();
        mNumberOfItemsTextView.setText(""+mNumberOfItems);
    }

    @Override // crea el menu items de la ActionBar
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.folder_list_menu, menu);
        return true;
    }

    @Override // opciones de cada item
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_edit: // renombrar carpeta
                dialogRenameFolder(mFolderId, mFolderName);
                return true;
            case R.id.action_delete: // borrar esta carpeta
                dialogDeleteThisFolder();
                return true;
            case R.id.action_move_into: // mover esta carpeta
                // Moving-mode must be set before the task runs, because getFolderListToMoveInto
                // and dialogMoveIntoFolder both branch on it.
                mThisFolderMovingMode = true;
                new CreateFolderList().execute();
                return true;
            case R.id.menu_contra:
                // The folder's own password is handled with -1 as the note id; an existing
                // password opens the change/remove dialog, otherwise the add dialog opens.
                if (mDatabase.tengoPaso(mFolderId)) {
                    miKan.dialogChangeRemovePassword(this, -1L, mFolderId);
                } else {
                    miKan.dialogAddPassword(this, -1L, mFolderId, Carpeta.CONTRASENA, Constants.LIST_FOLDER_ACTIVITY);
                }
                return true;
            case R.id.menu_exportar: // exportar carpeta
                // Export goes through checkPermission, which stores mFolderId as the export
                // target.
                checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER, mFolderId);
                return true;
            case R.id.menu_importar: // importar (restaurar) carpeta
                // The import screen gets this folder's id; its RESULT_OK is handled in
                // onActivityResult by reloading the list.
                Intent intent = new Intent(ListFolderActivity.this, ImportTxtActivity.class);
                intent.putExtra("carpeta", mFolderId);
                startActivityForResult(intent, Constants.IMPORTAR_TXT);
                return true;
            case R.id.menu_send_txt:
                checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND, mFolderId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After confirmation, deletes every item listed in this folder, including all descendants of
     * items that are folders. It then deletes the folder itself and returns RESULT_OK before
     * closing, so the calling screen knows the database changed.
     */
    private void dialogDeleteThisFolder() { // delete this folder and all its content
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // yes clicked
                        Cursor cursor = mDatabase.listFolder(mFolderId);
                        for (int i=0; i<cursor.getCount(); i++){
                            long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            // A non-null result from tipoRow marks the row as a folder, whose
                            // descendants from getHijos are deleted before the folder row itself.
                            String folderTitle = mDatabase.tipoRow(itemId, true);
                            if (folderTitle != null) {
                                if (debug) { Log.v(LOG_TAG, "Estoy borrando carpeta " + folderTitle); }
                                List<Long> descendantes = mDatabase.getHijos(itemId);
                                if (debug) { Log.v(LOG_TAG, "tengo " + descendantes.size() + " descendientes"); }
                                if (descendantes.size() > 0) {
                                    for (Long hijo_id : descendantes) {
                                        mDatabase.delete(hijo_id, true);
                                        if (debug) { Log.v(LOG_TAG, "borrado descendiente " + hijo_id); }
                                    }
                                }
                            }
                            mDatabase.delete(itemId, true);
                            cursor.moveToNext();
                        }
                        cursor.close();

                        mDatabase.delete(mFolderId, true);
                        Intent databaseChanged = new Intent();
                        setResult(Activity.RESULT_OK, databaseChanged);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        String borrarCarpeta = mContext.getResources().getString(R.string.borrar_confirmacion_carpeta);
        LayoutInflater mInflater = this.getLayoutInflater();
        View customView = mInflater.inflate(R.layout.dialog_custom_warning_title, null);
        TextView titleTextView = customView.findViewById(R.id.title_text);
        titleTextView.setText(getResources().getString(R.string.dialog_title_warning));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setCustomTitle(customView);
        // The confirmation text ends with the folder's name in single quotes.
        builder.setMessage(borrarCarpeta + " '" + mFolderName + "'")
                .setPositiveButton(R.string.borrar_si, dialogClickListener)
                .setNegativeButton(R.string.txt_cancel, dialogClickListener).show();
    }

    /**
     * Opens the note editor for a new note in this folder. The note button is the shared element
     * of the transition, matched by the transition name.
     */
    private void openAddNoteActivity(){
        Intent intent = new Intent (this, EditNoteActivity.class);
        intent.putExtra("carpeta", mFolderId);
        FloatingActionButton fabButton = findViewById(R.id.fab_note);
// set up the transition animation
        ActivityOptions options = ActivityOptions
                .makeSceneTransitionAnimation(this, fabButton,
                        getString(R.string.transition_fab_note));
        startActivityForResult(intent, Constants.PANTALLA_EDITAR, options.toBundle());
    }

    @Override // resultados vuelta editar nota
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // recibe de EditNote
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.IMPORTAR_TXT && resultCode == RESULT_OK) {
            Bundle foldersBundle = data.getExtras();
            if (foldersBundle != null) {
                foldersBundle.getString("rutaArchivo");

                populateList(); // we are inside the folder list. Refresh to see new folders.
            }
        } else if (requestCode == Constants.PANTALLA_EDITAR && resultCode == RESULT_OK) {
            populateList();
        } else if (requestCode == Constants.PANTALLA_EDITAR && resultCode == RESULT_CANCELED){
            // add new note canceled: don't refresh
        } else if (requestCode == Constants.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first recognition result goes into the field of the most recently built folder
            // dialog.
            mFolderNameEditText.setText(thingsYouSaid.get(0));
        } else if (requestCode == Constants.VOICE_RECOGNITION_DUPLICATE_NOTE_CODE && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            mDuplicateNoteTitleEditText.setText(thingsYouSaid.get(0));

        } else if (requestCode == SHARING_ACTION_MODE) {
            actionModeCancelled();

        } else {
            populateList();
        }
    }

    /**
     * Export and share start here. Without storage permission a rationale dialog explains why it
     * is needed and, on accept, asks for it; the answer arrives in onRequestPermissionsResult.
     * With permission the action runs at once. Password-protected targets go through the password
     * dialog first.
     */
    public void checkPermission(int permissionCode, Long itemId) {
        // A null id keeps the previously stored target, which lets the retry snackbars call back
        // with mItemToExportId.
        if (itemId != null) {
            mItemToExportId = itemId;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder dialogPermission = new AlertDialog.Builder(mContext);
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mInflater != null) {
                View customView = mInflater.inflate(R.layout.dialog_custom_permissions_title, null);
                TextView titleTextView = customView.findViewById(R.id.title_text);

                titleTextView.setText(mContext.getResources()
                        .getString(R.string.dialogoPermisoEscribirTitulo));
                dialogPermission.setCustomTitle(customView);
            }
            // The rationale text depends on the request code; codes not listed keep the dialog
            // without a message.
            switch (permissionCode) {
                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                    dialogPermission.setMessage(getString(R.string.permisoExportarNota));
                    break;
                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER:
                    dialogPermission.setMessage(getString(R.string.permisoExportarCarpeta));
                    break;
                case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                    dialogPermission.setMessage(getString(R.string.permisoExportarTxtAttach));
                    break;
                case 17:
                    dialogPermission.setMessage(getString(R.string.permisoBackup));
                    break;
                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND:
                    dialogPermission.setMessage(getString(R.string.permisoExportarCarpeta));
                    break;
                case Constants.PERMISSIONS_REQUEST_SHARE_FILES:
                    dialogPermission.setMessage(getString(R.string.permisoExportarTxtAttach));
                    break;
            }

            dialogPermission.setPositiveButton(R.string.dialogoAceptar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
// in case it is Not granted, ask for permission
                            ActivityCompat.requestPermissions(ListFolderActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionCode);
                        }
                    });
            dialogPermission.setNegativeButton(R.string.dialogoCancelar,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining the rationale shows an indefinite snackbar whose Retry
                            // runs checkPermission again with the same code and the stored id.
                            switch (permissionCode) {
                                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_NOTE, mItemToExportId);
                                                }
                                            }).show();
                                    dialogInterface.cancel();
                                    break;
                                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER:
                                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER, mItemToExportId);
                                                }
                                            }).show();
                                    dialogInterface.cancel();
                                    break;
                                case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkPermission(Constants.PERMISSIONS_REQUEST_ATTACH_TXT, mItemToExportId);
                                                }
                                            }).show();
                                    dialogInterface.cancel();
                                    break;
                                case 17:
                                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkPermission(17, mItemToExportId);
                                                }
                                            }).show();
                                    dialogInterface.cancel();
                                    break;
                                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND:
                                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND, mItemToExportId);
                                                }
                                            }).show();
                                    dialogInterface.cancel();
                                    break;
                                case Constants.PERMISSIONS_REQUEST_SHARE_FILES:
                                    Snackbar.make(mContextView, R.string.permisoExportarTxtAttach,
                                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    checkPermission(Constants.PERMISSIONS_REQUEST_SHARE_FILES, mItemToExportId);
                                                }
                                            }).show();
                                    dialogInterface.cancel();
                                    break;
                            }
                        }
                    });
            dialogPermission.setCancelable(true);
            dialogPermission.create().show();
        } else {
// if permission granted, do what has to be done
            switch (permissionCode) {
                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                    // A target with a password is exported only after the password dialog;
                    // otherwise the note is exported directly.
                    if (mDatabase.tengoPaso(mItemToExportId)) {
                        miKan.dialogAskForPassword(mContext, itemId, mItemToExportId, Constants.EXPORTAR_TXT, Constants.LIST_FOLDER_ACTIVITY);
                    } else {
                        miNota.exportarNota(mItemToExportId, this);
                    }
                    break;
                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER:
                    if (mDatabase.tengoPaso(mItemToExportId)) {
                        miKan.dialogAskForPassword(mContext, -1L, mItemToExportId, Carpeta.EXPORTAR_TXT_C, Constants.LIST_FOLDER_ACTIVITY);
                    } else {
                        Carpeta myFolder = new Carpeta(this);
                        String folderTitle = mDatabase.tipoRow(mItemToExportId, true);
                        myFolder.exportarCarpeta(mItemToExportId, folderTitle, this);
                    }
                    break;
                case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                    // Attaching needs a stored id; without one nothing is exported or shared.
                    if (mItemToExportId != null) {
                        File attached = miNota.exportarNotaAtt(mItemToExportId, mContext);
                        miNota.shareNoteAsTxt(attached, mContext);
                    }
                    break;
                case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND:
                    if (mDatabase.tengoPaso(mItemToExportId)) {
                        miKan.dialogAskForPassword(mContext, -1L, mItemToExportId,
                                Carpeta.EXPORTAR_TXT_C_SEND, Constants.LIST_FOLDER_ACTIVITY);
                    } else {
                        Carpeta myFolder = new Carpeta(this);
                        String folderTitle = mDatabase.tipoRow(mItemToExportId, true);
                        myFolder.shareFolderAsTxtFiles(mItemToExportId, folderTitle, this);
                    }
                    break;
                case Constants.PERMISSIONS_REQUEST_SHARE_FILES:
                    // Sharing works from mSelectedFiles, not from the stored id.
                    shareSelected();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same password branching as the already-granted path in checkPermission.
                    if (mDatabase.tengoPaso(mItemToExportId)) {
                        miKan.dialogAskForPassword(ListFolderActivity.this, mItemToExportId,
                                0L, Constants.EXPORTAR_TXT, Constants.LIST_FOLDER_ACTIVITY);
                    } else {
                        miNota.exportarNota(mItemToExportId, this);
                    }
                } else {
                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
                break;
            }
            case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mDatabase.tengoPaso(mItemToExportId)) {
                        miKan.dialogAskForPassword(ListFolderActivity.this, -1L,
                                mItemToExportId, Carpeta.EXPORTAR_TXT_C, Constants.LIST_FOLDER_ACTIVITY);
                    } else {
                        Carpeta myFolder = new Carpeta(this);
                        String folderTitle = mDatabase.tipoRow(mItemToExportId, true);
                        myFolder.exportarCarpeta(mItemToExportId, folderTitle, this);
                    }
                } else {
                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
                break;
            }
            case Constants.PERMISSIONS_REQUEST_ATTACH_TXT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mItemToExportId != null) {
                        File attached = miNota.exportarNotaAtt(mItemToExportId, mContext);
                        miNota.shareNoteAsTxt(attached, mContext);
                    }
                } else {
                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
                break;
            }
            case Constants.PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mDatabase.tengoPaso(mItemToExportId)) {
                        miKan.dialogAskForPassword(mContext, -1L, mItemToExportId, Carpeta.EXPORTAR_TXT_C_SEND, Constants.LIST_FOLDER_ACTIVITY);
                    } else {
                        Carpeta myFolder = new Carpeta(this);
                        String folderTitle = mDatabase.tipoRow(mItemToExportId, true);
                        myFolder.shareFolderAsTxtFiles(mItemToExportId, folderTitle, this);
                    }
                } else {
                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
                break;
            }
            case Constants.PERMISSIONS_REQUEST_SHARE_FILES: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareSelected();
                } else {
                    Snackbar.make(mContextView, R.string.export_permission_not_granted,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            }).show();
                }
                break;
            }
        }
    }

    /**
     * Start an intent to register a voice input,
     * and choose between different Activities (if your phone has more than one).
     */
    private void startVoiceRecognitionActivity(int voiceCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (voiceCode == Constants.DUPLICATE_NOTE) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voz_titulo_prompt));
            startActivityForResult(intent, Constants.VOICE_RECOGNITION_DUPLICATE_NOTE_CODE);
        } else if (voiceCode == Constants.RENAME_FOLDER) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voz_carpeta_prompt));
            startActivityForResult(intent, Constants.VOICE_RECOGNITION_REQUEST_CODE);
        }
    }

    /*
    An Alert Dialog with text field to get the new title to duplicate this note.
     */
    public void dialogGetDuplicateNoteName(final NNote item) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        final View duplicateDialogLayout = layoutInflater.inflate(R.layout.dialog_duplicate_note, null);

        // custom title for the Alert Dialog
        View customView = layoutInflater.inflate(R.layout.dialog_custom_title, null);
        ImageView imageViewDuplicate = customView.findViewById(R.id.dialog_title_icon);
        imageViewDuplicate.setImageResource(R.drawable.ic_duplicate_note_white);
        TextView titleTextView = customView.findViewById(R.id.title_text);
        titleTextView.setText(mContext.getResources().getString(R.string.duplicate_note_title));

        AlertDialog.Builder dialogoDuplicarNota = new AlertDialog.Builder(mContext)
                .setCustomTitle(customView);
        mDuplicateNoteTitleEditText = duplicateDialogLayout.findViewById(R.id.note_name);

        Button btn_voice = duplicateDialogLayout.findViewById(R.id.btn_speak);
        // if voice input is on, then set button listener
        if (SettingsFragment.getPrefVoiceInput(mContext)){
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size()!=0) {
                btn_voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startVoiceRecognitionActivity(Constants.DUPLICATE_NOTE);
                    }
                });
            } else {
                btn_voice.setVisibility(View.GONE);
            }
        } else {
            btn_voice.setVisibility(View.GONE);
        }
        dialogoDuplicarNota.setView(duplicateDialogLayout);
        mDuplicateNoteTitleEditText.setText(item.getTitle()); // set old title as default

        dialogoDuplicarNota.setTitle(R.string.hint_titulo);
        dialogoDuplicarNota.setPositiveButton(R.string.txt_guardar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // reemplazado listener por listener de OnShowListener
                    }
                });
        dialogoDuplicarNota
                .setNegativeButton(R.string.txt_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        final Dialog mDialogDuplicate = dialogoDuplicarNota.create();
        mDialogDuplicate.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) mDialogDuplicate).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                // override the Save Button click listener (to avoid closing dialog if error without text)
                        String mTituloInput = mDuplicateNoteTitleEditText.getText().toString();
                        // As in the folder dialogs, an empty title shows an inline error and keeps
                        // the dialog open.
                        if (mTituloInput.length() == 0) {
                            TextInputLayout mTilTitulo = duplicateDialogLayout.findViewById(R.id.note_name_input_layout);
                            mTilTitulo.setError(mContext.getResources().getString(R.string.no_titulo));
                        } else {
                            item.setTitle(mTituloInput);
                            mDatabase.duplicateNote(item, mFolderId, mPlus);
                            actionModeCancelled();
                            populateList();
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        mDialogDuplicate.show();
    }

    /*
    An Alert Dialog with radio buttons to choose the new folder for this note.
     */
    @SuppressLint("InflateParams")
    private void dialogMoveIntoFolder() {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = mInflater.inflate(R.layout.dialog_custom_title, null);
        ImageView imageMoveFolder = customView.findViewById(R.id.dialog_title_icon);
        imageMoveFolder.setImageResource(R.drawable.ic_folder_white);
        TextView titleTextView = customView.findViewById(R.id.title_text);
        titleTextView.setText(mContext.getResources().getString(R.string.txt_mover_carpeta));

        AlertDialog.Builder dialogMoverNotaCarpeta = new AlertDialog.Builder(mContext)
                .setCustomTitle(customView);
// reset destination folder
        mFolderToMoveIntoId = folderIds[0];

        dialogMoverNotaCarpeta.setSingleChoiceItems(folderList, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFolderToMoveIntoId = folderIds[which];
                        if (debug) {Log.v(LOG_TAG, "dialogMoveIntoFolder() You selected: " + which + " , " + String.valueOf(folderIds[which]));}
                    }
                });

        dialogMoverNotaCarpeta.setPositiveButton(R.string.dialogoAceptar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (debug) {
                            if (mThisFolderMovingMode) {
                                Log.v(LOG_TAG, "dialogMoveIntoFolder() Muevo nota id: " + String.valueOf(mFolderId) + " a carpeta id: " + String.valueOf(mFolderToMoveIntoId));
                            } else {
                                Log.v(LOG_TAG, "dialogMoveIntoFolder() Muevo items seleccionados (" + mSelectedFiles.size() + ") a carpeta id: " + String.valueOf(mFolderToMoveIntoId));
                            }
                        }
                        // If  destination folder is the same as the current, do nothing.
                        if (mFolderToMoveIntoId.equals(mFolderId)) {
                            if (debug) {
                                Log.v(LOG_TAG, "dialogMoveIntoFolder() no muevo por estar en la carpeta seleccionada");
                            }
                        } else {
                            if (mThisFolderMovingMode) {
                                // In moving mode the folder on screen is moved from its current
                                // parent, found with getCarpetaPadre, into the target, and the
                                // title is reloaded because its path changed.
                                if (mDatabase.aCarpeta(mFolderId, mFolderToMoveIntoId, mDatabase.getCarpetaPadre(mFolderId))) {
                                    Snackbar.make(mContextView, mContext.getResources().getQuantityText(R.plurals.muevo_ok_mens_plural, mSelectedFiles.size()), Snackbar.LENGTH_SHORT).show();
                                    setFolderTitle();
                                } else {
                                    // On failure the snackbar's Retry opens the same dialog again
                                    // with the same lists.
                                    Snackbar.make(mContextView, R.string.dialog_title_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialogMoveIntoFolder();
                                        }
                                    }).show();
                                }
                            } else {
                                // Each selected item is moved from this folder into the target;
                                // the flag keeps the result of the last move made, and it decides
                                // which snackbar is shown.
                                boolean folder_success = false;
                                for (int i = 0; i < mSelectedFiles.size(); i++) {
                                    folder_success = mDatabase.aCarpeta(mSelectedFiles.get(i).getId(), mFolderToMoveIntoId, mFolderId);
                                }
                                if (folder_success) {
                                    Snackbar.make(mContextView,
                                            mContext.getResources().getQuantityText(R.plurals.muevo_ok_mens_plural, mSelectedFiles.size()), Snackbar.LENGTH_SHORT).show();
                                    actionModeCancelled();
                                } else {
                                    Snackbar.make(mContextView, R.string.dialog_title_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialogMoveIntoFolder();
                                        }
                                    }).show();
                                }
                            }
                        }
                    }
                });
        // Cancelling clears the chosen target and leaves moving mode.
        dialogMoverNotaCarpeta.setNegativeButton(R.string.txt_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mFolderToMoveIntoId = null;
                        mThisFolderMovingMode = false;
                    }
                });
        dialogMoverNotaCarpeta.create();
        dialogMoverNotaCarpeta.show();
    }

    /**
     * Builds the move targets: the root first (id 0), then every folder that is not this folder,
     * not a selected item, not a descendant of what is moving, and that would not push the moved
     * tree past the depth limit. Runs inside CreateFolderList and always returns true.
     */
    private boolean getFolderListToMoveInto(){

        Cursor cursor = mDatabase.listaCarpetas();
        // One more than the folder count because of the root entry; the loop below runs once per
        // folder row.
        int totalItems = cursor.getCount() + 1;
        if (debug) { Log.v(LOG_TAG, "getFolderListToMoveInto() tengo "+totalItems+" carpetas"); }
        List<String> folderPaths = new ArrayList<>();
        List<Long> valores = new ArrayList<>();

        folderPaths.add(mContext.getString(R.string.principal));
        valores.add(0L);

        List<Long> allchildren = null;
        // In moving mode all descendants of this folder are excluded. Otherwise the descendants of
        // each selected folder ("c") are gathered into one list.
        if (mThisFolderMovingMode) {
            allchildren = mDatabase.getHijos(mFolderId);
        } else {
            for (int i = 0; i < mSelectedFiles.size(); i++) {
                if (mSelectedFiles.get(i).getType().equals("c")) {
                    if (allchildren == null) {
                        allchildren = mDatabase.getHijos(mSelectedFiles.get(i).getId());
                    } else {
                        allchildren.addAll(mDatabase.getHijos(mSelectedFiles.get(i).getId()));
                    }
                }
            }
        }
        if (allchildren == null) {
            allchildren = new ArrayList<>();
        }
// even if not on the allchildren array,
// track (only) the selected items to avoid Moving Into them.
        List<Long> theseItems = new ArrayList<>();
        int itemsDepth = 0;

        for (int i = 0; i < mSelectedFiles.size(); i++) {
            theseItems.add((long) mSelectedFiles.get(i).getId());
// keep the deepest descendant level among the selected folders
            if (mSelectedFiles.get(i).getType().equals("c")) {
                int currentDepth = mDatabase.getHighestChildDepth(mSelectedFiles.get(i).getId(), 1);
                if (debug) { Log.v(LOG_TAG, "Deepest sibling of " + mSelectedFiles.get(i).getTitle() + " is " + currentDepth); }

                if (currentDepth > thisFolderDepth) {
                    currentDepth = currentDepth - thisFolderDepth;
                }
                if (debug) { Log.v(LOG_TAG, "But from this level it is " + currentDepth); }
                if (currentDepth > itemsDepth) { itemsDepth = currentDepth; }
            }
        }
        // A whole-folder move counts its own level too. Example: this folder at depth 2 with its
        // deepest descendant at 3 gives 3 - 2 + 1 = 2.
        if (mThisFolderMovingMode) { // this folder moves with all the levels below it
            itemsDepth = mDatabase.getHighestChildDepth(mFolderId, thisFolderDepth) - thisFolderDepth + 1;
        }
        if (debug) { Log.v(LOG_TAG, "Highest depth I am moving is "+itemsDepth); }

        for (int i=0; i<totalItems-1; i++){
// only add non-children and non-itsSelf and even non descendants-depth-problems
            long carpetaId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // A target fits when its level plus the moved depth stays within the limit. Example:
            // with a limit of 4, a target at level 3 accepts items 1 deep, since 3 + 1 = 4, but
            // not items 2 deep.
            int carpetaDepth = mDatabase.getNivel(carpetaId, 1) + itemsDepth;
            if (carpetaId != mFolderId && !allchildren.contains(carpetaId) && !theseItems.contains(carpetaId) && carpetaDepth <= Constants.FOLDER_MAX_DEPTH_LEVEL){
                folderPaths.add(mDatabase.getFolderPath(carpetaId, ""));
                valores.add(carpetaId);
            }
            cursor.moveToNext();
        }
        // The lists are copied into the arrays read by dialogMoveIntoFolder; index 0 is always the
        // root.
        folderList = new String[folderPaths.size()];
        folderIds = new Long[valores.size()];
        folderList = folderPaths.toArray(folderList);
        folderIds = valores.toArray(folderIds);
        cursor.close();
        if (debug) { Log.v(LOG_TAG, "getFolderListToMoveInto() terminado, total " + folderList.length);}
        return true;
    }


    @Override
    public void actionModeCancelled() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        // The selection is replaced with a new empty list and the adapter is cleared too, so the
        // two stay in step. Where onCreate gave the folder FAB, it and the Plus scroll listener
        // come back here.
        mSelectedFiles = new ArrayList<>();
        mFolderListAdapter.clearSelection();
        mActionModeActive = false;
        mFabAddNote.show();
        if (mPlus && thisFolderDepth < Constants.FOLDER_MAX_DEPTH_LEVEL) {
            mFabAddFolder.show();
            mListView.addOnScrollListener(mPlusOnScrollListener);
        }
    }

    @Override
    public ActionMode actionModeStart() {
        mActionModeActive = true;
        mActionMode = startActionMode(mActionModeCallbacks);
        mSelectedFiles = mFolderListAdapter.getSelectedFiles();
        mListView.removeOnScrollListener(mPlusOnScrollListener);
        if (mFabHandler != null) {
            mFabHandler.removeCallbacksAndMessages(null);
        }
        mFabAddNote.hide();
        mFabAddFolder.hide();
        return mActionMode;
    }

    @Override
    public void toggleSingleNoteActions(boolean areSeveralNotesSelected) {
        if (mDuplicateActionItem != null) {
            if (areSeveralNotesSelected) {
                mDuplicateActionItem.setVisible(true);
            } else {
                mDuplicateActionItem.setVisible(false);
            }
        }
        updateSelectedCount();
    }

    /**
     * Example title: three selected items give "3 " followed by the plural text for three.
     */
    public void updateSelectedCount() {// update number of selected items on action bar
        if (mActionMode != null) {
            mActionMode.setTitle(mSelectedFiles.size() + " " +
                    mContext.getResources().getQuantityText(R.plurals.selected_plural, mSelectedFiles.size()));
        }
    }

    @Override
    public void toogleSingleItemActions(boolean isOnlyNoteSelected) {
        if (mPasswordActionItem != null) {
            if (isOnlyNoteSelected) {
                mPasswordActionItem.setVisible(true);
            } else {
                mPasswordActionItem.setVisible(false);
            }
        }
        updateSelectedCount();
    }

    /**
     * init attach sharing: tipo txt. Recibo una lista de notas (y/o carpetas seleccionadas, paso y copio todas
     */
    private void shareSelected() {
        //first, check if are there any notes (single or from folder) without password
        ArrayList<NNote> notesArray = new ArrayList<>();
        boolean avisarProtegidas = false;

        for (int i = 0; i < mSelectedFiles.size(); i++) {
            NNote item = mSelectedFiles.get(i);
            if (item.getKan() == null) {
                if (item.getType().equals("n")) {
                    notesArray.add(item);
                } else {
                    Carpeta myFolder = new Carpeta(mContext);
                    ArrayList<NNote> folderNotesList = myFolder.getNotesToExport(item.getId());
                    for (int j = 0; j < folderNotesList.size(); j++) {
                        notesArray.add(folderNotesList.get(j));
                    }
                }
            } else {
                avisarProtegidas = true;
            }
        }
        if (notesArray.size() > 0) {
            // Exporting and sharing run in ShareSeletedAsTxt so the files are written off the main
            // thread.
            new ShareSeletedAsTxt().execute(notesArray);
        } else {
            // With nothing to share, the message says protected items were skipped, or also that
            // nothing usable was selected.
            if (avisarProtegidas) {
                Snackbar.make(mContextView, R.string.not_shared_protected, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(mContextView, getResources().getString(R.string.not_shared_not_selected) + " " +
                        getResources().getString(R.string.not_shared_protected), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists what will be deleted before asking. Folders end with "/" and show their direct
     * contents indented below them, for example "Work/" followed by " - Report", while notes get
     * one line each.
     */
    private void dialogSelectedItemsDeleteConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // yes clicked
                        deleteSelectedItems();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: // no clicked
                        dialog.cancel();
                        break;
                }
            }
        };
        String borrarItems = mContext.getResources().getString(R.string.borrar_confirmacion_items);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            View customView = mInflater.inflate(R.layout.dialog_custom_warning_title, null);
            TextView titleTextView = customView.findViewById(R.id.title_text);
            titleTextView.setText(mContext.getResources().getString(R.string.dialog_title_warning));
            builder.setCustomTitle(customView);
        }
        borrarItems += "\n";
        for (int i = 0; i < mSelectedFiles.size(); i++) {
            NNote item = mSelectedFiles.get(i);
            if (item.getType().equals("c")) {
                borrarItems += "\n - " + item.getTitle() + "/";
                Cursor cursor = mDatabase.listFolder(item.getId());
                for (int j = 0; j < cursor.getCount(); j++) {
                    long itemCarpetaId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    borrarItems += "\n     - " + mDatabase.getItem(itemCarpetaId, mPlus).getTitle();
                    cursor.moveToNext();
                }
                borrarItems += "\n";
                cursor.close();
            } else {
                borrarItems += "\n - " + item.getTitle() + "\n";
            }
        }
        builder.setMessage(borrarItems)
                .setPositiveButton(R.string.borrar_si, dialogClickListener)
                .setNegativeButton(R.string.txt_cancel, dialogClickListener).show();
    }

    /**
     * Deletes each selected note. For each selected folder it deletes the folder's items and their
     * descendants, then the folder. The snackbar depends on the flag from the last top-level
     * delete, and the list is always reloaded afterwards.
     */
    private void deleteSelectedItems() {
        boolean database_success = false;
        for (int i = 0; i < mSelectedFiles.size(); i++) {
            if (mSelectedFiles.get(i).getType().equals("n")) {
                database_success = mDatabase.delete(mSelectedFiles.get(i).getId(), mPlus);
            } else {
                // then it is folder and borra its content
                Cursor cursor = mDatabase.listFolder(mSelectedFiles.get(i).getId());
                for (int j = 0; j < cursor.getCount(); j++) {
                    long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String folderTitle = mDatabase.tipoRow(itemId, mPlus);
                    if (folderTitle != null) {
                        if (debug) {
                            Log.v(LOG_TAG, "Estoy borrando carpeta " + folderTitle);
                        }
                        List<Long> descendantes = mDatabase.getHijos(itemId);
                        if (debug) { Log.v(LOG_TAG, "tengo " + descendantes.size() + " descendientes"); }
                        if (descendantes.size() > 0) {
                            for (Long hijo_id : descendantes) {
                                mDatabase.delete(hijo_id, mPlus);
                                if (debug) {
                                    Log.v(LOG_TAG, "borrado descendiente " + hijo_id);
                                }
                            }
                        }
                    }
                    mDatabase.delete(itemId, mPlus);
                    cursor.moveToNext();
                }
                cursor.close();
                database_success = mDatabase.delete(mSelectedFiles.get(i).getId(), mPlus);
            }
        }
        if (database_success) {
            Snackbar.make(mContextView, mContext.getResources().getQuantityText(R.plurals.deleted_ok_mens_plural, mSelectedFiles.size()), Snackbar.LENGTH_SHORT).show();
            actionModeCancelled();
        }
        actionModeCancelled();
        populateList();
    }

    /**
     * Only licensed users get here with effect. The action is invoked only when exactly one item
     * is selected, and that first item is used. A folder is handled with -1 as the note id and its
     * own id as the folder; a note passes its id and this folder's id.
     */
    private void passwordSelectedItem() {
        NNote item = mSelectedFiles.get(0);
        int itemId = item.getId();
        Kan miKan;
        if (Utils.checkUserBiometricSupport(mContext)) {
            miKan = new KancerberoBio(mContext, mPlus);
            ((KancerberoBio) miKan).setupBiometricAuthentication((ListFolderActivity) mContext);
        } else {
            miKan = new Kancerbero(mContext, mPlus);
        }
        if (mPlus) {
            if (item.getType().equals("c")) {
                if (mDatabase.tengoPaso(itemId)) {
                    miKan.dialogAskForPassword(mContext, -1L, itemId, Carpeta.CONTRASENA, Constants.LIST_FOLDER_ACTIVITY);
                } else {
                    miKan.dialogAddPassword(mContext, -1L, itemId, Carpeta.CONTRASENA, Constants.LIST_FOLDER_ACTIVITY);
                }
            } else { // then it is note
                if (mDatabase.tengoPaso(itemId)) {
                    miKan.dialogAskForPassword(mContext, itemId, mFolderId, Constants.CONTRASENA, Constants.LIST_FOLDER_ACTIVITY);
                } else {
                    miKan.dialogAddPassword(mContext, itemId, mFolderId, Constants.CONTRASENA, Constants.LIST_FOLDER_ACTIVITY);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // add my folder variables
        mSelectedFiles = mFolderListAdapter.getSelectedFiles();
        outState.putSerializable(SELECTED_FILES, mSelectedFiles);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSelectedFiles = (ArrayList<NNote>) savedInstanceState.getSerializable(SELECTED_FILES);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDialogAddFolder != null) {
            mDialogAddFolder.dismiss();
        }
    }

    /**
     * Builds the move targets in the background, then opens the move dialog on the main thread
     * once the arrays exist.
     */
    class CreateFolderList extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // main action, return boolean
            return getFolderListToMoveInto();
        }

        @Override
        protected void onPostExecute (Boolean boolValue) {
            super.onPostExecute(boolValue);
            dialogMoveIntoFolder();
        }
    }

    /**
     * ASYNC TASK
     * Argumento de entrada: lista de notas.
     * AsyncTask: exporta cada nota como archivo txt y las comparte,
     * Resultado: Boolean: si se ha exportado correctamente.
     */
    public class ShareSeletedAsTxt extends AsyncTask<ArrayList<NNote>, Void, Boolean>{
        /**
         * Created with the activity context when the task object is built, styled by
         * getProgressDialogStyle.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(mContext,
                getProgressDialogStyle());
        String exportado;
        private ArrayList<Uri> mExportedNotesList ;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(mContext.getString(R.string.exporting_notes));
            mProgressDialog.show();
            mExportedNotesList = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(ArrayList<NNote>... notesValues ) {
            ArrayList<NNote> notesArray = notesValues[0];
            File attachStoredFile;
            NNote item;
            // main action, return boolean
            for (int i=0; i < notesArray.size(); i++) {
                item = notesArray.get(i);
                if (item != null) {
                    attachStoredFile = miNota.exportarNotaAtt(item.getId(), mContext);
                    if (attachStoredFile == null) { // export failed
                        return false;
                    } else {
                        // The authority string must match the FileProvider declared for the app,
                        // or getUriForFile throws.
                        mExportedNotesList.add(FileProvider.getUriForFile(mContext,
                                "com.evtero.notas.fileprovider",
                                attachStoredFile));
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute (Boolean boolValue) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // On success the files go out as plain text with the folder name as subject. The
            // chooser is started for a result so its return ends the action mode.
            if (boolValue) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mFolderName);
                shareIntent.setType("text/plain");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mExportedNotesList);
                startActivityForResult(shareIntent, SHARING_ACTION_MODE);
            } else {
                // A failed export shows a generic warning instead of sharing.
                ArchivosInOut.avisoExportado(
                        mContext.getString(R.string.dialog_title_warning),
                        mContext.getString(R.string.undefined_error),
                        mContext);
            }
        }


        public int getProgressDialogStyle() {
            return R.style.AlertDialogCustom;
        }
    }




    /**
     * Contextual action bar shown while items are selected; its actions act on mSelectedFiles.
     */
    private ActionMode.Callback mActionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.folder_action_menu, menu);
            // The duplicate and password items are kept so the adapter's toggles can show or hide
            // them while the bar is open.
            mDuplicateActionItem = menu.findItem(R.id.action_duplicate);
            mPasswordActionItem = menu.findItem(R.id.action_pass);
            return true;
        }

// Something when action mode button clicked:
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_duplicate:
                        // Duplicate and password act only when exactly one item is selected;
                        // otherwise the click is consumed and nothing happens.
                        if (mSelectedFiles.size() == 1) { // check if only 1 note is selected
                            dialogGetDuplicateNoteName(mSelectedFiles.get(0));
                        }
                        return true;
                    case R.id.action_share:
                        // mFolderId is passed only to satisfy checkPermission; the share itself
                        // uses the selection.
                        checkPermission(Constants.PERMISSIONS_REQUEST_SHARE_FILES, mFolderId);
                        return true;
                    case R.id.action_pass:
                        if (mSelectedFiles.size() == 1) {
                            passwordSelectedItem();
                        }
                        return true;
                    case R.id.action_delete:
                        if (mSelectedFiles.size()>0) {
                            dialogSelectedItemsDeleteConfirmation();
                        } else {
                            Snackbar.make(mContextView, R.string.select_one_item, Snackbar.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.action_move_into:
                        if (mSelectedFiles.size()>0) {
                            mThisFolderMovingMode = false;
                            new CreateFolderList().execute();
                        } else {
                            Snackbar.make(mContextView, R.string.select_one_item, Snackbar.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        return false;
                }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mFolderListAdapter.clearActionMode();
            mFolderListAdapter.clearSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

}
