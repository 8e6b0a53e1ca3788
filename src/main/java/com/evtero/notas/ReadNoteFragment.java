/*
 * Shows one note, loaded from the database by its row id, in a scrollable view, and offers menu
 * actions to edit, share, duplicate, delete, move, export and set a password for it. Protection
 * state lives in two flags: mProtected is true only when the licence is active and the database
 * reports a password for the row, and mRevealed decides whether body and date are shown. Each
 * action that needs the content checks both flags and, while the note is protected and hidden,
 * hands the action constant to miKan.dialogAskForPassword instead. miKan is built only once the
 * fragment is visible, and refreshNoteData re-reads the row on resume, on window focus changes and
 * after view creation.
 */
package com.evtero.notas;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;
import com.evtero.notas.model.NNote;
import com.evtero.notas.model.Nota;
import com.evtero.notas.utils.Constants;
import com.evtero.notas.utils.Kan;
import com.evtero.notas.utils.Kancerbero;
import com.evtero.notas.utils.KancerberoBio;
import com.evtero.notas.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the activity's focus listener so that a change of window focus makes the fragment
 * re-read the note and redraw its protection state.
 */
public class ReadNoteFragment extends Fragment implements ReadNoteActivity.IOnFocusListenable{
    /**
     * Set to the most recently created fragment in onCreate; getInstance returns null until the
     * first onCreate has run.
     */
    private static ReadNoteFragment instance;

    /**
     * Read from the "_id" argument; stays 0 when the arguments lack it, and refreshNoteData loads
     * data only while it is greater than -1.
     */
    private int mRowId;
    private BaseDatos mDataBase;
    private ScrollView mScrollView;
    private TextView mTituloText;
    private TextView mTextoText;
    private TextView mFechaText;
    private Context mContext;
    private Button desbloquear;
    private Button contraBot;
    private Kan miKan;
    private Nota mNoteHelper;
    private AlertDialog alertPidoPasoNota;
    private License mLicense;
    /**
     * mPlus is the licence state captured once in onCreate; mProtected is recomputed on each
     * refresh; mRevealed is restored from saved state or set from outside through setRevealed.
     */
    private boolean mProtected,mPlus,mRevealed;
    private NNote mNote;

    //folder move
    private Long[] idCarpetas;
    /**
     * Parallel to idCarpetas: index i of both arrays describes the same folder, and index 0 is
     * always the main folder with id 0.
     */
    private String[] listaCarpetas;
    /**
     * Target folder picked in the move dialog; set back to null when that dialog is cancelled.
     */
    private Long mFolderToMoveIntoId;

    //duplicate note
    private EditText mDuplicateNoteTitleEditText;

    // Tools
    private boolean debug=false;
    private final String LOG_TAG="READ_NOTE_FRAGMENT";
    private static final String REVEALED="REVEALED";
    /**
     * Set true by setUserVisibleHint once the fragment becomes visible, and never set back to
     * false; createKan does nothing while it is false, so miKan stays null until then.
     */
    private boolean mVisible=false;
    private boolean fragmentOnCreated=false;
    private View mContextView;

    public static ReadNoteFragment getInstance() {return instance;}
    public ReadNoteFragment() { }

    /**
     * The id is stored in the arguments Bundle so it survives recreation of the fragment and is
     * read back in onCreate.
     */
    public static ReadNoteFragment newInstance(int _id) {
        Bundle args = new Bundle();
        args.putInt ("_id",_id);
        ReadNoteFragment fragment = new ReadNoteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (debug) {
            Log.v(LOG_TAG,"in onCreate");
            Log.v(LOG_TAG,"getArguments() is "+getArguments());
        }
        if (getArguments() != null) {
            if (getArguments().containsKey("_id")) {
                mRowId = getArguments().getInt("_id");
                if (debug) Log.v(LOG_TAG,"OnCreate mRowId is "+ mRowId );
            }
        }
        // The hosting activity serves as context for every database call, dialog and preference
        // lookup below.
        mContext=getActivity();
        mLicense=License.getInstance(mContext);
        mDataBase=new BaseDatos(mContext);
        // The database is opened here, before refreshNoteData or any menu action runs a query on
        // it.
        mDataBase.open();
        mPlus=mLicense.gotLicense();
        mNoteHelper =new Nota(mContext, mPlus);
        // A restored REVEALED value lets a rotation keep an unlocked note open without asking for
        // the password again.
        if(savedInstanceState!=null) {
            mRevealed = savedInstanceState.getBoolean(REVEALED);
        }
        // The branch below settles protection: licensed with a stored password gives protected,
        // revealed only if saved state says so; otherwise the note is unprotected and always
        // revealed. Example: first opening of a password note with a licence, savedInstanceState
        // null, gives mProtected true and mRevealed false.
        setHasOptionsMenu(true);
        //saber si soy protegida. En FREE version nunca soy protegida
        if (mPlus && mDataBase.tengoPaso(mRowId)){ mRevealed = savedInstanceState != null && savedInstanceState.getBoolean(REVEALED); mProtected = true; }
        else { mRevealed = true; mProtected = false; }
    }
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Both buttons start hidden; refreshNoteData decides afterwards which of them to show.
        View v=inflater.inflate(R.layout.fragment_read_note, container, false);
        mScrollView = (ScrollView) v.findViewById(R.id.elScroll);
        mTituloText = (TextView)v.findViewById(R.id.nt_Titulo);
        mFechaText = (TextView)v.findViewById(R.id.nt_Fecha);
        mTextoText = (TextView)v.findViewById(R.id.nt_Texto);
        mContextView = v.findViewById(R.id.main_layout);
        desbloquear=(Button)v.findViewById(R.id.desbloquearNota);
        desbloquear.setVisibility(View.GONE);
        contraBot=(Button)v.findViewById(R.id.btn_contra);
        contraBot.setVisibility(View.GONE);
        desbloquear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder comes straight from the database; the READ action and the
                // READ_NOTE_FRAGMENT caller constant tell the password dialog what was requested
                // and from where.
                long carpeta=mDataBase.getCarpeta(mRowId);
                miKan.dialogAskForPassword(mContext,mRowId,carpeta,Constants.READ,Constants.READ_NOTE_FRAGMENT);
            }
        });

        // A double tap on the text opens the editor, just as the edit menu item does, including
        // the password check in editNote.
        final GestureDetector gestureDetectorTexto=new GestureDetector(mContext,new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                editNote();
                return true;
            }
        });
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets the scroll view keep receiving events the
                // detector does not consume, so scrolling still works.
                return gestureDetectorTexto.onTouchEvent(event);
            }
        });
        // Covers the case where the fragment became visible before its view existed, when
        // setUserVisibleHint could only set the flag.
        if(mVisible)
            createKan();
        refreshNoteData();
        return v;
    }
    /**
     * Picks the biometric variant and sets it up with the activity when the device supports
     * biometrics, otherwise the plain Kancerbero; both receive the licence flag.
     */
    private void createKan(){
        if (mVisible) { //crear KAN (Kancerbero, Biometria, etc.) al entrar en la vista
            if (Utils.checkUserBiometricSupport(mContext)) {
                miKan = new KancerberoBio(mContext, mPlus);
                ((KancerberoBio)miKan).setupBiometricAuthentication(getActivity());
            } else miKan = new Kancerbero(mContext, mPlus);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The licence is queried again here rather than read from mPlus, so the menu follows the
        // current licence state.
        if (mLicense.gotLicense()) inflater.inflate(R.menu.note_menu, menu);
        else inflater.inflate(R.menu.note_menu_free, menu);
    }

    /**
     * Each handled item returns true; unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_editar) {
            editNote();
            return true;
        } else if (itemId == R.id.menu_compartir) {
            //first and foremost check if I am protected
            if(mPlus) {
                if (mProtected && !mRevealed)
                    miKan.dialogAskForPassword(mContext, mRowId, mNote.getFolder(), Constants.COMPARTIR_PLUS, Constants.READ_NOTE_FRAGMENT);
                else mNoteHelper.modoCompartir(mRowId, mContext, Constants.READ_NOTE_FRAGMENT);
            }else mNoteHelper.compartirNota(mRowId);
            return true;
        } else if(itemId==R.id.menu_duplicate) {
            dialogGetDuplicateNoteName();
            return true;
        } else if (itemId == R.id.menu_borrar) {
            // Positive deletes the row, returns RESULT_OK to the caller and closes the activity;
            // negative only cancels the dialog.
            DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE: {
                                mDataBase.delete(mRowId, mPlus);
                                Intent result=new Intent();
                                getActivity().setResult(Activity.RESULT_OK, result);
                                getActivity().finish();
                                break;
                            }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            dialog.cancel();
                        }
                    }
                }
            };
            // The confirmation message is the warning text followed by the note title in single
            // quotes.
            String alerta=mContext.getResources().getString(R.string.borrar_confirmacion);
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_custom_warning_title, null);
            TextView txtTitle=(TextView)layout.findViewById(R.id.title_text);
            txtTitle.setText(mContext.getResources().getString(R.string.dialog_title_warning));
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCustomTitle(layout);
            builder.setMessage(alerta+" '"+mNote.getTitle()+"'").setPositiveButton(R.string.borrar_si,dialogClickListener)
                    .setNegativeButton(R.string.txt_cancel,dialogClickListener).show();
            return true;
        } else if (itemId == R.id.menu_mover) {
            // The folder list is built on a background thread and the dialog is shown from
            // onPostExecute on the main thread, so the query does not block the UI.
            new CreateFolderList().execute();
            return true;
        }else if(itemId == R.id.menu_exportar) {
            // Export is always routed through checkPermission, which either asks for storage
            // permission first or exports at once.
            checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_NOTE);
            return true;
        }else if (itemId==R.id.menu_contra){
            // Three cases: protected and hidden asks for the password with READ; protected and
            // revealed offers change or removal; unprotected offers to add a password.
            if(mProtected) {
                if (!mRevealed) {
                    miKan.dialogAskForPassword(mContext, mRowId, mNote.getFolder(), Constants.READ, Constants.READ_NOTE_FRAGMENT);
                } else {
                    miKan.dialogChangeRemovePassword(mContext, mRowId, mNote.getFolder());
                }
            }else miKan.dialogAddPassword(mContext,mRowId,mNote.getFolder(),Constants.CONTRASENA,Constants.READ_NOTE_FRAGMENT);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Only the licensed path checks protection; in the free version mProtected is false anyway, so
     * both paths end in editarNota.
     */
    private void editNote(){
        if (mPlus){
            if (mProtected && !mRevealed) miKan.dialogAskForPassword(mContext,mRowId,mNote.getFolder(),Constants.EDITAR_N,Constants.READ_NOTE_FRAGMENT);
            else mNoteHelper.editarNota(mRowId,mNote.getFolder());} else mNoteHelper.editarNota(mRowId,mNote.getFolder());
    }
    /**
     * Re-reads the note whenever window focus changes, such as when a dialog shown over the
     * activity is dismissed, so a freshly set reveal flag becomes visible.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        refreshNoteData();
    }

    /**
     * Only stores the flag; the view changes on the next refreshNoteData call.
     */
    public void setRevealed(boolean revealed){
        mRevealed=revealed;
    }

    /**
     * Builds the move targets: the main folder first, then every folder from listaCarpetas except
     * the one whose id equals mRowId or is listed by getHijos(mRowId), each shown by its path.
     * Example: three folders with one excluded give arrays of length three, main included.
     * numberFolders is only logged, and the method always returns true.
     */
    private boolean getFolderListToMoveInto(){
        Cursor cursor=mDataBase.listaCarpetas();
        int numberFolders = cursor.getCount()+1;
        if (debug) Log.v(LOG_TAG, "getFolderListToMoveInto() tengo "+numberFolders+" carpetas");
        List<String> tempListaCarpetas=new ArrayList<String>();
        List<Long> tempIdCarpetas=new ArrayList<Long>();
        tempListaCarpetas.add(mContext.getString(R.string.principal));
        tempIdCarpetas.add(new Long(0L));
        List<Long> descendence=mDataBase.getHijos(mRowId);
        for(int i=0;i<cursor.getCount();i++){
            long carpeta =cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            if((carpeta!=mRowId)&&(!descendence.contains(carpeta))){
                String nombre=mDataBase.getFolderPath(carpeta,"");
                tempListaCarpetas.add(nombre);
                tempIdCarpetas.add(carpeta);
                }
            cursor.moveToNext();
        }
        // The arrays are sized to the lists so toArray fills them in place and keeps the order of
        // the lists.
        listaCarpetas=new String[tempListaCarpetas.size()];
        idCarpetas=new Long[tempIdCarpetas.size()];
        listaCarpetas=tempListaCarpetas.toArray(listaCarpetas);
        idCarpetas=tempIdCarpetas.toArray(idCarpetas);
        cursor.close();
        if (debug) {Log.v(LOG_TAG, "getFolderListToMoveInto() terminado, total "+listaCarpetas.length);}
        return true;
    }

    /**
     * Index 0 is preselected, so pressing accept without touching the list targets the main
     * folder. Accepting does nothing when the target equals the current folder; a successful
     * aCarpeta shows a confirmation and closes the activity; a failure shows an indefinite
     * snackbar whose retry reopens this dialog with the lists built last time.
     */
    public void dialogMoveIntoFolder() {
        //create new AlertDialog for choosing the target folder
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View layout = inflater.inflate(R.layout.dialog_custom_title, null);
        ImageView picture=(ImageView)layout.findViewById(R.id.dialog_title_icon);
        picture.setImageResource(R.drawable.ic_folder_white);
        TextView txtTitle=(TextView)layout.findViewById(R.id.title_text);
        txtTitle.setText(mContext.getResources().getString(R.string.txt_mover_carpeta));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCustomTitle(layout);
        // Matches the preselected index 0 passed to setSingleChoiceItems below.
        mFolderToMoveIntoId = idCarpetas[0];
        builder.setSingleChoiceItems(listaCarpetas, 0,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mFolderToMoveIntoId = idCarpetas[which];
                if (debug) Log.v(LOG_TAG, "dialogMoveIntoFolder() You selected: " + which + " , " + idCarpetas[which]);
            }
        });
        builder.setPositiveButton(R.string.dialogoAceptar,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (debug) Log.v(LOG_TAG, "dialogMoveIntoFolder() Muevo nota id: " +mRowId+ " a carpeta id: "+ mFolderToMoveIntoId);
                if (mFolderToMoveIntoId==mNote.getFolder()){
                    if (debug) Log.v(LOG_TAG, "dialogMoveIntoFolder() no muevo por estar en la carpeta seleccionada");
                }
                else if(mDataBase.aCarpeta(mRowId,mFolderToMoveIntoId,mNote.getFolder())) {
                    String mensa=mContext.getString(R.string.muevo_ok_mens);
                    Snackbar.make(mContextView, mensa, Snackbar.LENGTH_SHORT).show();
                    getActivity().finish();
                } else{
                    Snackbar.make(mContextView, R.string.intenta_de_nuevo, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogMoveIntoFolder();
                        }
                    }).show();
                }
            }
        });
        builder.setNegativeButton(R.string.txt_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mFolderToMoveIntoId=null;
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * The title field is prefilled with the current title. The positive button's real handler is
     * attached in the OnShowListener, so an empty title shows an error on the input layout and
     * keeps the dialog open.
     */
    public void dialogGetDuplicateNoteName(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View layout = inflater.inflate(R.layout.dialog_duplicate_note, null);
        View layoutTitle = inflater.inflate(R.layout.dialog_custom_title, null);
        ImageView picture=(ImageView)layoutTitle.findViewById(R.id.dialog_title_icon);
        picture.setImageResource(R.drawable.ic_duplicate_note_white);
        TextView txtTitle=(TextView)layoutTitle.findViewById(R.id.title_text);
        txtTitle.setText(mContext.getResources().getString(R.string.duplicate_note_title));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCustomTitle(layoutTitle);
        mDuplicateNoteTitleEditText=(EditText)layout.findViewById(R.id.note_name);
        builder.setView(layout);
        mDuplicateNoteTitleEditText.setText(mNote.getTitle());
        final Button btnSpeak=(Button)layout.findViewById(R.id.btn_speak);
        // check if Voice to Text is enabled/installed
        if (SettingsFragment.getPrefVoiceInput(mContext)) {
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() == 0) btnSpeak.setVisibility(View.GONE);
            else btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { startVoiceRecognitionActivity(Constants.DUPLICATE_NOTE);}});
        } else btnSpeak.setVisibility(View.GONE);
        builder.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // handled in the OnShowListener so an empty title keeps the dialog open
            }
        });
        builder.setNegativeButton(R.string.txt_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }});
        final Dialog dialogDuplicateNote=builder.create();
        dialogDuplicateNote.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only after the dialog is shown, which is why its
                // listener is replaced here and not on the builder.
                Button b = ((AlertDialog)dialogDuplicateNote).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String titulo = mDuplicateNoteTitleEditText.getText().toString();
                        if(titulo.length()==0){
                            TextInputLayout noteTitleInputLayout=(TextInputLayout)layout.findViewById(R.id.note_name_input_layout);
                            noteTitleInputLayout.setError(getString(R.string.no_titulo));
                        }
                        else {
                            // The in-memory note takes the new title before being duplicated into
                            // its current folder; the activity then closes.
                            mNote.setTitle(titulo);
                            mDataBase.duplicateNote(mNote,mNote.getFolder(),mPlus);
                            dialog.cancel();
                            getActivity().finish();
                        }
                    }
                });
            }
        });
        dialogDuplicateNote.show();
    }

    /**
     * Only DUPLICATE_NOTE starts recognition, with a title prompt; any other request code does
     * nothing.
     */
    public void startVoiceRecognitionActivity(int request_code)
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (request_code==Constants.DUPLICATE_NOTE) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.voz_titulo_prompt));
            startActivityForResult(intent, Constants.VOICE_RECOGNITION_DUPLICATE_NOTE_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The first recognised phrase replaces the text in the duplicate dialog's title field;
        // cancelled results or empty lists leave it unchanged.
        if (requestCode == Constants.VOICE_RECOGNITION_DUPLICATE_NOTE_CODE && resultCode == Activity.RESULT_OK && data != null){
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) mDuplicateNoteTitleEditText.setText(matches.get(0));
        }
    }

    /**
     * Without storage permission it shows an explanation chosen by the request kind; accepting
     * requests the permission with that kind as request code so onRequestPermissionsResult can
     * route the answer, and declining shows a snackbar whose retry calls this method again. With
     * the permission already granted it performs the action directly.
     */
    public void checkPermission(int pickerKindToRequest){
        if(ContextCompat.checkSelfPermission(mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_custom_permissions_title, null);
            TextView txtTitle=(TextView)layout.findViewById(R.id.title_text);
            txtTitle.setText(mContext.getResources().getString(R.string.dialogoPermisoEscribirTitulo));
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCustomTitle(layout);
            switch (pickerKindToRequest){
                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                    builder.setMessage(getString(R.string.permisoExportarNota));
                    break;
                case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                    builder.setMessage(getString(R.string.permisoExportarTxtAttach));
                    break;
            }
            builder.setPositiveButton(R.string.dialogoAceptar,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pickerKindToRequest);
                }
            });
            builder.setNegativeButton(R.string.dialogoCancelar,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (pickerKindToRequest){
                        case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                            Snackbar.make(mContextView, R.string.export_permission_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkPermission(Constants.PERMISSIONS_REQUEST_EXPORT_NOTE);
                                }
                            }).show();
                            dialog.cancel();
                            break;
                        case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                            Snackbar.make(mContextView,R.string.export_permission_not_granted,Snackbar.LENGTH_INDEFINITE) .setAction(R.string.retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            checkPermission(Constants.PERMISSIONS_REQUEST_ATTACH_TXT);
                                        }
                                    }).show();
                            dialog.cancel();
                            break;
                    }
                }
            });
            builder.setCancelable(true).create().show();
        }
        else{ //permiso ya otorgado, llamo a exportar
            switch (pickerKindToRequest){
                // Export still honours protection: a hidden protected note asks for the password
                // with EXPORTAR_TXT first.
                case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                    //checkear si soy protegida
                    if (mProtected && !mRevealed) miKan.dialogAskForPassword(mContext,mRowId,mNote.getFolder(),Constants.EXPORTAR_TXT,Constants.READ_NOTE_FRAGMENT);
                    else mNoteHelper.exportarNota(mRowId,mContext);
                    break;
                case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                    // The value returned by exportarNotaAtt is handed straight to shareNoteAsTxt.
                    mNoteHelper.shareNoteAsTxt(mNoteHelper.exportarNotaAtt(mRowId, mContext),mContext);
                    break;
            }
        }
    }
    /**
     * Routed by the request code set in checkPermission. A grant repeats the same protection check
     * before acting; a denial or an empty result array shows a snackbar whose OK action only
     * dismisses it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case Constants.PERMISSIONS_REQUEST_EXPORT_NOTE:
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (mProtected && !mRevealed) miKan.dialogAskForPassword(mContext,mRowId,mNote.getFolder(),Constants.EXPORTAR_TXT,Constants.READ_NOTE_FRAGMENT);
                    else mNoteHelper.exportarNota(mRowId,mContext);
                }
                else {
                    Snackbar.make(mContextView,R.string.export_permission_not_granted, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //do nothing
                                }
                            }).show();
                }
                break;
            case Constants.PERMISSIONS_REQUEST_ATTACH_TXT:
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // A protected hidden note asks for the password under COMPARTIR_PLUS before
                    // the attachment is built.
                    if (mProtected && !mRevealed) miKan.dialogAskForPassword(mContext,mRowId,mNote.getFolder(),Constants.COMPARTIR_PLUS,Constants.READ_NOTE_FRAGMENT);
                    else mNoteHelper.shareNoteAsTxt(mNoteHelper.exportarNotaAtt(mRowId, mContext),mContext);
                }
                else {
                    Snackbar.make(mContextView,R.string.export_permission_not_granted, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //do nothing
                                }
                            }).show();
                }
                break;
        }
    }

    /**
     * The Boolean from doInBackground is ignored; onPostExecute always opens the move dialog with
     * the arrays just filled.
     */
    public class CreateFolderList extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getFolderListToMoveInto();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialogMoveIntoFolder();
        }
    }

    /**
     * Builds mNote from the row returned by listoRow; if the cursor held several rows the last one
     * wins. Without a licence only id, title and text are read and the type is "n"; with one,
     * order, date, folder, password field and type are added. Protection is then recomputed, the
     * title is always shown, and body and date appear only when revealed, with the unlock button
     * otherwise.
     */
    public void refreshNoteData(){
        if(mRowId>-1) {
            Cursor c=mDataBase.listoRow(mRowId, mLicense.gotLicense());
            c.moveToFirst();
            while(!c.isAfterLast()){
                mNote =new NNote();
                mNote.setId(c.getInt(c.getColumnIndex("_id")));
                mNote.setTitle(c.getString(c.getColumnIndex("titulo")));
                mNote.setText(c.getString(c.getColumnIndex("texto")));
                mNote.setType("n");
                if(mLicense.gotLicense()) {
                    mNote.setOrder(c.getInt(c.getColumnIndex("orden")));
                    mNote.setDate(c.getString(c.getColumnIndex("fecha")));
                    mNote.setFolder(c.getInt(c.getColumnIndex("carpeta")));
                    mNote.setKan(c.getString(c.getColumnIndex("paso")));
                    mNote.setType(c.getString(c.getColumnIndex("tipo")));
                }
                c.moveToNext();
            }
            c.close();

            //saber si soy protegida. En FREE version nunca soy protegida
            if (mPlus && mDataBase.tengoPaso(mRowId)) mProtected=true;
            else mProtected=false;
            mTituloText.setText(mNote.getTitle());
            if(!mRevealed){
                mTextoText.setText("protected");
                mFechaText.setVisibility(View.GONE);
                mTextoText.setVisibility(View.GONE);
                desbloquear.setVisibility(View.VISIBLE);
            }
            else{
                desbloquear.setVisibility(View.GONE);
                mTextoText.setVisibility(View.VISIBLE);
                mFechaText.setVisibility(View.VISIBLE);
                mFechaText.setText(mNote.getDate());
                mTextoText.setText(mNote.getText());
            }
            // Title and body share one font size, read from the settings on every refresh.
            mTituloText.setTextSize(TypedValue.COMPLEX_UNIT_SP,SettingsFragment.getPrefFontSize(mContext));
            mTextoText.setTextSize(TypedValue.COMPLEX_UNIT_SP,SettingsFragment.getPrefFontSize(mContext));
            // The change or remove password button appears only for a licensed, password protected
            // note that is currently revealed.
            if (mLicense.gotLicense() && mDataBase.tengoPaso(mRowId) && (mRevealed)) {
                contraBot.setVisibility(View.VISIBLE);
                contraBot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        miKan.dialogChangeRemovePassword(mContext,mRowId,mNote.getFolder());
                    }
                });
            } else contraBot.setVisibility(View.GONE);

            if (debug) Log.v(LOG_TAG, "mProtected: "+mProtected+" mRevealed: "+mRevealed);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshNoteData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // The id is saved only when positive, while the reveal flag is always saved so a recreated
        // fragment can stay unlocked.
        if(mRowId>0){
            if(debug) Log.v(LOG_TAG,"onSaveInstanceState "+mRowId);
            outState.putInt("_id",mRowId);
        }
        outState.putBoolean(REVEALED, mRevealed);
        super.onSaveInstanceState(outState);
    }
    /**
     * Visible and resumed builds miKan at once; visible but not yet resumed only sets the flag,
     * and onCreateView builds it later. Becoming hidden leaves the flag and miKan unchanged.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()){
            mVisible=isVisibleToUser;
            createKan();
        }
        else if(isVisibleToUser) { //is visible, but fragment is not resumed yet, flag it
            mVisible=isVisibleToUser;
        }

    }




}
