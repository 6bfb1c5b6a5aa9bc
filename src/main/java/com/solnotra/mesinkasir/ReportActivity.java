/*
 * Shows the report screen: a toolbar with an up arrow above a scrollable tab strip bound to a
 * ViewPager whose pages come from ReportPagerAdapter.
 */
package com.solnotra.mesinkasir;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ReportActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager = null;
    private ReportPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_summary_activity);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        viewPager = findViewById(R.id.pager);
        // Up to 14 pages on each side of the current one stay alive, so switching tabs does not
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(14);
        pagerAdapter = new ReportPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Scrollable mode lets many tabs fit without shrinking their labels.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getBoolean("mesin_kasir_premium", false);
    }
}
