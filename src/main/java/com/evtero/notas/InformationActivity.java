/*
 * Shows the information screen: it inflates the layout and installs the toolbar as the action bar,
 * with a custom background and an up arrow.
 */
package com.evtero.notas;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class InformationActivity extends AppCompatActivity {

    private boolean debug = false;
    private final String LOG_TAG = "InfoActivity";

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The background and the up arrow are applied only when an action bar was actually
            // installed.
            getSupportActionBar().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.anillas_actionbar));
        }
        ActionBar mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


}
