/*
 * Shows the notes of one folder as swipeable pages, opening at the note whose id came from the
 * launching intent or the saved state. onCreate opens the database and loads the folder's notes
 * into mNotesList. A fragment pager adapter builds one ReadNoteFragment per note id from that
 * list, and the pager is then moved to the matching note. Swipes and the left/right buttons both
 * go through the page-change listener into mCurrentPosition and updatePaging, which redraws the "n
 * / total" indicator and the button visibility. A swipe tip dialog appears for folders with more
 * than two notes until the user asks not to see it again.
 */
package com.evtero.notas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;
import com.evtero.notas.model.NNote;

import java.util.ArrayList;
import java.util.List;

public class ReadNoteActivity extends AppCompatActivity {

	private boolean debug = false;
	public static final String LOG_TAG = "ReadNoteActivity";

	/**
	 *        NÚMERO DE LA NOTA QUE SE 
	 *     QUIERE LEER CUANDO SE ABRE EL
	 *         LECTOR DE NOTAS
	 */
	private int mRowId;

	/** Identificador de la carpeta donde está. */
	private int mFolderId;

	/** La lista de IDs, posiciones en el adaptador, orden etc. para poder hacer vistas canmbiando de una a otra.*/
	private List<NNote> mNotesList;
	
	/** Posición de la nota que se está leyendo. */
	private int mCurrentPosition;

	/** El contexto actual. */
	private Context mContext;
	
	/** La base de datos. */
	private BaseDatos mDataBase;

	/** Licencia */
	private License mLicense;

	/** Puntero al pager de notas en pantalla */
	private ViewPager mPager;

	/** Adaptador para el pager de notas. */
	private MyNotesPagerAdapter mPagerAdapter;

	/** Puntero al fragment actual. */
	private ReadNoteFragment mCurrentReadNoteFragment;

	/** Pulsador derecho */
	private Button botDer;

	/** Pulsador izquierdo */
	private Button botIzq;
	
	/** Indicador de paginación */
	private TextView paginacion;

	/**
	 * Name of the preference file and the boolean key in it that records the user's choice to stop
	 * seeing the swipe tip; both are read by showTip and written by dialogTip.
	 */
	private static final String PREFERENCES_TIP_SWIPE = "tip_swipe";
	private static final String PREFERENCES_TIP_SWIPE_DISMISSED = "tip_swipe_dismissed";
	/**
	 * Set once the tip dialog has been shown, so that showTip does not show it twice in the same
	 * activity instance; onCreate resets it to false.
	 */
	private boolean mTipDialogShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_note);
		mContext = this;
		
		mLicense = License.getInstance(this);
				
		mDataBase = new BaseDatos(this);
		mDataBase.open();

		// On a first launch the ids come from the intent extras; after recreation they come from
		// the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			// With no extras, or an "_id" of -1, both fields keep their default of 0; a missing
			// "_id" key reads as 0, which is not -1, so it is accepted.
			if (extras != null && extras.getInt("_id") != -1) {
				mRowId = extras.getInt("_id");
				mFolderId = extras != null ? extras.getInt("carpeta") : 0;
			}

		} else {
			mRowId = savedInstanceState.getInt("_id");
			mFolderId = savedInstanceState.getInt("carpeta");
		}
		
		if(debug) {
			Log.v(LOG_TAG, "OnCreate mRowId is " + mRowId);
			Log.v(LOG_TAG, "OnCreate mFolderId is " + mFolderId);
		}
		
		// Add the back button in the actionbar, also set background of actionbar
		Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.anillas_actionbar));

		// Set the folder title in the actionBar
		if (mFolderId != 0) {
			String tituloCarpeta = mDataBase.getTituloCarpeta(mFolderId);
			getSupportActionBar().setTitle(tituloCarpeta);
		}

        ActionBar actionBar = getSupportActionBar(); 
        if(actionBar!= null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
		
		// Instantiate a ViewPager and a PagerAdapter.
		botDer = (Button) findViewById(R.id.botDer);
		botIzq = (Button) findViewById(R.id.botIzq);
		paginacion = (TextView) findViewById(R.id.paginacion);
		mPagerAdapter = new MyNotesPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		// The adapter is attached while mNotesList is still null, which is why getCount falls back
		// to 0.
		mPager.setAdapter(mPagerAdapter);
		MyOnPageChangeListener listener = new MyOnPageChangeListener();
		mPager.addOnPageChangeListener(listener);
		
		mNotesList = getNotesData();
		// The pager must be told the count changed now that the list is loaded; otherwise it keeps
		// the zero pages it saw when the adapter was attached.
		mPagerAdapter.notifyDataSetChanged();

		// Linear search for the requested note, e.g. ids [7, 12, 30] with mRowId 12 select
		// position 1. If no id matches, the pager stays at position 0 and the indicator is first
		// drawn by onResume.
		for (int i = 0; i < mNotesList.size(); i++) {
			
			if(mNotesList.get(i).getId() == mRowId) {
				if(debug) Log.v(LOG_TAG,"Set pager to position " + i + " for id " + mRowId);
				mPager.setCurrentItem(i, true);
				updatePaging();
				break;
			} else {
				if(debug) Log.v(LOG_TAG,"Passsed over note " + i + " with id " + mNotesList.get(i).getId());
			}
		}

		// Must run after the list is loaded, because showTip checks the number of notes.
		mTipDialogShown  =false;
		showTip();
		
		// Send right
		botDer.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				if(mCurrentPosition < mNotesList.size()) {
					mCurrentPosition++;
					mPager.setCurrentItem(mCurrentPosition, true);
					updatePaging();
				}
			}
		});

		// Send left
		botIzq.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The left button only moves when not on the first page; the page-change listener
				// then sets mCurrentPosition again and calls updatePaging.
				if(mCurrentPosition > 0) {
					mCurrentPosition--;
					mPager.setCurrentItem(mCurrentPosition, true);
				}
			}
		});

		// Change title if licensed version
		if(mLicense.gotLicense()) {
			this.setTitle(R.string.info_title_notes_plus);
		}
	}

	private void showTip() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_TIP_SWIPE, Context.MODE_PRIVATE);
		boolean tipsDismissed = preferences.getBoolean(PREFERENCES_TIP_SWIPE_DISMISSED, false);
		// The tip needs three conditions: not dismissed in preferences, not yet shown by this
		// instance, and at least three notes in the folder.
		if (!tipsDismissed && !mTipDialogShown) {
			if (mNotesList.size() > 2) {
				dialogTip();
				mTipDialogShown = true;
			}
		}
	}

	private void dialogTip() {

		// A one-element array lets the anonymous checkbox listener change a flag that the button
		// listener later reads.
		final Boolean[] dissmissTip = {false};
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_scrolling_dismiss, null);

		CheckBox checkBox = (CheckBox)v.findViewById(R.id.dismiss_checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					dissmissTip[0] = true;
				} else {
					dissmissTip[0] = false;
				}
			}
		});
		checkBox.setText(getResources().getString(R.string.dont_show_again));

		// Click on Ok button
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The preference is written only when OK is pressed with the box ticked;
						// commit writes it synchronously before the dialog closes.
						if (dissmissTip[0]) {
							SharedPreferences preferences = getSharedPreferences(PREFERENCES_TIP_SWIPE, Context.MODE_PRIVATE);
							preferences.edit().putBoolean(PREFERENCES_TIP_SWIPE_DISMISSED, true).commit();							
						}
						dialog.cancel();
						break;
				}
			}
		};

		View dialogTitle = inflater.inflate(R.layout.dialog_custom_title, null);
		ImageView icono = (ImageView) dialogTitle.findViewById(R.id.dialog_title_icon);
		icono.setImageResource(R.drawable.ic_tip_white);
		TextView titulo  = (TextView)dialogTitle.findViewById(R.id.title_text);
		titulo.setText(getResources().getString(R.string.tip));

		// Set up strings
		TextView textoMensaje  = (TextView)v.findViewById(R.id.dialog_text);
		String msg =  "\n" + getResources().getString(R.string.tip_swipe) + "\n\n" + getResources().getString( R.string.tip_double_click) + "\n";
		textoMensaje.setText(msg);

		// Dialog Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(ReadNoteActivity.this,R.style.AlertDialogCustom).setCustomTitle(dialogTitle);		
		builder.setView(v);
		builder.setPositiveButton(R.string.dialogoAceptar, dialogClickListener);
		// Because the dialog is cancelable, closing it with back or an outside tap never stores
		// the dismiss choice, so the tip returns on the next visit.
		builder.setCancelable(true);

		// Show the dialog
		builder.create();
		builder.show();
	}
	
	/**
	 * Load the notes data in an ordered list.
	 *
	 * @return the loaded data
	 */
	public ArrayList<NNote> getNotesData() {
		// mFolderId and mLicense must be set before this call; the license flag is passed to the
		// query, and the returned cursor is closed once its rows are copied.
		Cursor cursNotesFolder = mDataBase.listadoNotasDeCarpeta(mFolderId, mLicense.gotLicense());
		ArrayList<NNote> data = createNotesListFromCursor(cursNotesFolder);
		if (debug) {
			Log.v(LOG_TAG, "Loaded " + data.size() + " from DB");
		}
		cursNotesFolder.close();
		return data;
	}

	/**
	 * Walks the rows from first to after-last, so an empty cursor gives an empty list. Every note
	 * starts with type "n"; licensed installs also read order, date, folder, step and type, which
	 * overrides that default. The cursor is closed before returning.
	 */
	private ArrayList<NNote> createNotesListFromCursor(Cursor cursor) {
		int mColumnIndexId, mColumnIndexTitle, mColumnIndexText, mColumnIndexOrder, mColumnIndexDate, mColumnIndexType, mColumnIndexPaso, mColumnIndexFolder;
		NNote miItem;
		ArrayList<NNote> data = new ArrayList<NNote>();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			mColumnIndexId = cursor.getColumnIndex("_id");
			mColumnIndexTitle = cursor.getColumnIndex("titulo");
			mColumnIndexText = cursor.getColumnIndex("texto");
			miItem = new NNote();
			miItem.setId(cursor.getInt(mColumnIndexId));
			miItem.setTitle(cursor.getString(mColumnIndexTitle));
			miItem.setText(cursor.getString(mColumnIndexText));
			miItem.setType("n");

			if (mLicense.gotLicense()) {
				mColumnIndexOrder = cursor.getColumnIndex("orden");
				mColumnIndexDate = cursor.getColumnIndex("fecha");
				mColumnIndexFolder = cursor.getColumnIndex("carpeta");
				mColumnIndexPaso = cursor.getColumnIndex("paso");
				mColumnIndexType = cursor.getColumnIndex("tipo");
				miItem.setOrder(cursor.getInt(mColumnIndexOrder));
				miItem.setDate(cursor.getString(mColumnIndexDate));
				miItem.setFolder(cursor.getInt(mColumnIndexFolder));
				miItem.setKan(cursor.getString(mColumnIndexPaso));
				miItem.setType(cursor.getString(mColumnIndexType));
			}
			data.add(miItem);
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	/**
	 * Update paging indicator and buttons state
	 */
	private void updatePaging() {
		int mSize = mNotesList.size();
		// Shows a 1-based position, e.g. the third of five notes reads "3 / 5"; an empty list reads "0 / 0".
		paginacion.setText( Integer.toString(Math.min(mCurrentPosition + 1, mSize)) + " / " + Integer.toString(mSize) );

		// An empty list hides both navigation buttons.
		if(mNotesList.size() == 0) {
			botDer.setVisibility(View.INVISIBLE);
			botIzq.setVisibility(View.INVISIBLE);
		}

		// The right button is hidden on the last page (or an empty list) and the left one on the first.
		if(mCurrentPosition >= mNotesList.size() -1) {
			botDer.setVisibility(View.INVISIBLE);
		} else {
			botDer.setVisibility(View.VISIBLE);
		}

		if(mCurrentPosition == 0) {
			botIzq.setVisibility(View.INVISIBLE);
		} else {
			botIzq.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Respond to on actionbar click.
	 *
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the system back key.
		case android.R.id.home:
			// use default back button behavior
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * getItem creates each page's fragment from the note id at that position. setPrimaryItem
	 * records the page being shown so that getCurrentReadNoteFragment and the focus forwarding can
	 * reach it.
	 */
	private class MyNotesPagerAdapter extends FragmentPagerAdapter {
		public MyNotesPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The cast holds because getItem only ever returns ReadNoteFragment instances.
			mCurrentReadNoteFragment = (ReadNoteFragment) object;
		}

		@Override
		public Fragment getItem(int position) {
			int rowId = mNotesList.get(position).getId();
			return ReadNoteFragment.newInstance(rowId);
		}

		@Override
		public int getCount() {
			if (mNotesList != null) {
				return mNotesList.size();
			} else {
				return 0;
			}
		}	
	}

	/**
	 * Returns null until the pager has reported a primary page.
	 */
	public ReadNoteFragment getCurrentReadNoteFragment() {
		return mCurrentReadNoteFragment;
	}

	/**
	 * Listens for changes to a View's window focus state.
	 *
	 */
	public interface IOnFocusListenable {
		void onWindowFocusChanged(boolean hasFocus);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes are forwarded only when the visible fragment implements
		// IOnFocusListenable; instanceof is also false while no fragment has been recorded.
		if (mCurrentReadNoteFragment instanceof IOnFocusListenable) {
			mCurrentReadNoteFragment.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * OnChange listener
	 *
	 */
	private class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Single place where the pager's position is copied into mCurrentPosition, covering
			// both swipes and button presses.
			mCurrentPosition = position;
			updatePaging();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the indicator on every resume, including the case where onCreate found no
		// matching note.
		updatePaging();
	}
	 
    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Only the two ids are saved; the note list is rebuilt from the database by onCreate.
            outState.putInt("_id", mRowId);
            outState.putInt("carpeta", mFolderId);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            // Runs after onCreate and stores the same values onCreate already read from this
            // bundle.
            mRowId = savedInstanceState.getInt("_id");
            mFolderId = savedInstanceState.getInt("carpeta");
    }

}
