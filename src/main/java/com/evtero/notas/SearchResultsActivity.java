/*
 * Searches the notes for a text query and lists the matches. onCreate opens the database and sets
 * up a vertical RecyclerView with dividers; it reads the query and calls doSearch only when the
 * activity was started with the search action. doSearch gets the matches through getNotesData,
 * which runs the database search and turns the cursor into NNote objects. It then shows a "no
 * results" message, or a pluralized count plus a SearchResultsAdapter filled with the list. The
 * license flag shapes both the query and the columns that are read.
 */
package com.evtero.notas;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.notas.adapters.SearchResultsAdapter;
import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;
import com.evtero.notas.model.NNote;

import java.util.ArrayList;

public class SearchResultsActivity extends AppCompatActivity {

	private final String LOG_TAG = SearchResultsActivity.class.getSimpleName();
	private boolean debug = false;

	/** Cadena que se está buscando */
	private String mSearchString;

	/** Contexto */
	private Context mContext;

	/** La base de datos. */
	private BaseDatos miPorteroBD;

	/** La lista de resultados. */
	private RecyclerView mListView;

	/** Licencia */
	private License mLicense;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		miPorteroBD = new BaseDatos(this);
		miPorteroBD.open();
		mContext = this;
		mLicense = License.getInstance(this);
		// Stays null unless the intent carries the search action, in which case no search is run.
		mSearchString = null;
		Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(tb);

		getSupportActionBar().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.anillas_actionbar));
		ActionBar actionBar = getSupportActionBar(); 
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mListView = (RecyclerView) findViewById(R.id.results_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		mListView.setLayoutManager(layoutManager);
		// The list's size does not depend on its contents, so the RecyclerView can skip
		// re-measuring itself when the data changes.
		mListView.setHasFixedSize(true);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(mListView.getContext(), layoutManager.getOrientation());
		itemDecoration.setDrawable(getDrawable(R.drawable.list_divider));
		mListView.addItemDecoration(itemDecoration);

		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		// Any other action leaves the list without an adapter and the result text unchanged.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mSearchString = intent.getStringExtra(SearchManager.QUERY);
			doSearch();
		}
	}

	/**
	 * Creates a list out of a cursor containing notes.
	 * 
	 * @param cursor The cursor.
	 * 
	 * @return The list of notes.
	 */
	private ArrayList<NNote> createItemListFromCursor(Cursor cursor) {
		// Every note starts with type "n"; licensed installs also read folder, step and type from
		// the cursor, replacing the default type. An empty cursor gives an empty list, and the
		// cursor is closed before returning.
		int mColumnIndexId, mColumnIndexTitle, mColumnIndexText, mColumnIndexType, mColumnIndexFolder, mColumnIndexPaso;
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
				mColumnIndexFolder = cursor.getColumnIndex("carpeta");
				mColumnIndexPaso = cursor.getColumnIndex("paso");
				mColumnIndexType = cursor.getColumnIndex("tipo");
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
	 * Load the notes data in an ordered list.
	 *
	 * @return the loaded data
	 */
	public ArrayList<NNote> getNotesData() {
		// mSearchString must already be set; the license flag is passed to the search.
		Cursor cursResults = miPorteroBD.busco(mSearchString, mLicense.gotLicense());
		ArrayList<NNote> data = createItemListFromCursor(cursResults);
		cursResults.close();
		return data;
	}

	/**
	 * Conduce la búsqueda mostrada por esta pantalla.
	 */
	private void doSearch() {
		ArrayList<NNote> results = getNotesData();
		int sizeList = results.size();
		TextView resultText = (TextView) findViewById(R.id.resultadoString);
		// With zero matches only the message is shown, formatted with the query, and no adapter is
		// attached.
		if (sizeList == 0) {
			resultText.setText(getString(R.string.sin_resultados, mSearchString));
		} else {
			// The count picks the plural form and is also the first format argument, with the
			// query as the second; e.g. 3 matches use the plural form for 3 with arguments 3 and
			// the query.
			String formatted = getResources().getQuantityString(R.plurals.resultados_busqueda, sizeList, sizeList, mSearchString);
			resultText.setText(formatted);
			// The adapter receives the open database and the license flag along with the results.
			SearchResultsAdapter searchAdapter = new SearchResultsAdapter(miPorteroBD, mContext, mLicense.gotLicense());
			mListView.setAdapter(searchAdapter);
			searchAdapter.setData(results);
		}
	}

}
