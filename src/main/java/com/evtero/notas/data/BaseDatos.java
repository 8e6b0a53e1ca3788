/*
 * Stores notes and folders in one SQLite database split over two tables that share row ids: the
 * first holds title and text for every item, the second holds date, position (orden), parent
 * folder (carpeta), kind and password. Call open() or openNonSingleton() before any other method,
 * because every query goes through mDb. When a premium flag is passed, writes touch both tables
 * and reads join them with NATURAL JOIN, whose only shared column is _id; otherwise only the first
 * table is used. Insert, delete, reorder and move keep each folder's orden values consecutive from
 * 1 by shifting or renumbering siblings. Folder nesting is walked recursively through carpeta,
 * with 0 as the top level.
 */
package com.evtero.notas.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.evtero.notas.SettingsFragment;
import com.evtero.notas.model.NNote;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseDatos {

	/**
	 * Gates the verbose Log.v calls; getHighestChildDepth resets it to false every time it runs.
	 */
	protected boolean debug			= false;
	protected final String LOG_TAG	= "DB"; // TODO: Should not be more than 23 characters
	public static final String KEY_TITLE	= "titulo";
	public static final String KEY_TEXTO	= "texto";
	public static final String KEY_FECHA	= "fecha";
	public static final String KEY_ORDEN	= "orden";
	public static final String KEY_CARPETA	= "carpeta";
	public static final String KEY_TIPO		= "tipo";
	public static final String KEY_CONTRA	= "paso";
	public static final String KEY_ROWID	= "_id";

	/**
	 * Values stored in the tipo column: KEY_TIPO_NOTA marks a note and KEY_TIPO_CARPETA marks a
	 * folder.
	 */
	public static final String KEY_TIPO_NOTA	= "n";
	public static final String KEY_TIPO_CARPETA	= "c";

	public static final String TABLE_ORIGINAL	= "tabla";
	public static final String TABLE_PREMIUM	= "misnotas";

	/**
	 * AUTOINCREMENT makes SQLite never reuse the id of a deleted row, so an id copied into the
	 * second table can't later match a different item.
	 */
	private static final String DATABASE_CREATE_ORIGINAL =
			"CREATE TABLE IF NOT EXISTS " + TABLE_ORIGINAL + " ("+KEY_ROWID+" integer PRIMARY KEY AUTOINCREMENT, "
					+KEY_TITLE+" text NOT NULL, "
					+KEY_TEXTO+" text NOT NULL);";
	/**
	 * _id has no AUTOINCREMENT because every row takes its id from the first table; fecha holds a
	 * locale-formatted text date, not a SQL date.
	 */
	private static final String DATABASE_CREATE_PREMIUM =
			"CREATE TABLE IF NOT EXISTS " + TABLE_PREMIUM + " ("+KEY_ROWID+" integer PRIMARY KEY, "
					+KEY_FECHA+" date, "
					+KEY_ORDEN+" integer, "
					+KEY_CARPETA+" integer, "
					+KEY_TIPO+" text, "
					+KEY_CONTRA+" text);";

	/**
	 * Either the process-wide helper from getInstance() or a helper of this object's own; mDb
	 * caches the writable database obtained from it.
	 */
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	private final Context miContexto;

	public BaseDatos(Context ctx){
		miContexto = ctx;
	}

	/**
	 * Fetches the database only when none is cached or the cached one was closed, so calling it
	 * again is cheap; returns this so calls can be chained.
	 */
	public BaseDatos open() throws SQLException {
		// openNonSingleton() gives this object a helper of its own, which is kept
		if (mDatabaseHelper == null) {
			mDatabaseHelper = DatabaseHelper.getInstance(miContexto);
		}
		// mDb can still be null here
		if (mDb == null || !mDb.isOpen()) {
			mDb = mDatabaseHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * With the shared helper this closes the connection used by every BaseDatos that called
	 * open(); a later open() sees !isOpen() and fetches the database again from the same helper.
	 */
	public void closeForReal() {
		mDatabaseHelper.close();
	}

	public void close() {
		// No-op: the shared connection is closed with closeForReal()
	}

	/**
	 * Sets the helper before open() runs, so open() finds it non-null and keeps it instead of
	 * taking the shared instance.
	 */
	public BaseDatos openNonSingleton() {
		mDatabaseHelper = new DatabaseHelper(miContexto);
		return open();
	}

	/**
	 * Fills the extended table for ids that exist only in the first table. Example: first table
	 * ids 3, 5 and 8, extended table holding only 5: the loop inserts 3 with orden 1 and 8 with
	 * orden 3, while 5 is skipped by INSERT OR IGNORE and keeps its values.
	 */
	public boolean copyIdsToPlusTable() {
		Cursor mCursor = mDb.rawQuery("SELECT * FROM "+TABLE_ORIGINAL+" ORDER BY "+KEY_ROWID+" ASC", null);
		Cursor mCursor2 = mDb.rawQuery("SELECT * FROM "+TABLE_PREMIUM+" ORDER BY "+KEY_ROWID+" ASC", null);
		// Only the row counts are compared; equal sizes are taken to mean that every id is already
		// copied.
		if (mCursor.getCount() == mCursor2.getCount()) {
			if (debug) {
				Log.v(LOG_TAG, "copyIdsToPlusTable() both tables have " + mCursor.getCount() +
					" no need to copy the ids to the plus table");
			}
			mCursor.close();
			mCursor2.close();
			return true;
		}
		String sql = "SELECT * FROM "+TABLE_ORIGINAL+" ORDER BY "+KEY_ROWID+" DESC";
		if (debug) {
			Log.v(LOG_TAG, sql);
		}
		// On an empty first table the cursor is already after last, so the loop body never runs.
		mCursor.moveToFirst();
		int i = 0;
		while (mCursor.isAfterLast() == false) {
			int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_ROWID));
			i++;
			Date fechaActual = new Date();
			String otraFecha = String.valueOf(DateFormat.getDateTimeInstance().format(fechaActual));
			// Each new row becomes a note at the top level (carpeta 0), stamped with the current
			// time, and its orden is the running count i.
			sql = "INSERT OR IGNORE INTO "+TABLE_PREMIUM+" ("+KEY_ROWID+", "+KEY_ORDEN+", "+KEY_FECHA+", "+KEY_TIPO+", "+KEY_CARPETA+") VALUES ('"+id+"', '"+i+"', '"+otraFecha+"', '"+KEY_TIPO_NOTA+"','"+0+"')";
			if (debug) {
				Log.v(LOG_TAG, sql);
			}
			mDb.execSQL(sql);
			mCursor.moveToNext();
		}
		mCursor.close();
		mCursor2.close();
		return true;
	}

	@SuppressWarnings("unused")
	private void emptyPlusTable() {
		Cursor mCursor = mDb.rawQuery("SELECT * FROM "+TABLE_PREMIUM+" ORDER BY "+KEY_ROWID+" ASC", null);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				if (debug) {
					Log.v(LOG_TAG, "Deleting " + mCursor.getCount() + " from " + TABLE_PREMIUM);
				}
				mDb.execSQL("DELETE FROM "+TABLE_PREMIUM);
			}
		}
	}

	// Insert a new note into the database
	public long insertNote(String titulo, String texto, long carpeta, boolean premium) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, titulo);
		initialValues.put(KEY_TEXTO, texto);
		// SQLiteDatabase.insert returns -1 on failure, and that value is returned to the caller
		// unchanged.
		long newId = mDb.insert(TABLE_ORIGINAL, null, initialValues);
		if (premium) {
			ContentValues preminValues = new ContentValues();
			preminValues.put(KEY_ROWID, newId);
			// The new note takes position 1, and the UPDATE below moves every other item in the
			// same folder down one place. Example: siblings at 1 and 2 become 2 and 3.
			preminValues.put(KEY_ORDEN, 1);
			preminValues.put(KEY_TIPO, KEY_TIPO_NOTA);
			preminValues.put(KEY_CARPETA, carpeta);
			Date fechaActual = new Date();
			String otraFecha = String.valueOf(DateFormat.getDateTimeInstance().format(fechaActual));
			preminValues.put(KEY_FECHA, otraFecha);
			mDb.insert(TABLE_PREMIUM, null, preminValues);
			mDb = mDatabaseHelper.getWritableDatabase();
			String hsql = "UPDATE "+TABLE_PREMIUM+" SET "+KEY_ORDEN+"="+KEY_ORDEN+"+1 WHERE "+KEY_ROWID+"!="+newId+" AND "+KEY_CARPETA+"="+carpeta;
			mDb.execSQL(hsql);
		}
		return newId;
	}

	// Insert a new folder into the database
	public long insertFolder(String carpeta, long padre) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, carpeta);
		// texto is NOT NULL in the first table, so a folder stores a single space there.
		initialValues.put(KEY_TEXTO, " ");
		long newId = mDb.insert(TABLE_ORIGINAL, null, initialValues);
		ContentValues preminValues = new ContentValues();
		preminValues.put(KEY_ROWID, newId);
		preminValues.put(KEY_ORDEN, 1);
		// Same position rule as insertNote: the folder goes to orden 1 under padre, and the
		// following UPDATE shifts its siblings by +1.
		preminValues.put(KEY_TIPO, KEY_TIPO_CARPETA);
		preminValues.put(KEY_CARPETA, padre);
		Date fechaActual = new Date();
		String otraFecha = String.valueOf(DateFormat.getDateTimeInstance().format(fechaActual));
		preminValues.put(KEY_FECHA, otraFecha);
		mDb.insert(TABLE_PREMIUM, null, preminValues);
		mDb = mDatabaseHelper.getWritableDatabase();
		String hsql = "UPDATE "+TABLE_PREMIUM+" SET "+KEY_ORDEN+"="+KEY_ORDEN+"+1 WHERE "+KEY_ROWID+"!="+newId+" AND "+KEY_CARPETA+"="+padre;
		mDb.execSQL(hsql);
		return newId;
	}

	// Delete the note with the given rowId
	public boolean delete(long fila, boolean premium) {
		// orden and parent are read before the DELETE because the row is gone afterwards. The
		// UPDATE then closes the gap: with siblings 1, 2, 3 and 4, deleting 2 turns 3 and 4 into 2
		// and 3.
		if (premium) {
			long or;
			or = seleccionoOrden(fila);
			long carpeta;
			carpeta = getCarpeta(fila);
			if(mDb.delete(TABLE_PREMIUM, KEY_ROWID + "=" + fila, null) > 0) {
				mDb = mDatabaseHelper.getWritableDatabase();
				String hsql = "UPDATE "+TABLE_PREMIUM+" SET "+KEY_ORDEN+"="+KEY_ORDEN+"-1 WHERE "+KEY_ROWID+"!="+fila+" AND "+KEY_CARPETA+"="+carpeta+" AND "+KEY_ORDEN+">"+or;
				mDb.execSQL(hsql);
			}
		}
		// Runs in both modes; the result reports only whether the first-table row was removed.
		return mDb.delete(TABLE_ORIGINAL, KEY_ROWID + "=" + fila, null) > 0;
	}

	// Return a cursor over a list of all the notes in the database, ordered either numerically or alphabetically depending on the preferences setting
	public Cursor listAll(boolean esPremium) {
		// An empty orderBy adds no ORDER BY clause in the plain query; in premium mode it falls
		// back to orden.
		boolean ordenAlfa = SettingsFragment.getOrdenAlpha(miContexto);
		String orderBy = "";
		if (ordenAlfa) {
			orderBy = KEY_TITLE + " COLLATE NOCASE ASC";
		}

		Cursor mCursor;
		if (esPremium) {
			if (orderBy.equals("")) orderBy = KEY_ORDEN + " ASC";
			// Returns only top-level items; rows without an extended row get NULL tipo from the
			// LEFT JOIN and fail both conditions.
			mCursor = mDb.rawQuery("SELECT * FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE ("+KEY_TIPO+"='"+KEY_TIPO_NOTA+"' AND "+KEY_CARPETA+"='"+0+"') OR ("+KEY_TIPO+"='"+KEY_TIPO_CARPETA+"' AND "+KEY_CARPETA+"='"+0+"') ORDER BY " + orderBy, null);
		} else {
			mCursor = mDb.query(TABLE_ORIGINAL, new String[] {KEY_ROWID, KEY_TITLE, KEY_TEXTO}, null, null, null, null, orderBy);
		}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor listFolder(long carpeta) {
		// Add a condition to return everything with a parent directory of 0 or NULL
		String carp;
		if (carpeta == 0) {
			// Parent 0 also matches rows whose carpeta is NULL. The inner NATURAL JOIN drops items
			// that have no extended row.
			carp = KEY_CARPETA+" ISNULL OR "+KEY_CARPETA+" = 0";
		} else {
			carp = KEY_CARPETA+"="+carpeta;
		}

		// which order?
		String orderBy;
		if (SettingsFragment.getOrdenAlpha(miContexto)) {
			orderBy = KEY_TITLE + " COLLATE NOCASE ASC";
		} else {
			orderBy = KEY_ORDEN + " ASC";
		}
		String hsql = "SELECT * FROM "+TABLE_ORIGINAL+" NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+carp+" ORDER BY "+orderBy;

		Cursor mCursor = mDb.rawQuery(hsql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor listadoNotasDeCarpeta(long carpeta, boolean premium) {
		if (premium) {
			String carp;
			if (carpeta == 0) {
				// The parentheses keep the AND KEY_TIPO clause added below applied to both the
				// NULL and the 0 case.
				carp = "("+KEY_CARPETA+" ISNULL OR "+KEY_CARPETA+" = 0)";
			} else {
				carp = KEY_CARPETA+"="+carpeta;
			}
			carp += " AND "+KEY_TIPO+"='"+KEY_TIPO_NOTA+"' ";
			boolean ordenAlfa = SettingsFragment.getOrdenAlpha(miContexto);
			String orderBy;
			if (ordenAlfa) {
				orderBy = KEY_TITLE + " COLLATE NOCASE ASC";
			} else {
				orderBy = KEY_ORDEN + " ASC";
			}
			String hsql = "SELECT * FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE ("+carp+") ORDER BY "+orderBy;
			if (debug) {
				Log.v(LOG_TAG, "listadoNotasDeCarpeta(" + carpeta + "): " + hsql);
			}
			Cursor mCursor = mDb.rawQuery(hsql, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		} else {
			boolean esPremium = false;
			// Without premium there are no folders, so every row of the first table is returned,
			// ordered as in listAll.
			return listAll(esPremium);
		}
	}

	public Cursor listaCarpetas() {
		// Lists folders at every depth. The order uses orden alone, so positions that belong to
		// different parent folders are mixed.
		String hsql = "SELECT "+KEY_ROWID+","+KEY_TITLE+" FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_TIPO+"='"+KEY_TIPO_CARPETA+"' ORDER BY "+KEY_ORDEN+" ASC";
		Cursor mCursor = mDb.rawQuery(hsql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Return a cursor positioned at the note that matches the given rowId
	public Cursor listoRow(long rowId, boolean premium) throws SQLException {
		String hsql;
		if (premium) {
			hsql = "SELECT * FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_ROWID+"="+rowId;
		} else {
			hsql = "SELECT * FROM "+TABLE_ORIGINAL+" WHERE "+KEY_ROWID+"="+rowId;
		}
		// The cursor comes back on its first row, or empty when no item has that id.
		Cursor mCursor = mDb.rawQuery(hsql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Return the Orden field for the given ID
	private int seleccionoOrden(long rowId) {
		int devolver = 0;
		// Reads orden from the item's extended row and closes the cursor after the read.
		Cursor mCursor = mDb.query(true, TABLE_PREMIUM, new String[] {KEY_ORDEN}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		if (mCursor != null) {
			devolver = mCursor.getInt(mCursor.getColumnIndexOrThrow(KEY_ORDEN));
			mCursor.close();
		}
		return devolver;
	}

	/**
	 * Moves item id from position desde to hasta inside carpeta. Moving up shifts the items in
	 * [hasta, desde) by +1; moving down shifts those in (desde, hasta] by -1. The strict bound
	 * leaves the moved item out of the shift, so it is set to hasta afterwards. Example: moving 4
	 * to 2 turns 2 and 3 into 3 and 4.
	 */
	public boolean ordeno(int carpeta, int desde, int hasta, int id) {
		mDb = mDatabaseHelper.getWritableDatabase();
		String hsql;
		if (desde > hasta) {
			hsql = "UPDATE "+TABLE_PREMIUM+" SET "+KEY_ORDEN+"="+KEY_ORDEN+"+1 WHERE "+KEY_CARPETA+"="+carpeta+" AND "+" "+KEY_ORDEN+"<"+desde+" AND "+KEY_ORDEN+">="+hasta;
		} else {
			hsql = "UPDATE "+TABLE_PREMIUM+" SET "+KEY_ORDEN+"="+KEY_ORDEN+"-1 WHERE "+KEY_CARPETA+"="+carpeta+" AND "+" "+KEY_ORDEN+">"+desde+" AND "+KEY_ORDEN+"<="+hasta;
		}
		mDb.execSQL(hsql);
		ContentValues valoresPremin = new ContentValues();
		valoresPremin.put(KEY_ORDEN, hasta);
		int filas = mDb.update(TABLE_PREMIUM, valoresPremin, KEY_ROWID+"="+id, null);
		return filas > 0;
	}

	// Update the note using the details provided. The note to be updated is specified using the rowId, and it is altered to use the titulo and texto values passed in
	public boolean actualizoNota(long rowId, String titulo, String texto, boolean esPremium) {
		ContentValues valores = new ContentValues();
		valores.put(KEY_TITLE, titulo);
		valores.put(KEY_TEXTO, texto);
		int filas = mDb.update(TABLE_ORIGINAL, valores, KEY_ROWID+"="+rowId, null);
		if (esPremium) {
			Date fechaActual = new Date();
			ContentValues valoresPremin = new ContentValues();
			String sFecha = String.valueOf(DateFormat.getDateTimeInstance().format(fechaActual));
			valoresPremin.put(KEY_FECHA, sFecha);
			int filas2 = mDb.update(TABLE_PREMIUM, valoresPremin, KEY_ROWID+"="+rowId, null);
			return filas > 0 && filas2 > 0;
		} else {
			return filas > 0;
		}
	}

	// Set the password for the given id
	public boolean anadoPaso(long rowId, String paso) {
		ContentValues valoresPremin = new ContentValues();
		valoresPremin.put(KEY_CONTRA, paso);
		int filas = mDb.update(TABLE_PREMIUM, valoresPremin, KEY_ROWID+"="+rowId, null);
		return filas > 0;
	}

	// Remove the password for the given id
	public boolean quitoPaso(long rowId) {
		ContentValues valoresPremin = new ContentValues();
		// Stores NULL, which both tengoPaso and busco treat as having no password.
		valoresPremin.put(KEY_CONTRA, (String) null);
		int filas = mDb.update(TABLE_PREMIUM, valoresPremin, KEY_ROWID+"="+rowId, null);
		return filas > 0;
	}

	/**
	 * True only when the extended row exists and its paso is non-null and non-empty; an empty
	 * string counts as no password.
	 */
	public boolean tengoPaso(long rowId) {
		boolean devuelvo = false;
		Cursor cursor = mDb.query(true, TABLE_PREMIUM, new String[] {KEY_CONTRA}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTRA)) != null) {
				if (cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTRA)).length() > 0) {
					devuelvo = true;
				}
			}
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
		return devuelvo;
	}

	public boolean comparoPaso(String paso, long rowId) {
		boolean devuelvo = false;
		Cursor cursor = mDb.query(true, TABLE_PREMIUM, new String[] {KEY_CONTRA}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		if (cursor != null) {
			// Exact, case-sensitive string equality between the argument and the stored value.
			devuelvo = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTRA)).equals(paso);
			cursor.close();
		}
		return devuelvo;
	}

	/**
	 * Returns the item's title when it is a folder and null for a note. It also returns null in
	 * plain mode, which has no folders.
	 */
	public String tipoRow(long rowId, boolean premium) {
		if (premium) {
			String hsql = "SELECT "+KEY_TIPO+", "+KEY_TITLE+" FROM "+TABLE_ORIGINAL+" NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_ROWID+"="+rowId;
			Cursor mCursor = mDb.rawQuery(hsql, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			if (mCursor != null && mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_TIPO)).equals(KEY_TIPO_CARPETA)) {
				String titulo = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_TITLE));
				mCursor.close();
				return titulo;
			} else {
				if (mCursor != null) {
					mCursor.close();
				}
				return null;
			}
		} else {
			return null;
		}
	}

	public long getCarpeta(long rowId) {
		long carpeta = 0;
		// Returns the parent folder id from the item's extended row.
		Cursor cursor = mDb.query(true, TABLE_PREMIUM, new String[] {KEY_CARPETA}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		if (cursor != null) {
			carpeta = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CARPETA));
			cursor.close();
		}
		return carpeta;
	}

	public String getTituloCarpeta(long rowId) {
		// Reads the title of any item, folder or note, and returns "" when the id does not exist.
		Cursor cursor = mDb.query(true, TABLE_ORIGINAL, new String[] {KEY_TITLE}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		String devuelvo;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			devuelvo = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE));
			cursor.close();
		} else {
			devuelvo = "";
		}
		return devuelvo;
	}

	public long getCarpetaPadre(long rowId) {
		long devuelvo = 0;
		// Id 0 is the top level: it returns 0 without a query, and a missing row also leaves 0.
		if (rowId == 0) {
			return 0;
		}
		Cursor cursor = mDb.query(true, TABLE_PREMIUM, new String[] {KEY_CARPETA}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			devuelvo = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CARPETA));
			cursor.close();
		}
		return devuelvo;
	}

	/**
	 * Returns the largest nesting level among the folders below rowId, or highestDepth if that is
	 * larger. Notes are skipped. Each child folder's level comes from getNivel(id, 1), and the
	 * method then recurses into that folder. Example: A at the top, B in A, C in B: a call on A
	 * gives 3.
	 */
	public int getHighestChildDepth(long rowId, int highestDepth) {
		// The loaded item is used only in the log message.
		NNote item = getItem(rowId, true);
		debug = false;
		if (debug) {
			Log.v("BD", "getHighestChildDepth of item " + rowId + " '" + item.getTitle() + "' with folderLevel " + highestDepth);
		}
		String[] columns = new String[] {KEY_ROWID, KEY_TIPO};
		Cursor cursor = mDb.query(true, TABLE_PREMIUM, columns, KEY_CARPETA+"="+rowId, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String tipo = cursor.getString(cursor.getColumnIndex(KEY_TIPO));
				if (tipo.equals(KEY_TIPO_CARPETA)) {
					// it is a folder
					long id = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
					NNote child = getItem(id, true);
					int childFolderDepth = getNivel(id, 1);
					if (debug) {
						Log.v("BD", "child " + child.getTitle() + " is folder with depth " + childFolderDepth);
					}
					if (childFolderDepth > highestDepth) {
						// we got a deeper folder than the previous one
						highestDepth = childFolderDepth;
						if (debug) {
							Log.v("BD", "updated highestDepth to " + highestDepth);
						}
					}
					// now deep dive into the folder to find its children
					if (debug) {
						Log.v("BD", "going deeper into the rabit hole");
					}
					highestDepth = getHighestChildDepth(id, highestDepth);
				}
				cursor.moveToNext();
			}
		}
		// The cursor is closed whether or not the loop ran.
		cursor.close();
		if (debug) {
			Log.v("BD", "--------- returning highest depth of " + highestDepth);
		}
		return highestDepth;
	}

	/**
	 * Depth-first: each child is followed at once by its own descendants. Example: folder 2 holds
	 * note 5 and folder 7, which holds 9; the result is [5, 7, 9]. Notes have no children, so
	 * their recursive call returns an empty list.
	 */
	public List<Long> getHijos(long rowId) {
		if (debug) {
			Log.v("BD", "getHijos de " + rowId);
		}
		Cursor cursor = mDb.query(true, TABLE_PREMIUM, new String[] {KEY_ROWID}, KEY_CARPETA+"="+rowId, null, null, null, null, null);
		List<Long> todos = new ArrayList<Long>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long deUno = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
				todos.add(deUno);
				List<Long> losHijos = getHijos(deUno);
				if (losHijos.size() > 0) {
					for (Long lh : losHijos) {
						todos.add(lh);
					}
				}
				if (debug) {
					Log.v("BD", "hijo " + deUno);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		if (debug) {
			Log.v("BD", rowId + " tiene " + todos.size() + " hijos");
		}
		return todos;
	}

	/**
	 * Adds nivel once for every step from padre up to the top level. With nivel 1 a top-level
	 * folder gives 1. For C in B in A, the calls run 1 + (1 + 1) = 3.
	 */
	public int getNivel(long padre, int nivel) {
		long carpetaPadre = getCarpetaPadre(padre);
		if (carpetaPadre == 0) {
			return nivel;
		}
		return nivel+getNivel(getCarpetaPadre(padre), nivel);
	}

	/**
	 * Builds the path by prepending titles while walking up the parents. Example: getFolderPath(C,
	 * "") for C in B in A gives "C/", then "B/C/", and returns "A/B/C/". A top-level folder with
	 * an empty ruta gives just "A", with no slash.
	 */
	public String getFolderPath(long rowId, String ruta) {
		long carpetaPadre = getCarpetaPadre(rowId);
		if (carpetaPadre == 0) {
			if (ruta.equals("")) {
				return getTituloCarpeta(rowId).concat(ruta);
			} else {
				return getTituloCarpeta(rowId).concat("/"+ruta);
			}
		}
		ruta = getTituloCarpeta(rowId).concat("/"+ruta);
		return getFolderPath(carpetaPadre, ruta);
	}

	public boolean aCarpeta(long fila, long carpeta, long antigua) {
		ContentValues valoresPremin = new ContentValues();
		valoresPremin.put(KEY_CARPETA, carpeta);
		boolean movido = mDb.update(TABLE_PREMIUM, valoresPremin, KEY_ROWID+"="+fila, null) > 0;
		if (movido) {
			// Both folders are renumbered: the old one to close the gap, the new one to fit the
			// moved item into its sequence.
			fixFolderOrder(antigua);
			fixFolderOrder(carpeta);
		}
		return movido;
	}

	public Boolean renombroCarpeta(String titulo, long folderId) {
		ContentValues valores = new ContentValues();
		valores.put(KEY_TITLE, titulo);
		// Changes only the title in the first table, so it renames any item id, not only folders.
		int filas = mDb.update(TABLE_ORIGINAL, valores, KEY_ROWID+"="+folderId, null);
		return filas > 0;
	}

	// Duplica las comillas simples de un texto, para evitar error de SQL
	private String addSlashes(String texto) {
		if (texto == null) return "";
		StringBuffer arreglado = new StringBuffer(texto);
		for (int i = 0; i < arreglado.length(); i++) {
			if (arreglado.charAt(i) == '\'') {
				arreglado.insert(i, "'");
				i++;
			}
		}
		return(arreglado.toString());
	}


	// Realiza la búsqueda de una palabra en todas las notas
	public Cursor busco(String elemento, boolean esPremium) {

		String escapado = addSlashes(elemento);

		Cursor mCursor;

		if (esPremium) {
			String hSQL = "";

			// Collects the folders that have a non-empty password. The != '' test also excludes
			// NULL passwords, because comparing NULL yields NULL.
			Cursor lCursor = mDb.rawQuery("SELECT "+KEY_ROWID+","+KEY_TITLE+","+KEY_TEXTO+","+KEY_CARPETA+","+KEY_TIPO+","+KEY_CONTRA+" FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_TIPO+" == '"+KEY_TIPO_CARPETA+"' AND "+KEY_CONTRA+" != ''"+" ORDER BY "+KEY_ROWID+" ASC", null, null);
			lCursor.moveToFirst();
			while (lCursor.isAfterLast() == false) {
				// Each locked folder adds one exclusion. Example: locked folders 3 and 8 give "
				// AND carpeta != '3' AND carpeta != '8'".
				hSQL = hSQL.concat(" AND "+KEY_CARPETA+" != '"+lCursor.getString(lCursor.getColumnIndex(KEY_ROWID))+"'");

				lCursor.moveToNext();
			}
			lCursor.close();

			// AND binds tighter than OR, so a row matches if its title matches, or its text
			// matches and its own password is NULL or empty. In each branch it must also lie
			// outside any locked folder, and only its direct parent is checked.
			hSQL = "SELECT "+KEY_ROWID+","+KEY_TITLE+","+KEY_TEXTO+","+KEY_CARPETA+","+KEY_TIPO+","+KEY_CONTRA+" FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_TITLE+" LIKE '%"+escapado+"%' "+hSQL+" OR "+KEY_TEXTO+" LIKE '%"+escapado+"%' "+hSQL+" AND "+KEY_CONTRA+" IS NULL OR "+KEY_TEXTO+" LIKE '%"+escapado+"%' "+hSQL+" AND "+KEY_CONTRA+" == ''"+" ORDER BY "+KEY_ROWID+" ASC";
			mCursor = mDb.rawQuery(hSQL, null, null);
		} else {
			// The plain branch binds the pattern as parameters, so the term needs no quote
			// escaping; SQLite LIKE ignores case for ASCII letters.
			String where = KEY_TITLE+" LIKE ? OR "+KEY_TEXTO+" LIKE ?";
			String patron = "%"+elemento+"%";
			mCursor = mDb.query(TABLE_ORIGINAL, new String[] {KEY_ROWID, KEY_TITLE, KEY_TEXTO}, where, new String[] {patron, patron}, null, null, KEY_ROWID+" ASC");
		}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public void duplicateNote(NNote note, long id, boolean premium) {
		String titulo = note.getTitle();
		String texto = note.getText();
		// An empty title aborts the copy; otherwise the copy is inserted into folder id at
		// position 1, through insertNote.
		if (titulo.isEmpty()) {
			return;
		}
		long newId = insertNote(titulo, texto, id, premium);
		String kan = note.getKan();
		// newId > 0 skips the password copy when the insert returned -1.
		if (premium && kan != null && newId > 0) {
			if (!kan.equals("")) {
				anadoPaso(newId, kan);
			}
		}
	}

	// Después de mover un elemento ejecuto un fix para cambiar el orden
	public void fixFolderOrder(Long folderNumber) {
		Cursor mCursor;
		if (folderNumber == 0) {
			// listAll(true) covers only top-level rows whose carpeta is 0; rows with NULL carpeta
			// are not renumbered here.
			mCursor = listAll(true);
		} else {
			mCursor = listFolder(folderNumber);
		}
		if (mCursor != null) {
			mCursor.moveToFirst();
			int i = 1;
			while (mCursor.isAfterLast() == false) {
				int rowId = mCursor.getInt(mCursor.getColumnIndex(KEY_ROWID));
				String hSQL = "UPDATE "+TABLE_PREMIUM+" SET "+KEY_ORDEN+"="+i+" WHERE "+KEY_ROWID+"="+rowId;
				mDb.execSQL(hSQL);
				i++;
				mCursor.moveToNext();
			}
			mCursor.close();
		}
	}

	/**
	 * Returns an NNote with its default fields when the id is not found. The type starts as note
	 * and, in premium mode, is replaced by the stored tipo.
	 */
	public NNote getItem(long id, boolean premium) {
		NNote nota = new NNote();
		String hSQL;
		if (premium) {
			hSQL = "SELECT * FROM "+TABLE_ORIGINAL+" LEFT NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_ROWID+"='"+id+"'";
		} else {
			hSQL = "SELECT * FROM "+TABLE_ORIGINAL+" WHERE "+KEY_ROWID+"='"+id+"'";
		}
		Cursor mCursor = mDb.rawQuery(hSQL, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			nota.setId(mCursor.getInt(mCursor.getColumnIndex(KEY_ROWID)));
			nota.setTitle(mCursor.getString(mCursor.getColumnIndex(KEY_TITLE)));
			nota.setText(mCursor.getString(mCursor.getColumnIndex(KEY_TEXTO)));
			nota.setType(KEY_TIPO_NOTA);
			if (premium) {
				nota.setOrder(mCursor.getInt(mCursor.getColumnIndex(KEY_ORDEN)));
				nota.setDate(mCursor.getString(mCursor.getColumnIndex(KEY_FECHA)));
				nota.setFolder(mCursor.getInt(mCursor.getColumnIndex(KEY_CARPETA)));
				nota.setKan(mCursor.getString(mCursor.getColumnIndex(KEY_CONTRA)));
				nota.setType(mCursor.getString(mCursor.getColumnIndex(KEY_TIPO)));
			}
			mCursor.close();
		}
		return nota;
	}

	// Obtain a total number of items inside a folder
	public int getItemCount(Long folderId) {
		int contador = 0;
		// Counts only direct children, notes and folders alike, that have rows in both tables;
		// items in nested folders are not included.
		String hSQL = "SELECT COUNT("+KEY_ROWID+") FROM "+TABLE_ORIGINAL+" NATURAL JOIN "+TABLE_PREMIUM+" WHERE "+KEY_CARPETA+"="+folderId;
		Cursor mCursor = mDb.rawQuery(hSQL, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			contador = mCursor.getInt(0);
			mCursor.close();
		}
		return contador;
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {

		protected boolean debug = false;
		protected final String LOG_TAG = "DB_creator"; // TODO: Should not be more than 23 characters
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs when the
		 * database is next opened.
		 */
		private static final int DATABASE_VERSION = 3;
		private static final String DATABASE_NAME = "notas.db";
		private static DatabaseHelper mInstance = null;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Built from the application context, so the static instance holds no reference to the
		 * caller's Activity.
		 */
		public static DatabaseHelper getInstance(Context ctx) {
			if (mInstance == null) {
				// Use the application context
				mInstance = new DatabaseHelper(ctx.getApplicationContext());
			}
			return mInstance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install gets both tables at once.
			db.execSQL(DATABASE_CREATE_ORIGINAL);
			db.execSQL(DATABASE_CREATE_PREMIUM);
			if (debug) {
				Log.v(LOG_TAG, "onCreate");
				Log.v(LOG_TAG, DATABASE_CREATE_ORIGINAL);
				Log.v(LOG_TAG, DATABASE_CREATE_PREMIUM);
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			int currentAPI = Build.VERSION.SDK_INT;
			// From API 28 write-ahead logging is disabled on every open, so the database uses the
			// rollback journal.
			if (currentAPI >= Build.VERSION_CODES.P) {
				// api 28
				db.disableWriteAheadLogging();
			}
		}

		/**
		 * Existing data is kept: only the extended table is created when missing, and
		 * copyIdsToPlusTable can then fill it from the first table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// en vez de drop table creo una tabla si no existe
			db.execSQL(DATABASE_CREATE_PREMIUM);
			if (debug) {
				Log.v(LOG_TAG, "onUpgrade from version " + oldVersion + " to " + newVersion);
				Log.v(LOG_TAG, DATABASE_CREATE_PREMIUM);
			}
		}

        /**
         * SQLiteOpenHelper throws on a downgrade by default; sending it to onUpgrade keeps the
         * existing file and its tables.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (debug) {
				Log.v(LOG_TAG, "onDowngrade from version " + oldVersion + " to " + newVersion + " sent to upgrade");
			}
			onUpgrade(db, oldVersion, newVersion);
        }

	}

}
