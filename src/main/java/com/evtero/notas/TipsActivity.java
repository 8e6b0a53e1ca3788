/*
 * Displays a tips screen: it inflates activity_tips, installs its Toolbar as the action bar with a
 * custom background drawable, and turns on the up arrow when an action bar is present.
 */
package com.evtero.notas;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TipsActivity extends AppCompatActivity {
    private Context mContext;
    private boolean debug = false;
    private final String LOG_TAG = "TipsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        // Kept as a field and used to look up the toolbar background drawable.
        mContext = TipsActivity.this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.anillas_actionbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow on the toolbar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }
}
