/*
 * Wraps the SQLite table "tabla" in notas.db, with columns _id, titulo and texto, for inserting,
 * updating, deleting, listing and searching notes. open must run before any query because it sets
 * mDb, and close releases the helper. Every cursor returned is already moved to its first row, so
 * callers read it at once and test getCount for an empty result.
 */
package com.evtero.notas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatos {

	// Nombres de campos de la tabla
	public static final String KEY_TITULO = "titulo";
	public static final String KEY_TEXTO = "texto";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIPO = "tipo";
	public static final String KEY_ORDEN = "orden";
	public static final String KEY_FECHA = "fecha";
	public static final String KEY_CARPETA = "carpeta";
	public static final String KEY_CONTRA = "paso";
	
	public static final String KEY_TIPO_NOTA = "n";
	public static final String KEY_TIPO_CARPETA = "c";
	
	// define la base
	private static final String DATABASE_NAME = "notas.db";
	private static final String DATABASE_TABLE = "tabla";
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Runs only when the file has no database yet, through DatabaseHelper.onCreate.
	 */
	private static final String DATABASE_CREATE =
		"create table tabla (_id integer primary key autoincrement, "
		+ "titulo text not null, texto text not null);";

	private final Context miContexto; 
	
	private DatabaseHelper miPorteroBD;
	private SQLiteDatabase mDb;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		// data.BaseDatos keeps notas.db at version 3 with the same table tabla: open it as it is.
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	public BaseDatos(Context ctx) {
		miContexto = ctx;
	}
	
	public BaseDatos open() throws SQLException {
		miPorteroBD = new DatabaseHelper(miContexto);
		// On first use this creates the file and the table; it throws SQLException if the database
		// cannot be opened for writing.
		mDb = miPorteroBD.getWritableDatabase();
		return this;
	}
	
	public void close() {
		miPorteroBD.close();
	}
	
	public boolean ordeno(long idMuevo, long idAntes) {
		return false;
	}

	public String tipoRow(long idMuevo) {
		return null;
	}

	public boolean aCarpeta(long idMuevo, long idCarpeta) {
		return false;
	}

	public Long insertoCarpeta(String carpeta){
		return null;
	}

	public Boolean renombroCarpeta(String carpeta, long idCarpeta){
		return null;
	}

	public boolean anadoPaso(long idAfectado, String usCode) {
		return false;
	}
	
	public boolean quitoPaso(long idAfectado) {
		return false;
	}
	
	public boolean comparoPaso(String mipaso, long idAfectado) {

		return false;
	}

	public boolean tengoPaso(Long idAfectada) {

		return false;
	}

	public Cursor listaCarpetas() {
		return listadoTodo();
	}

	public long getCarpeta(long idAfectada) {
		return 0;
	}
	

	public long insertoNota(String titulo, String texto, long idCarpeta) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITULO, titulo);
		initialValues.put(KEY_TEXTO, texto);
		// Only titulo and texto are stored, the two columns tabla has besides _id; the result is
		// the new row id, or -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean borroRow(long rowId) {
		// True only if a row with that id existed and was deleted; the id is a long, so the clause
		// is always a plain number.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor listadoTodo() {
		String orden = "";
		// With the alphabetical setting, titles sort ignoring case, so "apple" comes before
		// "Banana"; otherwise the empty string leaves the query without an ORDER BY.
		if(Ajustes.getOrdenAlpha(miContexto)) orden = KEY_TITULO + " COLLATE NOCASE ASC";		
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITULO, KEY_TEXTO}, null, null, null, null, orden);
		// On an empty table moveToFirst returns false and the cursor stays valid with a count of
		// 0.
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
		
	}

	public Cursor listoRow(long rowId) throws SQLException {

		// Distinct query on the primary key, so the cursor has at most one row.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITULO, KEY_TEXTO }, KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean actualizoNota(long rowId, String titulo, String texto) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITULO, titulo);
		args.put(KEY_TEXTO, texto);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor busco(String qBusco) {
		// Wraps the text for a substring match: "pan" becomes "%pan%" and matches a title or text
		// such as "Spanish"; any % or _ typed by the user also act as wildcards.
		String patron = "%" + qBusco + "%";
		Cursor mCursor = 
			mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITULO, KEY_TEXTO }, KEY_TITULO + " LIKE ? OR " + KEY_TEXTO + " LIKE ?", new String[] { patron, patron }, null, null, KEY_ROWID + " ASC");
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	public Cursor listadoCarpeta(long idCarpeta) {
		return listadoTodo();
	}
}
