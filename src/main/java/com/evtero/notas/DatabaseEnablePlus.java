/*
 * Runs BaseDatos.copyIdsToPlusTable on a background thread behind a progress dialog, then reopens
 * the database and reports the result. On success with an anchor view, the Context passed in is
 * cast to MyUpdatePlusDbCallback, so it must implement that interface. A failure offers a retry
 * that launches a new task.
 */
package com.evtero.notas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.evtero.notas.data.BaseDatos;

public class DatabaseEnablePlus extends AsyncTask<Void,Void,Boolean> {

    private static final String LOG_TAG = "PlusDBAsync";
    private final boolean debug=false;
    private final ProgressDialog miDialogo;
    private final Context mContext;
    private final View mSnackBarAnchorView;
    private BaseDatos mDataBase;

    public DatabaseEnablePlus(Context context, View snackBarAnchorView) {
        mContext=context;
        mSnackBarAnchorView=snackBarAnchorView;
        miDialogo = new ProgressDialog(mContext);
    }

    @Override
    protected void onPreExecute() {
        miDialogo.setMessage(mContext.getResources().getString(R.string.preparing_plus_version));
        miDialogo.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        //Create database object
        mDataBase = new BaseDatos(mContext);
        // The database is opened through openNonSingleton on an instance created here, inside the
        // background thread.
        mDataBase.openNonSingleton();
        //Copy the note ids into the table for the plus version
        return mDataBase.copyIdsToPlusTable();

    }


    @Override
    protected void onPostExecute(Boolean result) {

        // Once the copy finishes, the database is closed with closeForReal and reopened on the UI
        // thread, before the dialog is dismissed.
        mDataBase.closeForReal();
        mDataBase.openNonSingleton();

        if (miDialogo.isShowing()) {
            miDialogo.dismiss();
        }

        if (result) {
            if (mSnackBarAnchorView != null) {
                Snackbar.make(mSnackBarAnchorView, R.string.plus_version_loaded, Snackbar.LENGTH_SHORT).show();

                // This cast throws ClassCastException unless the Context implements the callback.
                // It is reached only on success with a non-null anchor.
                MyUpdatePlusDbCallback callback=(MyUpdatePlusDbCallback) mContext;
                callback.onPlusDbUpdateSuccess();
            }
        } else{
            if (mSnackBarAnchorView != null) {
                Snackbar.make(mSnackBarAnchorView,R.string.dialog_title_error, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Simply call this task again
                                DatabaseEnablePlus databaseLaunch=new DatabaseEnablePlus(mContext,mSnackBarAnchorView);
                                databaseLaunch.execute();
                            }
                        }).show();
            }
        }

    }


    /**
     * Implemented by the constructor's Context to be told that the copy succeeded.
     */
    public interface MyUpdatePlusDbCallback {
        void onPlusDbUpdateSuccess();
    }


}
