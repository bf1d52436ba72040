/*
 * Hosts the tab fragments in fragment_container. The navigation listener creates a new fragment on
 * every selection and replaces the current one, so tab state is not kept between switches.
 */
package com.torlarix.loadtime;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Home: the bottom navigation switches between customers, categories and reminders.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Any id other than category or reminder, including nav_home, shows DashboardFragment.
        // Returning true marks the tapped item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_category) {
                showFragment(new CategoryFragment());
            } else if (id == R.id.nav_reminder) {
                showFragment(new ReminderFragment());
            } else {
                showFragment(new DashboardFragment());
            }
            return true;
        });

        // Only on first creation is home selected, which fires the listener and adds
        // DashboardFragment. After a recreation, the fragment manager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            bottomNavigation.setSelectedItemId(R.id.nav_home);
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
