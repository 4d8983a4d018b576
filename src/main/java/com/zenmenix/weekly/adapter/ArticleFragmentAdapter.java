/*
 * Serves a caller-supplied list of fragments to a pager, one page per element in list order; a
 * null list yields zero pages.
 */
package com.zenmenix.weekly.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ArticleFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public ArticleFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Null comes back only for a null or empty list; otherwise position indexes the list
        // directly, so it must be below getCount.
        return (fragments == null || fragments.size() == 0) ? 
        		null : fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
