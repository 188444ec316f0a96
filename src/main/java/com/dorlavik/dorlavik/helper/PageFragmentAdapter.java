/*
 * Holds two lists filled together by addFragment, so pager position n maps to the n-th fragment
 * and the n-th title. getCount reads the current size, so fragments added after the adapter is
 * attached are only seen after notifyDataSetChanged.
 */
package com.dorlavik.dorlavik.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Pager adapter over the fragments added with addFragment; each tab shows the title given there. */
public class PageFragmentAdapter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();

    public PageFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
