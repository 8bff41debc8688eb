/*
 * Backs a view pager with a list of tabs, each supplying the fragment shown at its position.
 */
package com.zenmevel.epraise.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenmevel.epraise.model.FragmentTab;

import java.util.ArrayList;

public class TabAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<FragmentTab> mFragmentTabs;

    public TabAdapter(FragmentManager supportFragmentManager, ArrayList<FragmentTab> fragmentTabs){
        super(supportFragmentManager);
        mFragmentTabs = fragmentTabs;
    }

    /**
     * Returns the live list, so a caller can change the tabs and then notify the adapter.
     */
    public ArrayList<FragmentTab> getItems(){
        return mFragmentTabs;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentTabs.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return mFragmentTabs.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages after a data change, so
        // edits to the list are picked up instead of old fragments being kept.
        return POSITION_NONE;
    }
}
