package com.zenmevel.epraise.model;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;

/**
 * A tab of the main screen: its title, icon and the fragment it shows.
 */
public class FragmentTab {
    private final String title;
    private final int icon;
    private final Fragment fragment;

    public FragmentTab(String title, @DrawableRes int icon, Fragment fragment) {
        this.title = title;
        this.icon = icon;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
