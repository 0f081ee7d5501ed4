/*
 * Shows a plain list of screen titles and, on a tap, starts the screen class at the same position.
 */
package com.solvovia.populer.offline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by title and opens the one tapped. Every screen names
 * this class as its parent in R.array.activity_000_classes.
 */
public class LauncherActivity extends ListActivity {
    /**
     * SCREENS and TITLES are parallel: the list is built from TITLES, and a tapped position
     * indexes SCREENS, so both must keep the same length and order.
     */
    private static final String[] SCREENS = {
            "Audio543061", "Audio543065", "Audio543076", "Audio543094", "Audio543101"
    };
    private static final int[] TITLES = {
            R.string.Audio543061_activity_title, R.string.Audio543065_activity_title,
            R.string.Audio543076_activity_title, R.string.Audio543094_activity_title,
            R.string.Audio543101_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The class name is the app's package name plus the screen name; for example, position 0
        // opens the Audio543061 class. This only resolves while the application package matches
        // this Java package.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
