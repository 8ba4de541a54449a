package com.elromex.dkoperator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of BlacklistActivity, in the order of its tabs: black list, then white list.
 */
public class BlacklistElementAdapter extends FragmentPagerAdapter {

    public BlacklistElementAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 gives the white list, so getCount must stay at 2.
        if (position == 0) {
            return new BlacklistTabBlack();
        }
        return new BlacklistTabWhite();
    }

    @Override
    public int getCount() {
        // Must match the number of tabs.
        return 2;
    }
}
