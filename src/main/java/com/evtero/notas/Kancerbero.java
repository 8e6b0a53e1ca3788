/*
 * Shows the dialogs that lock notes and folders with a per-item password and runs the requested
 * action once the password is accepted. A caller starts with pidoContrasena, abroDialogoAnadirPaso
 * or abroDialogoCambioQuitoContra. Each stores the caller context, ids and action code in shared
 * fields and treats notaId -1 as meaning a folder. It then builds an AlertDialog whose buttons
 * hash the typed text with pasoPorKan and call BaseDatos. A wrong password leads through
 * contrasenaDenegada to dimeMaestraActual, which checks the master value from Ajustes and then
 * offers maestraPerdida or irACambiarMaestra. The listeners read the fields only when clicked, so
 * a later call that overwrites them changes what an older open dialog acts on.
 */
package com.evtero.notas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Kancerbero 
{
	/**
	 * Text field of whichever dialog was built last. Every dialog builder reassigns it, and the
	 * click listeners read it when the button is pressed.
	 */
	private EditText nombrePasoInput;
	private ImageButton contraHelp;
	/**
	 * Created again for each empty-field warning, anchored to the current input field.
	 */
	private Tostadora tostada;
	/**
	 * Context from the most recent public call. It is used to inflate views, open BaseDatos, read
	 * Ajustes and start activities.
	 */
	private Context contextoQuienLlama;
	/**
	 * True when the target is a folder. It is set whenever the notaId passed in is -1.
	 */
	private boolean esCarpeta;
	/**
	 * Row id handed to BaseDatos: notaId for a note, carpetaId for a folder.
	 */
	private long idAfectado;
	/**
	 * Action code matched against the Nota or Carpeta constants once the password is accepted.
	 */
	private int accionId;
	private long carpetaId;
	private long notaId;
	/**
	 * Last dialog shown by pidoContrasena, dimeMaestraActual or maestraPerdida, kept so the help
	 * button can dismiss the dialog it sits in.
	 */
	private AlertDialog alertPidoPaso=null;
	
	
	/**
	 * Context from the constructor, returned by getMiContexto. The dialog methods use the context
	 * passed to each call instead.
	 */
	private final Context miContexto;
	
	public Kancerbero(Context c) {
	    this.miContexto=c;
	}
	public Context getMiContexto() {
		return this.miContexto;
	}
	
	/**
	 * Returns the MD5 digest of the text's bytes in the platform default charset, written as hex.
	 * Returns null only if MD5 is unavailable. The same string goes to anadoPaso when a password
	 * is set and to comparoPaso when one is checked, so any change to this encoding affects both.
	 * Callers check the length before calling, because a null argument would throw at getBytes.
	 */
	public String pasoPorKan(String yoDigo) {
		try 
		{
		MessageDigest digest=java.security.MessageDigest.getInstance("MD5");
		digest.update(yoDigo.getBytes());
		byte[] messageDigest=digest.digest();
		StringBuffer hexString=new StringBuffer();
		// Masking with 0xFF turns the signed byte into 0..255 before conversion. For example, byte
		// -1 becomes 255 and is written as "ff".
		for (int i=0;i<messageDigest.length;i++)
		 hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		return hexString.toString();
		} catch (NoSuchAlgorithmException nsae)	
		{
		nsae.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Asks for a new password for a note or a folder and stores its hash. With notaId 7 the target
	 * is note 7. With notaId -1 and carpetaId 3 the target is folder 3, and the folder title text
	 * is used.
	 */
	public void abroDialogoAnadirPaso(Context c, long notaId, long carpetaId, int accionId) 
	{
		contextoQuienLlama=c;
		this.notaId=notaId;
		this.carpetaId=carpetaId;
		this.accionId=accionId;
		this.esCarpeta=false;
		this.idAfectado=this.notaId;
		if (this.notaId==-1)
		{
			this.esCarpeta=true;;
			this.idAfectado=this.carpetaId;
		}
		LayoutInflater factory=LayoutInflater.from(contextoQuienLlama);				
		// Inflated without a parent, because the dialog's setView supplies the container.
		final View anadirPaso=factory.inflate(R.layout.paso_anadir, null);
		AlertDialog.Builder dialogoPongoPaso=new AlertDialog.Builder(contextoQuienLlama);
		dialogoPongoPaso.setIcon(R.drawable.dialogo_contrasena);
		if (this.esCarpeta==true){dialogoPongoPaso.setTitle(R.string.txt_paso_title_anado_c);}
		else{dialogoPongoPaso.setTitle(R.string.txt_paso_title_anado);}
		dialogoPongoPaso.setView(anadirPaso);
		this.nombrePasoInput=(EditText) anadirPaso.findViewById(R.id.miPaso);
		dialogoPongoPaso.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// On empty input only a toast is shown. The standard positive button has already
				// closed the dialog, so the user must open it again.
				if (nombrePasoInput.getText().toString().length()>0) {
					String salida=pasoPorKan(nombrePasoInput.getText().toString());
					if (salida!=null) {
						BaseDatos conexionBD=new BaseDatos(contextoQuienLlama);
						conexionBD.open();
						// Only a successful insert leads to the success messages. A false result
						// shows paso_error instead.
						if (conexionBD.anadoPaso(idAfectado, salida))
						{
							// While the master value is still the literal 1234, the success
							// message gets the paso_aviso_maestra note appended.
							if (Ajustes.getPrefMaestro(contextoQuienLlama).equals("1234"))//primer uso o no hemos modificado 1234
							{
								if (esCarpeta==true)
								{
									// The message repeats the typed password so the user can see
									// what was saved.
									avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
											contextoQuienLlama.getString(R.string.paso_anadido_ok_c)+
											"\n"+
											nombrePasoInput.getText()+"\n\n"+
											contextoQuienLlama.getString(R.string.paso_aviso_maestra),
											contextoQuienLlama);
								}
								else
								{
									avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
											contextoQuienLlama.getString(R.string.paso_anadido_ok)+
											"\n"+
											nombrePasoInput.getText()+"\n\n"+
											contextoQuienLlama.getString(R.string.paso_aviso_maestra),
											contextoQuienLlama);
								}
							}
							else
							{
								if (esCarpeta==true)
								{
									avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
											contextoQuienLlama.getString(R.string.paso_anadido_ok_c)+"\n"+
											nombrePasoInput.getText(),
											contextoQuienLlama);
								}
								else
								{
									avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
											contextoQuienLlama.getString(R.string.paso_anadido_ok)+"\n"+
											nombrePasoInput.getText(),
											contextoQuienLlama);
								}
							}
						}//if anadoPaso
						else//no se pudo insertar
						{avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
								contextoQuienLlama.getString(R.string.paso_error),
								contextoQuienLlama);}	
						// Closed after whichever message was shown. The connection is opened only
						// when a hash was produced.
						conexionBD.close();
					}
					else //la conversion del paso fue erronea
					{
						// If hashing fails, the wrong-password dialog is shown for the same target
						// and action.
						contrasenaDenegada(contextoQuienLlama, Kancerbero.this.notaId, Kancerbero.this.carpetaId,Kancerbero.this.accionId);
					}
				}
				else
				{
					tostada=new Tostadora(contextoQuienLlama, nombrePasoInput);
					tostada.mostrarMensaje(contextoQuienLlama.getString(R.string.paso_campo_vacio));
				}
			}
		});
		dialogoPongoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		dialogoPongoPaso.create();
		dialogoPongoPaso.show();		
	}
	
	/**
	 * Same set-up as abroDialogoAnadirPaso but takes no action code. pidoContrasena and
	 * dimeMaestraActual reach it after the CONTRASENA action is accepted. Save writes a new hash
	 * with anadoPaso, and the neutral button removes the password with quitoPaso.
	 */
	public void abroDialogoCambioQuitoContra(Context c,long notaId,long carpetaId) {
		contextoQuienLlama=c;
		this.notaId=notaId;
		this.carpetaId=carpetaId;
		this.esCarpeta=false;
		this.idAfectado=this.notaId;
		if (this.notaId==-1) 
		{
			this.esCarpeta=true;;
			this.idAfectado=this.carpetaId;
		}
		LayoutInflater factory=LayoutInflater.from(contextoQuienLlama);				
		final View anadirPaso=factory.inflate(R.layout.paso_anadir, null);
		AlertDialog.Builder dialogoPongoPaso=new AlertDialog.Builder(contextoQuienLlama);
		dialogoPongoPaso.setIcon(R.drawable.dialogo_contrasena);
		// Uses a single change title for both notes and folders. The success messages still differ
		// by esCarpeta.
		dialogoPongoPaso.setTitle(R.string.txt_paso_title_cambio);
		dialogoPongoPaso.setView(anadirPaso);
		this.nombrePasoInput=(EditText) anadirPaso.findViewById(R.id.miPaso);
		dialogoPongoPaso.setPositiveButton(R.string.txt_guardar, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (nombrePasoInput.getText().toString().length()>0) {
					String salida=pasoPorKan(nombrePasoInput.getText().toString());
					if (salida!=null) {
						BaseDatos conexionBD=new BaseDatos(contextoQuienLlama);
						conexionBD.open();
						if (conexionBD.anadoPaso(idAfectado, salida))
						{
							if (esCarpeta==true)
							{
								avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
										contextoQuienLlama.getString(R.string.paso_anadido_ok_c)+"\n"+
										nombrePasoInput.getText(),
										contextoQuienLlama);
							}
							else
							{
								avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
										contextoQuienLlama.getString(R.string.paso_anadido_ok)+"\n"+
										nombrePasoInput.getText(),
										contextoQuienLlama);
							}	
						}
						else//ubo un error al insertar
						{
							avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
									contextoQuienLlama.getString(R.string.paso_error),
									contextoQuienLlama);
						}
						conexionBD.close();
					}
					else //la conversion del paso fue erronea
					{
						// Here a failed hash shows the error message, not the denial dialog used
						// when adding.
						avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
								contextoQuienLlama.getString(R.string.paso_error),
								contextoQuienLlama);
					}
				}
				else
				{
					tostada=new Tostadora(contextoQuienLlama, nombrePasoInput);
					tostada.mostrarMensaje(contextoQuienLlama.getString(R.string.paso_campo_vacio));
				}
			}
		});
		// Removal ignores the text field. It works on idAfectado as it stands when the button is
		// clicked.
		dialogoPongoPaso.setNeutralButton(R.string.quitar_paso, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				BaseDatos conexionBD=new BaseDatos(contextoQuienLlama);
				conexionBD.open();
				if (conexionBD.quitoPaso(idAfectado))
				{
					if (esCarpeta==true)
					{
						avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
								contextoQuienLlama.getString(R.string.paso_quitado_ok_c),
								contextoQuienLlama);
					}
					else
					{
						avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
								contextoQuienLlama.getString(R.string.paso_quitado_ok),
								contextoQuienLlama);
					}	
				}
				else 
				{
					avisoContrasena(contextoQuienLlama.getString(R.string.tit_dialogo_paso),
							contextoQuienLlama.getString(R.string.paso_error),
							contextoQuienLlama);
				}
				conexionBD.close();
			}
				});
		dialogoPongoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		dialogoPongoPaso.create();
		dialogoPongoPaso.show();		
	}
	
	
	/**
	 * Asks for an item's password and, if it matches, runs the action in accionId on that note or
	 * folder. Mismatches go to contrasenaDenegada.
	 */
	public void pidoContrasena(Context c, long notaId, long carpetaId, int accionId)
	{
		contextoQuienLlama=c;
		this.notaId=notaId;
		this.carpetaId=carpetaId;
		this.accionId=accionId;
		esCarpeta=false;
		idAfectado=this.notaId;
		if (this.notaId==-1)
		{
			esCarpeta=true;;
			idAfectado=this.carpetaId;
		}
		LayoutInflater factory=LayoutInflater.from(contextoQuienLlama);				
		final View pedirPaso=factory.inflate(R.layout.paso_pedir, null);
		AlertDialog.Builder dialogoPidoPaso=new AlertDialog.Builder(contextoQuienLlama);
		dialogoPidoPaso.setIcon(R.drawable.dialogo_contrasena);
		dialogoPidoPaso.setTitle(R.string.txt_paso_title_protegido);
		dialogoPidoPaso.setView(pedirPaso);
		this.nombrePasoInput=(EditText) pedirPaso.findViewById(R.id.miPaso);
		dialogoPidoPaso.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty field gives a toast and no database access.
				if (nombrePasoInput.getText().toString().length()>0) {
					BaseDatos conexionBD=new BaseDatos(contextoQuienLlama);
					conexionBD.open();
					// The typed text is hashed with pasoPorKan and compared by BaseDatos against
					// the hash stored for idAfectado.
					if (conexionBD.comparoPaso(pasoPorKan(nombrePasoInput.getText().toString()),idAfectado)) //coinciden las contraseñas
					{
						if (esCarpeta==true)	
						{
							Carpeta miCarpeta=new Carpeta(contextoQuienLlama);
							// The folder title is read before the connection is closed, because
							// abrirCarpeta and exportarCarpeta need it.
							String tituloCarpeta=conexionBD.tipoRow(idAfectado); 
							conexionBD.close();
							// An action code that matches no case does nothing after a correct
							// password.
							switch (Kancerbero.this.accionId)
							{
							case Carpeta.ABRIR:
								miCarpeta.abrirCarpeta(idAfectado,tituloCarpeta);
								break;
							case Carpeta.EXPORTAR_TXT_C:
								miCarpeta.exportarCarpeta(idAfectado,tituloCarpeta,contextoQuienLlama);
								break;
							case Carpeta.CONTRASENA:
								// Passes -1 as notaId so the change dialog again treats the target
								// as a folder.
								abroDialogoCambioQuitoContra(contextoQuienLlama,-1,Kancerbero.this.carpetaId);
								break;
							}
						}//if esCarpeta
						else //es nota
						{
							Nota miNota=new Nota(contextoQuienLlama);
							// The connection is closed on this path too, before the note action
							// runs.
							conexionBD.close();
							switch (Kancerbero.this.accionId)
							{
							case Nota.EDITAR_N:
								miNota.editarNota(Kancerbero.this.notaId,Kancerbero.this.carpetaId);
								break;
							case Nota.ABRIR:
								miNota.abrirNota(Kancerbero.this.notaId,Kancerbero.this.carpetaId);
								break;
							case Nota.COMPARTIR:
								miNota.compartirNota(Kancerbero.this.notaId);
								break;
							case Nota.CONTRASENA:
								abroDialogoCambioQuitoContra(contextoQuienLlama,Kancerbero.this.notaId,Kancerbero.this.carpetaId);
								break;
							// This is the last case, so no break is needed.
							case Nota.EXPORTAR_TXT:
								miNota.exportarNota(Kancerbero.this.notaId, contextoQuienLlama);
							}
						}
					}
					else  //contraseñas distintas
					{
						// Closed before the denial dialog so the connection does not stay open
						// while the user decides.
						conexionBD.close();
						contrasenaDenegada(contextoQuienLlama,Kancerbero.this.notaId,Kancerbero.this.carpetaId,Kancerbero.this.accionId);
					}				
				}
				else
				{
					tostada=new Tostadora(contextoQuienLlama, nombrePasoInput);
					tostada.mostrarMensaje(contextoQuienLlama.getString(R.string.paso_campo_vacio));
				}
			}
		});
		dialogoPidoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		// Stored so the help button below can dismiss this dialog before moving on.
		alertPidoPaso = dialogoPidoPaso.create();
		alertPidoPaso.show();	

		
		//ayuda para no relear la contraseña
		contraHelp=(ImageButton) pedirPaso.findViewById(R.id.botContra);
		// The help button skips the item password and goes straight to the master-password check.
		contraHelp.setOnClickListener(
                new View.OnClickListener() 
                {				
              	@Override
                  public void onClick(View v) 
                  {
            	  alertPidoPaso.dismiss();
            	  dimeMaestraActual();
                  }
                });
		
	}//pidoContrasena
	
	
	/**
	 * Shows msg in a dialog that cannot be cancelled, with a single OK button. The title always
	 * comes from tit_dialogo_paso.
	 */
	public void avisoContrasena(String titulo,String msg, Context c)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(c); 
		builder.setMessage(msg)
		.setIcon(R.drawable.dialogo_contrasena)
		.setTitle(R.string.tit_dialogo_paso)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		           {
		           public void onClick(final DialogInterface dialog,final int id) 
		                  {
		                	  dialog.cancel();
		                  }
		            });
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	
	/**
	 * Stores the target and action again so dimeMaestraActual, reached through the unlock button,
	 * acts on this item. The OK button just closes the dialog.
	 */
	public void contrasenaDenegada(Context c,long notaId,long carpetaId,int accionId)
	{
		contextoQuienLlama=c;
		this.notaId=notaId;
		this.carpetaId=carpetaId;
		this.accionId=accionId;
		idAfectado=this.notaId;
		// notaId -1 makes carpetaId the target, as in the other entry points.
		if (this.notaId==-1){esCarpeta=true;; idAfectado=this.carpetaId;}
		AlertDialog.Builder builder = new AlertDialog.Builder(c); 
		builder.setMessage(R.string.contrasena_erronea)
		.setIcon(R.drawable.dialogo_contrasena)
		.setTitle(R.string.tit_dialogo_paso)
		.setCancelable(false)
		.setPositiveButton(R.string.contrasena_desbloquear, new DialogInterface.OnClickListener() 
		           {
		           public void onClick(final DialogInterface dialog,final int id) 
		                  {
		        	   dimeMaestraActual();
		                  }
		            })
		 .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() 
		            {
		            public void onClick(final DialogInterface dialog, final int id){dialog.cancel();}
		            });
		AlertDialog alert = builder.create();
		alert.show();		
	}

	
	// pido la contraseña maestra si se necesita cambiar contraseña en pasoPedir
	private void dimeMaestraActual()
	{	
		// Asks for the master password as a way to unlock. It relies on contextoQuienLlama, the
		// ids, accionId and esCarpeta already stored by an earlier call. On success it runs the
		// same action dispatch as pidoContrasena.
		LayoutInflater factory=LayoutInflater.from(contextoQuienLlama);				
		final View anadirPaso=factory.inflate(R.layout.paso_pedir, null);
		AlertDialog.Builder dialogoPongoPaso=new AlertDialog.Builder(contextoQuienLlama);
		dialogoPongoPaso.setIcon(R.drawable.dialogo_contrasena);
		dialogoPongoPaso.setTitle(R.string.maestro_act_desbloq);
		dialogoPongoPaso.setView(anadirPaso);
		nombrePasoInput=(EditText) anadirPaso.findViewById(R.id.miPaso);
		dialogoPongoPaso.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (nombrePasoInput.getText().toString().length()>0) {
					// Unlocks only if the text equals the master preference and that preference is
					// not the literal 1234. With the master still at 1234, typing 1234 fails and
					// leads to irACambiarMaestra.
					if (nombrePasoInput.getText().toString().equals(Ajustes.getPrefMaestro(contextoQuienLlama)) && !"1234".equals(Ajustes.getPrefMaestro(contextoQuienLlama))) //conseguido
					{
						if (esCarpeta==true)	
						{
							Carpeta miCarpeta=new Carpeta(contextoQuienLlama);
							String tituloCarpeta="";
							// No connection is open here, so a short one is opened just to read
							// the folder title.
							BaseDatos conexionBD=new BaseDatos(contextoQuienLlama);
							conexionBD.open();
							tituloCarpeta=conexionBD.tipoRow(idAfectado);
							conexionBD.close();
							switch (accionId)
							{
							case Carpeta.ABRIR:
								miCarpeta.abrirCarpeta(idAfectado,tituloCarpeta);
								break;
							case Carpeta.EXPORTAR_TXT_C:
								miCarpeta.exportarCarpeta(idAfectado,tituloCarpeta,contextoQuienLlama);
								break;
							case Carpeta.CONTRASENA:
								abroDialogoCambioQuitoContra(contextoQuienLlama,-1,carpetaId);
								break;
							}
						}//if esCarpeta
						else //es nota
						{
							Nota miNota=new Nota(contextoQuienLlama);
							switch (accionId)
							{
							case Nota.EDITAR_N:
								miNota.editarNota(notaId,carpetaId);
								break;
							case Nota.ABRIR:
								miNota.abrirNota(notaId,carpetaId);
								break;
							case Nota.COMPARTIR:
								miNota.compartirNota(notaId);
								break;
							case Nota.CONTRASENA:
								abroDialogoCambioQuitoContra(contextoQuienLlama,notaId,carpetaId);
								break;
							case Nota.EXPORTAR_TXT:
								miNota.exportarNota(notaId, contextoQuienLlama);
							}
						}
					}
					else  //contraseñas distintas
					{
						// A changed master leads to maestraPerdida with the error text as prefix.
						// An unchanged one leads to irACambiarMaestra.
						if (!"1234".equals(Ajustes.getPrefMaestro(contextoQuienLlama)))
						{
							maestraPerdida(contextoQuienLlama.getString(R.string.contrasena_erronea)+"\n\n",contextoQuienLlama);					
						}
						else //la que estoy usando la puso la aplicacion
						{
							irACambiarMaestra(contextoQuienLlama);
						}
					}//else coinciden
				}//if contraseña actual
				else //en el pasoPideDime, el campo de la contraseña actual no se informó
				{
					// An empty field gives a toast. The positive button has closed the dialog
					// anyway.
					tostada=new Tostadora(contextoQuienLlama, nombrePasoInput);
					tostada.mostrarMensaje(contextoQuienLlama.getString(R.string.paso_campo_vacio));
				}
			}//onclick
		});// setpositive
		dialogoPongoPaso.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {dialog.cancel();}
		});
		// Reassigned so the help button dismisses this dialog and not the earlier one.
		alertPidoPaso = dialogoPongoPaso.create();
		alertPidoPaso.show();
				
		//ayuda para no relees la contraseña actual si te equivocaste antes 
		contraHelp=(ImageButton) anadirPaso.findViewById(R.id.botContra);
		contraHelp.setOnClickListener(
                new View.OnClickListener() 
                {				
              	@Override
                  public void onClick(View v) 
                  {
            	  alertPidoPaso.dismiss();
            	  // Same branching as a wrong master password, but with an empty prefix because
            	  // nothing was typed.
            	  if (!"1234".equals(Ajustes.getPrefMaestro(contextoQuienLlama)))
					{
						maestraPerdida("",contextoQuienLlama);			
					}
					else //la que estoy usando la puso la aplicacion
					{
						irACambiarMaestra(contextoQuienLlama);
					}
            	 
                  }
                });		
	}//dimeMaestraActual
	
	/**
	 * Shows s followed by the lost-master text. "Try again" returns to dimeMaestraActual, and the
	 * other button prepares a support email.
	 */
	public void maestraPerdida (String s,Context c)
	{
		contextoQuienLlama=c;
		AlertDialog.Builder builder=new AlertDialog.Builder(contextoQuienLlama);
		builder.setMessage(s+contextoQuienLlama.getString(R.string.contrasena_maestra_perdida))
		.setIcon(R.drawable.dialogo_contrasena)
		.setTitle(R.string.tit_dialogo_paso)
		.setCancelable(false)
		.setPositiveButton(contextoQuienLlama.getString(R.string.intenta_de_nuevo), new DialogInterface.OnClickListener() 
		       {
		           public void onClick(final DialogInterface dialog,final int id) 
		                  {
		        	   dimeMaestraActual();
		                  }
		            })
		.setNegativeButton(contextoQuienLlama.getString(R.string.email_asistencia), new DialogInterface.OnClickListener() 
		       {
		            public void onClick(final DialogInterface dialog, final int id)
		              {
		            	//lanzo el correo a soporte
		            	Intent emailIntent=new Intent(android.content.Intent.ACTION_SEND);
		        		emailIntent.setType("text/plain");
		        		String aEmailList[]={"soporte@notas.example"};
		        		emailIntent.putExtra(Intent.EXTRA_EMAIL,aEmailList);
		        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, contextoQuienLlama.getString(R.string.email_ayuda_asunto));
		        		emailIntent.putExtra(Intent.EXTRA_TEXT, contextoQuienLlama.getString(R.string.email_ayuda_txt));
		        		contextoQuienLlama.startActivity(Intent.createChooser(emailIntent,contextoQuienLlama.getString(R.string.enviando)));
		              }
		            });
		        // Stored in alertPidoPaso like the other dialogs in the master-password flow.
		        alertPidoPaso=builder.create();
		        alertPidoPaso.show();
	}
	
	/**
	 * Tells the user the master password was never changed. The positive button opens the Ajustes
	 * activity so it can be set, and cancel closes the dialog.
	 */
	public void irACambiarMaestra(Context c)
	{
		contextoQuienLlama=c;
		AlertDialog.Builder builder = new AlertDialog.Builder(contextoQuienLlama); 
		builder.setMessage(contextoQuienLlama.getString(R.string.contrasena_maestra_sin_cambiar))
		.setIcon(R.drawable.dialogo_contrasena)
		.setTitle(R.string.tit_dialogo_paso)
		.setCancelable(false)
		.setPositiveButton(contextoQuienLlama.getString(R.string.abrir_ajustes), new DialogInterface.OnClickListener() 
		           {
		           public void onClick(final DialogInterface dialog,final int id) 
		                  {		       				        	 
		        	   //abrir la opcion de ajustes para cambiar maestra
		        	   Intent intentAjustes=new Intent(contextoQuienLlama, Ajustes.class);
		        	   contextoQuienLlama.startActivity(intentAjustes);
		                  }
		            })
		 .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() 
		            {
		            public void onClick(final DialogInterface dialog,final int  whichButton) {dialog.cancel();}
		            });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
