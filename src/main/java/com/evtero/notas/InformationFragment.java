/*
 * Fills the information screen with a version line and four tappable cards: what's new, tips, rate
 * the app and more apps. onCreate reads from the License singleton whether gotLicense() holds.
 * dialogWhatsNew later uses that flag to add the plus section to the release notes. onCreateView
 * wires the cards and formats the version string. The dialog reuses that string as its title, so
 * the view must be created before the dialog is shown.
 */
package com.evtero.notas;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evtero.notas.kan.License;

public class InformationFragment extends Fragment {

    private boolean debug = false;
    private final String LOG_TAG = "InfoFragment";

    private Context mContext;
    private boolean mPlus;
    private License mLicense;
    private String mVersionNameString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context and the licence flag are read once, when the fragment is created; a change
        // in the licence while the fragment lives is not picked up.
        mContext = getActivity();
        mLicense = License.getInstance(mContext);
        mPlus = mLicense.gotLicense();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_information, container, false);

        LinearLayout seccionWhatsNew = view.findViewById(R.id.card_whats_new);
        // The version number passed into the info_version format is a fixed literal, not read from
        // the package.
        mVersionNameString = getString(R.string.info_version, "4.0");

        TextView txtVersion = view.findViewById(R.id.info_version_txt);
        txtVersion.setText( mVersionNameString);

        seccionWhatsNew.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                dialogWhatsNew();
            }
        });

        LinearLayout seccionTips = view.findViewById(R.id.card_tips);

        seccionTips.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                Intent intent = new Intent(mContext, TipsActivity.class);
                startActivity(intent);
            }
        });


        LinearLayout seccionVotar= view.findViewById(R.id.card_rate_app);
        seccionVotar.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                Uri uri;
                try {
                    // The store app's market scheme is tried first; if no app handles it, the web
                    // store page opens instead.
                    uri = Uri.parse("market://details?id=com.evtero.notas");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.evtero.notas")));

                }
            }
        });

        LinearLayout seccionMasApps = view.findViewById(R.id.card_more_apps);
        seccionMasApps.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {

                // The address comes from a string resource, so it can differ per locale without
                // code changes.
                String url = getString(R.string.info_more_apps_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        return view;

    }

    /**
     * Shows the release notes under the version title built in onCreateView. When the licence flag
     * is set, the plus notes follow the free ones.
     */
    private void dialogWhatsNew() {
        AlertDialog.Builder miAlerta = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ( inflater != null ) {
            @SuppressLint("InflateParams") View customTitleContainer = inflater.inflate(R.layout.dialog_custom_title, null);
            ImageView imagen = customTitleContainer.findViewById(R.id.dialog_title_icon);
            imagen.setImageResource(R.drawable.ic_whats_new_white);
            TextView customTitle = customTitleContainer.findViewById(R.id.title_text);
            customTitle.setText(mVersionNameString);
            miAlerta.setCustomTitle(customTitleContainer);
        }

        String message;

        if ( mPlus ) {
            message = getString(R.string.info_whats_new_text_free)
                    + getString(R.string.info_whats_new_text_plus);
        } else {
            message = getString(R.string.info_whats_new_text_free);
        }

        miAlerta.setMessage(message);
        miAlerta.setPositiveButton(R.string.dialogoAceptar,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alerta = miAlerta.create();
        alerta.show();
    }
}
