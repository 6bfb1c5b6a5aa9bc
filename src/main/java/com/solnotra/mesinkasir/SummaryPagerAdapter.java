/*
 * Supplies the three history tabs, each a HistorySummaryFragment made for its position, titled
 * selling, credit and buying for positions 0, 1 and 2. The count of 3 must agree with
 * HistorySummaryFragment, where any position above 1 reads the buying view.
 */
package com.solnotra.mesinkasir;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SummaryPagerAdapter extends FragmentPagerAdapter {
    Context context;

    public SummaryPagerAdapter(FragmentManager fm, Context c) {
        super(fm);
        context = c;
    }

    @Override
    public Fragment getItem(int position) {
        return HistorySummaryFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public String getPageTitle(int position) {
        if(position==0) return context.getString(R.string.selling);
        if(position==1) return context.getString(R.string.credit);
        return context.getString(R.string.buying);
    }
}
