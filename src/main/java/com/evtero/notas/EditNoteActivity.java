/*
 * Lets the user create or edit one note: onCreate opens BaseDatos, wires the character and word
 * counter, the voice input buttons, the double-tap timestamp and the save button, and ends with
 * rellenoCampos, which loads an existing note when mRowId is known. Saving always goes through
 * guardoCambios, which inserts a new row or updates the existing one. Every exit path (home and
 * back buttons, Up, the back key) goes through dejarPantalla, which may ask whether to save first.
 * The database opened in onCreate is closed in onDestroy, and quienHabla carries the target field
 * from startVoiceRecognitionActivity to onActivityResult.
 */
package com.evtero.notas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtero.notas.data.BaseDatos;
import com.evtero.notas.kan.License;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditNoteActivity extends Activity {

	/**
	 * Opened in onCreate and closed in onDestroy; rellenoCampos and guardoCambios read and write
	 * notes through it.
	 */
	private BaseDatos miPorteroBD;

	/**
	 * Null means the note is new. It is set after the first successful insert, so a later
	 * guardoCambios updates that row instead of inserting a second one.
	 */
	private Long mRowId;
	/**
	 * Folder for a new note; guardoCambios turns null into folder 0.
	 */
	private Long mCarpetaId;
	private EditText mTextoText;
	private EditText mTituloText;

	private String txtTitulo;
	private String txtTexto;
	/**
	 * Holds "titulo" or "texto" while a recognition request is pending, so the result lands in the
	 * right field; it is reset to "" once the result arrives.
	 */
	private String quienHabla;

	private TextView misChars;
	private int charCount;
	private int wordCount;
	private Button confirmButton;
	private Button botHome;
	private Button botBack;
	private Tostadora tostada;
	/**
	 * License flag passed to every BaseDatos call, so it is read before any database access.
	 */
	private boolean mPlus;

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		miPorteroBD = new BaseDatos(this);
		miPorteroBD.open();
		mPlus = License.getInstance(this).gotLicense();

		setContentView(R.layout.editando);
		mTituloText = (EditText) findViewById(R.id.edt_titulo);
		mTextoText = (EditText) findViewById(R.id.edt_texto);
		misChars = (TextView) findViewById(R.id.misChars);

		// The watcher only fires on changes, so the counter label is written once here to show
		// zero before any typing.
		charCount = 0;
		wordCount = 0;
		misChars.setText(charCount + " " + getString(R.string.charTxt) + "\n"
				+ wordCount + " " + getString(R.string.wordsTxt));

		// Compruebo licencia
		final Licencia miLicencia = Licencia.getInstance(this);

		// Actualizo contadores de caracteres y palabras del campo de texto
		mTextoText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Leading blanks are trimmed so they split off no empty word. Splitting an empty
				// string gives one empty element, so a blank text would count one word; an empty
				// first element therefore forces zero words. Example: "hola mundo" gives 10 chars
				// and 2 words.
				charCount = s.toString().length();

				String[] texto = s.toString().trim().split("\\s+");
				wordCount = texto.length;
				if (texto[0].length() == 0) {
					wordCount = 0;
				}

				misChars.setText(charCount + " "
						+ getString(R.string.charTxt) + "\n" + wordCount + " "
						+ getString(R.string.wordsTxt));

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Declaro tostada
		tostada = new Tostadora(EditNoteActivity.this, mTituloText);

		// Configuro botones de vuelta y main
		botHome = (Button) findViewById(R.id.botHome);
		botHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dejarPantalla();
			}
		});

		botBack = (Button) findViewById(R.id.botBack);
		botBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dejarPantalla();
			}
		});

		confirmButton = (Button) findViewById(R.id.guardar);
		// A saved id takes priority; the launching intent's extras are only read when no id was
		// saved.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState
						.getSerializable("_id");
		mCarpetaId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState
						.getSerializable("carpeta");

		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getLong returns 0 for a missing key, so only a positive id marks an existing
				// note and anything else leaves mRowId null. The folder, by contrast, becomes 0
				// rather than null when absent.
				if (extras.getLong("_id") > 0) {
					mRowId = extras != null ? extras
							.getLong("_id") : null;
				}
				mCarpetaId = extras != null ? extras
						.getLong("carpeta") : null;
			}
		}

		quienHabla = "";
		ImageButton speakTitBot = (ImageButton) findViewById(R.id.btn_voz_tit);
		final ImageButton speakTitTxt = (ImageButton) findViewById(R.id.btn_voz_txt);

		// dependiendo de la libertad de uso de la voz, muestro botones o no
		if (Ajustes.getPrefVoz(this)) {
			// Chequeo si el dispositivo tiene entrada por voz
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

			if (activities.size() != 0) {
				speakTitBot.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						startVoiceRecognitionActivity("titulo");
					}
				});
				speakTitTxt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						startVoiceRecognitionActivity("texto");
					}
				});
			} else { // Si mi dispositivo no tiene entrada por voz, ocultamos
						// los botones
				speakTitBot.setVisibility(View.GONE);
				speakTitTxt.setVisibility(View.GONE);
			}
		} else {
			// ocultamos botones
			speakTitBot.setVisibility(View.GONE);
			speakTitTxt.setVisibility(View.GONE);
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only the body is required, because guardoCambios derives a missing title from
				// the text.
				if (mTextoText.getText().toString().length() == 0) {
					tostada.mostrarMensaje(getString(R.string.no_texto));
				} else {
					guardoCambios();
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		});

		// Both fields take the same font size preference, in scaled pixels.
		mTituloText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Ajustes.getPrefFontSize(getBaseContext()));
		mTextoText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Ajustes.getPrefFontSize(getBaseContext()));

		final Barra miBarra = new Barra(this, true, miLicencia);
		if (VersionAndroid.isAndroid30()) {
			miBarra.estiloBarra();
		}
		miBarra.resteoLogo();

		// A double tap appends the current date in locale format, padded with spaces, to the end
		// of the field. For example "Compra" becomes "Compra <date> ". setText replaces the whole
		// content, so for the body the watcher recounts characters and words.
		final GestureDetector gestureDetectorTitulo = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						Date date = new Date();
						mTituloText.setText(mTituloText.getText().toString()
								+ " " + date.toLocaleString() + " ");
						return true;
					}
				});

		final GestureDetector gestureDetectorTexto = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						Date date = new Date();
						mTextoText.setText(mTextoText.getText().toString()
								+ " " + date.toLocaleString() + " ");
						return true;
					}
				});

		// The touch result comes from the detector, so events it does not consume keep the
		// EditText's normal handling.
		mTituloText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetectorTitulo.onTouchEvent(event);
			}
		});

		mTextoText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetectorTexto.onTouchEvent(event);
			}
		});

		// Runs last so that setText on the loaded note fires the watcher already attached, and the
		// counters match the stored text.
		rellenoCampos();
	}



	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			dejarPantalla();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	

	/**
	 * Reads the row through listoRow with the license flag. startManagingCursor ties the cursor to
	 * the activity lifecycle.
	 */
	private void rellenoCampos() {
		if (mRowId != null) {
			Cursor miArticulo = miPorteroBD.listoRow(mRowId, mPlus);
			startManagingCursor(miArticulo);

			mTituloText.setText(miArticulo.getString(miArticulo
					.getColumnIndexOrThrow("titulo")));
			mTextoText.setText(miArticulo.getString(miArticulo
					.getColumnIndexOrThrow("texto")));
		}
	}

	/**
	 * An empty title becomes the first ten characters of the text: "Lista de la compra" gives
	 * "Lista de l". If the text is empty the title stays empty and nothing is written. Slashes are
	 * stripped from the title before both insert and update.
	 */
	private void guardoCambios() {

		String titulo = mTituloText.getText().toString();
		String texto = mTextoText.getText().toString();

		if (titulo.length() == 0) {
			titulo = texto.substring(0, Math.min(10, texto.length()));
		}

		if (mRowId == null) {
			long id = 0;
			if ((titulo.length() != 0) && (texto.length() != 0)) {
				long enCarpeta;
				if (mCarpetaId == null) {
					enCarpeta = 0;
				} else {
					enCarpeta = mCarpetaId;
				}

				// Para evitar problemas con el nombre del Archivo, elimino
				// cualquier barra que pueda aparecer.
				titulo = titulo.replaceAll("/", "");

				id = miPorteroBD.insertNote(titulo, texto, enCarpeta, mPlus);
			}
			// Only a positive id is adopted, so a failed insert leaves the note marked as new.
			if (id > 0) {
				mRowId = id;
			}
		} else {
			if ((titulo.length() != 0) && (texto.length() != 0)) {
				// Para evitar problemas con el nombre del Archivo, elimino
				// cualquier barra que pueda aparecer.
				titulo = titulo.replaceAll("/", "");
				miPorteroBD.actualizoNota(mRowId, titulo, texto, mPlus);
			}
		}
	}

	/**
	 * Asks for a single free-form result, with a prompt chosen by the target field, and stores
	 * that field in quienHabla for onActivityResult.
	 */
	private void startVoiceRecognitionActivity(String quien) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		quienHabla = quien;

		if (quienHabla.equals("titulo")) {
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					getString(R.string.voz_titulo_prompt));
		} else {
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					getString(R.string.voz_texto_prompt));
		}

		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed recognition changes nothing. On success the first match replaces the
		// whole content of the target field.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {

			// Uso el primer resultado del reconocimiento de voz
			ArrayList<String> matches = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (quienHabla.equals("titulo")) {
				mTituloText.setText(matches.get(0));
				quienHabla = "";
			} else {
				mTextoText.setText(matches.get(0));
				quienHabla = "";
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the row and folder ids lets onCreate reopen the same note after the activity is
		// recreated.
		outState.putSerializable("_id", mRowId);
		outState.putSerializable("carpeta", mCarpetaId);
		outState.putSerializable("titulo", txtTitulo);
		outState.putSerializable("texto", txtTexto);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		txtTitulo = (String) savedInstanceState
				.getSerializable("titulo");
		txtTexto = (String) savedInstanceState
				.getSerializable("texto");
	}

	/*
	 * VUELVO AL LISTADO
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		// The positive button saves and returns RESULT_OK, the same as the save button. The
		// negative button closes without saving.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				guardoCambios();
				Intent resultIntent = new Intent();
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				finish();
				dialog.cancel();
				break;
			}
		}
	};

	private void vuelvoListado() {
		Intent resultIntent = new Intent();
		// Uses result code 1 rather than RESULT_OK.
		setResult(1, resultIntent);
		// CARGAR EL LISTADO
		finish();
	}

	/**
	 * When the confirm preference is on, a save dialog is shown; otherwise the screen closes
	 * without saving.
	 */
	private void dejarPantalla() {
		if (Ajustes.getPrefQuestion(this)) {
			new AlertDialog.Builder(this).setMessage(R.string.guardar_conf)
					.setPositiveButton(R.string.afirmativo,
							dialogClickListener)
					.setNegativeButton(R.string.negativo, dialogClickListener)
					.show();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so it follows the same confirm-or-close path as the on-screen
		// buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dejarPantalla();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		miPorteroBD.close();
	}

}
