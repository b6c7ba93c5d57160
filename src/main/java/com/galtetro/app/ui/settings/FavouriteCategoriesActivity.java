/*
 * Shows a toolbar with an up arrow, adds FavouriteCategoriesFragment to the container on first
 * creation only, and finishes when up is pressed.
 */
package com.galtetro.app.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galtetro.app.R;

/**
 * Hosts FavouriteCategoriesFragment, which sets the title, offers the save action and finishes
 * this activity once the choice is stored.
 */
public class FavouriteCategoriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_categories);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds the fragment, because after recreation the restored copy is
        // already there and a second add would stack another one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_fragment_container, new FavouriteCategoriesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, and returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
