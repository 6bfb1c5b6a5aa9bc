/*
 * Supplies 14 report pages to a ViewPager: page 0 is the summary fragment and pages 1 to 13 are
 * ReportFragment instances given their own position. getPageTitle names pages 0 to 12 explicitly
 * and lets page 13, and any higher position, fall to the profit title.
 */
package com.solnotra.mesinkasir;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ReportPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    Context context;

    public ReportPagerAdapter(FragmentManager fm, Context context){
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return ReportSummaryFragment.newInstance();
        }
        return ReportFragment.newInstance(position);
    }

    @Override
    public String getPageTitle(int position) {
        switch (position){
            case 0: return context.getString(R.string.summary);
            case 1: return context.getString(R.string.stock);
            case 2: return context.getString(R.string.monthly);
            case 3: return context.getString(R.string.daily);
            case 4: return context.getString(R.string.selling);
            case 5: return context.getString(R.string.credit);
            case 6: return context.getString(R.string.buying);
            case 7: return context.getString(R.string.income);
            case 8: return context.getString(R.string.best_seller);
            case 9: return context.getString(R.string.product);
            case 10: return context.getString(R.string.customer);
            case 11: return context.getString(R.string.customer_credit);
            case 12: return context.getString(R.string.reload);
            default: return context.getString(R.string.profit);
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with getItem and getPageTitle: raising it adds ReportFragment pages
        // that all get the profit title from the default case.
        return 14;
    }
}
