/*
 * Shows the dashboard screen. onCreate applies the app theme and, when an action bar exists,
 * enables up navigation, sets its title and tints it through AppUtils, then inflates the layout
 * and finds the board image. Both menu callbacks clear the menu and inflate the refresh menu, so
 * it is rebuilt each time it is prepared.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ImageView;

public class DashboardActivity extends AppCompatActivity
{
    private ImageView boardView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate, ahead of the action bar lookup and the
        // layout.
        AppUtils.applyTheme(this, false);
        ActionBar bar= getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayHomeAsUpEnabled(true);
            Resources res = getResources();
            bar.setTitle(res.getString(R.string.dbTitle));
            AppUtils.applyToolbarColor(this, bar, null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        boardView = findViewById(R.id.dbBoard);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        inflateMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        inflateMenu(menu);
        return true;
    }

    private void inflateMenu(Menu menu)
    {
        // Clearing first keeps the items from being added twice, since onPrepareOptionsMenu runs
        // again after onCreateOptionsMenu.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_refresh, menu);
    }
}
