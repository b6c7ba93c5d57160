package com.galtetro.app.ui.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.galtetro.app.R;

/**
 * First screen after signing up or in: hosts OnBoardingCategoriesFragment, which opens
 * MainActivity and finishes this one when the user is done or skips.
 */
public class OnBoardingCategoriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_categories);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_fragment_container, new OnBoardingCategoriesFragment())
                    .commit();
        }
    }
}
